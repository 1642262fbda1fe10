package com.lanretix.ar.satch.satchviewer.task;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import android.os.AsyncTask;

import com.lanretix.ar.satch.satchviewer.util.Log;

/**
 * GETs a URL in the background and hands the body (UTF-8) to the listener on the main thread.
 * Only a 200 answer counts as success.
 */
public class SimpleDownloadTask extends AsyncTask<Void, Void, String> {

	public interface OnCompletedListener {
		void onCompleted(boolean isSuccess, String data);
	}

	private static final int TIMEOUT = 10000;

	private final String mUrl;

	private OnCompletedListener mListener;

	public SimpleDownloadTask(String url) {
		mUrl = url;
	}

	public void setOnCompletedListener(OnCompletedListener listener) {
		mListener = listener;
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			Log.w("SimpleDownloadTask", mUrl + " " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (mListener != null) {
			mListener.onCompleted(result != null, result);
		}
	}
}
