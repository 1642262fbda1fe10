/*
 * Builds a user agent string by appending a resource suffix, a space and the app's version name to
 * the default WebView user agent. The result is cached in a static field and reused by later
 * calls.
 */
package com.lanretix.ar.satch.satchviewer.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.lanretix.ar.satch.satchviewer.R;

/**
 * UserAgent ユーティリティークラス
 */
public class UserAgentUtils {
    private static String mUserAgent; /** 保持用UserAgent */

    /**
     * UserAgent 取得
     */
    public static String getUserAgent(Context context) {
        // TextUtils.isEmpty covers both null and "", so the string is built on first use, and the
        // Context passed at that time decides the result for every later call.
        if (TextUtils.isEmpty(mUserAgent)) {
            mUserAgent = new WebView(context).getSettings().getUserAgentString() + context.getString(R.string.user_agent) + " " + getApplicationVersionName(context);
        }
        return mUserAgent;
    }

    /**
     * アプリバージョン名 取得
     */
    private static String getApplicationVersionName(Context context) {
        // Stays empty if the package lookup fails, so the user agent then ends with the suffix and
        // a trailing space.
        String version = "";
        PackageManager pkgMgr = context.getPackageManager();
        try {
            PackageInfo pkgInfo = pkgMgr.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

            version = pkgInfo.versionName;
        } catch (PackageManager.NameNotFoundException ne) {
            ne.printStackTrace();
        }

        return version;
    }
}
