/*
 * Timing, toast and file-dump hooks whose bodies are empty, except updateTime, which returns 0;
 * callers can keep these calls in place without any output. The one-argument overloads pass
 * isDebugLogNeeded as false.
 */
package com.lanretix.ar.satch.satchviewer.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;

// Debug helpers; they do nothing in this build.
public class DebugUtils {
	public static final boolean DEBUG = false;
	public static long oldTimeStamp;
	
	public static long updateTime(long current) {
		return updateTime(current, false);
	}
	
	/**
	 * Returns 0 whatever current or the flag is, and does not touch oldTimeStamp.
	 */
	public static long updateTime(long current, boolean isDebugLogNeeded) {
		return 0;
	}
	
	public static void diffTime(long current) {
		diffTime(current, false);
	}
	
	public static void diffTime(long current, boolean isDebugLogNeeded) {
	}
	
	public static void toast(Activity activity, String toastText, int duration) {
	}
	
	public static void dumpWebHistory(WebView webView) {
	}
	
	public static void fileOutput(final String strFile, final Bitmap data) {
	}
	
	public static void fileOutput(final String strFile, final byte[] data) {
	}
	
	public static void stringOutput(final String strFile, final String data) {
	}
	
}
