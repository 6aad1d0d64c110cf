/*
 * Stand-in for Amazon's in-app purchasing SDK (not served by any registry), written from the
 * calls that ActivityWithPurchases and AmazonObserver make; see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public class Item {
	private final String mSku;
	private final String mPrice;

	public Item(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
