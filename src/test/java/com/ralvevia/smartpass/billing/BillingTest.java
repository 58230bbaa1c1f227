/*
 * Drives the billing bridge end to end: IAP starts SmartPass for a result, SmartPass starts
 * SmartPassUI, and Host plays Android's part by starting each screen, pressing the dialog's OK and
 * returning results back up the chain. The market client is swapped per test, either the library's
 * ALMLClient, which refuses the licence with -7 and sells nothing with -20, or TestClient with set
 * answers. The Unity listener's callbacks are appended to heard, so a test checks exactly what the
 * game was told.
 */
package com.ralvevia.smartpass.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.Telrovio.TOB.NFCIntegration;
import com.kddi.market.alml.lib.ALMLClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private static final String ITEM = "item000000001";
	private static final String OTHER_ITEM = "item000000002";

	private Activity game;
	/**
	 * Left empty when the listener is never called, which is how a test checks that no callback
	 * reached the game.
	 */
	private final StringBuilder heard = new StringBuilder();

	@Before
	public void startTheGame() {
		game = Robolectric.buildActivity(NFCIntegration.class).setup().get();
		IAP.setConfigName("billing");
		IAP.setContext(game);
		SmartPass.setUnityActivity(game);
		// IAP and SmartPass hold their state in static members that outlive a test, so the client,
		// binding, authentication, purchase status and orientation are reset here before every
		// test.
		IAP.mAlmlClient = null;
		IAP.mBind = false;
		IAP.setAuthenticate(false);
		IAP.setPurchaseStatus(IAP.REQUEST_RESULT_PROCESSING);
		IAP.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		SmartPass.SetListenerUnity(new UnityListenerCallback() {
			public void OnLicenseActivityResult(int code, String licence, String createTime) {
				heard.append("licence " + code + " " + licence + " " + createTime);
			}

			public void OnReceiptActivityResult(int code, String receipt, String signature) {
				heard.append("receipt " + code + " " + receipt + " " + signature);
			}
		});
	}

	/** Opens the billing screen for a purchase as the game does, through SmartPass. */
	private Activity[] purchase(String item) throws Exception {
		// preparePurchase makes the game start SmartPass for a result, which in turn starts
		// SmartPassUI. The returned array holds those two, in that order.
		IAP.preparePurchase(item);
		Activity smartPass = Host.startNext(game);
		return new Activity[] { smartPass, Host.startNext(smartPass) };
	}

	private static String string(Activity activity, String name) {
		// Resolves the string by its resource name at run time, so expected messages match the
		// app's own resources. A name that does not exist gives id 0, and getString then throws.
		return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
	}

	private static String shownMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void initChecksTheLicenceAndTellsTheGameOfTheRefusal() throws Exception {
		IAP.init(game);
		Activity smartPass = Host.startNext(game);
		Activity ui = Host.startNext(smartPass);
		assertEquals(string(ui, "alml_error"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(string(ui, "alml_err_illegal_access_auth"), shownMessage());

		Host.pressOk();
		assertTrue(ui.isFinishing());
		Host.handBack(smartPass, ui);
		// The -7 refusal reaches the game, with a null licence and creation time, only once the
		// UI's result has been handed back to SmartPass.
		assertEquals("licence -7 null null", heard.toString());
		assertTrue(smartPass.isFinishing());
		assertFalse(IAP.isAuthenticated());
	}

	@Test
	public void initWhenAlreadyAuthenticatedFinishesAtOnce() throws Exception {
		IAP.setAuthenticate(true);
		IAP.init(game);
		Activity ui = Host.startNext(Host.startNext(game));
		assertTrue(ui.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void purchaseWithoutAClientFinishesInTheGamesOrientation() throws Exception {
		IAP.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// With no market client the UI finishes at once, still keeping the orientation the game
		// set.
		Activity ui = purchase(ITEM)[1];
		assertTrue(ui.isFinishing());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ui.getRequestedOrientation());
	}

	@Test
	public void purchaseBeforeAuthenticationReauthenticatesThenKeepsTheItem() throws Exception {
		TestClient market = new TestClient();
		// A -2 licence answer is shown as a server authentication error, and no receipt is
		// requested.
		market.licenceAnswer = -2;
		IAP.mAlmlClient = market;
		IAP.mBind = true;
		SmartPassUI ui = (SmartPassUI) purchase(ITEM)[1];
		assertEquals(string(ui, "alml_err_server_auth"), shownMessage());
		assertNull(market.issuedItem);

		IAP.setAuthenticate(true);
		// After authentication succeeds, restarting the flow issues the receipt for the item that
		// preparePurchase stored earlier.
		ui.startItemInvalidation();
		assertEquals(ITEM, market.issuedItem);
	}

	@Test
	public void unpaidPurchaseShowsTheCancellationAndGivesNoReceipt() throws Exception {
		IAP.setAuthenticate(true);
		// The library client answers the receipt request with -20, which is shown as a cancelled
		// purchase and marks the status as failed.
		IAP.mAlmlClient = new ALMLClient();
		Activity[] screens = purchase(ITEM);
		assertEquals(string(screens[1], "alml_err_item_buy_cancel_issue"), shownMessage());
		assertEquals(IAP.REQUEST_RESULT_FAILED, IAP.getPurchaseStatus());

		Host.pressOk();
		Host.handBack(screens[0], screens[1]);
		assertEquals("", heard.toString());
	}

	@Test
	public void paidPurchaseIsStoredInvalidatedAndHandedToTheGame() throws Exception {
		String receipt = "<receipt><pay_info_no>P100</pay_info_no><item_id>" + ITEM
				+ "</item_id><pay_date>20261218103000</pay_date></receipt>";
		TestClient market = new TestClient();
		market.receipt = receipt;
		IAP.mAlmlClient = market;
		IAP.setAuthenticate(true);
		Activity[] screens = purchase(ITEM);

		// The purchase is stored under its pay_info_no as item_id, an underscore and pay_date,
		// here "item000000001_20261218103000".
		assertEquals(ITEM + "_20261218103000", game.getSharedPreferences("billing", Activity.MODE_PRIVATE).getString("P100", null));
		assertEquals(ITEM, market.invalidatedItem);
		assertEquals("P100", market.invalidatedPayInfo);
		assertEquals(IAP.REQUEST_RESULT_SUCCEED, IAP.getPurchaseStatus());
		assertTrue(screens[1].isFinishing());
		Host.handBack(screens[0], screens[1]);
		// The listener gets result 0 with the receipt and signature exactly as the client returned
		// them.
		assertEquals("receipt 0 " + receipt + " signature", heard.toString());
	}

	@Test
	public void boughtItemsAreGrantedOnce() {
		// Two stored purchases of ITEM, one of OTHER_ITEM, and one value that does not have the
		// item_date form.
		game.getSharedPreferences("billing", Activity.MODE_PRIVATE).edit().clear()
				.putString("P1", ITEM + "_20261218103000")
				.putString("P2", ITEM + "_20261218113000")
				.putString("P3", OTHER_ITEM + "_20261218123000")
				.putString("P4", "done")
				.commit();
		IAP.addItem(ITEM);
		// Looking up the last added item by index counts both ITEM purchases, so the result is 2.
		assertEquals(2, IAP.needItemRefund(IAP.itemCount() - 1));
		// The same item by name now gives 0, showing that the first lookup consumed those
		// purchases.
		assertEquals(0, IAP.needItemRefund(ITEM));
		assertEquals(1, IAP.needItemRefund(OTHER_ITEM));
		// An index one past the end gives 0 rather than failing.
		assertEquals(0, IAP.needItemRefund(IAP.itemCount()));
	}

	@Test
	public void destroyUnbindsOnlyOnceAuthenticated() {
		TestClient market = new TestClient();
		IAP.mAlmlClient = market;
		IAP.destroy();
		// Before authentication, destroy leaves the client bound.
		assertEquals(0, market.unbindCalls);
		IAP.setAuthenticate(true);
		IAP.destroy();
		assertEquals(1, market.unbindCalls);
	}

	@Test
	public void missingMarketAppSendsTheUserToItsUpdatePage() throws Exception {
		TestClient market = new TestClient();
		market.bindAnswer = -1;
		IAP.mAlmlClient = market;
		Activity ui = purchase(ITEM)[1];
		assertEquals(string(ui, "alml_err_market_app_nothing_bind"), shownMessage());

		Host.pressOk();
		Intent update = shadowOf(ui).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, update.getAction());
		// Pressing OK on the missing-market-app dialog opens a view intent for the market's update
		// page.
		assertEquals("http://img.au-market.com/update_info/", update.getDataString());
	}
}
