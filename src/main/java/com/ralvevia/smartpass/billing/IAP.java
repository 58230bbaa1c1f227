/*
 * Holds process-wide billing state in static fields and starts the billing flows. init and
 * preparePurchase launch the SmartPass activity with an INIT or PURCHASE extra. The INIT flow
 * stores the calling activity as mBindContext, and preparePurchase and needItemRefund both depend
 * on it. Item IDs registered with addItem can be read back by index. needItemRefund scans the
 * SharedPreferences file named by the config name and marks matching receipt entries as done, so
 * each entry is counted only once.
 */
package com.ralvevia.smartpass.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.kddi.market.alml.lib.ALMLClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class IAP {
	
	private static final String SEED = "YOUR_ALML_SEED";
	
	public static final int REQUEST_INIT = 0xFFFF;
	public static final int REQUEST_PURCHASE = 0xFFFE;
	
	public static final int REQUEST_RESULT_PROCESSING = 1;  // 処理中を示す
	public static final int REQUEST_RESULT_FAILED = 2;      // 失敗を示す
	public static final int REQUEST_RESULT_SUCCEED = 3;     // 成功を示す
	/**
	 * Holds one of the REQUEST_RESULT_* values; its accessors are synchronized so that reads and
	 * writes from different threads see each other.
	 */
	private static int mPurchaseStatus;
	
	public static Context mBindContext;
	public static ALMLClient mAlmlClient;
	
    public static Boolean mAuthenticated = false;
    public static Boolean mBind=false;

    private static ArrayList<String> mItemIDList = new ArrayList<String>();
    private static int mItemIDListSize = 0;
    
    private static String mConfigName;
    private static int mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	
	private static final long CACHE_TIME = 60 * 60;

	/**
	 * 画面の向きを変更
	 * @param orientation
	 */
	public static void setScreenOrientation(int orientation) {
		mScreenOrientation = orientation;
	}
	public static int getScreenOrientation() {
		return mScreenOrientation;
	}
	
	/**
	 * 設定ファイル名の登録
	 * @param name
	 */
	public static void setConfigName(String name) {
		mConfigName = name;
	}
	public static String getConfigName() {
		return mConfigName;
	}
	
	/**
	 * 使用アイテムを記録
	 * @param item
	 */
	public static void addItem(String item) {
		try {
			mItemIDList.add(item);
			// The count goes up only after add succeeds, so itemCount stays equal to the list
			// size.
			mItemIDListSize++;
		} catch(Exception e) {
			Log.e("KDDI", e.getMessage());
		}
	}
	
	/**
	 * アイテム登録数を取得
	 * @return
	 */
	public static int itemCount() {
		return mItemIDListSize;
	}
	
	/**
	 * 指定されたインデックスのアイテム名を取得
	 * @param index
	 * @return
	 */
	public static String getItem(int index) {
		// Throws for any index outside 0 to itemCount() - 1.
		return mItemIDList.get(index);
	}
	
	public static long getCacheTime() {
		return CACHE_TIME;
	}
	
	public static String getSeed() {
		return SEED;
	}
	
	public synchronized static void setPurchaseStatus(int status) {
		mPurchaseStatus = status;
	}
	
	public synchronized static int getPurchaseStatus() {
		return mPurchaseStatus;
	}
	
	/* authentication status */
	public static Boolean isAuthenticated(){
		return mAuthenticated;		
	}

	public static void setAuthenticate(Boolean b){
		mAuthenticated = b;
	}


	/* initialization */
	public static void init(Activity act) {
		Intent cIntent = new Intent(act, SmartPass.class);
		cIntent.putExtra("FUNCTION_SMARTPASS", "INIT");
		// Must run before startActivityForResult, because SmartPass.onCreate builds its forwarding
		// intent from this activity and passes it to IAP.setContext.
		SmartPass.setUnityActivity(act);
		if( cIntent != null) {
			act.startActivityForResult(cIntent, 5);
		}
	}
	
	/* prepare purchasing */
	public static void preparePurchase(String zItemID) {
		// mBindContext must already be an Activity, which holds once the INIT flow has run or
		// setContext was called with one; otherwise this line or the cast below fails.
		Intent cIntent = new Intent(mBindContext, SmartPass.class);
		cIntent.putExtra("FUNCTION_SMARTPASS", "PURCHASE");
		// Stored statically so that SmartPass.onCreate can forward it as ITEM_ID.
		SmartPass.setItemID(zItemID);
		
		if( cIntent != null) {
			((Activity)mBindContext).startActivityForResult(cIntent, 6);			
		}
	}
	
	
	/* unbinds the ALML client when authenticated */
	public static void destroy() {
		// Relies on mAlmlClient having been assigned whenever mAuthenticated is true.
		if (mAuthenticated) {
			mAlmlClient.unbind();
			Log.i("KDDI","ALMLClient.Unbind");		
        }
	}
	
    // Public function for needing to refund an item by its array index.
    public static int needItemRefund(int pItemIndex) {
        int result=0;
        // An index out of range, or any other failure in the lookup or the scan, is logged and
        // yields 0.
        try {
        String itemName = IAP.getItem(pItemIndex);
         result = needItemRefund(itemName);
        } catch (Exception myException) {
        	Log.e("KDDI", myException + "");
        }
        return result;
    }

    
    // Public task for needing to refund an item by name.
    public static int needItemRefund(String pItemName) {
        // Counts the receipts for pItemName that are not yet claimed and claims each one by
        // overwriting its value with "done", so a second call for the same item returns 0.
        int numberOfPayments = 0;

        // Open the sharedPreferences file named by the config name.
        Log.d("KDDI", "Checking KDDI Billing: " + pItemName);
        SharedPreferences settings = mBindContext.getSharedPreferences(IAP.getConfigName(), Activity.MODE_PRIVATE);

        //we obtain all the records
        Map<String,?> listRecords = settings.getAll();
        Iterator it = listRecords.entrySet().iterator();

        // We iterate through till last record.
        while (it.hasNext()) {
            try
            {
                Map.Entry pairs = (Map.Entry) it.next();
                String receiptName = pairs.getKey().toString();
                String tmpValues = pairs.getValue().toString();

                // Obtain every value from the sharedPreferences file

                String itemName = tmpValues.substring(0,13);
                // A value holds a 13-character item name at positions 0–12, then one skipped
                // character, then a 14-character pay date at 14–27; a value shorter than 28
                // characters, such as "done", throws here and the empty catch skips it.
                String itemPayDate = tmpValues.substring(14,28);

                if (itemName.equals(pItemName)
                        && !receiptName.equals("item_id")
                        && !tmpValues.equals("done")) {
                    Log.d("KDDI", "Adding the following item: " +  itemName + " purchased on " + itemPayDate);
                    // We make sure the itemName is what we want to check.
                    if (itemName.equals(pItemName)) {
                        // commit writes synchronously, so the entry is already marked before the
                        // next one is read.
                        settings.edit().putString(receiptName, "done").commit();
                        Log.d("KDDI", "Done");
                        numberOfPayments++;
                    }
                }
            }
            catch(Exception myException)
            {

            }
        }
        return numberOfPayments;
    }
	

	/* set context */
	public static void setContext(Context context) {
		mBindContext = context;
	}	
}
