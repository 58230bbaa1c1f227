/*
 * Stand-in for the au Market licence and billing client, which is not served by any registry.
 * It holds only the members that the billing bridge calls and answers each call at once through
 * the callback it is handed: the market app is bound, the licence is always refused and nothing
 * is ever bought.
 */
package com.kddi.market.alml.lib;

import android.content.Context;

import java.util.Map;

public class ALMLClient {

	/** Licence refused: the code that SmartPassUI shows as an illegal access. */
	private static final int LICENSE_REFUSED = -7;
	/** Nothing bought: the code that SmartPassUI shows as a cancelled purchase. */
	private static final int NOTHING_BOUGHT = -20;

	public interface IALMLClientCallback {
		void onAuthorizeLicenseResult(int resultCode, String license, String createTime, Map<String, Object> resultInfo);
	}

	public interface IItemReceiptCallback {
		void onIssueReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo);
		void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo);
		void onInvalidateItemResult(int resultCode, Map<String, Object> resultInfo);
	}

	public int bind(Context context) {
		return 0;
	}

	public void unbind() {
	}

	public void authorizeLicense(String packageName, IALMLClientCallback callback, long cacheTime, String seed) {
		callback.onAuthorizeLicenseResult(LICENSE_REFUSED, null, null, null);
	}

	public void issueReceipt(String packageName, IItemReceiptCallback callback, String itemId, String kind, String extra) {
		callback.onIssueReceiptResult(NOTHING_BOUGHT, null, null, null);
	}

	public void confirmReceipt(String packageName, IItemReceiptCallback callback, String itemId, String payInfoId, String kind, int count) {
		callback.onConfirmReceiptResult(NOTHING_BOUGHT, null, null, null);
	}

	public void invalidateItem(String packageName, IItemReceiptCallback callback, String itemId, String payInfoId, String kind) {
		callback.onInvalidateItemResult(0, null);
	}
}
