/*
 * Checks external storage through DeviceMemoryInfo, both whether it can be used and whether it has
 * room for a download. One variant also shows an alert with only an OK button when the storage is
 * absent.
 */
package com.lanretix.ar.tenorin.util;

import android.app.AlertDialog;
import android.content.Context;

import com.lanretix.ar.satch.satchviewer.device.DeviceMemoryInfo;
import com.lanretix.ar.tenorin.R;

/**
 * SDカード(外部記憶装置)の状態確認
 */
public class ExternalStorageCheck {

	/**
	 * SDカードがマウントされているか
	 * @return マウントされている場合true
	 */
	public static boolean isMountedSd() {
		return DeviceMemoryInfo.canUseExternalMemory();
	}

	/**
	 * SDカードがマウントされているか確認し、されていなければメッセージを表示する
	 * @param context ダイアログを表示するコンテキスト
	 * @return マウントされている場合true
	 */
	public static boolean isMountedSdWithPopup(Context context) {
		boolean mounted = isMountedSd();
		if (!mounted) {
			// Showing the alert does not block, so false is returned at once, before the user taps
			// OK.
			new AlertDialog.Builder(context)
					.setMessage(R.string.text_error_no_microsd)
					.setPositiveButton(R.string.text_ok, null)
					.show();
		}
		return mounted;
	}

	/**
	 * SDカードに指定サイズの空きがあるか
	 * @param size 必要なサイズ(Byte)
	 * @return 空きがある場合true
	 */
	public static boolean availableDownloadSd(long size) {
		return DeviceMemoryInfo.getExteranlMemoryAvailableSize() >= size;
	}
}
