package com.ralvevia.smartpass.billing;

/**
 * Unityとのデータのやり取りで使用するリスナ
 * 
 */
public interface UnityListenerCallback {
	
	/**
	 * ライセンス連携画面の処理が終了した時に受け取るメソッド
	 */
	public void OnLicenseActivityResult(int resultCodeOfLicence, String LicenceData, String certificateUniqueData);
	/**
	 * 規約同意・購入画面で処理が終了した時に受け取るメソッド
	 */
	public void OnReceiptActivityResult(int resultCodeOfReceipt, String ReceiptData, String signature);
}
