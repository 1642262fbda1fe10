package com.lanretix.ar.satch.satchviewer.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.iid.InstanceID;
import com.lanretix.ar.satch.satchviewer.Globals;
import com.lanretix.ar.satch.satchviewer.util.HttpUtil;
import com.lanretix.ar.satch.satchviewer.util.Log;
import com.lanretix.ar.satch.satchviewer.util.UrlDefines;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Registers this device with the app's push server (UrlDefines.PUSH_REGISTER_URL): the push
 * token, the device's UUID and whether the user wants notices. The choice is kept in the
 * "satchviewer" preferences; the request runs off the main thread.
 */
public class GcmManager {

	private static final String TAG = "GcmManager";

	private static final String PREFS_KEY_ENABLED = "pushEnabled";

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private static GcmManager sInstance;

	private Context mContext;

	private GcmManager() {
	}

	public static synchronized GcmManager getInstance() {
		if (sInstance == null) {
			sInstance = new GcmManager();
		}
		return sInstance;
	}

	public void setContext(Context context) {
		mContext = context.getApplicationContext();
	}

	/** The stored choice to receive notices. */
	public boolean isEnabled() {
		return preferences().getBoolean(PREFS_KEY_ENABLED, false);
	}

	/** Registers again with the stored choice. */
	public void syncWithServer() {
		syncWithServer(isEnabled());
	}

	/** Stores the choice and registers it with the push server. */
	public void syncWithServer(final boolean enabled) {
		preferences().edit().putBoolean(PREFS_KEY_ENABLED, enabled).commit();
		final Context context = mContext;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String token = InstanceID.getInstance(context).getToken(SENDER_ID, "GCM");
					String body = "token=" + URLEncoder.encode(token, "UTF-8")
							+ "&uuid=" + URLEncoder.encode(Globals.getUuid(context), "UTF-8")
							+ "&enabled=" + (enabled ? 1 : 0);
					HttpUtil.HttpResponse response = HttpUtil.startDownloadString(UrlDefines.PUSH_REGISTER_URL, body, false);
					Log.d(TAG, "register " + enabled + ": " + response.status);
				} catch (IOException e) {
					Log.w(TAG, "no push token: " + e);
				}
			}
		}).start();
	}

	private SharedPreferences preferences() {
		return mContext.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE);
	}
}
