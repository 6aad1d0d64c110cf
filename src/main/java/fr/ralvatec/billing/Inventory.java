package fr.ralvatec.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases and SKU details, by SKU, as the billing service reported them.
 */
public class Inventory
{
	/**
	 * Package-private so IabHelper can fill the maps; the getters return null for unknown SKUs.
	 */
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}
}
