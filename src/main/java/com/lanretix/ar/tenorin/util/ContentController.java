/*
 * Declares the contract for a controller that opens and closes holders of content files. It hands
 * out their data as DataSource pairs of stream and size. It reports content state as one of the
 * STATE constants: zero for success and a distinct negative value for each failure.
 */
package com.lanretix.ar.tenorin.util;

import java.io.IOException;
import java.io.InputStream;

/*
 * コンテンツのロード・アンロードを制御するコントローラのインタフェース
 */
public interface ContentController {

	/**
	 * Every failure state is negative, so callers of checkContents can test whether the result is
	 * below 0.
	 */
	public static final int STATE_SUCCESS = 0;
	public static final int STATE_UNLOADED = -1;
	public static final int STATE_FILE_NOT_EXIST = -2;
	public static final int STATE_EXPIRATION_OF_TERM = -3;
	public static final int STATE_INVALID_CONTENTS = -4; // コンテンツが想定と違う
	public static final int STATE_CAMERA_ERROR = -5; // カメラが配信されているコンテンツと違う

	public static class DataSource {
		private final InputStream mInputStream;
		private final int mSize;

		/**
		 * Calling close on this object closes the wrapped stream. The available() call used for
		 * logging may throw; that is printed and ignored, so construction never fails on it.
		 */
		public DataSource(InputStream inputStream, int size) {
			mInputStream = inputStream;
			mSize = size;
			try {
				Log.v("available:" + mInputStream.available() + ", size:" + size);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public InputStream getInputStream() {
			return mInputStream;
		}

		public int getSize() {
			return mSize;
		}

		public void close() {
			try {
				mInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * リソースの取得
	 * 
	 * Controllerが管理しているホルダーからリソースを取得する
	 * 
	 * @param holderName
	 *            ファイル拡張子を含むリソースファイルの名前
	 * @return リソースデータ
	 */
	public DataSource getDataSource(String holderName);

	/**
	 * リソースの取得
	 * 
	 * Controllerが管理しているホルダーからリソースをまとめて取得する
	 * 
	 * @param holderName
	 *            ファイル拡張子を含むリソースファイルの名前の配列
	 * @return リソースデータ
	 */
	public DataSource[] getDataSource(String[] holderName);

	/**
	 * コントローラの有効化
	 * 
	 * コントローラ内で管理されているホルダーを有効化する
	 */
	public void open();

	/**
	 * コントローラの停止
	 * 
	 * コントローラ内で管理されているホルダーを停止する
	 */
	public void close();

	/**
	 * コンテントのチェック
	 * 
	 * コントローラが管理しているコンテントの状態を確認する
	 * 
	 * @return コントローラの状態管理用のint定数
	 */
	public int checkContents();
}
