/*
 * Gives access to files inside a zip archive on disk. checkContents tests that the file exists,
 * open creates the ZipFile, getDataSource finds entries by file name and wraps their streams with
 * sizes, and close releases the archive. Any lookup made before a successful open returns null.
 */
package com.lanretix.ar.tenorin.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Zipアーカイブの内容を表すコントローラ
 *
 */
public class ZipContentController implements ContentController {

	protected ZipFile mZipFile;
	protected File mFile;
	
	/**
	 * コンストラクタ
	 * @param context
	 * @param file
	 */
	public ZipContentController(Context context, File file) {
		mFile = file;
	}
	
	@Override
	public int checkContents() {
		// Only existence is checked, not whether the file is a readable zip: -2 when it is
		// missing, 0 otherwise.
		if (!mFile.exists()) {
			return -2;
		}
		return 0;
	}

	@Override
	public void open() {
		try {
			// If this fails, mZipFile stays null, so later lookups return null instead of
			// throwing.
			mZipFile = new ZipFile(mFile);
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public DataSource getDataSource(String path) {
		if (mZipFile == null) {
			return null;
		}
	
		final Enumeration<? extends ZipEntry> en = mZipFile.entries();
		ZipEntry result = null;
		// Matches an entry whose whole name is path, or that ends with "/" followed by path, with
		// dots escaped; "a.png" matches "img/a.png" but not "xa.png". The first match in entry
		// order wins.
		String matcher = "(^.*/|^)" + path.replace(".", "\\.");
		while (en.hasMoreElements()) {
			ZipEntry e = en.nextElement();
			if(e.getName().matches(matcher)) {
				result = e;
				break;
			}
		}
		DataSource ret = null;
		if (result == null) {
			ret = null;
		} else {
			try {
				InputStream is = mZipFile.getInputStream(result);
				ret = new DataSource(is, (int) result.getSize());
			} catch (IOException e) {
				e.printStackTrace();
				ret = null;
			}
		}
		return ret;
	}

	@Override
	public DataSource[] getDataSource(String[] path) {
		int entry_c = path.length;
		DataSource[] ret = new DataSource[entry_c];
		// Each slot gets the same lookup as the single-path version; a missing entry or a stream
		// failure leaves that slot null.
		if (mZipFile == null) {
			return ret;
		}
		for (int i = 0; i < entry_c; i++) {
			final Enumeration<? extends ZipEntry> en = mZipFile.entries();
			ZipEntry result = null;
			String matcher = "(^.*/|^)" + path[i].replace(".", "\\.");
			while (en.hasMoreElements()) {
				ZipEntry e = en.nextElement();
				if(e.getName().matches(matcher)) {
					result = e;
					break;
				}
			}
			if (result == null) {
				ret[i] = null;
			} else {
				try {
					InputStream is = mZipFile.getInputStream(result);
					ret[i] = new DataSource(is, (int) result.getSize());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	@Override
	public void close() {
		if (mZipFile == null) {
			return;
		}
		try {
			// Closing the ZipFile also closes the streams obtained from it, so data sources must
			// be read before this.
			mZipFile.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
