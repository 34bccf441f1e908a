/*
 * Holds the text fields of a push message and copies them to and from Bundle or Intent extras
 * under fixed keys. Getters turn null into an empty string. forceFlag travels as the text "true"
 * or "false" and is read back without regard to case.
 */
package com.norvevan.bijunityplugin.gcm;

import android.content.Intent;
import android.os.Bundle;

/**
 * 通知データ
 */
public class GCMMessage {
	
	/**
	 * 逆にシリアライズする
	 * @param intent
	 * @return
	 */
	public static GCMMessage deserialize(Intent intent) {
		// A null extras bundle gives a message with every field empty and force false.
		return deserialize(intent.getExtras());
	}
	
	/**
	 * 逆にシリアライズする
	 * @param bundle
	 * @return
	 */
	public static GCMMessage deserialize(Bundle bundle) {
		GCMMessage ret = new GCMMessage();
		// Keys that are absent stay null, which the getters report as empty strings.
		if ((bundle != null) && (!bundle.isEmpty())) {
			ret.message = getBundleValue(bundle, "message", null);
			ret.title = getBundleValue(bundle, "title", null);
			ret.ok = getBundleValue(bundle, "ok", null);
			ret.cancel = getBundleValue(bundle, "cancel", null);
			ret.url = getBundleValue(bundle, "url", null);
			// The empty default keeps a missing key from reaching compareToIgnoreCase as null.
			// "TRUE" reads as true, and anything else reads as false.
			ret.forceFlag = "true".compareToIgnoreCase(getBundleValue(bundle, "forceFlag", "")) == 0;
		}
		return ret;
	}

	/**
	 * Returns init when the key is absent or the lookup throws. A present key with a null or empty
	 * value gives an empty string.
	 */
	private static String getBundleValue(Bundle bundle, String key, String init) {
		String ret = init;
		try {
			if (bundle.containsKey(key)) {
				ret = toSS(bundle.getCharSequence(key));
			}
		}
		catch (Exception e) {
		}
		return ret;
	}
	private static boolean isEmpty(Object obj) {
		return (obj != null) ? ("".equals(obj.toString())) : true;		
	}
	
	/**
	 * Null is written as an empty string, so a round trip through serialize and deserialize turns
	 * null fields into empty ones.
	 */
	private static void setBundleValue(Bundle bundle, String key, String init) {
		try {
			bundle.putCharSequence(key, toSS(init));
		} catch (Exception e) {
		}
	}
	private static String toSS(Object obj) {
		return isEmpty(obj) ? "" : obj.toString();
	}

	/** メッセージ */
	private String message;
	/** 件名 */
	private String title;
	/** OKボタン */
	private String ok;
	/** キャンセルボタン */
	private String cancel;
	/** URL */
	private String url;
	/** アプリバックグランド時に強制表示するか？ */
	private boolean forceFlag;

	/** コンストラクタ */
	protected GCMMessage() {
	}

	/**
	 * キャンセル取得
	 * @return キャンセル
	 */
	public String getCancel() {
		return toSS(cancel);
	}

	/**
	 * メッセージ取得
	 * @return メッセージ
	 */
	public String getMessage() {
		return toSS(message);
	}

	/**
	 * OK取得
	 * @return OK
	 */
	public String getOk() {
		return toSS(ok);
	}

	/**
	 * タイトル取得
	 * @return タイトル
	 */
	public String getTitle() {
		return toSS(title);
	}

	/**
	 * URL取得
	 * @return URL
	 */
	public String getUrl() {
		return toSS(url);
	}

	/** 
	 * アプリバックグランド時に強制表示するか？
	 * @return アプリバックグランド時に強制表示するか
	 */
	public boolean isForce() {
		return forceFlag;
	}

	/**
	 * Intent へシリアライズする
	 * @param intent
	 */
	public void serialize(Intent intent) {
		// putExtras merges the bundle into the intent, overwriting only these keys.
		Bundle bundle = new Bundle();
		this.serialize(bundle);
		intent.putExtras(bundle);
	}
	
	/**
	 * Bundle へシリアライズする
	 * @param bundle 
	 */
	public void serialize(Bundle bundle) {
		if (bundle != null) {
			setBundleValue(bundle, "message", message);
			setBundleValue(bundle, "title", title);
			setBundleValue(bundle, "ok", ok);
			setBundleValue(bundle, "cancel", cancel);
			setBundleValue(bundle, "url", url);
			setBundleValue(bundle, "forceFlag", forceFlag ? "true" : "false");
		}		
	}

}
