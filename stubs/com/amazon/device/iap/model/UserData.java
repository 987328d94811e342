/* Stand-in for the Amazon In-App Purchasing SDK's user data (see PurchasingService). */
package com.amazon.device.iap.model;

public final class UserData {
	private final String mUserId, mMarketplace;

	public UserData(String userId, String marketplace) { mUserId = userId; mMarketplace = marketplace; }
	public String getUserId() { return mUserId; }
	public String getMarketplace() { return mMarketplace; }
}
