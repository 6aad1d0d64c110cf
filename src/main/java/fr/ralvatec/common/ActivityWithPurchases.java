/*
 * Base activity that picks an in-app store and tracks purchasable items, ownership and prices for
 * either the Amazon store or Google Play. initInAppBilling must run first: it records the store
 * name once, filters the item ids, then either registers an Amazon observer or builds, on the UI
 * thread, the IabHelper whose setup callback queries the inventory into mInventory. Ownership and
 * price lookups read the Amazon caches when mAmazonStoreItems is non-null and otherwise the Google
 * inventory, while purchase requests branch on mWhichInAppStore. Purchase outcomes reach
 * subclasses through purchaseResult, and consumables go through the shared consume listener.
 */
package fr.ralvatec.common;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import fr.ralvatec.basegame.R;
import fr.ralvatec.billing.AmazonObserver;
import fr.ralvatec.billing.IabHelper;
import fr.ralvatec.billing.IabResult;
import fr.ralvatec.billing.Inventory;
import fr.ralvatec.billing.Purchase;
import fr.ralvatec.billing.SkuDetails;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ActivityWithPurchases extends ActivityBase
{
	/*
	 * Plugin "fields"
	 */
	
    public List<String> mPurchasableItemIds = new ArrayList<String>();
    // Amazon cache
    public Map<String, Item> mAmazonStoreItems = null;
    public List<String> mAmazonOwnedItems = new ArrayList<String>();
    // Billing callback
    static final int RC_REQUEST = 10001; // arbitrary code used to identify request in callbacks
    /**
     * Null means setup has not started, failed, or the inventory query failed; initIabHelper
     * treats a non-null helper as already connecting.
     */
    protected IabHelper mIabHelper = null;
    public String mWhichInAppStore = null;
    private Inventory mInventory = null;
    /**
     * True once an inventory object has arrived; requestStoreItemPurchase on Google returns 0
     * while it is false.
     */
    public boolean mItemStoreAvailable = false;
    
    /**
     * Stores the inventory, and on failure disposes the helper and nulls it so initIabHelper can
     * build a new one later; on success it stops any retry thread and clears a leftover test
     * purchase.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            mInventory = inventory;
            mItemStoreAvailable = inventory == null ? false : true;
            Log.d("DS12", "Query inventory finished.");
            if (result.isFailure())
            {
                Log.e("DS12", "Failed to query inventory: " + result);
                mIabHelper.dispose();
                mIabHelper = null;
                return;
            }
            else
                Log.d("DS12", "Query inventory was successful.");

	        // The store answered, so a pending retry is no longer needed.
	        if(mStoreRetryThread != null)
	        {
		        mStoreRetryThread.interrupt();
	            mStoreRetryThread = null;
	        }

            Purchase premiumPurchase = inventory.getPurchase(SKU_DS12_PREMIUM);

            // Consume any leftover test purchase
            Purchase fakePurchase = inventory.getPurchase(SKU_DS12_FAKE);
            // Consuming the test SKU lets it be bought again on the next test run.
            if (fakePurchase != null)
                mIabHelper.consumeAsync(fakePurchase, mConsumeFinishedListener);

            Log.d("DS12", "Initial inventory query finished.");
        }
    };
    
    /**
     * Shared by every consume call; it only logs, so ownership state is not changed here.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            Log.d("DS12", "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (result.isSuccess())
                Log.d("DS12", "Consumption successful. Provisioning.");
            else
                Log.e("DS12", "Error while consuming: " + result);
            Log.d("DS12", "End consumption flow.");
        }
    };

	protected Thread mStoreRetryThread = null;
    
    /*
     * Determines which app store this install belongs to.
     */
    @Override
    public String getStoreName()
    {
        // Resolution order: manifest meta-data "InAppStore" wins unless it is "auto"; then Amazon
        // is chosen by manufacturer, by a package name containing ".amazon.", or by an installer
        // containing it; otherwise "Google". Example: meta "Auto" with installer
        // "com.amazon.venezia" gives "Amazon".
        String ias = null;
        // If the manifest has no meta-data, metaData is null and the resulting
        // NullPointerException lands in the outer catch, leaving ias null.
        try
        {
        	// Check the AndroidManifest.xml meta
            try
            {
            	ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                
                ias = bundle.getString("InAppStore");
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        /*
         * Guess at which store made this install. Skip the metadata if set to "Auto".
         * 	Manufacturer == Amazon
         *  Name contains ".amazon."
         *  Installer contains ".amazon." ~= "com.amazon.venezia"
         */
        String installer = "unknown";
        // A missing installer (null) or a lookup failure both become "unknown", so the contains
        // check below never sees null.
        try { installer = getPackageManager().getInstallerPackageName(getPackageName()); }
        catch (Exception e) { }
        if(installer == null)
        	installer = "unknown";
        if(ias!=null && ias.equalsIgnoreCase("auto"))
        	ias = null;
        if(ias == null && Build.MANUFACTURER.equalsIgnoreCase("Amazon"))
        {
        	ias = "Amazon";
        }
        else if(ias == null && this.getPackageName().contains(".amazon."))
        {
        	ias = "Amazon";
        }
        else if(ias == null && installer.contains(".amazon."))
        {
        	ias = "Amazon";
        }
        else if(ias == null)
        {
            ias = "Google";
        }
        
        return(ias);
    }
    
    /*
     * getStoreName() has been called to determine where this apk came from, and initialize respective store
     */
    private void initIabHelper()
    {
        // Prevents a second setup while one is in flight or already done.
        if (mIabHelper != null)
        {
            Log.e("InAppBilling", "Already initialized or attempting to connect.");
            return;
        }

        mIabHelper = new IabHelper(this, getString(R.string.BASE64_PUBLIC_KEY));
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            @Override
            public void onIabSetupFinished(IabResult result)
            {
                if (!result.isSuccess())
                {
                    Log.d("DS12", "Problem setting up In-app Billing: " + result);
                    // Cleared so a later initInAppBilling path can retry setup.
                    mIabHelper = null;
                    return;
                }

                Log.d("DS12", "Setup successful. Querying inventory.");
                // The true flag asks for item details too, which getItemPurchasePrice later reads
                // through getSkuDetails.
                mIabHelper.queryInventoryAsync(true, mPurchasableItemIds,
                												mGotInventoryListener);
            }
        });
    }
    
    protected void initInAppBilling(String[] purchasableItems, String sInAppStore)
    {
    	if (mWhichInAppStore == null)
	    {
            // Only the first call takes effect. Example: on Amazon with 35 ids that do not start
            // with a digit, only the first 30 are kept.
            mWhichInAppStore = sInAppStore;
            
	    	// Add the strings
            for (String str : purchasableItems)
            {
            	// Ids starting with a digit are skipped; Amazon takes at most 30 ids
            	if(Character.isDigit(str.charAt(0)))
            		;
	            else if(mWhichInAppStore.equals("Amazon") && mPurchasableItemIds.size() >= 30)
		            ;
	            else
		            mPurchasableItemIds.add(str);
            }
	    	
            // Amazon purchases go through the registered observer; Google setup must run on the UI
            // thread, so it is posted there.
            if(mWhichInAppStore.equals("Amazon"))
	        {
                AmazonObserver<ActivityWithPurchases> observer = new AmazonObserver<ActivityWithPurchases>(this);
                PurchasingManager.registerObserver(observer);
            }
            else	// Interrogate with Google Play
                runOnUiThread(new Runnable() { public void run() { initIabHelper(); } });
	    }
    }
    
    /**
     * Receives 1 on success, 0 on failure, or 2 on failure while msPurchaseResultHint is 1; the
     * returned int is only logged here.
     */
    public abstract int purchaseResult(int bPurchased, String sSKU);
    
    public abstract boolean cheatsEnabled();
    
    public boolean isItemStoreConnected() { return mItemStoreAvailable; }
    
    /**
     * On Amazon the owned list is searched by exact id; on Google a purchase record in the
     * inventory means owned; with neither source loaded it returns false.
     */
    public boolean doesInventoryHaveItem(String itemID)
    {
    	boolean bResult = false;
    	if(mAmazonStoreItems != null)
    	{
    		for(String owned : mAmazonOwnedItems)
    		{
    			if(owned.equals(itemID))
    			{
    				bResult = true;
    				break;
    			}
    		}
    	}
    	else if(mInventory != null)
    		bResult = (mInventory.getPurchase(itemID) != null) ? true : false;
    	
    	return bResult;
    }
    
    /**
     * Returns 0 when the item is unknown or the Google inventory cannot be loaded. Example: "0,99
     * €" strips to "0.99", giving 0.99f, which the locale currency parse then replaces only if it
     * succeeds.
     */
    public float getItemPurchasePrice(String itemID)
    {
    	String sPrice = null;
    	float fPrice = 0f;

    	if(mAmazonStoreItems != null)
    	{
    		Item purchaseItem = mAmazonStoreItems.get(itemID);
    		if(purchaseItem == null)
    			return fPrice;
    		sPrice = purchaseItem.getPrice();
    	}
    	// Refresh the Google inventory if it has not been loaded yet
    	else
    	{
    		if(mInventory == null)
    		{
    			// Synchronous query used when the async one has not delivered yet; it also caches
    			// the result in mInventory.
    			try{ mInventory = mIabHelper.queryInventory(true, mPurchasableItemIds);  }
    			catch(Exception e){	return fPrice; }
    		}
			SkuDetails purchaseItem = mInventory.getSkuDetails(itemID);
			if(purchaseItem == null)
				return fPrice;
			sPrice = purchaseItem.getPrice();
    	}
    	
    	// Keep the digits and turn decimal separators into '.'
    	StringBuilder sb = new StringBuilder();
    	for (Character c : sPrice.toCharArray())
    	{
    		if(Character.isDigit(c))
    			sb.append(c);
    		else if(c == ',' || c == '.')
    			sb.append('.');
    	}
    	fPrice = Float.parseFloat(sb.toString());
    	
    	// Prefer the locale's currency parser when it understands the price
    	NumberFormat currencyParser = NumberFormat.getCurrencyInstance();
    	try
    	{
        	// The parse uses the default locale's currency format, so a price in another format
        	// throws and the stripped-digit value stays.
        	Number nPrice = currencyParser.parse(sPrice);
        	fPrice = nPrice.floatValue();
    	}
    	catch(Exception e)
    	{
    		// ignorable, keep the value parsed above
    	}
        return fPrice;
    }
    
    /**
     * Amazon: owned gives 2, sandbox without cheats on a non-debuggable build gives 0, otherwise
     * the request starts and gives 1. Google: no store or helper gives 0, owned gives 2 (a
     * leftover consumable is consumed), otherwise the purchase flow starts and gives 1.
     */
    public int requestStoreItemPurchase(String itemID, boolean bIsConsumable)
    {
    	// 0: no attempt to purchase was made, 1: an attempt was made, 2: item already owned
    	int bRequested = 2;
    	
    	if (mWhichInAppStore.equals("Amazon"))
    	{
    		if(doesInventoryHaveItem(itemID))
    			Log.d("DS12", "Attempting to purchase already owned item!");
    		else if (isSandboxMode && !cheatsEnabled() && !Utilities.isDebuggable())
                bRequested = 0;
	        else
	        {
		        // The item and the request id returned by the purchasing manager are kept in
		        // public fields while the request is pending.
		        mItemId = itemID;
		        mRequestId = PurchasingManager.initiatePurchaseRequest(itemID);
		        Log.d("DS12", "called initiatePurchaseRequest()");
                bRequested = 1;
	        }
	    }
    	else
    	{
	    	if(!mItemStoreAvailable)
	    		bRequested = 0;
	    	else if (mIabHelper != null)
			{
				if (doesInventoryHaveItem(itemID))
				{
					if (bIsConsumable)
					{
						Log.d("DS12", "Consuming forgotten consumable.");
						// doesInventoryHaveItem found it in mInventory, so the purchase record is
						// there to consume.
						Purchase mIAPConsumable = mInventory.getPurchase(itemID);
						mIabHelper.consumeAsync(mIAPConsumable, mConsumeFinishedListener);
					}
				}
				else
				{
					// The payload string is read back in mPurchaseFinishedListener to decide
					// whether to consume.
					mIabHelper.launchPurchaseFlow(this, itemID, RC_REQUEST, mPurchaseFinishedListener, bIsConsumable ? "true" : "false");
                    bRequested = 1;
				}
			}
	    	else
	    		bRequested = 0;
    	}
    	return bRequested;
    }
    
    protected final String SKU_DS12_PREMIUM = "premium_pack";
    protected final String SKU_DS12_CONSUMABLE = "leet_potion";
	
	protected final String SKU_DS12_FAKE = "android.test.purchased";
    
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
	    @Override
	    public void onIabPurchaseFinished(IabResult result,
	                                      Purchase purchase)
	    {
	        if (result.isFailure())
	        {
	            // The SKU falls back to "unknown" when the failure carries no purchase object.
	            purchaseResult(msPurchaseResultHint == 1 ? 2 : 0, purchase != null ? purchase.getSku() : "unknown");
	            Log.d("DarkStone", "«Error purchasing: »" + result);
	            return;
	        }

	        // Process Purchase
	        if(purchase.getSku().equals(SKU_DS12_FAKE))
	        {
	            Log.d("DS12", "Consuming fake purchase.");
	            mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
	    	}
	        else if("true".equals(purchase.getDeveloperPayload()))
			{
				// Consumables are marked with a "true" developer payload
				Log.d("DS12", "Consuming consumable.");
	            mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
	
			// Reached for every successful purchase, including consumed ones, since consumption
			// runs async and its result is not awaited.
			int res = purchaseResult(1, purchase.getSku());
			Log.i("DS12", "AE_purchaseResult callback returned " + res);
	    }
    };

	// Amazon objects
	protected static int msPurchaseResultHint = 0;
	public String mRequestId = null;
	public String mItemId = null;
	/**
	 * Starts true, so Amazon purchases return 0 unless cheats are enabled or the build is
	 * debuggable.
	 */
	public boolean isSandboxMode = true;
}
