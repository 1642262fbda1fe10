/*
 * Supplies a per-install device identifier and the network operator name, both taken from the
 * Context given at construction. The identifier is generated once by Identifier, stored in private
 * shared preferences and returned from there on later calls.
 */
package com.norbelor.appcm.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

public class DeviceUtil {

	private final Context context;

	public DeviceUtil(Context context) {
		this.context = context;
	}

	/**
	 * On the first call the key is absent, so a new identifier is stored with apply() and the
	 * method calls itself once. apply() updates the in-memory preferences at once, so the second
	 * pass finds the key and returns the stored value.
	 */
	public String getDeviceId() {
		// デバイス情報を保持しているxmlを取得
		SharedPreferences sp = context.getSharedPreferences("DeviceId", Context.MODE_PRIVATE);

		// デバイス情報を保持しているxmlにすでにデバイスidが存在しているか確認
		if (sp.contains("device_id")) {
			// デバイス情報があるなら取得
			return sp.getString("device_id", null);
		} else {
			// デバイス情報を生成
			// デバイス情報を保持しているxmlにデバイス情報を保存
			sp.edit().putString("device_id", Identifier.getIdentifier(context)).apply();
			// 再帰的に呼び出し
			return getDeviceId();
		}
	}

	public String getCarrierName() {
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns null when getSystemService yields no telephony manager.
		return telMgr != null ? telMgr.getNetworkOperatorName() : null;
	}
}
