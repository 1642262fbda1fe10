/*
 * Builds an identifier by joining a salt and the Google Play advertising ID and hashing the result
 * with MD5. getIdentifier reads the advertising ID through AdvertisingIdClient and forms the
 * string salt + " / " + id. md5hash then digests the platform-default bytes of that string into 32
 * lowercase hex characters. The one-argument overload supplies a fixed salt, so a given
 * advertising ID always maps to the same identifier.
 */
package com.norbelor.appcm.util;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Identifier {

	private static String md5hash(String str) {
		return md5hash(str.getBytes());
	}

	/**
	 * Each digest byte is masked to 0..255 and written as two hex digits. Values below 16 get a
	 * leading zero, so 0x0a becomes "0a" rather than "a", which keeps the output at 32 characters.
	 * Returns null if MD5 is not available.
	 */
	private static String md5hash(byte[] data) {
		String result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] mdBytes = md.digest(data);
			StringBuilder hexValue = new StringBuilder();
			for (int i = 0; i < mdBytes.length; i++) {
				int val = mdBytes[i] & 0xff;
				if (val < 16) {
					hexValue.append("0");
				}
				hexValue.append(Integer.toHexString(val));
			}
			result = hexValue.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return result;
	}

	/**
	 * If any of the three caught exceptions occurs, the result stays the empty string, so the hash
	 * is then taken over the salt and separator alone.
	 */
	private static String getDeviceID(Context context) {
		String result = "";
		try {
			AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
			result = info.getId();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String getIdentifier(Context context, String salt){
		String deviceID = getDeviceID(context);
		String id = salt + " / " + deviceID;
		return md5hash(id);
	}

	public static String getIdentifier(Context context){
		return getIdentifier(context, "krj90gkserpogi");
	}
}
