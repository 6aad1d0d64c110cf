package fr.ralvatec.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's details as the billing service's JSON describes them.
 */
public class SkuDetails
{
	final String mSku;
	private final String mPrice;

	SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		// Both fields are required. Missing either throws, which fails the whole inventory query.
		mSku = o.getString("productId");
		mPrice = o.getString("price");
	}

	public String getPrice()
	{
		return mPrice;
	}
}
