// Stand-in for the app store's in-app billing: no billing service exists here (see README).
package com.dravaria.lockdevice.util;

import java.util.Map;

/**
 * The purchases the store holds for this app, by SKU.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchases;

	Inventory(Map<String, Purchase> purchases) {
		mPurchases = purchases;
	}

	/** Returns null when the SKU is not owned. */
	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}
}
