/*
 * Finds the current Japanese prefecture number, 1 to 47, for the serving CDMA base station. It
 * reverse-geocodes the station's coordinates with a Japanese locale and maps the returned
 * admin-area name through a fixed table. Any other outcome gives 0: a non-CDMA cell, no address,
 * an unknown name or a geocoder error.
 */
package com.lanretix.ar.tenorin.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 現在の都道府県を取得するクラス
 */
public class AdminArea {

	/**
	 * Initial map capacity only; the table holds 47 entries.
	 */
	private static final int AREA_COUNT = 48;

	/**
	 * Maximum number of addresses requested from the geocoder; only the first is used.
	 */
	private static final int SEARCH_ADDRESS_NUM = 5;

	/**
	 * Keys must match the getAdminArea text exactly, including the 都, 道, 府 or 県 suffix.
	 */
	private static HashMap<String, Integer> sAdminAreaMap = new HashMap<String, Integer>(
			AREA_COUNT);

	static {
		sAdminAreaMap.put("北海道", 1);
		sAdminAreaMap.put("青森県", 2);
		sAdminAreaMap.put("岩手県", 3);
		sAdminAreaMap.put("宮城県", 4);
		sAdminAreaMap.put("秋田県", 5);
		sAdminAreaMap.put("山形県", 6);
		sAdminAreaMap.put("福島県", 7);
		sAdminAreaMap.put("茨城県", 8);
		sAdminAreaMap.put("栃木県", 9);
		sAdminAreaMap.put("群馬県", 10);
		sAdminAreaMap.put("埼玉県", 11);
		sAdminAreaMap.put("千葉県", 12);
		sAdminAreaMap.put("東京都", 13);
		sAdminAreaMap.put("神奈川県", 14);
		sAdminAreaMap.put("新潟県", 15);
		sAdminAreaMap.put("富山県", 16);
		sAdminAreaMap.put("石川県", 17);
		sAdminAreaMap.put("福井県", 18);
		sAdminAreaMap.put("山梨県", 19);
		sAdminAreaMap.put("長野県", 20);
		sAdminAreaMap.put("岐阜県", 21);
		sAdminAreaMap.put("静岡県", 22);
		sAdminAreaMap.put("愛知県", 23);
		sAdminAreaMap.put("三重県", 24);
		sAdminAreaMap.put("滋賀県", 25);
		sAdminAreaMap.put("京都府", 26);
		sAdminAreaMap.put("大阪府", 27);
		sAdminAreaMap.put("兵庫県", 28);
		sAdminAreaMap.put("奈良県", 29);
		sAdminAreaMap.put("和歌山県", 30);
		sAdminAreaMap.put("鳥取県", 31);
		sAdminAreaMap.put("島根県", 32);
		sAdminAreaMap.put("岡山県", 33);
		sAdminAreaMap.put("広島県", 34);
		sAdminAreaMap.put("山口県", 35);
		sAdminAreaMap.put("徳島県", 36);
		sAdminAreaMap.put("香川県", 37);
		sAdminAreaMap.put("愛媛県", 38);
		sAdminAreaMap.put("高知県", 39);
		sAdminAreaMap.put("福岡県", 40);
		sAdminAreaMap.put("佐賀県", 41);
		sAdminAreaMap.put("長崎県", 42);
		sAdminAreaMap.put("熊本県", 43);
		sAdminAreaMap.put("大分県", 44);
		sAdminAreaMap.put("宮崎県", 45);
		sAdminAreaMap.put("鹿児島県", 46);
		sAdminAreaMap.put("沖縄県", 47);
	}

	public static int GetAdminArea(Context context) {
		int admin_area_number = 0;

		TelephonyManager mTelephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		CellLocation location = mTelephonyManager.getCellLocation();

		// A GSM or null cell location skips straight to returning 0.
		if (location instanceof CdmaCellLocation) {
			// CDMAのみ
			CdmaCellLocation cdma_cell_location = (CdmaCellLocation) location;
			// Base-station coordinates come in quarter arc-seconds, 4 × 3600 = 14400 per degree,
			// so 504000 becomes 35.0 degrees.
			double latitude = cdma_cell_location.getBaseStationLatitude() / 14400d;
			double longitude = cdma_cell_location.getBaseStationLongitude() / 14400d;

			Geocoder geocoder = new Geocoder(context, Locale.JAPAN);
			try {
				List<Address> list_address = geocoder.getFromLocation(latitude,
						longitude, SEARCH_ADDRESS_NUM);
				if (list_address != null && !list_address.isEmpty()) {
					Address address = list_address.get(0);

					String admin_area = address.getAdminArea();
					// An admin area that is missing from the map, or null, makes
					// getAdminAreaNumber throw, and the empty catch leaves the result at 0.
					admin_area_number = getAdminAreaNumber(admin_area);
				}
			} catch (Exception e) {
			}
		}

		return admin_area_number;
	}

	private static int getAdminAreaNumber(String admin_area) {
		// HashMap.get returns null for a missing key, and unboxing that null throws
		// NullPointerException.
		return sAdminAreaMap.get(admin_area);
	}
}
