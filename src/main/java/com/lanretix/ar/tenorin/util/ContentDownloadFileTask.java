/*
 * Saves the downloaded body to the file named by the parameter's download path and reports that
 * file's absolute path as the result.
 */
package com.lanretix.ar.tenorin.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/*
 * 指定されたパスへファイルをダウンロードする
 */
public class ContentDownloadFileTask extends AbstractContentDownloadTask {

	private File downloadFile;

	public ContentDownloadFileTask(Callback callback) {
		super(callback);
	}

	@Override
	protected OutputStream getOutputStream(Parameter parameter)
			throws IOException {
		// 保存先ディレクトリを作成
		downloadFile = new File(parameter.getDownloadPath());
		File target_dir = new File(downloadFile.getParent());
		// Creates any missing parent directories; the false flag below truncates an existing file
		// rather than appending to it.
		target_dir.mkdirs();

		FileOutputStream os = new FileOutputStream(downloadFile, false);
		// バッファリングのためBufferedOutputStreamクラス型に変換する
		BufferedOutputStream bos = new BufferedOutputStream(os,
				BUFFER_SIZE);
		return bos;
	}

	@Override
	protected String getResultData() {
		String result = null;
		// Null if getOutputStream was never called for this task.
		if (downloadFile != null) {
			result = downloadFile.getAbsolutePath();
		}
		return result;
	}
}
