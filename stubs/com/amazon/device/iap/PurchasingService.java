/* Stand-in for the Amazon In-App Purchasing SDK (com.amazon.device.iap.PurchasingService), which no public
 * registry serves. There is no Amazon account or store here: the catalogue comes from amazon.sdktester.json
 * next to this file (like the Amazon App Tester's JSON file), the user is unknown, and every purchase answers
 * FAILED, i.e. unpaid. Each request is logged and answered to the registered listener on the main thread. */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public final class PurchasingService {
	private static final String TAG = "PurchasingService";
	private static PurchasingListener sListener;

	private PurchasingService() {}

	public static void registerListener(Context context, PurchasingListener listener) {
		sListener = listener;
	}

	private static RequestId sAnswer(String what, Runnable answer) {
		RequestId id = new RequestId();
		Log.i(TAG, what + " -> " + id);
		new Handler(Looper.getMainLooper()).post(answer);
		return id;
	}

	public static RequestId getUserData() {
		return sAnswer("getUserData", () -> sListener.onUserDataResponse(
			new UserDataResponse(UserDataResponse.RequestStatus.FAILED, null)));
	}

	public static RequestId getProductData(Set<String> skus) {
		Map<String, Product> found = new LinkedHashMap<>();
		try (InputStream in = PurchasingService.class.getResourceAsStream("amazon.sdktester.json")) {
			JSONObject catalogue = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			for (String sku : skus) {
				JSONObject item = catalogue.optJSONObject(sku);
				// A SKU missing from the catalogue is dropped silently, whereas the SDK lists such
				// SKUs as unavailable in its answer.
				if (item == null) continue;
				found.put(sku, new Product(sku, item.getString("price"), item.getString("subscriptionPeriod")));
			}
		} catch (Exception e) {
			Log.w(TAG, "no catalogue", e);
		}
		return sAnswer("getProductData " + skus, () -> sListener.onProductDataResponse(
			new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, found)));
	}

	public static RequestId purchase(String sku) {
		RequestId[] id = new RequestId[1];
		return id[0] = sAnswer("purchase " + sku, () -> sListener.onPurchaseResponse(
			new PurchaseResponse(id[0], PurchaseResponse.RequestStatus.FAILED)));
	}
}
