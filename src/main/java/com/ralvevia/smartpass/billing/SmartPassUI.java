/*
 * Runs a short-lived activity that drives an ALMLClient billing session for its caller. An "INIT"
 * request binds, authorizes the license, confirms the receipt of every configured item one at a
 * time and then invalidates the items it found. A "PURCHASE" request issues a receipt for one item
 * and invalidates it at once. The steps are chained through Handlers and the two library
 * callbacks, and each step posts a message that starts the next asynchronous call. State passes
 * between steps in fields here and in static fields of IAP and SmartPass. The activity result is
 * preset to failure and holds a screen wake lock from creation until destroy.
 */
package com.ralvevia.smartpass.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.KeyEvent;

import com.kddi.market.alml.lib.ALMLClient;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SmartPassUI extends Activity{
	
	// ProgressDialog Handles
	private ProgressDialog progressDialog;
    /**
     * Each message moves the bar forward one step. In INIT the bar's maximum is itemCount()+1: one
     * message is sent after authorization and one per confirmReceipt result, so 3 items give 4
     * steps.
     */
    public Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
				// The catch keeps a late message from crashing the main thread, for example one
				// that arrives after onDestroy has set the dialog to null.
				progressDialog.incrementProgressBy(1);
			}
			catch (Exception e) {
		    	Log.e("KDDI","Error in HandleMessage");
		    	Log.e("KDDI",""+e);
		    }
		}
	};
	
	// Activity stuff
	private Activity mActivity;
	/**
	 * These are set only in onCreate's non-authenticated branch. The dialogs built in
	 * displayMessage use them as their context and owner.
	 */
	private Context mContext;
	
	// Error process
	private int mMessageID;
	/**
	 * These hold the pending error between displayMessage(int,int,Boolean) and mHandler. The click
	 * listener in the String overload also reads them, so they always reflect the last posted
	 * message.
	 */
	private int mLastMsgID;
	private Boolean mQuitApp = false;
	/**
	 * This is the number of bind attempts safeBind makes before it gives up.
	 */
	private final int RETRY_BIND = 2;
	private final int UNKNOWN_ERROR = 0xFFFF;
	
	// Screen Management
	private WakeLock mWakeLock;
	
	// IAP Stuff
	
	private String mItemID;
	private String mIssueID;
	private String mItemDesc;

	/**
	 * These are filled from the tags of the latest parsed receipt: item_id, pay_info_no, pay_date,
	 * commodity_id and issue_id.
	 */
	private String mSavedItemID;
	private String mCommodityID;
	private String mPayInfoID;
	private String mPayDate;
	
	/**
	 * This is true when a purchase was asked for before authentication. Once the invalidation list
	 * is empty, startItemInvalidation then resumes that purchase instead of finishing.
	 */
	private Boolean mRequestItem = false;
	
	//List of payInfoID for item to invalidate
	private List<String> mInvalidateItemList = new ArrayList<String>();
	/**
	 * This list runs parallel to mInvalidateItemList, so the same index refers to the same
	 * purchase. Both lists are always added to and removed from together.
	 */
	private List<String> mInvalidatePayIDList = new ArrayList<String>();
	/**
	 * This is the index of the next item to confirm. It is static, so it survives across
	 * instances, and it is reset to 0 on each successful authorization.
	 */
	private static int mCurrentItemConfirmation = 0;
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(IAP.getScreenOrientation());
        	// The layout is looked up by name at runtime instead of through a compiled resource
        	// constant.
        	setContentView(getResources().getIdentifier("activity_main", "layout", getPackageName()));
		
		disableSleepMode();
		//If error, quit application
		try{
        	Log.i("KDDI","Preparing the Wrapper");
			// The result is preset to failure, so every exit before startItemInvalidation succeeds
			// reports failure. This includes Back, error dialogs and exceptions.
			setResult(IAP.REQUEST_RESULT_FAILED);
			
			Intent intent = getIntent();
        	String itemID = intent.getStringExtra("ITEM_ID");
			String function = intent.getStringExtra("FUNCTION");
                
                        // A null FUNCTION extra throws here, and the catch below finishes the
                        // activity.
                        if(IAP.isAuthenticated() && function.equals("INIT")) {
                                Log.i("KDDI", "Already authenticated");
                                finish();
                        } else {
			
        			// The extras are cleared after they have been read, so getIntent() no longer
        			// carries ITEM_ID or FUNCTION.
        			intent.replaceExtras((Bundle) null);
                                
        			mActivity = this;
        			mContext = this;
        
        			Log.d("KDDI", "ITEM_ID: " + itemID);
        			Log.d("KDDI", "FUNCTION: " + function);
        			Log.d("KDDI", "ALML_CLIENT: " + IAP.mAlmlClient);
        			
        			//Config de base pour le dialog
        			progressDialog = new ProgressDialog(this);
        			progressDialog.setCanceledOnTouchOutside(false);
                                progressDialog.setMessage(this.getString(getResources().getIdentifier("loading...", "string", getPackageName())));
        			
        			if(function.equals("INIT")) {
            			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            			progressDialog.setProgress(0);
            			// The one extra step covers authorization; every other step is one
            			// confirmed item.
            			progressDialog.setMax(IAP.itemCount()+1);
            			progressDialog.show();
            			//Bind, authentification puis verification des achats
            			init();
        			} else if (function.equals("PURCHASE")) {
        				// A purchase needs a client created by an earlier INIT run. Without one,
        				// the activity ends with the preset failure result.
        				if (IAP.mAlmlClient == null) {
        					Log.d("KDDI", "Finish the activity");
        					finish();
        				} else {
        					progressDialog.show();
        					RequestPurchase(itemID);
        				}
        			}
                        }
		} catch (Exception e) {
			Log.e("KDDI","Error in OnCreate");
			Log.e("KDDI",""+e);
			finish();
		}
	}
	
	/**
	 * This releases the lock taken by disableSleepMode. The null check lets it run more than once,
	 * and onDestroy relies on that.
	 */
	private void resetSleepMode() {
		if (mWakeLock != null)
		{
			mWakeLock.release();
			mWakeLock = null;
		}		
	}
	
	/**
	 * This takes a dim wake lock only if none is held, so the screen stays on while the
	 * asynchronous billing calls run.
	 */
	private void disableSleepMode() {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			mWakeLock.acquire();
		}		
	}
	
	/************************************************************
	 * START OF BUSINESS CODE 
	 ************************************************************/
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Back ends the activity whatever step is pending, with whichever result was last set.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK)
		{
			finish();
       		result = true;
		}
		else
			result = super.onKeyDown(keyCode, event);
		
		return result;
	}
        
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e("KDDI", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

    // HANDLER POUR AFFICHAGE DU MESSAGE D'ERREUR
    public Handler mHandler = new Handler()
    {
        // The Handler is created with the activity, so it runs on the main thread. This lets
        // library callbacks ask for dialogs. It turns the stored string resource id into text
        // before showing it.
        @Override
        public void handleMessage(Message msgs)
        {
        	displayMessage(mLastMsgID, mContext.getString(mMessageID), mQuitApp);
        }
    };
    
    /**
     * The arguments are stored in shared fields and only then posted. If two calls happen before
     * the handler runs, both messages show the last call's values.
     */
    public void displayMessage(int msgID, int stringID, Boolean quitApp) {
    	mLastMsgID = msgID;
    	mQuitApp = quitApp;
    	mMessageID = stringID;
    	Log.i("KDDI","Entering Message");
        mHandler .sendEmptyMessage(1);
    }


	/**
	 * This builds a non-cancelable alert with a single OK button. The title string and the icon
	 * are looked up by name.
	 */
	public void displayMessage(int msgID, String msg,  Boolean quitApp) {

		AlertDialog dialog = new AlertDialog.Builder(mContext).create();
		dialog.setCancelable(false);
		dialog.setTitle(mContext.getString(getResources().getIdentifier("alml_error", "string", getPackageName())));
		dialog.setIcon(getResources().getIdentifier("ic_dialog_alert", "drawable", getPackageName()));
		dialog.setMessage(msg);
		Log.i("KDDI",""+msgID+": "+msg);
		dialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The check reads the fields, not msgID. It can match only after the int overload
				// has stored -1 and the "market app nothing" string id, as init's bind failure
				// does. It then opens a web page in a viewer before finishing.
				if (	mLastMsgID			== -1
					&& 	mMessageID			== getResources().getIdentifier("alml_err_market_app_nothing_bind", "string", getPackageName())) {
					String url = "http://img.au-market.com/update_info/";
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					mContext.startActivity(i);
					finish();
				}
				else
				{
					if (mQuitApp) {
						Log.i("KDDI","Quitting the App");
						finish();
					}
				}
			// This runs after either branch, so pressing OK always closes the activity. mQuitApp
			// only adds a log line.
			finish();
			}
		});
		dialog.setOwnerActivity(mActivity);		
		dialog.show();
	}
	
	
	
	/**
	 * Tente le bind jusqu'a RETRY_BIND fois tant qu'il n'a pas reussi.
	 * @return resultat du dernier bind (0 si deja lie)
	 */
	public int safeBind() {
		// This returns 0 without binding when IAP.mBind is already set. Otherwise it binds up to
		// RETRY_BIND times and returns the first 0. If every try fails, it returns the last code:
		// -1 then -2 gives -2.
		int result = 0;
		if (!IAP.mBind)
		{
			for (int i = 0; i < RETRY_BIND; i++) {
				result = IAP.mAlmlClient.bind(IAP.mBindContext);
				if(result == 0)
				{
					return result;
				}			
			}
		}
		return result;
	}
	
    /**
     * Initialise le client ALML et lance l'authentification
     */
    public void init() {
    	// A new ALMLClient always replaces whatever IAP.mAlmlClient held before binding.
    	Log.d("KDDI","init");
        //Creation de l'unique AlmlClient (EN PRINCIPE)
    	IAP.mAlmlClient = new ALMLClient();
		//Nombre d'essai de bind = 2
		int result = safeBind();
		
		//Resultat de la connexion a au market: OK ou pas ?
        switch( result ){
	        // authorizeLicense answers asynchronously in mAlmlCallback. Setting mBind makes later
	        // safeBind calls skip binding.
	        case 0:
				//Authentification du user
				IAP.mAlmlClient.authorizeLicense(
					IAP.mBindContext.getPackageName(),
					mAlmlCallback,
					IAP.getCacheTime(),
					IAP.getSeed()
				);
				IAP.mBind = true;
			
				Log.i("KDDI","ALMLClient Bind: ALML_SUCCESS");
				break;
				
	        // Only a permission error asks to quit the app, but the dialog's OK finishes the
	        // activity either way.
	        case -2:
	        	Log.i("KDDI","ALMLClient Bind: ALML_PERMISSION_ERROR");
	        	displayMessage(-2,
	        		getResources().getIdentifier("alml_err_permission_bind", "string", getPackageName()),
	            		 true);
	            break;
	        
	        case -1: 
	        	Log.i("KDDI","ALMLClient Bind: ALML_MARKET_APP_NOTHING");
	        	displayMessage(-1,
	        		getResources().getIdentifier("alml_err_market_app_nothing_bind", "string", getPackageName()),
	        		false);
	            break;
	            
	        case -99:
	        	displayMessage(-99,
	        		getResources().getIdentifier("alml_err_application_bind", "string", getPackageName()),
	        		false);
	        	break;
	        
			// Other bind codes show no dialog, and the progress dialog stays up until Back is
			// pressed.
			default:
				break;
        }
    }
    
    /**
     * Fonction pour se reauthentifier si l'utilisateur n'est pas authentifie
     */
    public void reAuthenticate() {
		//Nombre d'essai de bind = 2
		int result = safeBind();
		
		//Resultat de la connexion a au market: OK ou pas ?
        switch( result ){
	        // This is the same bind-and-authorize step as init, but it keeps the existing client.
	        // A successful authorization then runs confirmation and invalidation, and since
	        // mRequestItem is true, the purchase resumes afterwards.
	        case 0:
				//Authentification du user
				IAP.mAlmlClient.authorizeLicense(
					IAP.mBindContext.getPackageName(),
					mAlmlCallback,
					IAP.getCacheTime(),
					IAP.getSeed()
				);
				IAP.mBind = true;
				Log.i("KDDI","ALMLClient Bind: ALML_SUCCESS");
				break;
				
	        case -2:
	        	Log.i("KDDI","ALMLClient Bind: ALML_PERMISSION_ERROR");
	        	displayMessage(-2,
	        			getResources().getIdentifier("alml_err_permission_bind", "string", getPackageName()),
	            		true);
	            return;
	     
	        case -1: 
	        	Log.i("KDDI","ALMLClient Bind: ALML_MARKET_APP_NOTHING");
	        	displayMessage(-1,
	        			getResources().getIdentifier("alml_err_market_app_nothing_bind", "string", getPackageName()),
	            		false);
	            return;
	      
	        case -99:
	        	displayMessage(-99,
	        			getResources().getIdentifier("alml_err_application_bind", "string", getPackageName()),
	        			false);
	        	return;
        }
    }
    
	/**
	 * Lifecycle function.
	 */
	@Override
	public void onDestroy() {
		// The progress dialog is dismissed so its window does not outlive the activity. The wake
		// lock is released as well.
		super.onDestroy();
		resetSleepMode();
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		Log.e("KDDI", "onDestroy");
	}
		
    /**
     *   Callback de l'autorisation de licence. Memorise le resultat, la licence et createTime
     *   puis lance la verification des achats si l'utilisateur est authentifie.
     */
    private ALMLClient.IALMLClientCallback mAlmlCallback = new ALMLClient.IALMLClientCallback() {
	// The result, license and create time are copied to SmartPass before any check, so they are
	// recorded on failure too. The account and apass statuses are only logged and never change the
	// flow.
	public void onAuthorizeLicenseResult(int resultCode,String license, String createTime, Map<String, Object> resultInfo) {
		//STOCKAGE DANS LA CLASSE DU LICENSE ET CREATETIME trouvé
		SmartPass._resultCodeOfLicense = resultCode;
		SmartPass._license = license;
		SmartPass._createTime = createTime;

        if ( resultInfo != null ) {
            int status      = (int)resultInfo.get("accountStatus");
            int apassStatus = (int)resultInfo.get("apassStatus");
            Intent intent   = (Intent)resultInfo.get("intent");

			Log.i("KDDI","LICENSE: "+license);
			Log.i("KDDI","CREATE TIME: "+createTime);
			
			if ( status == 1 ) {
				Log.i("KDDI","onAuthorizeLicenseResult Status: ALML_STATUS_JOINED");
			}
			else {
				Log.i("KDDI","onAuthorizeLicenseResult Status Error: " + status);
			}
			if ( apassStatus  == 1 ) {
				Log.i("KDDI","onAuthorizeLicenseResult apassStatus: ALML_APASS_STATUS_JOINED");
			}
			else {
				Log.i("KDDI","onAuthorizeLicenseResult apassStatus Error: " + apassStatus);
			}
        }
        else {
        	Log.i("KDDI","onAuthorizeLicenseResult ResultrInfo: null.");
        }

		// Success needs both code 0 and a non-null license. The index and the lists are reset
		// before the chain starts, so an earlier run leaves nothing behind.
		if(resultCode == 0 && license != null) {
			Log.i("KDDI","onAuthorizeLicenseResult Status: User Authentified");
			IAP.setAuthenticate(true);
			
			Log.i("KDDI","Confirming Receipt");
			
			//START OF PURCHASE BUSINESS
			//Start displaying progress
			mCurrentItemConfirmation = 0;
	    	mInvalidateItemList.clear();
			mInvalidatePayIDList.clear();
	    	progressHandler.sendMessage(progressHandler.obtainMessage());
	    	// The first confirmReceipt is started from the handler, not called here. Each later
	    	// item is started the same way from onConfirmReceiptResult.
	    	mConfirmHandler.sendEmptyMessage(0);
			//END OF PURCHASE BUSINESS
		}
		else {			
			// Code -4 ends the activity silently, each listed code shows its own message, and any
			// other code does nothing.
			switch(resultCode) {
			//EXIT APP
			case -4:
				finish();
				break;

			case -3:
            	displayMessage(-3,
            		getResources().getIdentifier("alml_err_server_maintenance_auth", "string", getPackageName()),
                		false);
				break;

			case -2:
            	displayMessage(-2,
            		getResources().getIdentifier("alml_err_server_auth", "string", getPackageName()),
                		false);
				break;

			case -1:
            	displayMessage(-1,
            		getResources().getIdentifier("alml_err_connect_auth", "string", getPackageName()),
                		false);
				break;

			//MISE A JOUR DU MARKET NECESSAIRE
			case -6:
				displayMessage(-6,
					getResources().getIdentifier("alml_err_need_version_up_auth", "string", getPackageName()),
					false);
                break;

			case -99:
				displayMessage(-99,
					getResources().getIdentifier("alml_err_application_auth", "string", getPackageName()),
					false);
                break;

	        case -7:
	        	displayMessage(-7,
					getResources().getIdentifier("alml_err_illegal_access_auth", "string", getPackageName()),
					false);
	            break;

	        case -98:
	        	displayMessage(-98,
					getResources().getIdentifier("alml_err_app_disconnect_auth", "string", getPackageName()),
					false);
	            break;
	
	        case -40:
	        	displayMessage(-40,
					getResources().getIdentifier("alml_err_auone_token_not_setup_auth", "string", getPackageName()),
					false);
	            break;
	
	        case -93:
	        	displayMessage(-93,
					getResources().getIdentifier("alml_err_disabled_auidsetting_auth", "string", getPackageName()),
					false);
	            break;
	
	        case -9:
	        	displayMessage(-9,
					getResources().getIdentifier("alml_err_captcha_auth", "string", getPackageName()),
					false);
	            break;
	
	        case -8:
	        	displayMessage(-8,
					getResources().getIdentifier("alml_err_input_auth", "string", getPackageName()),
					false);
	            break;
	
	        case -5:
	        	displayMessage(-5,
					getResources().getIdentifier("alml_err_updating_auth", "string", getPackageName()),
					false);
	            break;
	
	        default:
	            break;
			}               
		}
	}
	};

	/**
	 *   Callback des recus d'achat : emission, verification et invalidation.
	 */
	private ALMLClient.IItemReceiptCallback mItemReceiptCallback = new ALMLClient.IItemReceiptCallback() {

		public void onUpdateReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo) {

		}
		@Override
		public void onIssueReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo)
		{
			//STOCKAGE DANS LA CLASSE DU RECEIPT ET SIGNATURE trouvés
			SmartPass._resultCodeOfReceipt = resultCode;
			SmartPass._receipt = receipt;
			SmartPass._signature = signature;

			//Show purchase events in log
			Log.i("KDDI","onIssueReceiptResult Event: " + resultCode);
			
			// A successful issue needs code 0 and a non-null signature.
			if(resultCode == 0 && signature != null) {
		    	StringReader sr = new StringReader(receipt);
		        InputSource is = new InputSource(sr);
		        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		        DocumentBuilder builder;
		        try  {
		        	 //Getting the receipt
		             builder = factory.newDocumentBuilder();
		             Document doc = builder.parse(is);
		             // The "*" tag name returns every element in document order. Matching tags
		             // overwrite their field, so if a tag appears twice, the last one wins.
		             NodeList receiptNodes = doc.getElementsByTagName("*");
		             
		             if ( receiptNodes != null )
		             {
		                 final String strPayInfoNo 	= "pay_info_no";
		                 final String strItemId 	= "item_id";
		                 final String strPayDate 	= "pay_date";
		                 final String strCommodityId = "commodity_id";
		            	 final String strIssueId = "issue_id";
		            	 
		                 for (int i = 0; i < receiptNodes.getLength(); i++)
		                 {
		                     Node node = receiptNodes.item(i);
		                     String nodeName = node.getNodeName();
		                     String nodeValue = node.getTextContent();
		                     
		                     if (nodeName.equals(strPayDate))
		                     {
		                         mPayDate = nodeValue;
		                     }
		                     else if (nodeName.equals(strItemId))
		                     {
		                         mSavedItemID = nodeValue;
		                     }
		                     else if (nodeName.equals(strPayInfoNo))
		                     {
								mPayInfoID = nodeValue;
		                     }
		                     else if (nodeName.equals(strCommodityId))
		                     {
		                         mCommodityID = nodeValue;
		                     }
		                     else if (nodeName.equals(strIssueId))
		                     {
		                         mIssueID = nodeValue;
		                     }
		                 }
		             }
		         }
		         catch(Exception e){
					// A parse failure is only logged. The storing steps below still run with
					// whatever the fields hold.
					Log.i("KDDI", "Exception caught!");
		         }
		        
                //Recurrent business
                Log.i("KDDI","hashedReceipt::Match");
                SharedPreferences settings = IAP.mBindContext.getSharedPreferences(IAP.getConfigName(), Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                // The key is the pay info number. The value pairs the requested item id with the
                // pay date: item "A" and date "D" give "A_D".
                editor.putString(mPayInfoID, mItemID+"_"+ mPayDate);
                editor.commit();
                
                //Invalidation
                mInvalidateItemList.clear();
        		mInvalidateItemList.add(mItemID);
        		mInvalidatePayIDList.clear();
        		mInvalidatePayIDList.add(mPayInfoID);
                IAP.setPurchaseStatus(IAP.REQUEST_RESULT_SUCCEED);
                mInvalidateHandler.sendEmptyMessage(0);
			}
			else {
				//Failed purchase event
				Log.i("KDDI","Failed to issueReceipt item!: " + resultCode);
                // The purchase status is set to failure before any message, and each code maps to
                // its own string. The default case passes literal text straight to the String
                // overload and skips mHandler.
                IAP.setPurchaseStatus(IAP.REQUEST_RESULT_FAILED);
                
	        	switch (resultCode) {
	        	case -99:
	        		displayMessage(-99,
	        				getResources().getIdentifier("alml_err_application_issue", "string", getPackageName()),
	    						false);
	        		break;
	        	case -98:
	        		displayMessage(-98,
	        				getResources().getIdentifier("alml_err_market_app_disconnect_issue", "string", getPackageName()),
	    						false);
	        		break;
	        	case -40:
	        		displayMessage(-40,
	        				getResources().getIdentifier("alml_err_auone_token_not_setup_issue", "string", getPackageName()),
	    						false);
	        		break;
	        	case -4:
	        		finish();
	        		break;
	        	case -2:
					displayMessage(-2,
							getResources().getIdentifier("alml_err_server_issue", "string", getPackageName()),
							false);
        			break;
				case -3:
					displayMessage(-3,
							getResources().getIdentifier("alml_err_server_maintenance_issue", "string", getPackageName()),
							false);
					break;
				case -6:
					displayMessage(-6,
							getResources().getIdentifier("alml_err_need_version_up_issue", "string", getPackageName()),
							false);
					break;
				case -93:
					displayMessage(-93,
							getResources().getIdentifier("alml_err_disabled_auidsetting_issue", "string", getPackageName()),
							false);
					break;

				case -5:
					displayMessage(-5,
							getResources().getIdentifier("alml_err_updating_issue", "string", getPackageName()),
							false);
					break;
				case -91:
					displayMessage(-91,
							getResources().getIdentifier("alml_err_over_credit_limit_issue", "string", getPackageName()),
							false);
					break;
				case -20:
					displayMessage(-20,
							getResources().getIdentifier("alml_err_item_buy_cancel_issue", "string", getPackageName()),
							false);
					break;
				case -21:
					displayMessage(-21,
							getResources().getIdentifier("alml_err_item_already_bought_issue", "string", getPackageName()),
							false);
					break;
				case -24:
					displayMessage(-24,
							getResources().getIdentifier("alml_err_item_not_registered_issue", "string", getPackageName()),
							false);
					break;
				case -90:
					displayMessage(-90,
							getResources().getIdentifier("alml_err_pc_relation_issue", "string", getPackageName()),
							false);
					break;
				case -9:
	            	displayMessage(-9,
	    						getResources().getIdentifier("alml_err_captcha_issue", "string", getPackageName()),
	    						false);
					break;
				case -8:
					displayMessage(-8,
							getResources().getIdentifier("alml_err_input_issue", "string", getPackageName()),
							false);
					break;
				case -1:
					displayMessage(-1,
							getResources().getIdentifier("alml_err_connect_issue", "string", getPackageName()),
							false);
				    
				            break;
				default:
					displayMessage(0, "UNKNOWN ERROR",
						false);
	            	break;
	        	}
			}
		}
		
		@Override
		public void onInvalidateItemResult(int resultCode,Map<String, Object> resultInfo) {
			// The result code is only logged. The next invalidation is posted whatever the code,
			// so one failure does not stop the chain.
			Log.i("KDDI","onInvalidateItemResult Event: " + resultCode);
	    	mInvalidateHandler.sendEmptyMessage(0);		
		}
		
		@Override
		public void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> info) {
			Log.i("KDDI","onConfirmReceiptResult Event: " + resultCode);
			// The bar advances for every confirm result, successful or not.
			progressHandler.sendMessage(progressHandler.obtainMessage());
			if (resultCode == 0) {
				StringReader sr = new StringReader(receipt);
			    InputSource is = new InputSource(sr);
			    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			    DocumentBuilder builder;
			    try  {
			         //Getting the receipt
			         builder = factory.newDocumentBuilder();
			         Document doc = builder.parse(is);
			         NodeList receiptNodes = doc.getElementsByTagName("*");
			         if ( receiptNodes != null )
			         {
						// The fields are cleared before parsing, so values from the previous
						// item's receipt cannot carry over to this one.
						mPayInfoID = null;
						mPayDate = null;
						mSavedItemID = null;
						mCommodityID = null;
						mIssueID = null;

			             final String strPayInfoNo 	= "pay_info_no";
			             final String strItemId 	= "item_id";
			             final String strPayDate 	= "pay_date";
			             final String strCommodityId	= "commodity_id";
						 final String strIssueId = "issue_id";
			             
			             for (int i = 0; i < receiptNodes.getLength(); i++)
			             {
			            	 Node node = receiptNodes.item(i);
			                 String nodeName = node.getNodeName();
			                 String nodeValue = node.getTextContent();

			                 //Find the payInfoID for this item ID
			                 if (nodeName.equals(strPayDate))
			                 {
			                     mPayDate = nodeValue;
			                 }
			                 else if (nodeName.equals(strItemId))
			                 {
			                     mSavedItemID = nodeValue;
			                 }
			                 else if (nodeName.equals(strPayInfoNo))
			                 {
								 mPayInfoID = nodeValue;
			                 }
			                 else if (nodeName.equals(strCommodityId))
			                 {
			                     mCommodityID = nodeValue;
			                 }
							 else if (nodeName.equals(strIssueId))
			                 {
			                     mIssueID = nodeValue;
			                 }
			             }
			             // When pay_info_no is empty, the item is neither stored nor queued for
			             // invalidation.
			             if(!mPayInfoID.equals("")) {
							Log.i("KDDI",receipt);
				             //Find item and save the pay info for invalidation process
				             SharedPreferences settings = IAP.mBindContext.getSharedPreferences(IAP.getConfigName(), Activity.MODE_PRIVATE);
				             SharedPreferences.Editor editor = settings.edit();         
				             // A stored "done" value means the item was already refunded and is
				             // left as it is. Otherwise the entry is written as savedItem_payDate.
				             // Either way, the item joins the invalidation list.
				             if (settings.getString(mPayInfoID, "false").equals("done"))
				             {
				            	 Log.d("KDDI","Has been already refunded");
				             } 
				             else
				             {
				            	 editor.putString(mPayInfoID, mSavedItemID+"_"+ mPayDate);
				                 editor.commit();
				            	 Log.d("KDDI","Getting refunded");
							 }
							Log.d("KDDI","Adding ITEM "+ mSavedItemID+" with pay info "+mPayInfoID+" to the invalidation list");
	                        mInvalidateItemList.add(mSavedItemID);
	                        mInvalidatePayIDList.add(mPayInfoID);
						 }
			         }
				}
			    catch(Exception e) { 
	        		//Recu illisible ou sans pay_info_no : on passe a l'article suivant
	        	}
			}
			else {
				Log.i("KDDI","No Receipt found");
			}
			// The next check is posted on every path, including failures. The chain ends only when
			// the index reaches itemCount().
			mConfirmHandler.sendEmptyMessage(0);
		}
		
	};
	
    public Handler mConfirmHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msgs)
        {
        	startItemConfirmationCheck();
        }
    };
    /**
     * Each call handles one step. When the index equals itemCount(), it starts invalidation.
     * Otherwise it confirms the item at the index and then increments it. With 2 items, indexes 0
     * and 1 are confirmed and the third call starts invalidation.
     */
    public void startItemConfirmationCheck(){
    	if (mCurrentItemConfirmation == IAP.itemCount()) {
    		Log.d("KDDI","All item Checked !");
    		mInvalidateHandler.sendEmptyMessage(0);
    	} else {
	    	Log.d("KDDI","Checking ITEM: "+IAP.getItem(mCurrentItemConfirmation));
	    	IAP.mAlmlClient.confirmReceipt(
	    			IAP.mBindContext.getPackageName(),
	    			mItemReceiptCallback,
	    			IAP.getItem(mCurrentItemConfirmation),
	    			null,
	    			"3rdKind",
	    			1
	    	);
	    	mCurrentItemConfirmation++;
    	}
    }
    
    public Handler mInvalidateHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msgs)
        {
        	startItemInvalidation();
        }
    };
    
    /**
     * Each call invalidates one entry, taken from the end of both lists. Each invalidateItem
     * result posts back here until the lists are empty. For example, [A,B] invalidates B, then A,
     * then finishes or resumes the purchase.
     */
    public void startItemInvalidation() {
    	try{
    		//We launch the next invalidation if we have SKU to invalidate.
        	int listSize = mInvalidateItemList.size();
        	Log.d("KDDI","Size of Invalid Item list: "+listSize);
        	if (listSize == 0)
        	{
        		//All pending Invalidation done
        		if (mRequestItem)
        		{
        			Log.d("KDDI","Can now continue to the purchase of item "+mItemID);
        			RequestPurchase(mItemID);
        		}
        		else
        		{
        			Log.d("KDDI","Invalidation process ended !");
    	    		// This is the only place the activity result becomes success.
    	    		setResult(IAP.REQUEST_RESULT_SUCCEED);
        			finish();
        		}

        	}
        	else
        	{
        		Log.i("KDDI","Get the next item to invalidate");
            	String itemID = mInvalidateItemList.get(listSize - 1);
				Log.i("KDDI","Get the next payInfo to invalidate");
				String payInfoID = mInvalidatePayIDList.get(listSize - 1);
            	mInvalidateItemList.remove(listSize - 1);
				mInvalidatePayIDList.remove(listSize - 1);
            	Log.i("KDDI","Invalidating item: "+itemID);
            	IAP.mAlmlClient.invalidateItem(
            		IAP.mBindContext.getPackageName(),
            		mItemReceiptCallback,
            		itemID,
					payInfoID,
            		"3rdKind"
            		);
        	}
    	}
    	catch(Exception e)
    	{
    		Log.e("KDDI","Error in startItemInvalidation: "+e);
    	}
    }
    
	/**
	 * The item id is stored first, because a deferred purchase reads it back later. This returns
	 * true only when issueReceipt was actually called. When not authenticated, it returns false
	 * and the purchase runs later through reAuthenticate, confirmation and invalidation, ending
	 * back here.
	 */
	public Boolean RequestPurchase(String itemID) {
		Boolean b = false;
		Log.i("KDDI","Request Purchase for product: "+itemID);
		mItemID = itemID;
		if(!IAP.isAuthenticated()) {
			Log.i("KDDI","Not Authenticated!");
			mRequestItem = true;
			reAuthenticate();
		}
		else
		{
			mRequestItem = false;
			IAP.mAlmlClient.issueReceipt(
				IAP.mBindContext.getPackageName(),
				mItemReceiptCallback,
				mItemID,
				"3rdKind",
				"");
			b = true;
		}
		return b;
	}
}
