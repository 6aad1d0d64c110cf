/*
 * Stand-in for Google Play's in-app billing service, registered with Robolectric for the billing
 * bind intent. Billing services are not rebuilt: it answers unpaid. Billing is supported, SKU
 * details come from catalogue (which a test fills), the purchases owned are only those a test adds,
 * consuming finds nothing to consume, and a buy intent opens a purchase screen that ends cancelled
 * (CANCELLED_RESULT, which the host hands back to the activity).
 */
package fr.ralvatec.host;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public class PlayBillingService extends IInAppBillingService.Stub {
	public static final Intent CANCELLED_RESULT = new Intent().putExtra("RESPONSE_CODE", 1);

	/** SKU to price. */
	public final Map<String, String> catalogue = new LinkedHashMap<String, String>();
	public final ArrayList<String> ownedData = new ArrayList<String>();
	public final ArrayList<String> ownedSignatures = new ArrayList<String>();
	private final Application mApp;

	private PlayBillingService(Application app) {
		mApp = app;
	}

	public static PlayBillingService register(Application app) {
		PlayBillingService service = new PlayBillingService(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), service);
		return service;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		try {
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
				if (catalogue.containsKey(sku))
					details.add(new JSONObject().put("productId", sku).put("price", catalogue.get(sku)).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle answer = new Bundle();
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		Bundle answer = new Bundle();
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mApp, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", ownedData);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ownedSignatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		// This always returns 8, even for a token in ownedData, unlike Google Play, which consumes
		// an owned purchase and answers 0.
		return 8; // item not owned
	}
}
