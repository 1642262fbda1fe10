/*
 * Checks whether the device has a connected active network and, in the second method, shows the
 * user an alert dialog when it does not.
 */
package com.lanretix.ar.satch.satchviewer.util;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanretix.ar.satch.satchviewer.R;

public class NetworkUtils {
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network means no connection at all and is reported as disconnected.
        return info != null ? info.isConnected() : false;
    }

    public static boolean isConnectedNetwork(Context context) {
        if (NetworkUtils.isConnected(context)) {
            return true;
        }

        // The OK button has no listener, so it only closes the dialog; the context must be one
        // that can show a dialog, such as an Activity.
        AlertDialog alert = new AlertDialog.Builder(context).setMessage(R.string.alert_network)
                .setPositiveButton(R.string.ok, null).create();
        alert.show();

        return false;
    }
}
