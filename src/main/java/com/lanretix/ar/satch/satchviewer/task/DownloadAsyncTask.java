/*
 * Downloads one URL into a file on a background thread and reports each stage to a
 * DownloadListener. doInBackground connects, passes the content length to onPrepared, copies the
 * body in 16 KB buffers and publishes the running byte count. onProgressUpdate turns that count
 * into a percentage on the UI thread and cancels the task when the listener asks. A true result
 * reaches onPostExecute, which passes the saved path to onCompleted. The listener is called
 * without null checks, and onPrepared, onError and onCanceled run on the background thread.
 */
package com.lanretix.ar.satch.satchviewer.task;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import jp.nortara.frite.Log;

public class DownloadAsyncTask extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "DownloadAsyncTask";
	private DownloadListener listener;

	private static final int BUFFER_SIZE = 16384;
	private String fileUrl;
	private File outputFileDir;
	private String outputFileName;
	private File outputFile;
	private int requstId;
	private int totalBytesRead;
	private int fileSize;
	private boolean enableCache;

	public interface DownloadListener {
		/**
		 *
		 * @param requestId
		 * @param size 総サイズ
		 */
		void onPrepared(int requestId, int size);

		/**
		 *
		 * @param requestId
		 * @param rate
		 * @return trueを返すとダウンロードを中断。falseを返すとダウンロード続行
		 */
		boolean onUpdateReadSize(int requestId, int rate);
		void onCompleted(int requestId, String filePath);
		void onCanceled(int requestId);
		void onError(int requestId, int errCode);
	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	public void setRequestId(int requstId) {
		this.requstId = requstId;
	}

	/**
	 * キャッシュを有効にするかどうか。初期値はfalse(無効)
	 * @param enableCache trueでキャッシュ有効。falseでキャッシュ無効
	 */
	public void enableCache(boolean enableCache) {
		this.enableCache = enableCache;
	}

	public DownloadAsyncTask(String fileUrl, File outputFileDir, String outputFileName, DownloadListener listener) {
		this.fileUrl = fileUrl;
		this.outputFileDir = outputFileDir;
		this.outputFileName = outputFileName;
		this.listener = listener;
		enableCache = false; // キャッシュ無効
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Log.e("Start. url:" + fileUrl);

		outputFile = new File(outputFileDir, outputFileName);
		// キャッシュが有効 && ファイルが存在する場合、ダウンロードせずにキャッシュを返す
		if(enableCache && outputFile.exists() && outputFile.isFile()) {
			return true;
		}

		Log.e("outputFile path:" + outputFile.getPath());

		// This property applies to the whole process, so keep-alive stays off for every later
		// connection, not only this one.
		System.setProperty("http.keepAlive", "false");
		InputStream in = null;
		BufferedOutputStream bos = null;
		BufferedInputStream bis = null;

		try {
			URL url = new URL(fileUrl);
			URLConnection cn = url.openConnection();
			cn.connect();
			fileSize = cn.getContentLength();
			listener.onPrepared(requstId, fileSize);

			in = cn.getInputStream();

			// With HttpURLConnection, codes of 400 and above already make getInputStream throw.
			// Those reach the IOException handler and report -1 rather than the code.
			int responceCode = ((HttpURLConnection)cn).getResponseCode();
			// 200(OK)以外のときエラー
			if (responceCode != HttpURLConnection.HTTP_OK) {
				listener.onError(requstId, responceCode);
				Log.e("Failed with code " + responceCode);
				// Once cancelled, AsyncTask runs onCancelled instead of onPostExecute, so this
				// false result is never delivered.
				cancel(true);
				return false;
			}

			if (in == null) {
				Log.e(this.getClass().getName(), "Unable to create InputStream for Url:" + fileUrl);
				listener.onError(requstId, -1);
				return false;
			}

			outputFile = new File(outputFileDir, outputFileName);
			if(outputFile.exists()) {
				outputFile.delete();
				outputFile = new File(outputFileDir, outputFileName);
			}

			bis = new BufferedInputStream(in, BUFFER_SIZE);
			bos = new BufferedOutputStream(new FileOutputStream(outputFile, false), BUFFER_SIZE);
			byte[] buffer = new byte[BUFFER_SIZE];

			int read = 0;
			for (; (read = bis.read(buffer)) != -1;) {
				// Cancellation is checked once per buffer. The partial file is deleted, and
				// onPostExecute is not run.
				if (isCancelled()) {
					listener.onCanceled(requstId);
					outputFile.delete();
					break;
				}
				totalBytesRead += read;
				bos.write(buffer, 0, read);
				publishProgress(totalBytesRead);
			}
			return true;

		} catch (IOException ioe) {
			ioe.printStackTrace();
			// bos is set only after the output file has been opened, so the partial file is
			// deleted only when writing had begun.
			if (bos != null) {
				outputFile.delete();
			}
			listener.onError(requstId, -1);

		} finally {
			// If a close fails, error code 0 is reported. The return false in this handler
			// replaces any earlier return value, including the true from a finished copy.
			try {
				if (bos != null) {
					bos.flush();
					bos.close();
				}
				if (bis != null) {
					bis.close();
				}
				if (in != null) {
					in.close();
				}

			} catch (IOException e) {
				listener.onError(requstId, 0);
				e.printStackTrace();
				return false;
			}
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if(result) {
			listener.onCompleted(requstId, outputFile.getPath());
		} else {
			Log.e("Download failed.");
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		int rate = -1;
		if(fileSize > 0) {
			// The 100L keeps the multiply in long, so byte counts above about 21 MB do not
			// overflow. For example, 500,000 of 2,000,000 bytes gives 25. A content length of -1
			// (unknown) or 0 leaves rate at -1.
			rate = (int) ((values[0] * 100L) / fileSize);
		}

		if(listener.onUpdateReadSize(requstId, rate)) {
			cancel(true);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

}
