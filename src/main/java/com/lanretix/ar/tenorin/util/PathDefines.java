/*
 * Builds the app's storage paths: a public camera directory constant, and a per-login download
 * directory under the app-specific external files directory, or the internal files directory when
 * external storage is unavailable. getDownloadDataDir creates each missing level in order, and
 * names the last level after the SHA-256 hex digest of the decrypted login id joined with the app
 * folder name.
 */
package com.lanretix.ar.tenorin.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * パス定義
 */
public class PathDefines {
	/** DCIM/Camera */
	public static final String PICTURE_DIR = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DCIM).toString() + "/Camera";

	/** アプリフォルダ */
	public static final String APP_FOLDER = "tenorin";
	/** アプリダウンロードフォルダ */
	public static final String APP_DOWNLOAD_FOLDER = "download";

	/***
	 * 外部ストレージのパスを取得
	 *
	 * @return java.lang.String
	 */
	public static final String getExternalStragePath(Context ctx) {
		// getExternalFilesDir returns null when shared storage is unavailable, so the internal
		// files dir is used then.
		java.io.File path = ctx.getExternalFilesDir(null);
		if (path == null) {
			path = ctx.getFilesDir();
		}
		return path.toString();
	}

	/**
	 * ダウンロードデータ格納先の取得
	 */
	public static final String getDownloadDataDir(Context ctx) {
		// mkdir creates one level only, so the three levels are created one at a time, parent
		// before child.
		StringBuilder dpath = new StringBuilder();

		dpath.append(getExternalStragePath(ctx));
		dpath.append("/").append(APP_FOLDER);

		//-- データ格納先ディレクトリがなければ新規作成
		final File dir1 = new File(dpath.toString());
		if (!dir1.exists()) {
			dir1.mkdir();
		}

		dpath.append("/").append(APP_DOWNLOAD_FOLDER);

		//-- データ格納先ディレクトリがなければ新規作成
		final File dir2 = new File(dpath.toString());
		if (!dir2.exists()) {
			dir2.mkdir();
		}

		// With no stored login id, the literal "default" is hashed, so every user without a login
		// shares one directory.
		String detmp = SettingsManager.getLoginId(ctx);
		String deid  = "default";
		if (detmp != null) {
			deid = KslCipherSystem.decryptAuOneId(detmp) + "_" + APP_FOLDER;
		}
		// The name is 64 lowercase hex characters, two per byte of the 32-byte digest.
		dpath.append("/").append(getHash(deid));

		//-- データ格納先ディレクトリがなければ新規作成
		final File dir3 = new File(dpath.toString());
		if (!dir3.exists()) {
			dir3.mkdir();
		}

		dpath.append("/");
		return dpath.toString();
	}

	/**
	 * ハッシュの獲得
	 */
	private static final String getHash(String num) {
		String ret              = null;
		MessageDigest md;

		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			return ret;
		}

		//-- 処理開始
		md.reset();
		md.update(num.getBytes());
		byte[] r = md.digest();

		StringBuffer buf = new StringBuffer();
		for(int i = 0, cnt = r.length; i < cnt; i++) {
			// Each byte is written as two nibbles, and the mask drops the sign extension of
			// negative bytes: 0xA5 (-91) gives "a" then "5".
			buf.append(Integer.toHexString(((int)r[i] >> 4) & 0xf));
			buf.append(Integer.toHexString(r[i] & 0xf));
		}

		ret = buf.toString();

		return ret;
	}
}
