/*
 * Loads one URL into a file through the support Loader framework, returning the saved File, or
 * null on failure. loadInBackground performs the HTTP GET and the copy on a worker thread and
 * calls the optional listener, keyed by the loader id, for start, progress, user cancel and status
 * errors. deliverResult keeps the last result in mResult, so onStartLoading can hand it back at
 * once on a restart and only start a new load when there is none or the content changed. Stopping
 * or resetting cancels any running load.
 */
package com.lanretix.ar.satch.satchviewer.task;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.AsyncTaskLoader;

import com.lanretix.ar.satch.satchviewer.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadAsyncTaskLoader extends AsyncTaskLoader<File> {
	/**ダウンロードに関する情報を通知するリスナ */
	public interface DownloadListener {
        /**
         * ダウンロード開始(準備)
         * @param id ID
         * @param size コンテンツのサイズ(bytes)
         */
        void onPrepared(int id, int size);

        /**
         * ダウンロード進捗の確認(更新時のみ)
         * @param id ID
         * @param rate 進捗率
         * @return true:ダウンロードを中止させる false:ダウンロードを続ける
         */
        boolean onUpdateReadSize(int id, int rate);

        /**
         * ダウンロード完了
         * @param id ID
         * @param filePath ファイルの保存パス
         */
        void onCompleted(int id, String filePath);

        /**
         * ダウンロードキャンセル(ユーザキャンセル)
         * @param id ID
         */
        void onCanceled(int id);

        /**
         * ダウンロードエラー
         * @param id ID
         * @param errCode エラーコード
         */
        void onError(int id, int errCode);
    }


	/** コンテンツダウンロード用バッファサイズ */
	private static final int BUFFER_SIZE = 16384;

	/** コンテンツダウンロードリスナ */
	private DownloadListener mListener;

	/** コンテンツダウンロードURL */
	private String mUrl;

	/** ファイル保存先ディレクトリ */
	private File mTargetDir;

	/** 保存ファイル名 */
	private String mFileName;

	/** コンテンツダウンロード結果 */
	private File mResult;

	private int fileSize;

	private boolean enableCache;

	/**
	 * コンストラクタ.
	 * 
	 * @param context コンテキスト
	 * @param contentUrl コンテンツダウンロードURL
	 * @param targetDir ファイル保存先ディレクトリ
	 * @param fileName 保存ファイル名
	 */
	public DownloadAsyncTaskLoader(final Context context, final String contentUrl, final File targetDir, final String fileName) {
		super(context);
		mUrl = contentUrl;
		mTargetDir = targetDir;
		mFileName = fileName;
	}

	/**
	 * コンテンツダウンロードリスナを設定する.
	 * 
	 * @param listener リスナ
	 */
	public void setDownloadListener(DownloadListener listener) {
		mListener = listener;
	}

	/**
	 * コンテンツダウンロード非同期処理.
	 * 
	 *  @return ダウンロードコンテンツ(正常：保存ファイル、異常：null)
	 */
	@Override
	public File loadInBackground() {
		File file = new File(mTargetDir, mFileName);
		//キャッシュが有効かつ、すでにキャッシュが存在する場合キャッシュを返す。
		if(file.exists() && enableCache) {
			return file;
		}

		URL url = null;

		try {
			url = new URL(mUrl);
		} catch (MalformedURLException e) {
			Log.e("invalid URL : " + mUrl, e);
			return null;
		}

		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			// Froyo以前ではkeep-aliveを無効にする
			System.setProperty("http.keepAlive", "false");
		}
		HttpURLConnection conn = null;

		// ダウンロード
		BufferedOutputStream bos = null;
		try {
			// コンテンツダウンロード
			InputStream in = null;
			BufferedInputStream bis = null;
			int read = 0;

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Connection", "close");
			conn.setFixedLengthStreamingMode(0);
			conn.connect();
			// getContentLength returns -1 when the server sends no length, which keeps the
			// progress rate below at 0 throughout.
			fileSize = conn.getContentLength();

			if (mListener != null) {
	            // getId() is the loader id, and every listener callback in this method runs on the
	            // loader's worker thread.
	            mListener.onPrepared(getId(), fileSize);
	        }

	        // HTTP応答コードの確認
	        int statusCode = conn.getResponseCode();

	        if ( statusCode  != HttpURLConnection.HTTP_OK ) {
	            Log.e( "HTTP GET Error : code=" + statusCode );

	    		if (null != mListener) {
	    			mListener.onError(getId(), statusCode);
	    		}
	    		// Returning inside the try still runs the finally block, which disconnects the
	    		// connection.
	    		return null;
	        }

			in = conn.getInputStream();
			if (in == null) {
				Log.e(this.getClass().getName(), "Unable to create InputStream for Url:" + url);

				if (null != mListener) {
					mListener.onError(getId(), -1);
				}

			}

			if(file.exists()) {
				file.delete(); // 既に存在する場合は削除
				file = new File(mTargetDir, mFileName);
			}

			bis = new BufferedInputStream(in, BUFFER_SIZE);
			bos = new BufferedOutputStream(new FileOutputStream(file, false), BUFFER_SIZE);

			byte[] buffer = new byte[BUFFER_SIZE];

			int totallBytesReadLen = 0;
			for (; (read = bis.read(buffer)) != -1;) {

				totallBytesReadLen += read;
				bos.write(buffer, 0, read);
				// リスナにダウンロード進捗を通知
				if (null != mListener) {
					// Progress is reported after every buffer, not only when the percentage
					// changes. For example, 32,768 of 65,536 bytes gives 50, and an unknown length
					// gives 0 where DownloadAsyncTask uses -1.
					if(mListener.onUpdateReadSize(getId(), fileSize > 0 ? (int) (totallBytesReadLen * 100L / fileSize) : 0)) {//ユーザからダウンロードを中止させる
						mListener.onCanceled(getId());
						cancelLoad();
						// After this break the method still returns file, which holds only the
						// bytes written so far.
						break;
					}
				}

			}

		} catch (IOException e) {
			Log.e("Failed to get content : " + url, e);
			return null;
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception ignore) {
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return file;
	}

	/**
	 * ダウンロード結果を通知.
	 * @param data ダウンロードコンテンツ
	 */
	@Override
	public void deliverResult(File data) {
		// After a reset, results are dropped rather than kept or delivered.
		if (isReset()) {
			if (mResult != null) {
				mResult = null;
			}
			return;
		}
		mResult = data;

		// While the loader is stopped, the result is only stored, and onStartLoading delivers it
		// on the next start.
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		if (mResult != null) {
			deliverResult(mResult);
		}
		// A null mResult (no load yet, or a failed one) forces a new download on each start. A
		// stored File is reused unless a content change was signalled.
		if (takeContentChanged() || mResult == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Calling onStopLoading here makes a reset also cancel any load in progress.
		onStopLoading();
	}

	/**
	 * URL文字列の取得.
	 * @return URL文字列
	 */
	public String getUrlStr() {
		return mUrl;
	}

	@Override
	public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		// Adds the URL and the last result to the loader's dump output.
		super.dump(prefix, fd, writer, args);
		writer.print(prefix);
		writer.print("urlStr=");
		writer.println(mUrl);
		writer.print(prefix);
		writer.print("result=");
		writer.println(mResult);
	}

}
