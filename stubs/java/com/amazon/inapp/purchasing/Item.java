/*
 * Stand-in for Amazon's in-app purchasing SDK (not served by any registry), written from the
 * calls that ActivityWithPurchases and AmazonObserver make; see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public class Item {
	private final String mPrice;

	public Item(String price) {
		mPrice = price;
	}

	public String getPrice() {
		return mPrice;
	}
}
