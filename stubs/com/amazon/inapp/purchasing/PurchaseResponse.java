/*
 * Stand-in for PurchaseResponse of Amazon's In-App Purchasing SDK (version 1 API).
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
	/**
	 * Amazon's SDK also has INVALID_SKU, which this stub never gives.
	 */
	public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, ALREADY_ENTITLED }

	String requestId;
	PurchaseRequestStatus status;
	Receipt receipt;

	PurchaseResponse( String requestId, PurchaseRequestStatus status, Receipt receipt ) {
		this.requestId = requestId;
		this.status = status;
		this.receipt = receipt;
	}

	public String getRequestId( ) { return requestId; }
	public PurchaseRequestStatus getPurchaseRequestStatus( ) { return status; }
	public Receipt getReceipt( ) { return receipt; }
}
