/*
 * Relays requests between the caller and the SmartPassUI activity. onCreate turns the
 * FUNCTION_SMARTPASS extra into a FUNCTION extra, adds ITEM_ID for purchases, and starts
 * SmartPassUI with REQUEST_INIT or REQUEST_PURCHASE. onActivityResult passes the static license or
 * receipt fields to listenerUnity and then finishes. Because these fields are static and shared,
 * setUnityActivity and setItemID must be called before this activity starts.
 */
package com.ralvevia.smartpass.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class SmartPass extends Activity {
	
	// Unity functions and variables
	
	public static final int REQUEST_INIT = 0xFFFF;
	public static final int REQUEST_PURCHASE = 0xFFFE;
	
	public static void SetListenerUnity(UnityListenerCallback l){
		listenerUnity = l;
	}
	static UnityListenerCallback listenerUnity = null;
	static Activity UnityActivity;
	static String ItemID;
	
	static int _resultCodeOfLicense;
	static String _license;
	static String _createTime;
	static int _resultCodeOfReceipt;
	static String _receipt;
	static String _signature;
	
	public static void setUnityActivity(Activity zAct){
		UnityActivity = zAct;
	}
	
	public static void setItemID(String zItemID){
		ItemID=zItemID;
	}
	
	public static int getResultCodeOfLicense(){
		return _resultCodeOfLicense;
	}
	
	public static String getLicense(){
		return _license;
	}
	
	public static String getCreateTime(){
		return _createTime;
	}
	
	public static int getResultCodeOfReceipt(){
		return _resultCodeOfReceipt;
	}
	
	public static String getReceipt(){
		return _receipt;
	}
	
	public static String getSignature(){
		return _signature;
	}
	
	// Activity core
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("KDDI", "SmartPass Activity");
		// A non-null saved state means the activity was recreated, so it finishes instead of
		// starting SmartPassUI a second time.
		if(savedInstanceState==null){
			Intent cIntent = getIntent();
			String input = cIntent.getStringExtra("FUNCTION_SMARTPASS");
			// UnityActivity must already be set; it is the context for this intent and, on INIT,
			// becomes IAP's bind context.
			Intent toSmartPassUIActivity = new Intent(UnityActivity, SmartPassUI.class);
			if( input.equals("INIT")){
				IAP.setContext(UnityActivity);
				toSmartPassUIActivity.putExtra("FUNCTION", "INIT");
				if(toSmartPassUIActivity!=null){
					startActivityForResult(toSmartPassUIActivity,REQUEST_INIT);
				}
			}else if(input.equals("PURCHASE")){
				toSmartPassUIActivity.putExtra("FUNCTION","PURCHASE");
				toSmartPassUIActivity.putExtra("ITEM_ID", ItemID);
				if(toSmartPassUIActivity!=null){
					startActivityForResult(toSmartPassUIActivity,REQUEST_PURCHASE);
				}
			}
		}else{
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The license callback fires for any result code.
		if( REQUEST_INIT == requestCode )
		{
			Log.d("KDDI", "Initialization ended.");
			if(listenerUnity!=null)
				listenerUnity.OnLicenseActivityResult(_resultCodeOfLicense,_license,_createTime);
		}
		else if (REQUEST_PURCHASE == requestCode && resultCode == IAP.REQUEST_RESULT_SUCCEED)
		{
			// Only a purchase result code of IAP.REQUEST_RESULT_SUCCEED (3) reaches the listener;
			// a result of 2, for example, falls to the else branch and logs requestCode 65534.
			Log.d("KDDI", "Purchase ended.");
			if(listenerUnity!=null)listenerUnity.OnReceiptActivityResult(_resultCodeOfReceipt,_receipt,_signature);
		}
		else
		{
			Log.e("KDDI", "requestCode: "+requestCode);
		}
		// Every branch finishes here, which delivers the result to the caller under request code 5
		// or 6.
		finish();
	}
}
