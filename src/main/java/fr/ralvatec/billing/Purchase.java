/*
 * Parses one purchase JSON string: a missing productId throws JSONException, while a missing
 * developerPayload or purchaseToken becomes an empty string through optString.
 */
package fr.ralvatec.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service's JSON purchase data describes it.
 */
public class Purchase
{
	private final String mSku;
	private final String mDeveloperPayload;
	/**
	 * Package-visible so that IabHelper can pass it to consumePurchase.
	 */
	final String mToken;

	Purchase(String jsonPurchaseInfo) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku()
	{
		return mSku;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	@Override
	public String toString()
	{
		return "Purchase: " + mSku;
	}
}
