package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the push service's instance id (play-services-gcm is not available here): one
 * token per install and sender, kept in the app's preferences. No message is ever delivered.
 */
public final class InstanceID {

	private final Context mContext;

	private InstanceID(Context context) {
		mContext = context.getApplicationContext();
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	public String getToken(String authorizedEntity, String scope) throws IOException {
		SharedPreferences prefs = mContext.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
		String key = authorizedEntity + "|" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			prefs.edit().putString(key, token).commit();
		}
		return token;
	}
}
