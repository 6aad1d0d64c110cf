/*
 * Receives the purchasing SDK's callbacks and writes what they report into the shared activity:
 * the sandbox flag, the store item data and the list of owned SKUs. When the SDK becomes
 * available, it requests item data for the activity's purchasable ids and all purchase updates
 * from the beginning, so mAmazonStoreItems and mAmazonOwnedItems fill in asynchronously. Purchase
 * answers are checked against the activity's pending request id and then passed to purchaseResult,
 * with 1 for an owned item and 0 for anything else.
 */
package fr.ralvatec.billing;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.PurchasingObserver;
import com.amazon.inapp.purchasing.Receipt;

import fr.ralvatec.common.ActivityWithPurchases;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Fills the activity's Amazon fields from the SDK's answers and reports purchases to the engine.
 */
public class AmazonObserver<T extends ActivityWithPurchases> implements PurchasingObserver
{
	private final T mActivity;

	public AmazonObserver(T activity)
	{
		mActivity = activity;
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode)
	{
		mActivity.isSandboxMode = isSandboxMode;
		// The SDK receives a new HashSet built from mPurchasableItemIds, not the activity's own
		// collection.
		PurchasingManager.initiateItemDataRequest(new HashSet<String>(mActivity.mPurchasableItemIds));
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}

	@Override
	public void onItemDataResponse(ItemDataResponse response)
	{
		// On failure the store data is left untouched and mItemStoreAvailable keeps its previous
		// value.
		if (response.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.FAILED)
			return;
		mActivity.mAmazonStoreItems = new HashMap<String, Item>(response.getItemData());
		mActivity.mItemStoreAvailable = true;
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response)
	{
		if (response.getPurchaseUpdatesRequestStatus() == PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL)
			for (Receipt receipt : response.getReceipts())
				addOwned(receipt.getSku());
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response)
	{
		// Answers carrying another request id are dropped, so only the purchase the activity
		// started is reported.
		if (!response.getRequestId().equals(mActivity.mRequestId))
			return;
		switch (response.getPurchaseRequestStatus()) {
		case SUCCESSFUL:
			addOwned(response.getReceipt().getSku());
			mActivity.purchaseResult(1, response.getReceipt().getSku());
			break;
		// An already-entitled answer is recorded under mItemId, the id the activity asked for, and
		// not under a receipt's SKU.
		case ALREADY_ENTITLED:
			addOwned(mActivity.mItemId);
			mActivity.purchaseResult(1, mActivity.mItemId);
			break;
		default:
			mActivity.purchaseResult(0, mActivity.mItemId);
			break;
		}
	}

	/**
	 * Keeps mAmazonOwnedItems free of duplicates when the updates response and a purchase response
	 * both report the same SKU.
	 */
	private void addOwned(String sku)
	{
		if (!mActivity.mAmazonOwnedItems.contains(sku))
			mActivity.mAmazonOwnedItems.add(sku);
	}
}
