/*
 * Caches the application name from string resources in a process-wide singleton. init must run
 * before getInstance, which otherwise logs an error and returns null.
 */
package com.lanretix.ar.satch.satchviewer.util;

import android.content.Context;

import com.lanretix.ar.satch.satchviewer.R;

public class StringResources {
    private static StringResources instance = null;


    public final String APP_NAME;


    private StringResources(Context applicationContext) {
        APP_NAME = applicationContext.getString(R.string.app_name);
    }


    /**
     * Calling init again replaces the instance with a freshly read value.
     */
    public static void init(Context applicationContext) {
        instance = null;
        instance = new StringResources(applicationContext);
    }


    public static StringResources getInstance() {
        if (instance == null) {
            Log.e("StringResources", "instance == null");
            return null;
        }

        return instance;
    }
}
