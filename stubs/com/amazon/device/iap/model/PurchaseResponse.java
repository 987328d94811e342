/* Stand-in for the Amazon In-App Purchasing SDK's purchase answer (see PurchasingService). */
package com.amazon.device.iap.model;

/**
 * Lacks the SDK's receipt and user data.
 */
public final class PurchaseResponse {
	public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

	private final RequestId mRequestId;
	private final RequestStatus mStatus;

	public PurchaseResponse(RequestId requestId, RequestStatus status) {
		mRequestId = requestId; mStatus = status;
	}
	public RequestId getRequestId() { return mRequestId; }
	public RequestStatus getRequestStatus() { return mStatus; }
}
