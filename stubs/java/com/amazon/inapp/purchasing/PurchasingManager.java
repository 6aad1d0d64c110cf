/*
 * Stand-in for Amazon's in-app purchasing SDK (not served by any registry), written from the
 * calls that ActivityWithPurchases and AmazonObserver make. Billing services are not rebuilt: it
 * behaves as a sandbox store that reports sandbox mode, answers item data from sandboxCatalogue
 * (which a test fills; other SKUs are unavailable), owns nothing and answers every purchase with
 * sandboxPurchaseStatus, FAILED unless a test sets it. Answers reach the observer on the main
 * thread, after the request returns.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class PurchasingManager {
	/** SKU to price, filled by a test. */
	public static final Map<String, String> sandboxCatalogue = new HashMap<String, String>();
	public static PurchaseResponse.PurchaseRequestStatus sandboxPurchaseStatus = PurchaseResponse.PurchaseRequestStatus.FAILED;

	private static PurchasingObserver msObserver = null;
	private static final AtomicInteger msRequests = new AtomicInteger();

	private PurchasingManager() {
	}

	private static void answer(Runnable response) {
		new Handler(Looper.getMainLooper()).post(response);
	}

	public static void registerObserver(final PurchasingObserver observer) {
		msObserver = observer;
		// Always reports sandbox mode; the real SDK reports it only under its tester app.
		answer(new Runnable() { public void run() { observer.onSdkAvailable(true); } });
	}

	public static String initiateItemDataRequest(Set<String> skus) {
		final Map<String, Item> items = new HashMap<String, Item>();
		for (String sku : skus)
			if (sandboxCatalogue.containsKey(sku))
				items.put(sku, new Item(sandboxCatalogue.get(sku)));
		final ItemDataResponse.ItemDataRequestStatus status = items.size() == skus.size()
				? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
				: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS;
		answer(new Runnable() { public void run() { msObserver.onItemDataResponse(new ItemDataResponse(status, items)); } });
		return newRequestId();
	}

	public static String initiatePurchaseUpdatesRequest(Offset offset) {
		// Ignores offset and owns nothing, where the real SDK returns the user's receipts.
		answer(new Runnable() { public void run() {
			msObserver.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(
					PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL, Collections.<Receipt>emptySet()));
		} });
		return newRequestId();
	}

	public static String initiatePurchaseRequest(final String sku) {
		final String requestId = newRequestId();
		final PurchaseResponse.PurchaseRequestStatus status = sandboxPurchaseStatus;
		answer(new Runnable() { public void run() {
			Receipt receipt = status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL ? new Receipt(sku) : null;
			msObserver.onPurchaseResponse(new PurchaseResponse(requestId, status, receipt));
		} });
		return requestId;
	}

	private static String newRequestId() {
		return "sandbox-" + msRequests.incrementAndGet();
	}
}
