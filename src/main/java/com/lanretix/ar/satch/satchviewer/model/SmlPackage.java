/*
 * Describes a package kept under a base directory: title, URL, icon URL, icon file name and date,
 * all settable, with empty strings and the epoch date as defaults. getIconImage decodes the file
 * found by joining baseDir and iconName, caches the bitmap, and falls back to the bundled no-image
 * drawable when no name is set, the file is missing or decoding fails. load wraps a directory in a
 * new instance with those defaults.
 */
package com.lanretix.ar.satch.satchviewer.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanretix.ar.satch.satchviewer.R;
import com.lanretix.ar.satch.satchviewer.util.HttpUtil;
import com.lanretix.ar.satch.satchviewer.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

public class SmlPackage {
	/**
	 * Date(0), the epoch, marks a date that has not been set.
	 */
	private static final Date INVALID_DATE = new Date(0);

	private final File baseDir;

	private String title;
	private String url;
	private String iconUrl;
	private String iconName;
	private Date date;

	/**
	 * Decoded icon kept after the first getIconImage call; setting a new iconName later does not
	 * clear it, so the old bitmap keeps being returned.
	 */
	private Bitmap markerImageCache;


	public SmlPackage(File baseDir) {
		this.baseDir = baseDir;
		title = "";
		url = "";
		iconUrl = "";
		iconName = "";
		date = INVALID_DATE;
		markerImageCache = null;
	}

	/**
	 * アイコンの画像を取得する
	 * サイズは問わない
	 */
	public Bitmap getIconImage(Context context) {
		if (markerImageCache == null) {
			if (iconName.equals("")) {
				// 内部ファイルが指定されていない場合
				markerImageCache = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.bookmark_thumb_noimage);
			} else {
				// 指定されている場合
				File file = new File(getIconFile().getAbsolutePath());
				if(file.exists()) {
					// A direct file decode is tried first; if it yields null, the file is opened
					// again and decoded through HttpUtil.FlushedInputStream.
					markerImageCache = BitmapFactory.decodeFile(getIconFile().getAbsolutePath());
					if(markerImageCache == null) {
						try {
							Log.e("here");
							FileInputStream in = new FileInputStream(getIconFile());
							try {
								markerImageCache = BitmapFactory.decodeStream(new HttpUtil.FlushedInputStream(in));
							} finally {
								try {
									// Closed in finally so the stream is released even when
									// decoding throws.
									in.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							// Every path that fails to decode ends with the no-image drawable, so
							// the result is non-null whenever that resource decodes.
							if (markerImageCache == null) {
								markerImageCache = BitmapFactory.decodeResource(context.getResources(),
									R.drawable.bookmark_thumb_noimage);
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							markerImageCache = BitmapFactory.decodeResource(context.getResources(),
									R.drawable.bookmark_thumb_noimage);
						}
					}
				} else {
					markerImageCache = BitmapFactory.decodeResource(
							context.getResources(), R.drawable.bookmark_thumb_noimage);
				}
			}
		}
		return markerImageCache;
	}

	public File getIconFile() {
		// With an empty iconName the path is baseDir itself.
		return new File(baseDir, iconName);
	}

	public String getIconFilePath() {
		File f = getIconFile();
		return (f != null ? f.getAbsolutePath() : null);
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getIconurl() {
		return iconUrl;
	}

	public String getIconName() {
		return iconName;
	}

	public Date getDate() {
		return date;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setIconurl(String iconurl) {
		this.iconUrl = iconurl;
	}

	public void setIconName(String iconName) {
		this.iconName = iconName;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public File getBaseDir() {
		return baseDir;
	}

	/** 指定ディレクトリから作成
	 * @throws IOException */
	public static SmlPackage load(File dir) throws IOException {
		SmlPackage decoPackage = new SmlPackage(dir);
		return decoPackage;
	}

	public void delete() {

	}

	public void setAttachedImage(File file) throws IOException {
	}

}
