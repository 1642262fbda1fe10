/*
 * Application subclass that loads the age labels at startup and writes screen views and events to
 * the log, tagged with the class name of the context most recently set. The static getters look
 * labels up by index, so getAge works only after onCreate has run.
 */
package com.lanretix.ar.satch.satchviewer.global;

import android.app.Application;
import android.content.Context;

import com.lanretix.ar.satch.satchviewer.R;
import com.lanretix.ar.satch.satchviewer.util.Log;

/**
 * The application class. Screen views and events go to the analytics service; here that service
 * is a plain stand-in that logs them.
 */
public class GAManager2 extends Application {

	public enum Action {
		INFO, SIRE_REQUEST, SIRE_SUCCESS, SIRE_MOVE
	}

	private static final String TAG = "GAManager2";

	private static final String[] GENDERS = { "male", "female" };

	private static String[] sAges;

	private Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		// sAges stays null until this runs, and an index outside either array throws
		// ArrayIndexOutOfBoundsException.
		sAges = getResources().getStringArray(R.array.profile_age);
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void sendView(String view) {
		Log.i(TAG, "view " + view + " (" + mContext.getClass().getSimpleName() + ")");
	}

	public void sendEvent(Action action) {
		sendEvent(action, null);
	}

	public void sendEvent(Action action, String label) {
		Log.i(TAG, "event " + action + (label != null ? " " + label : ""));
	}

	public static String getGender(int index) {
		return GENDERS[index];
	}

	public static String getAge(int index) {
		return sAges[index];
	}
}
