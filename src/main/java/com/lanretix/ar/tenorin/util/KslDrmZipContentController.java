/*
 * Checks a KSL-protected archive through KSLJava and, on open, decodes it with KslManager into a
 * temporary file in the cache directory, which ZipFile then reads. close releases the zip through
 * the parent class and deletes that file. open must run before the archive is read, and close may
 * be called more than once because it checks each field for null.
 */
package com.lanretix.ar.tenorin.util;

import android.content.Context;

import com.lanretix.ar.satch.satchviewer.KSLException;
import com.lanretix.ar.satch.satchviewer.KSLJava;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * KSLで暗号化されたZipアーカイブの内容を表すコントローラ
 * 復号した内容はキャッシュの一時ファイルに置き、closeで消す
 */
public class KslDrmZipContentController extends ZipContentController {

	private Context mContext;
	private File mTempFile;

	/**
	 * コンストラクタ
	 * @param context
	 * @param file KSLファイル
	 */
	public KslDrmZipContentController(Context context, File file) {
		super(context, file);
		mContext = context;
	}

	/**
	 * ファイルが無ければ-2、期限切れは-3、この端末で開けなければ-4
	 */
	@Override
	public int checkContents() {
		if (!mFile.exists()) {
			return STATE_FILE_NOT_EXIST;
		}
		if (KSLJava.KSLInit(mContext) != 0) {
			return STATE_INVALID_CONTENTS;
		}
		// KSLOpenFile returns the handle through this one-element array, and the handle is closed
		// only when the open succeeded.
		int[] handle = new int[1];
		int code = KSLJava.KSLOpenFile(mFile.getPath(), 0, handle, 0);
		if (code == 0) {
			KSLJava.KSLClose(handle[0]);
		}
		// Once init has succeeded, the library is finished whether or not the file opened.
		KSLJava.KSLFinish(mContext);
		if (code != 0) {
			Log.e("KSL Error. " + KslManager.kslError(mContext.getResources(), code));
		}
		if (code == KSLException.ERR_BAD_ENVIRONMENT3) {
			return STATE_EXPIRATION_OF_TERM;
		}
		return code == 0 ? STATE_SUCCESS : STATE_INVALID_CONTENTS;
	}

	@Override
	public void open() {
		try {
			ByteArrayOutputStream data = KslManager.decode(mFile.getPath(), mContext);
			// When decoding fails, open returns without creating a zip file or a temporary file.
			if (data == null) {
				return;
			}
			mTempFile = File.createTempFile("ksl", KslManager.KSL_COMP_EXT, mContext.getCacheDir());
			FileOutputStream fos = new FileOutputStream(mTempFile);
			try {
				data.writeTo(fos);
			} finally {
				fos.close();
			}
			// The zip is opened on the temporary copy, which has to stay on disk until close
			// deletes it.
			mZipFile = new ZipFile(mTempFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() {
		if (mZipFile != null) {
			super.close();
			mZipFile = null;
		}
		if (mTempFile != null) {
			mTempFile.delete();
			mTempFile = null;
		}
	}
}
