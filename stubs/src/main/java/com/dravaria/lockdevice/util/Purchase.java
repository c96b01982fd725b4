// Stand-in for the app store's in-app billing: no billing service exists here (see README).
package com.dravaria.lockdevice.util;

/**
 * One bought SKU with the developer payload sent when it was bought.
 */
public class Purchase {
	private final String mSku;
	private final String mDeveloperPayload;

	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		// The real class parses these from signed purchase JSON.
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "Purchase: " + mSku + " (payload: " + mDeveloperPayload + ")";
	}
}
