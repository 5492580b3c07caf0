package com.alvolin.androidBillingV3.utils;

/*
 * Result of an in-app billing operation: Google Play's response code (or one of IabHelper's own) and a message.
 */
public class IabResult {
	int response;
	String message;

	public IabResult( int response, String message ) {
		this.response = response;
		this.message = message;
	}

	/**
	 * Only Play's OK code counts as success; IabHelper's own negative codes are always failures.
	 */
	public boolean isSuccess( ) {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure( ) {
		return !isSuccess( );
	}

	@Override
	public String toString( ) {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
