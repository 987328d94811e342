/* Stand-in for the Amazon In-App Purchasing SDK's listener interface (see PurchasingService). */
package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Lacks the SDK's onPurchaseUpdatesResponse.
 */
public interface PurchasingListener {
	void onUserDataResponse(UserDataResponse response);
	void onProductDataResponse(ProductDataResponse response);
	void onPurchaseResponse(PurchaseResponse response);
}
