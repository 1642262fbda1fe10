package com.lanretix.ar.satch.satchviewer.task;

import java.net.HttpURLConnection;

import android.os.AsyncTask;

import com.lanretix.ar.satch.satchviewer.util.HttpUtil;

/**
 * GETs a URL in the background and hands the body (UTF-8) to the listener on the main thread.
 * Only a 200 answer counts as success.
 */
public class SimpleDownloadTask extends AsyncTask<Void, Void, String> {

	public interface OnCompletedListener {
		void onCompleted(boolean isSuccess, String data);
	}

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
		HttpUtil.HttpResponse response = HttpUtil.startDownloadString(mUrl, "", true);
		return response.status == HttpURLConnection.HTTP_OK ? response.body : null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (mListener != null) {
			mListener.onCompleted(result != null, result);
		}
	}
}
