/*
 * Reports whether Wi-Fi, mobile data or either one can be used, through one process-wide instance
 * that holds the system ConnectivityManager. newInstance must run once with a Context before
 * getInstance returns anything but null. Below API 23 each check queries a network type directly.
 * From API 23 each check looks only at the active network's type, so Wi-Fi and mobile can never
 * both report true at once.
 */
package com.lanretix.ar.satch.satchviewer.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

public class DeviceConnectivity {

	/**
	 * Shared instance; it stays null until newInstance has run.
	 */
	private static DeviceConnectivity mDeviceConnectivity = null;
	private ConnectivityManager mConnectivityManager = null;

	private DeviceConnectivity(Context context){
		mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); //サービスの呼び出し
	}

	/**
	 * Synchronized so that racing first calls create only one instance; any later call ignores its
	 * context and returns the existing object.
	 */
	public static synchronized DeviceConnectivity newInstance(Context context){
		if( mDeviceConnectivity == null ){
			mDeviceConnectivity = new DeviceConnectivity(context);
		}

		return mDeviceConnectivity;
	}

	/**
	 * Not synchronized, and it returns null if newInstance has not run yet.
	 */
	public static DeviceConnectivity getInstance(){
		return mDeviceConnectivity;
	}

	public boolean isWifiEnable(){
		boolean wifi = false;

		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ){ //API23未満は旧メソッドを使用する
			@SuppressWarnings("deprecation")
			NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); //WIFIの状況を取得
			// Tests isAvailable, not isConnected, so this is looser than the pre-API-23 check in
			// isDataComEnable.
			wifi = networkInfo != null && networkInfo.isAvailable(); //WIFIが利用可能ならばtrue
		}
		else{ //API23以上
			NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
			// True only when the active network is itself Wi-Fi; a Wi-Fi network that is up but
			// not the default counts as false.
			if( networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI ){
				wifi = true;
			}
		}

		return wifi;
	}

	public boolean isMobileNetworkEnable(){
		boolean mobileNetwork = false;

		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ){ //API23未満は旧メソッドを使用する
			@SuppressWarnings("deprecation")
			NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); //3G/LTEの状況を取得
			mobileNetwork = networkInfo != null && networkInfo.isAvailable(); //3G/LTEが利用可能ならばtrue
		}
		else{ //API23以上
			NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
			if( networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE ){
				mobileNetwork = true;
			}
		}

		return mobileNetwork;
	}

	public boolean isDataComEnable(){
		boolean isActiveNetwork = false;

		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M ){ //API23未満は旧メソッドを使用する
			@SuppressWarnings("deprecation")
			NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); //3G/LTEの状況を取得
			@SuppressWarnings("deprecation")
			NetworkInfo networkInfoWifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); //WIFIの状況を取得

			// Requires an actual connection on either type, a stricter test than isWifiEnable and
			// isMobileNetworkEnable use on the same API levels.
			isActiveNetwork = ((networkInfo != null && networkInfo.isConnected())
					|| (networkInfoWifi != null && networkInfoWifi.isConnected())); //3G/LTEかWIFIのどちらかが接続された状態で true を返す
		}
		else{ //API23以上
			// Reduces to "the active network is Wi-Fi or mobile", so any other active type gives
			// false.
			if( isWifiEnable() || isMobileNetworkEnable() ){
				isActiveNetwork = true;
			}
		}

		return isActiveNetwork;
	}

}
