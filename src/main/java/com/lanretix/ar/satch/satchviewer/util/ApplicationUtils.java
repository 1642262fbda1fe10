/*
 * Reads facts about packages from PackageManager: this app's version name, whether this app
 * requests one particular permission, and whether another package is installed.
 */
package com.lanretix.ar.satch.satchviewer.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * アプリ情報用の処理.
 */
public class ApplicationUtils {

    /**
     * アプリのバージョンを取得する.
     * @param context  コンテキスト
     * @return バージョン名
     */
    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        // The empty string is returned when the package lookup fails.
        String vName = "";
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            vName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return vName;
    }

    /**
     * Google Playでインストールされたかどうか.
     * @param context コンテキスト
     * @return Google Playのアプリならtrue
     */
    public static boolean isGooglePlay(Context context) {
        PackageManager pm = context.getPackageManager();
        // Stays true when the lookup fails or when no requested permission matches.
        boolean isGooglePlay = true;

        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            String[] permissions = info.requestedPermissions;
            for (String permission : permissions) {
                // A case-insensitive match on this one requested permission is the only way to get
                // false.
                if ("com.lanretix.market.permission.USE_ALML".equalsIgnoreCase(permission)) {
                    return false;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return isGooglePlay;
    }

    /**
     * 指定したアプリがインストールされているかを返す.
     * @param context コンテキスト
     * @param pkgName パッケージ名
     * @return インストールされていればtrue
     */
    public static boolean isInstalled(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        boolean isInstalled = false;
        try {
            // Called only for its exception: a missing package throws NameNotFoundException, which
            // yields false.
            pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;
    }
}
