/*
 * Stand-in for Amazon's in-app purchasing SDK (not served by any registry), written from the
 * calls that ActivityWithPurchases and AmazonObserver make; see PurchasingManager.
 */
package com.amazon.inapp.purchasing;

public class Offset {
	public static final Offset BEGINNING = new Offset();
}
