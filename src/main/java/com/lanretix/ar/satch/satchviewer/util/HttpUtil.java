package com.lanretix.ar.satch.satchviewer.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	private static final int TIMEOUT = 10000;

	public static class HttpResponse {
		/** The URL that answered, after redirects; null when nothing answered. */
		public String url;
		public int status = -1;
		public String body;
	}

	/**
	 * Fetches a URL, following redirects. A non-empty postData is sent as the body of a POST.
	 * Errors are not thrown: the response then keeps what was reached.
	 */
	public static HttpResponse startDownloadString(String url, String postData, boolean useCaches) {
		HttpResponse response = new HttpResponse();
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setInstanceFollowRedirects(true);
			connection.setUseCaches(useCaches);
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (postData != null && postData.length() > 0) {
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(postData.getBytes("UTF-8"));
				out.close();
			}
			response.status = connection.getResponseCode();
			response.url = connection.getURL().toString();
			InputStream in = response.status < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in != null) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					body.write(buffer, 0, len);
				}
				in.close();
				response.body = body.toString("UTF-8");
			}
		} catch (IOException e) {
			Log.w("HttpUtil", url + " " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	/** An input stream whose skip() goes on until n bytes are skipped or the stream ends. */
	public static class FlushedInputStream extends FilterInputStream {

		public FlushedInputStream(InputStream in) {
			super(in);
		}

		@Override
		public long skip(long n) throws IOException {
			long skipped = 0;
			while (skipped < n) {
				long count = in.skip(n - skipped);
				if (count == 0) {
					if (read() < 0) {
						break;
					}
					count = 1;
				}
				skipped += count;
			}
			return skipped;
		}
	}
}
