/*
 * Wraps the Play in-app billing service. startSetup binds to the service and reports through a
 * listener. queryInventory, consumeAsync and launchPurchaseFlow then use the connected mService,
 * and dispose unbinds it. Inventory queries page through owned purchases with a continuation token
 * and keep only purchases whose signature verifies; they can then fetch SKU details for the owned
 * SKUs plus extra ones. The async variants run the blocking calls on a new thread and post each
 * listener call to the main looper, while a purchase flow stores a request code and listener that
 * handleActivityResult uses up once.
 */
package fr.ralvatec.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.app.PendingIntent;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3): setup, inventory, purchase flow and
 * consumption. Every purchase is accepted only when its signature verifies against the app's
 * public key.
 */
public class IabHelper
{
	/**
	 * The non-negative codes come from the service's responses, and the negative IABHELPER codes
	 * mark failures detected by this helper itself.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

	/** A failed blocking query, with its result. */
	public static class IabException extends Exception
	{
		/**
		 * queryInventoryAsync hands this result to its listener in place of the default success
		 * result.
		 */
		final IabResult mResult;

		IabException(int response, String message)
		{
			super(message);
			mResult = new IabResult(response, message);
		}
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Bound to the main looper, so listener calls posted from worker threads run on the main
	 * thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;
	/**
	 * Stays -1 until a purchase flow starts; handleActivityResult compares incoming request codes
	 * against it.
	 */
	private int mRequestCode = -1;
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		// Binding and unbinding use the application context, not the context passed in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, queryInventory reports the service as not connected.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service"));
					return;
				}
				try {
					// Setup succeeds only when the service supports version 3 for in-app items;
					// any other code becomes the setup result unchanged.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful" : "In-app billing version 3 not supported"));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException during setup"));
				}
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When binding fails no connection callback will arrive, so the listener is told here;
		// mServiceConn is cleared so that dispose won't try to unbind it.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
		}
	}

	public void dispose()
	{
		// A second call finds mServiceConn null and skips unbinding.
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException
	{
		if (mService == null)
			throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not connected");
		String packageName = mContext.getPackageName();
		Inventory inv = new Inventory();
		try {
			String continueToken = null;
			// Each page is requested with the previous page's continuation token, starting with
			// null, and the loop ends when a page carries no token.
			do {
				Bundle owned = mService.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
				checkResponse(owned, "getPurchases");
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				for (int i = 0; i < data.size(); i++) {
					// A purchase whose signature doesn't verify is left out of the inventory
					// instead of failing the whole query.
					Purchase purchase = verifiedPurchase(data.get(i), signatures.get(i));
					if (purchase != null)
						inv.mPurchaseMap.put(purchase.getSku(), purchase);
				}
				continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continueToken != null);

			if (querySkuDetails) {
				// Details are requested for the owned SKUs plus moreSkus, without duplicates; for
				// example, owned [a] and moreSkus [a, b] give [a, b].
				ArrayList<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
				for (String sku : moreSkus)
					if (!skus.contains(sku))
						skus.add(sku);
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", skus);
				Bundle details = mService.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
				checkResponse(details, "getSkuDetails");
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					SkuDetails sku = new SkuDetails(json);
					inv.mSkuMap.put(sku.mSku, sku);
				}
			}
		} catch (RemoteException e) {
			// Both remote and JSON failures become an IabException with a helper code, so callers
			// handle a single exception type.
			throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying the inventory");
		} catch (JSONException e) {
			throw new IabException(IABHELPER_BAD_RESPONSE, "Bad JSON in the inventory");
		}
		return inv;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
	{
		// The result starts as success and is replaced by the exception's result on failure, in
		// which case inv stays null for the listener.
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
				Inventory inv = null;
				try {
					inv = queryInventory(querySkuDetails, moreSkus);
				} catch (IabException e) {
					result = e.mResult;
				}
				final IabResult finalResult = result;
				final Inventory finalInv = inv;
				mHandler.post(new Runnable() { public void run() { listener.onQueryInventoryFinished(finalResult, finalInv); } });
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		// mService is read once on the calling thread, before the worker starts.
		final IInAppBillingService service = mService;
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming");
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() { public void run() { listener.onConsumeFinished(purchase, finalResult); } });
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// Any code other than OK ends the flow here: no activity is started and no listener is
			// stored.
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The request code and listener are stored before the intent starts, so
			// handleActivityResult can match the answer to this flow.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
		}
	}

	/**
	 * @return Whether the result was this helper's purchase flow's, handed to its listener.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results with another request code, or arriving after the listener was already used, are
		// left for the caller to handle.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared before the callback, so each flow reports only once.
		mPurchaseListener = null;
		// A missing data intent counts as a bad response, while a missing RESPONSE_CODE extra
		// counts as OK. For example, null data with RESULT_CANCELED still reports user canceled,
		// but null data with RESULT_OK fails the first test (-1002 is not OK) and falls to the
		// last branch.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			Purchase purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			if (purchase == null)
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed"), null);
			else
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		}
		else if (resultCode == Activity.RESULT_CANCELED)
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled"), null);
		else
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item"), null);
		return true;
	}

	/**
	 * A missing RESPONSE_CODE reads as 0, the OK code, because Bundle.getInt defaults to 0.
	 */
	private static void checkResponse(Bundle bundle, String call) throws IabException
	{
		int response = bundle.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK)
			throw new IabException(response, call + " failed");
	}

	/**
	 * @return The purchase, or null when its data is missing or its signature doesn't verify.
	 */
	private Purchase verifiedPurchase(String purchaseData, String signature)
	{
		try {
			// The key is decoded on every call. A bad key, a null input or unparsable purchase
			// JSON all throw into the catch, and the method then returns null.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(purchaseData.getBytes("UTF-8"));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT)))
				return new Purchase(purchaseData);
		} catch (Exception e) {
			Log.e("IabHelper", "Purchase refused: " + e);
		}
		// Reached after a failed verify and also after a caught exception, so in the exception
		// case two log lines are written.
		Log.e("IabHelper", "Purchase signature verification failed");
		return null;
	}
}
