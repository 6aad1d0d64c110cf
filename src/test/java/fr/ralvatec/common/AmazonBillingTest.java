/*
 * Robolectric tests of MainActivity's Amazon billing path against a sandbox PurchasingManager
 * whose catalogue and purchase status the tests set. Each test creates a device, starts billing
 * for the given ids and waits up to ten seconds for the item data. The After method sets the
 * sandbox back to refusing purchases, so a success set in one test doesn't carry into the next.
 */
package fr.ralvatec.common;

import android.content.pm.ApplicationInfo;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;

import fr.ralvatec.host.Device;
import fr.ralvatec.host.ShadowEngine;
import fr.ralvatec.newage.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AmazonBillingTest {
	private MainActivity amazon(String... items) {
		// Only premium_pack is given a price, so the other ids have no store item.
		PurchasingManager.sandboxCatalogue.put("premium_pack", "$2.49");
		MainActivity main = new Device().main;
		main.initInAppBilling(items, "Amazon");
		Device.waitFor(() -> main.mItemStoreAvailable, 10000);
		return main;
	}

	@After
	public void unpaid() {
		PurchasingManager.sandboxPurchaseStatus = PurchaseResponse.PurchaseRequestStatus.FAILED;
	}

	@Test
	public void itemDataGivePricesAndSandboxRefusesPurchases() {
		MainActivity main = amazon("premium_pack", "leet_potion");
		assertEquals(2.49f, main.getItemPurchasePrice("premium_pack"), 0.001f);
		// An id missing from the catalogue reads as a price of 0.
		assertEquals(0f, main.getItemPurchasePrice("leet_potion"), 0f);
		// In a non-debuggable build the sandbox purchase request is refused and returns 0.
		assertEquals(0, main.requestStoreItemPurchase("premium_pack", false));
	}

	@Test
	public void inADebugBuildPurchasesReachTheEngine() {
		MainActivity main = amazon("premium_pack");
		// Marking the package debuggable lets the sandbox purchase request go ahead.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		assertEquals(1, main.requestStoreItemPurchase("premium_pack", false));
		// The sandbox still answers FAILED at this point, which reaches the engine as result 0.
		Device.waitFor(() -> ShadowEngine.reached("AE_purchaseResult 0 premium_pack"), 10000);
		PurchasingManager.sandboxPurchaseStatus = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
		assertEquals(1, main.requestStoreItemPurchase("premium_pack", false));
		Device.waitFor(() -> ShadowEngine.reached("AE_purchaseResult 1 premium_pack"), 10000);
		assertTrue(main.doesInventoryHaveItem("premium_pack"));
	}

	@Test
	public void atMostThirtyIdsAreKeptAndDigitsSkipped() {
		// The 70 ids alternate between names starting with a digit and plain names, leaving item1,
		// item3, up to item69 as 35 candidates. With a limit of 30, item1 through item59 are kept
		// and item61 is dropped.
		String[] ids = new String[70];
		for (int i = 0; i < ids.length; i++)
			ids[i] = (i % 2 == 0 ? "9item" : "item") + i;
		MainActivity main = amazon(ids);
		assertEquals(30, main.mPurchasableItemIds.size());
		assertTrue(main.mPurchasableItemIds.contains("item59") && !main.mPurchasableItemIds.contains("item61"));
		assertTrue(main.mPurchasableItemIds.stream().noneMatch(id -> Character.isDigit(id.charAt(0))));
	}
}
