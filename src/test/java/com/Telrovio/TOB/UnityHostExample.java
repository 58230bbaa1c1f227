package com.Telrovio.TOB;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.ralvevia.smartpass.billing.Host;
import com.ralvevia.smartpass.billing.IAP;
import com.ralvevia.smartpass.billing.SmartPass;
import com.ralvevia.smartpass.billing.UnityListenerCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Does the Unity game's part with Robolectric as the Android host: starts the game's activity,
 * reads a tag, then runs the licence check and a purchase through the billing bridge, printing
 * what comes back. Run it with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		String uid = System.getProperty("uid", "04A1B2C3D4E5F6");
		String firstItem = System.getProperty("item1", "item000000001");
		String secondItem = System.getProperty("item2", "item000000002");

		ActivityController<NFCIntegration> game = NFCIntegrationTest.launch(true, true);
		System.out.println("NFC state: " + NFCIntegration.GetNFCState());

		NFCIntegration.SetAndroidNFCScan(true);
		byte[] bytes = new byte[uid.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(uid.substring(2 * i, 2 * i + 2), 16);
		}
		game.newIntent(NFCIntegrationTest.tagDiscovered(bytes));
		System.out.println("hasNewTag: " + NFCIntegration.hasNewTag() + ", then " + NFCIntegration.hasNewTag());
		System.out.println("tag UID: " + NFCIntegration.getStrValue());

		IAP.setConfigName("example");
		IAP.addItem(firstItem);
		IAP.addItem(secondItem);
		SmartPass.SetListenerUnity(new UnityListenerCallback() {
			public void OnLicenseActivityResult(int code, String licence, String createTime) {
				System.out.println("listener: licence result " + code + ", licence " + licence + ", createTime " + createTime);
			}

			public void OnReceiptActivityResult(int code, String receipt, String signature) {
				System.out.println("listener: receipt result " + code + ", receipt " + receipt + ", signature " + signature);
			}
		});
		IAP.init(game.get());
		billingScreens(game.get());

		IAP.preparePurchase(firstItem);
		billingScreens(game.get());
		System.out.println("purchase status: " + IAP.getPurchaseStatus());
		System.out.println("items to grant: " + IAP.needItemRefund(firstItem));
		IAP.destroy();
	}

	/** Carries SmartPass and SmartPassUI along, prints the dialog, presses OK and hands the results back. */
	private static void billingScreens(Activity game) throws Exception {
		Activity smartPass = Host.startNext(game);
		Activity ui = Host.startNext(smartPass);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
		Host.pressOk();
		Host.handBack(smartPass, ui);
		Host.handBack(game, smartPass);
	}
}
