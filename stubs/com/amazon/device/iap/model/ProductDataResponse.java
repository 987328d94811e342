/* Stand-in for the Amazon In-App Purchasing SDK's product data answer (see PurchasingService). */
package com.amazon.device.iap.model;

import java.util.Map;

/**
 * Lacks the SDK's request id and unavailable SKUs.
 */
public final class ProductDataResponse {
	public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

	private final RequestStatus mStatus;
	private final Map<String, Product> mProductData;

	public ProductDataResponse(RequestStatus status, Map<String, Product> productData) {
		mStatus = status; mProductData = productData;
	}
	public RequestStatus getRequestStatus() { return mStatus; }
	public Map<String, Product> getProductData() { return mProductData; }
}
