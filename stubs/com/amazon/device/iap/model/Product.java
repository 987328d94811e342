/* Stand-in for the Amazon In-App Purchasing SDK's product (see PurchasingService). */
package com.amazon.device.iap.model;

/**
 * Keeps only three of the SDK Product's fields.
 */
public final class Product {
	private final String mSku, mPrice, mSubscriptionPeriod;

	public Product(String sku, String price, String subscriptionPeriod) {
		mSku = sku; mPrice = price; mSubscriptionPeriod = subscriptionPeriod;
	}
	public String getSku() { return mSku; }
	public String getPrice() { return mPrice; }
	public String getSubscriptionPeriod() { return mSubscriptionPeriod; }
}
