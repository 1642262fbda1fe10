package com.lanretix.ar.tenorin.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * コンテンツのアイコン・画像の取得
 * <p>
 * Images are cached on disk under their relative path. A cached image is returned at once; a
 * missing one is downloaded in the background and then handed, as a file path, to the listener
 * that was set when it was asked for, on the UI thread.
 */
public class ImageLoader {

	public interface HttpRequestFileListener {
		void onFinishRequest(String absoluteFilePath, String tag);
	}

	private static final String CACHE_DIR = "tenorin_images";

	private static HttpRequestFileListener sListener;

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	public static void setListener(HttpRequestFileListener listener) {
		sListener = listener;
	}

	/**
	 * @param baseUrl URL the relative path is appended to
	 * @param relativePath e.g. "<cid>/icon01.png"
	 * @param tag handed back to the listener
	 * @return the cached image, or null when it is being downloaded
	 */
	public static Drawable getImage(Context context, String baseUrl, String relativePath, final String tag) {
		final File file = new File(new File(context.getCacheDir(), CACHE_DIR), relativePath);
		if (file.length() > 0) {
			return new BitmapDrawable(context.getResources(), file.getAbsolutePath());
		}
		final String url = baseUrl + relativePath;
		final HttpRequestFileListener listener = sListener;
		new Thread() {
			@Override
			public void run() {
				if (download(url, file) && listener != null) {
					sHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onFinishRequest(file.getAbsolutePath(), tag);
						}
					});
				}
			}
		}.start();
		return null;
	}

	private static boolean download(String url, File file) {
		// a temp file of this download's own: the same image may be asked for twice at once
		File temp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
		HttpURLConnection connection = null;
		try {
			file.getParentFile().mkdirs();
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
				in.close();
			}
			return temp.renameTo(file);
		} catch (IOException e) {
			Log.e("image download failed: " + url, e);
			temp.delete();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
