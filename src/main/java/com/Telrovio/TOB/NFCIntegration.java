/*
 * Captures NFC tag IDs in a Unity player activity and exposes them through static polling methods.
 * onCreate builds the foreground-dispatch arguments, records whether an adapter exists and is
 * enabled, and stores itself as the static instance. onResume and onPause switch dispatch on and
 * off, and onNewIntent saves each tag's UID into shared static fields when scanning is enabled.
 * The static getters read those fields, and hasNewTag clears its flag, so each tag is reported
 * once.
 */
package com.Telrovio.TOB;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

public class NFCIntegration extends UnityPlayerActivity {

	public static final String MIME_TEXT_PLAIN = "text/plain";
	/**
	 * Indexed by a 4-bit nibble value from 0 to 15.
	 */
	protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
     * NFC ADAPTER
     */
    private NfcAdapter mNfcAdapter;
    private PendingIntent pendingIntent;
    private IntentFilter[] mIntentFilter;
    private String[][] techListsArray;
    
    private static NFCIntegration _instance= null;
    
    private static String _strValue = "";
    private static volatile boolean _hasNewTag = false;
    private static byte[] _tagUID = null;
    
    public boolean IsNFCInit = false;
    public int NFCState = 0;
    
    public boolean EnableAndoirdNFCScan = false;
    
    /**
     * Two hex characters per byte, high nibble first, so {0x0A, 0x3C} gives "0A3C" and an empty
     * array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking stops sign extension: byte 0xFF would otherwise become int -1, and -1 >>> 4
            // is far outside hexArray.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // SINGLE_TOP sends the tag intent to onNewIntent of this running activity instead of
        // starting a new copy.
        pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        
        mIntentFilter = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED) };
        
        techListsArray = new String[][] { new String[] { NfcA.class.getName() } };
        
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        
        // True only means an adapter exists; NFCState separately records whether it is enabled.
        IsNFCInit = mNfcAdapter != null;
        
        if (!IsNFCInit) {
            Log.e(NFCIntegration.class.toString(), "This device doesn't support NFC.");
            NFCState = DEVICE_NOT_SUPPORT_NFC;
        }
        
        if (IsNFCInit) {
            if (!mNfcAdapter.isEnabled()) {
                Log.e(NFCIntegration.class.toString(), "NFC is disabled.");
                NFCState = DEVICE_NOT_ENABLE_NFC;
            } else {
            	Log.i(NFCIntegration.class.toString(), "NFC reader initialized.");
            	NFCState = NFC_INIT;
            }      
        }
        // Static methods see no instance until here, so GetNFCState returns -1 and
        // SetAndroidNFCScan does nothing before onCreate.
        _instance = this;
    }

    public void onResume() {
        super.onResume();
        if (IsNFCInit) {
        	// Dispatch is enabled only while the activity is resumed and is turned off again in
        	// onPause.
        	mNfcAdapter.enableForegroundDispatch(this, pendingIntent, mIntentFilter, techListsArray);
        }
    }

    public void onPause() {
        super.onPause();
        if (IsNFCInit) {
        	mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Tags are dropped unless SetAndroidNFCScan(true) was called, since the flag starts false.
        if(tag != null && EnableAndoirdNFCScan)
        {
	        // Each new tag overwrites the previous UID and hex string; only the latest tag is
	        // kept. The flag is raised last, so a script that sees it reads the new values.
	        _tagUID = tag.getId();
	        _strValue = bytesToHex(tag.getId());
	        _hasNewTag = true;
        }
    }

    /**
     * Builds a text dump from the tag description, the hex UID, and the hex data of every sector
     * readable with the default key A; errors are appended as text. _tagUID is left unchanged.
     */
    private void handleMifareIntent(Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        
        if (tag != null)
        {	
        	_hasNewTag = true;
        	_strValue = tag.toString() + "\r\n" + bytesToHex(tag.getId()) + "\r\n";
        	
        	try {
        		MifareClassic mfc = MifareClassic.get(tag);
        		
        		if(mfc != null)
        		{
        			mfc.connect();
        		
	        		int secCount = mfc.getSectorCount();
	        		
	        		for (int j = 0; j < secCount; j++) {
	        			// A sector that fails authentication adds a failure note, and the loop
	        			// goes on to the next sector.
	        			boolean auth = mfc.authenticateSectorWithKeyA(j, MifareClassic.KEY_DEFAULT);
	        			
	        			_strValue += ("\r\nSector " + j + ": ");
	        			
	        			if(auth)
	        			{
	        				int bCount = mfc.getBlockCountInSector(j);
	        				// sectorToBlock gives the sector's first absolute block, which is then
	        				// advanced once per block read.
	        				int bIndex = mfc.sectorToBlock(j);
	        					           
	        				byte[] data;
	        					            
	        				for (int i = 0; i < bCount; i++) {
	        					data = mfc.readBlock(bIndex++);
	        				
	        					_strValue += bytesToHex(data);
	        				}
	        			}		
	        			else
	        			{
	        				_strValue += "Section Auth Failed.\r\n";
	        			}
	        		}
        		}
        		else
        		{
        			_strValue += "\r\nMifareClassic.get(tag) failed.";
        		}
        	}
        	catch(Exception ex) {
        		_strValue += ("\r\n" + ex.toString());
        	}
        }
    }
    
    /**
     * Values stored in NFCState; GetNFCState adds -1 for a missing instance.
     */
    private static final int DEVICE_NOT_SUPPORT_NFC = 0;
    private static final int DEVICE_NOT_ENABLE_NFC = 1;
    private static final int NFC_INIT = 2;
    
    public static int GetNFCState()
    {
    	return (_instance != null)?_instance.NFCState:-1;
    }
    
    /**
     * Read-and-clear: returns true once after a tag arrives, then false until onNewIntent stores
     * another tag.
     */
    public static boolean hasNewTag()
    {
    	boolean b = _hasNewTag;
    	
    	if(_hasNewTag)
    		_hasNewTag = false;
    	
    	return b;
    }
    
    public static String getStrValue()
    {
    	return _strValue;
    }
    
    public static byte[] getUID()
    {
    	return _tagUID;
    }
    
    public static void SetAndroidNFCScan(boolean enable)
    {
    	if(_instance != null)
    		_instance.EnableAndoirdNFCScan = enable;
    }
    
    /**
     * These BLE methods do no work and always return the fixed values shown.
     */
    public static byte[] GetBLEUID(){ return null;}
    public static String[] GetBLEUIDs(){ return null;}
    public static int GetBLETagState() {return -1;}
    public static int GetBLEState() {return 0;}
    public static void SetBLENFCScan(boolean scan) {};
    public static void ConnectBLEDevice() {}
    public static void DisconnectBLEDevice() {}
}
