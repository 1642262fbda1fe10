/*
 * Decides whether to show the no-network alert: it returns true only when no active network is
 * both available and connected or connecting, and at least one of the Wi-Fi, mobile network or
 * data-communication settings reported by DeviceConnectivity is off.
 */
package com.lanretix.ar.satch.satchviewer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanretix.ar.satch.satchviewer.device.DeviceConnectivity;

/**
 * 共通ユーティリティ
 */
public class CommonUtility {

    /**
     * データ通信と無線LANの通信確認
     */
    public static boolean checkConnectivity(Context context) {
        boolean connect = false;
        boolean alertOut = false;

        // データ通信が有効かどうかをチェック
        ConnectivityManager connectivityMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityMan.getActiveNetworkInfo();

        if (null != network) {
            if (true == network.isAvailable() &&
                    true == network.isConnectedOrConnecting()) {
                connect = true;
            }
        }

        // 通信設定の確認
        DeviceConnectivity connectivity = DeviceConnectivity.getInstance();

        if ( (false == connectivity.isWifiEnable()) ||
             (false == connectivity.isMobileNetworkEnable()) ||
                (false == connectivity.isDataComEnable()) ) {
            alertOut = true;
        }

        // データ通信が「無効」、アラート表示処理「有」の場合のみ、アラート画面表示
        return ((false == connect) && (true == alertOut));
    }
}
