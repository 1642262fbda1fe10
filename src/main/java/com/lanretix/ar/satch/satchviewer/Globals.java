/*
 * Stores app-wide values in the private shared-preferences file named by PREFS_NAME and exposes
 * them as static load/save pairs for the user id, package timestamps, update URL and forced-update
 * flag. Readers catch any exception and fall back to a default, while writers call commit so the
 * value is on disk before they return. getUuid is the one method that both reads and writes: it
 * loads the stored id and, if none is found, creates and saves a random one. A static market type
 * picks which sid string getMedibaSid returns.
 */
package com.lanretix.ar.satch.satchviewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class Globals
{
	/**
	 * Keys below name entries in this one file; changing a key string leaves values saved under
	 * the old string unread.
	 */
	public static final String PREFS_NAME = "satchviewer";		// パブリックな情報を保存するファイル
	public static final String PREFS_KEY_UUID = "UUID";
	public static final String PREFS_KEY_LAST_UPDATE = "lastUpdate";
	public static final String PREFS_KEY_UPDATE_PACKAGE = "updatePackage";
	public static final String PREFS_KEY_UPDATE_FORCE = "forceUpdate";
	public static final String PREFS_KEY_UPDATE_FORCE_MESSAGE = "updateForceMessage";
	public static final String PREFS_KEY_UPDATE_TITLE = "updateTitle";
	public static final String PREFS_KEY_UPDATEFT_SOFT_MESSAGE = "updateSoftMessage";
	public static final String PREFS_KEY_PACKAGE_TIMESTAMP = "packageTimestamp";
	public static final String PREFS_KEY_PREFECTURE = "prefecture";
	public static final String PREFS_KEY_GENDER = "gender";
	public static final String PREFS_KEY_AGE = "age";

	// マーケット種別
	public static final int  GOOGLE_PLAY = 0;
	public static final int  SMART_PASS = 1;
	public static final int  NO_SMART_PASS = 2;

	public static final int CAMERA_KEEP_SEC = 300;		// カメラを自動終了する時間

	private static String mUuid;
	/**
	 * Starts as GOOGLE_PLAY and selects the branch that getMedibaSid takes.
	 */
	private static int mMarketType = GOOGLE_PLAY;

	public static int getMarketType() {
		return mMarketType;
	}

	/**
	 * マーケット種別ごとのmediba sid
	 * @return
	 */
	public static String getMedibaSid()
	{
		String sid = null;

		switch(mMarketType) {
			case GOOGLE_PLAY:
				sid = "YOUR_MEDIBA_SID_GOOGLE_PLAY";		// googlePlay用
				break;
			case SMART_PASS:
				sid = "YOUR_MEDIBA_SID_SMART_PASS";		// smartPass用
				break;
			case NO_SMART_PASS:
				sid = "YOUR_MEDIBA_SID_NO_SMART_PASS";		// no smartPass用
				break;
			// Any market type other than the three constants leaves sid null, so callers receive
			// null.
			default:
				break;
		}

		return sid;
	}

	/**
	 * メモリに保持しているUUIDを取得する
	 * @param context
	 * @return
	 */
	public static String getUuid(Context context)
	{
		String tmpUuid = Globals.loadUuid(context);
		
		// isEmpty treats both a missing id (null) and a stored empty string as absent, so either
		// one is replaced by a freshly generated id.
		if (TextUtils.isEmpty(tmpUuid)) {
			tmpUuid = Globals.createUserId(context);
			// Saving before returning makes later calls load this same id instead of generating
			// another.
			Globals.saveUuid(context, tmpUuid);
		}
		
		Globals.mUuid = tmpUuid;
		return Globals.mUuid;
	}
	
	public static String createUserId(Context context)
	{
		return UUID.randomUUID().toString();
	}

	public static void saveUuid(Context context,  String uuid)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		settings.edit().putString(PREFS_KEY_UUID,  uuid).commit();
	}

	public static String loadUuid(Context context)
	{
		String uuid = null;

		try {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			// A missing key, or any exception from the preferences call, yields null, which
			// getUuid treats as no stored id.
			uuid = settings.getString(PREFS_KEY_UUID,  null);
		}catch(Exception e){
		}

		return uuid;
	}


	/**
	 * パッケージのタイムスタンプ保存
	 * @param context
	 * @param timestamp
	 */
	public static void savePackageTimestamp(Context context, long timestamp) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		settings.edit().putLong(PREFS_KEY_PACKAGE_TIMESTAMP, timestamp).commit();
	}

	/**
	 * パッケージのタイムスタンプ取得
	 * @param context
	 * @return
	 */
	public static long getPackageTimestamp(Context context) {
		long lastUpdate = 0;

		try {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			// Returns -1 when the key was never saved, but 0 when the preferences lookup throws,
			// because the initial value is then kept.
			lastUpdate = settings.getLong(PREFS_KEY_PACKAGE_TIMESTAMP, -1);
		} catch (Exception e) {
		}

		return lastUpdate;
	}

	/**
	 * パッケージ更新のタイムスタンプ取得
	 * @param context
	 */
	public static long getLastUpdateTimestamp(Context context)
	{
		long lastUpdate = 0;

		try {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			// Same split as getPackageTimestamp: -1 for an unsaved key, 0 if reading fails.
			lastUpdate = settings.getLong(PREFS_KEY_LAST_UPDATE, -1);
		} catch(Exception e){
		}

		return lastUpdate;
	}

	/**
	 * パッケージ更新のタイムスタンプ保存
	 * @param context
	 */
	public static void saveLastUpdateTimestamp(Context context, long timestamp)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		settings.edit().putLong(PREFS_KEY_LAST_UPDATE, timestamp).commit();
	}

	/**
	 * パッケージ更新のurlを取得
	 * @param context
	 * @return null or url
	 */
	public static String getUpdatePackageUrl(Context context)
	{
		String url = null;

		try {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			url = settings.getString(PREFS_KEY_UPDATE_PACKAGE, null);
		}catch (Exception e){
		}

		return url;
	}

	/**
	 * パッケージ更新のurlを保存
	 * @param context
	 * @param urlString
	 */
	public static void saveUpdatePackageUrl(Context context, String urlString)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		settings.edit().putString(PREFS_KEY_UPDATE_PACKAGE, urlString).commit();
	}

	/**
	 * パッケージ更新が強制か
	 * @param context
	 * @return	強制ならtrue
	 */
	public static boolean getForceUpdate(Context context)
	{
		boolean force = false;

		try {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
			// A missing key and a read failure both report false, meaning not forced.
			force = settings.getBoolean(PREFS_KEY_UPDATE_FORCE, false);
		}catch (Exception e){
		}

		return force;
	}

	/**
	 * 更新が強制かを保存する。
	 * @param context
	 * @param force
	 */
	public static void saveForceUpdate(Context context, boolean force)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		settings.edit().putBoolean(PREFS_KEY_UPDATE_FORCE, force).commit();
	}
}
