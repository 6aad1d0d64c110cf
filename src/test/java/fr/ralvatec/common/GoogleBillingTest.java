/*
 * Robolectric tests of MainActivity's Google billing path against a PlayBillingService registered
 * with the application, whose catalogue and owned purchases the tests fill. billing() starts
 * billing for premium_pack and then waits: with no service, until mIabHelper is cleared, and
 * otherwise until the store is available. Device.result delivers activity results the way the
 * purchase screen would, and ShadowEngine records the calls that reach the engine.
 */
package fr.ralvatec.common;

import android.app.Activity;
import android.content.Intent;

import fr.ralvatec.host.Device;
import fr.ralvatec.host.PlayBillingService;
import fr.ralvatec.host.ShadowEngine;
import fr.ralvatec.newage.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingTest {
	/**
	 * Purchase JSON for premium_pack with token t1, used both as owned data and as purchase result
	 * data.
	 */
	private static final String PURCHASE = "{\"productId\":\"premium_pack\",\"purchaseToken\":\"t1\"}";

	private Device device;

	private MainActivity billing(PlayBillingService service) {
		device = new Device();
		MainActivity main = device.main;
		main.initInAppBilling(new String[] { "premium_pack" }, "Google");
		// Without a service, setup failure shows up as mIabHelper being cleared rather than as the
		// store becoming available.
		Device.waitFor(() -> service == null ? main.mIabHelper == null : main.mItemStoreAvailable, 10000);
		return main;
	}

	@Test
	public void withoutBillingServiceSetupFailsAndPurchasesAnswerZero() {
		MainActivity main = billing(null);
		assertEquals(0, main.requestStoreItemPurchase("premium_pack", false));
	}

	@Test
	public void inventoryGivesPriceAndACancelledPurchaseReachesTheEngine() {
		PlayBillingService service = PlayBillingService.register(RuntimeEnvironment.getApplication());
		service.catalogue.put("premium_pack", "$1.99");
		MainActivity main = billing(service);
		assertEquals(1.99f, main.getItemPurchasePrice("premium_pack"), 0.001f);
		assertFalse(main.doesInventoryHaveItem("premium_pack"));
		assertEquals(1, main.requestStoreItemPurchase("premium_pack", false));
		// The purchase flow must be started with the activity's request code for
		// handleActivityResult to accept the answer.
		assertEquals(ActivityWithPurchases.RC_REQUEST, shadowOf(main).getLastIntentSenderRequest().requestCode);
		device.result(ActivityWithPurchases.RC_REQUEST, Activity.RESULT_CANCELED, PlayBillingService.CANCELLED_RESULT);
		// A cancel that carries result data reaches the engine as 2, with the item reported as
		// unknown.
		assertTrue(ShadowEngine.reached("AE_purchaseResult 2 unknown"));
		ShadowEngine.calls.clear();
		main.requestStoreItemPurchase("premium_pack", false);
		device.result(ActivityWithPurchases.RC_REQUEST, Activity.RESULT_CANCELED, null); // backed out, no result
		// The same cancel without data reaches the engine as 0 instead of 2.
		assertTrue(ShadowEngine.reached("AE_purchaseResult 0 unknown"));
	}

	@Test
	public void purchasesWhoseSignatureDoesNotVerifyAreRefused() {
		PlayBillingService service = PlayBillingService.register(RuntimeEnvironment.getApplication());
		service.ownedData.add(PURCHASE);
		// This signature doesn't verify against the app's key, so the owned purchase is left out
		// of the inventory.
		service.ownedSignatures.add("c2lnbmVk");
		MainActivity main = billing(service);
		assertFalse(main.doesInventoryHaveItem("premium_pack"));
		main.requestStoreItemPurchase("premium_pack", false);
		Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE)
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk");
		// A paid result carrying the same unverifiable signature is refused and reaches the engine
		// as 0.
		device.result(ActivityWithPurchases.RC_REQUEST, Activity.RESULT_OK, paid);
		assertTrue(ShadowEngine.reached("AE_purchaseResult 0 unknown"));
	}
}
