package com.norbelor.appcm.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetaData {

	/** The application's <meta-data> name that holds the media key. */
	private static final String KEY_MEDIA_KEY = "media_key";

	private MetaData() {
	}

	/**
	 * Returns the media key from the manifest, or null when the context or the value is missing.
	 */
	public static String getSecret(Context context) {
		if (context == null) {
			return null;
		}
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData == null || !info.metaData.containsKey(KEY_MEDIA_KEY)) {
				return null;
			}
			return String.valueOf(info.metaData.get(KEY_MEDIA_KEY));
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
