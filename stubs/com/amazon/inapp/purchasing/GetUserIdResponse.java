/*
 * Stand-in for GetUserIdResponse of Amazon's In-App Purchasing SDK (version 1 API).
 */
package com.amazon.inapp.purchasing;

/**
 * Unlike Amazon's class, this stub has no getRequestId.
 */
public class GetUserIdResponse {
	public enum GetUserIdRequestStatus { SUCCESSFUL, FAILED }

	String requestId;
	GetUserIdRequestStatus status;
	String userId;

	GetUserIdResponse( String requestId, GetUserIdRequestStatus status, String userId ) {
		this.requestId = requestId;
		this.status = status;
		this.userId = userId;
	}

	public GetUserIdRequestStatus getUserIdRequestStatus( ) { return status; }
	public String getUserId( ) { return userId; }
}
