package com.ralvevia.smartpass.billing;

import android.content.Context;

import com.kddi.market.alml.lib.ALMLClient;

/**
 * The tests' own market client: answers bind and the licence as a test sets it, sells the item
 * when a test gives it a receipt, and records what it is asked.
 */
class TestClient extends ALMLClient {
	int bindAnswer = 0;
	int licenceAnswer = -7;
	String receipt;
	String issuedItem;
	String invalidatedItem;
	String invalidatedPayInfo;
	int unbindCalls;

	@Override
	public int bind(Context context) {
		return bindAnswer;
	}

	@Override
	public void unbind() {
		unbindCalls++;
	}

	@Override
	public void authorizeLicense(String packageName, IALMLClientCallback callback, long cacheTime, String seed) {
		callback.onAuthorizeLicenseResult(licenceAnswer, null, null, null);
	}

	@Override
	public void issueReceipt(String packageName, IItemReceiptCallback callback, String itemId, String kind, String extra) {
		issuedItem = itemId;
		if (receipt == null) {
			super.issueReceipt(packageName, callback, itemId, kind, extra);
		} else {
			callback.onIssueReceiptResult(0, receipt, "signature", null);
		}
	}

	@Override
	public void invalidateItem(String packageName, IItemReceiptCallback callback, String itemId, String payInfoId, String kind) {
		invalidatedItem = itemId;
		invalidatedPayInfo = payInfoId;
		super.invalidateItem(packageName, callback, itemId, payInfoId, kind);
	}
}
