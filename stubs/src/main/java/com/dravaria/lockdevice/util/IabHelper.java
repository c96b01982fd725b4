// Stand-in for the app store's in-app billing: no billing service exists here (see README).
// Purchases are kept in this app's private SharedPreferences as the store's record; nothing is
// owned until a purchase screen answers RESULT_OK, and no store app exists to answer it here.
package com.dravaria.lockdevice.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_PURCHASE_FAILED = -1006;

	static final String ACTION_PURCHASE = "com.dravaria.lockdevice.util.action.PURCHASE";
	static final String EXTRA_SKU = "sku";
	static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";

	private static final String TAG = "IabHelper";

	private final SharedPreferences mStore;
	private boolean mDebugLog = false;
	private int mRequestCode = -1;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/** The public key is not checked: this stand-in signs nothing. */
	public IabHelper(Context context, String base64PublicKey) {
		mStore = context.getSharedPreferences("iabStandInPurchases", Context.MODE_PRIVATE);
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Reports success at once on the calling thread, whereas the public IabHelper binds to the
	 * billing service and answers later.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		logDebug("Setup finished.");
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/**
	 * Answers synchronously from SharedPreferences; the public helper queries the store on a
	 * background thread.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Map<String, Purchase> purchases = new HashMap<String, Purchase>();
		for (Map.Entry<String, ?> entry : mStore.getAll().entrySet()) {
			purchases.put(entry.getKey(), new Purchase(entry.getKey(), (String) entry.getValue()));
		}
		logDebug("Inventory holds " + purchases.size() + " purchases.");
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
			new Inventory(purchases));
	}

	/** Starts the store's purchase screen; its answer comes back through handleActivityResult. */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (mStore.contains(sku)) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED,
				"Item already owned: " + sku), null);
			return;
		}
		logDebug("Launching purchase screen for " + sku);
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		Intent intent = new Intent(ACTION_PURCHASE);
		intent.putExtra(EXTRA_SKU, sku);
		intent.putExtra(EXTRA_DEVELOPER_PAYLOAD, extraData);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Stores any RESULT_OK carrying a SKU with no signature check, unlike the public helper, which
	 * verifies purchase data against the public key.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPurchaseListener == null || requestCode != mRequestCode) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(EXTRA_SKU) != null) {
			Purchase purchase = new Purchase(data.getStringExtra(EXTRA_SKU), data.getStringExtra(EXTRA_DEVELOPER_PAYLOAD));
			mStore.edit().putString(purchase.getSku(), purchase.getDeveloperPayload()).commit();
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_PURCHASE_FAILED,
				"Purchase failed, result code " + resultCode), null);
		}
		return true;
	}

	public void dispose() {
		mPurchaseListener = null;
	}

	private void logDebug(String message) {
		if (mDebugLog) Log.d(TAG, message);
	}
}
