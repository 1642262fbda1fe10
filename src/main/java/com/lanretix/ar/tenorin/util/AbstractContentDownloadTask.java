/*
 * Runs one HTTP POST off the UI thread and streams the response body into whatever OutputStream a
 * subclass supplies, then reports the subclass's result string through a Callback. Parameter
 * carries the URL, form fields and target path in, and Result carries a data string and an error
 * code out. getOutputStream is called before the body is copied. getResultData is called only
 * after a copy ends without cancellation. A 302 to an http URL is not followed; the URL is handed
 * back as the result data.
 */
package com.lanretix.ar.tenorin.util;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/*
 * ***************************************
 * 【 別Activity・Fragment使用時について 】
 * 使用するActivity・Fragmentでコールバックをconstructorで設定する
 * Callbackをoverrideして使用される方で任意に処理を実装して使う
 * finishでコールバック処理を行うので、そちらも任意でoverrideを登録しておく
 * executeでParameterを渡すと処理が始まる
 * ***************************************
 */
public abstract class AbstractContentDownloadTask extends
		AsyncTask<AbstractContentDownloadTask.Parameter, Integer, AbstractContentDownloadTask.Result> {

	/**
	 * Request input; doInBackground reads only the first Parameter passed to execute.
	 */
	public static class Parameter {
		private String mContentsUrl;
		private List<NameValuePair> mPostParam;
		private String mDownloadPath;

		public Parameter() {
			mContentsUrl = "";
			mPostParam = new ArrayList<NameValuePair>();
			mDownloadPath = "";
		}

		public Parameter(String mContentsUrl, List<NameValuePair> mPostPara,
				String mDownloadPath) {
			this.mContentsUrl = mContentsUrl;
			// The list is stored as given, not copied, so addPostValue and clearPostParam also
			// change the caller's list.
			this.mPostParam = mPostPara;
			this.mDownloadPath = mDownloadPath;
		}

		public String getContentsUrl() {
			return mContentsUrl;
		}

		public void setContentsUrl(String contentsUrl) {
			this.mContentsUrl = contentsUrl;
		}

		/**
		 * UrlEncodedFormEntity の引数 parameters にそのまま渡す用
		 */
		public List<NameValuePair> getPostParam() {
			return this.mPostParam;
		}

		public void addPostValue(NameValuePair postValue) {
			this.mPostParam.add(postValue);
		}

		public void clearPostParam() {
			this.mPostParam.clear();
		}

		public String getDownloadPath() {
			return mDownloadPath;
		}

		public void setDownloadPath(String path) {
			mDownloadPath = path;
		}
	}

	/**
	 * Callers must also handle the raw HTTP values 404 and 408, since doInBackground stores those
	 * statuses here unchanged.
	 */
	public static class Result {
		public static final int SUCCESS = 0;
		public static final int EFAILED = 1;
		public static final int NOT_FOUND = 2;
		public static final int REQUEST_TIMEOUT = 3;
		public static final int SERVICE_UNAVAILABLE = 4;
		public static final int OUT_OF_AREA = 5;
		public static final int WAVE_OFF = 6;
		private String data;
		private int errorCode;

		public Result() {
			data = "";
			errorCode = SUCCESS;
		}

		public Result(String data, int errorCode) {
			this.data = data;
			this.errorCode = errorCode;
		}

		public String getData() {
			return data;
		}

		public void setData(String data) {
			this.data = data;
		}

		public int getErrorCode() {
			Log.v("Error Code:" + String.valueOf(errorCode));
			return errorCode;
		}

		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}
	}

	/**
	 * Receives progress and completion on the UI thread; both hooks do nothing unless overridden.
	 */
	public static abstract class Callback {
		/**
		 * Set by the task constructor, so getTask returns null until this callback has been passed
		 * to a task.
		 */
		AbstractContentDownloadTask mTask;

		public AbstractContentDownloadTask getTask() {
			return mTask;
		}

		public void onUpdateProgress(int max, int progress) {
		}

		public void onFinish(Result result) {
		}
	}

	/**
	 * 256 KiB = 262144 bytes, shared with subclasses for read buffers and output buffering.
	 */
	static final int BUFFER_SIZE = 256 * 1024;

	private Callback mCallback;

	public AbstractContentDownloadTask(Callback callback) {
		mCallback = callback;
		// Dereferences the callback at once, so a null callback fails here even though later code
		// checks for null.
		mCallback.mTask = this;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Result doInBackground(Parameter... params) {
		try {
			Parameter parameter = params[0];
			HttpClient httpclient = new DefaultHttpClient();
			String uri = parameter.getContentsUrl();
			URI url;
			url = new URI(uri);
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
					parameter.getPostParam());
			HttpPost httppost = new HttpPost(url);
			// redirects are not followed automatically
			HttpParams httpParams = new BasicHttpParams();
			// Turned off so that a 302 reaches the status branches below instead of being followed
			// by the client.
			httpParams.setBooleanParameter(
					"http.protocol.handle-redirects", false);
			httppost.setParams(httpParams);
			httppost.setEntity(entity);
			// connection timeout
			httpclient.getParams().setParameter("http.connection.timeout",
					new Integer(15000));
			HttpResponse response;
			// Blocks until the status line and headers arrive; the 15000 ms timeout set above
			// covers only establishing the connection.
			response = httpclient.execute(httppost);

			// caller cancelled
			if (this.isCancelled()) {
				// AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so
				// onFinish never sees this null.
				return null;
			}

			int status = response.getStatusLine().getStatusCode();

			if (status == HttpStatus.SC_OK) {
				// 成功

				InputStream is = response.getEntity().getContent();
				BufferedInputStream bis = new BufferedInputStream(is,
						BUFFER_SIZE);

				// Content length is -1 when the server sends none; progress then stays at the 0
				// published next.
				long size = response.getEntity().getContentLength();
				this.publishProgress(100, 0);

				OutputStream os = this.getOutputStream(parameter);
				try {
				// 受信したデータを書き込む
				byte[] buf = new byte[BUFFER_SIZE];
				int len = 0;
				long write_size = 0;
				// Copies in chunks of up to BUFFER_SIZE; a cancel between chunks stops the copy
				// and leaves a partial output.
				while ((len = bis.read(buf)) != -1) {
					if (this.isCancelled()) {
						bis.close();
						os.close();
						break;
					}
					os.write(buf, 0, len);
					write_size += len;
					if (size > 0) {
						// For example, size 1000 with 250 bytes written gives 250*100/1000 = 25.
						// The long arithmetic keeps write_size*100 from overflowing int on large
						// files.
						this.publishProgress(100, (int) (write_size * 100 / size));
					}
				}
				os.flush();
				} finally {
					// Runs even if a write throws, so the connection is released before the
					// IOException reaches the catch below.
					os.close();
					bis.close();
					is.close();
					httpclient.getConnectionManager().shutdown();
				}
			} else if (status == HttpStatus.SC_MOVED_TEMPORARILY) {
				// リダイレクトの時の処理
				String contentsUrl = response.getHeaders("LOCATION")[0]
						.getValue();

				// 次のURLがhttpではないデータURLの場合
				if (!contentsUrl.startsWith("http")) {
					// A Location not starting with "http" is treated as content: the 302's own
					// body is copied like a 200 body, and the result then comes from
					// getResultData.
					InputStream is = response.getEntity().getContent();
					BufferedInputStream bis = new BufferedInputStream(is,
							BUFFER_SIZE);
					long size = response.getEntity().getContentLength();
					this.publishProgress(100, 0);

					OutputStream os = this.getOutputStream(parameter);
					// 受信したデータを書き込む
					byte[] buf = new byte[BUFFER_SIZE];
					int len = 0;
					long write_size = 0;
					while ((len = bis.read(buf)) != -1) {
						if (this.isCancelled()) {
							bis.close();
							os.close();
							break;
						}
						os.write(buf, 0, len);
						write_size += len;
						if (size > 0) {
							this.publishProgress(100, (int) (write_size * 100 / size));
						}
					}
					os.flush();
					os.close();
					bis.close();
					is.close();
					httpclient.getConnectionManager().shutdown();
				} else {
					// リダイレクト先URLを返す
					httpclient.getConnectionManager().shutdown();
					return new Result(contentsUrl, Result.SUCCESS);
				}
			} else if (status == 404) {
				httpclient.getConnectionManager().shutdown();
				// The error code is the HTTP value 404 itself, not Result.NOT_FOUND.
				return new Result(null, HttpStatus.SC_NOT_FOUND);
			} else if (status == 408) {
				// タイムアウト
				httpclient.getConnectionManager().shutdown();
				// Likewise this is 408, not Result.REQUEST_TIMEOUT.
				return new Result(null, HttpStatus.SC_REQUEST_TIMEOUT);
			} else if (status == HttpStatus.SC_SERVICE_UNAVAILABLE) {
				// 503
				httpclient.getConnectionManager().shutdown();
				return new Result(null, Result.SERVICE_UNAVAILABLE);
			}

			else {
				// その他のステータスは失敗扱い
				httpclient.getConnectionManager().shutdown();
				return new Result(null, Result.EFAILED);
			}

		} catch (URISyntaxException e) {
			e.printStackTrace();
			return new Result(null, Result.EFAILED);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return new Result(null, Result.EFAILED);
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O failure, including a connection timeout or an unreachable host, is reported
			// as OUT_OF_AREA.
			return new Result(null, Result.OUT_OF_AREA);
		}
		String result;
		// Reached only after a 200 or a non-http 302.
		if (this.isCancelled()) {
			result = null;
		} else {
			result = this.getResultData();
		}
		return new Result(result, Result.SUCCESS);
	}

	/**
	 * Called once per response body; the base class flushes and closes what it returns.
	 */
	protected abstract OutputStream getOutputStream(Parameter parameter) throws IOException;
	protected abstract String getResultData();

	@Override
	protected void onProgressUpdate(Integer... progress) {
		super.onProgressUpdate(progress);
		if (mCallback != null) {
			// progress[0] is always 100 and progress[1] the percentage, as published by
			// doInBackground.
			mCallback.onUpdateProgress(progress[0], progress[1]);
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		if (mCallback != null) {
			mCallback.onFinish(result);
		}
	}
}
