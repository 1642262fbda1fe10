/*
 * Collects the response body in memory and returns it as a String decoded with the platform
 * default charset.
 */
package com.lanretix.ar.tenorin.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/*
 * ダウンロードしたデータを文字列として返す
 */
public class ContentDownloadStringTask extends AbstractContentDownloadTask {

	private ByteArrayOutputStream mByteArrayOutputStream;

	public ContentDownloadStringTask(Callback callback) {
		super(callback);
	}

	@Override
	protected OutputStream getOutputStream(Parameter parameter) {
		// Replaced on each call, so the result holds only the latest body; the base class flushes
		// the buffered wrapper before getResultData reads the array.
		mByteArrayOutputStream = new ByteArrayOutputStream();
		// バッファリングのためBufferedOutputStreamクラス型に変換する
		BufferedOutputStream bos = new BufferedOutputStream(
				mByteArrayOutputStream, BUFFER_SIZE);
		return bos;
	}

	@Override
	protected String getResultData() {
		String result = null;
		if (mByteArrayOutputStream != null) {
			result = mByteArrayOutputStream.toString();
		}
		return result;
	}
}
