/*
 * Shows a non-cancelable yes/no dialog about push notices and writes a flag to the shared
 * preferences when it is answered, which isShown() then reads as true. Callers check isShown()
 * before show(), and a listener set beforehand learns which button was chosen.
 */
package com.lanretix.ar.satch.satchviewer.gcm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lanretix.ar.satch.satchviewer.Globals;
import com.lanretix.ar.satch.satchviewer.R;

/**
 * Asks once whether the user wants push notices. isShown() tells whether it was answered before.
 */
public class GcmConfirmationDialog {

	public interface OnDismissListener {
		void onDismiss(boolean isEnabled);
	}

	private static final String PREFS_KEY_SHOWN = "pushConfirmationShown";

	private final Context mContext;

	private OnDismissListener mOnDismissListener;

	public GcmConfirmationDialog(Context context) {
		mContext = context;
	}

	public boolean isShown() {
		return mContext.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(PREFS_KEY_SHOWN, false);
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mOnDismissListener = listener;
	}

	public void show() {
		// One listener serves both buttons, so which tells them apart and only the positive button
		// reports true.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mContext.getSharedPreferences(Globals.PREFS_NAME, Context.MODE_PRIVATE).edit()
						.putBoolean(PREFS_KEY_SHOWN, true).commit();
				if (mOnDismissListener != null) {
					mOnDismissListener.onDismiss(which == DialogInterface.BUTTON_POSITIVE);
				}
			}
		};
		// The dialog cannot be cancelled, so it closes only through a button, and that button
		// stores the flag.
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.gcm_confirm_title)
				.setMessage(R.string.gcm_confirm_message)
				.setPositiveButton(R.string.yes, listener)
				.setNegativeButton(R.string.no, listener)
				.setCancelable(false)
				.show();
	}
}
