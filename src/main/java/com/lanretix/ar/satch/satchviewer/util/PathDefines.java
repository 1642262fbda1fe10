/*
 * Resolves the directories and files the viewer uses. Content storage goes under the app's
 * external files folder, with a fallback to a folder in the app cache. The cache also holds an
 * extraction folder and a picture file, internal app files hold a preset folder, bundled preset
 * zips are addressed by asset path, and a debug folder sits on the chosen external card. That card
 * path is found by listing candidate mount points from vold.fstab, keeping those present in
 * /proc/mounts, and dropping the primary storage when others remain. Directory getters create the
 * folder when absent but return the File even if creation failed.
 */
package com.lanretix.ar.satch.satchviewer.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

public class PathDefines {

	public enum Location {
		APP,
		EXTERNAL
	}

	public static final String CATEGORY_FRITE = "frite";
	public static final String CATEGORY_SEARCH = "search";
	public static final String CATEGORY_TENORIN = "tenorin";

	public static final String DEBUG_DIR_NAME = "sire";

	private static final String INAPP_EXTRACT_CONTENT_DIR = "extract";
	private static final String INAPP_CONTENT_CACHE_DIR = "ccache";

	private static final String EXTERNAL_CONTENT_DIR = "user";

	public static final String PICTURE_NAME = "picture.jpg";

	public static final File getDebugDir() {
		return getDebugDir(DEBUG_DIR_NAME);
	}

	/**
	 * Returns null when no card path is found; mkdir creates only the last level, so the returned
	 * directory may still not exist if its parent is missing.
	 */
	public static final File getDebugDir(String path) {
		String externalSdPath = getExternalSDCardPath();

		if (externalSdPath == null) {
			Log.e("There are no SDcards.");
			return null;
		}

		File dir = new File(externalSdPath, path);
		if (dir.exists() == false) {
			dir.mkdir();
		}

		return dir;
	}

	/**
	 * Read-only storage is not accepted here; a null type gives the root of the app's external
	 * files folder.
	 */
	public static File getAvailableExternalStorage(Context context,
			String type) {
		boolean isExternalStorageReady = isExternalStorageReady(false);
		if (isExternalStorageReady) {
			return context.getExternalFilesDir(type);
		} else {
			return null;

		}
	}

	public static File getPictureDirectory() {
		boolean isExternalStorageReady = isExternalStorageReady(false);
		if (isExternalStorageReady) {
			return Environment
					.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		} else {
			return null;
		}
	}
	
	/**
	 * コンテンツを展開する場所の親階層を返す
	 */
	public static final File getContentStorageDir(Context con, int version, boolean allowReadOnly) {
		
		// Falls back to the cache folder when the app has no external files folder or when
		// external storage is not ready; for example, a read-only mount with allowReadOnly false
		// discards contentRoot and returns the ccache folder.
		File contentRoot = con.getExternalFilesDir(null);
		File result = null;
		
		if (contentRoot != null && isExternalStorageReady(allowReadOnly) == false) {
			contentRoot = null;
		}
		if (contentRoot == null) {
			result = getContentTempDir(con);
		} else {
			result = new File(contentRoot, EXTERNAL_CONTENT_DIR);
			if (result.exists() == false) {
				result.mkdir();
			}
		}
		return result;
	}

	// キャッシュ内のコンテンツ一時フォルダの取得
	private final static File getContentTempDir(Context con) {
		File intentCacheFileDir = new File(con.getCacheDir(),
				INAPP_CONTENT_CACHE_DIR);
		if (intentCacheFileDir.exists() == false) {
			// mkdirs also creates any missing parent, unlike the mkdir calls elsewhere in this
			// class.
			intentCacheFileDir.mkdirs();
		}
		return intentCacheFileDir;
	}

	public final static File getPictureImageCacheFile(Context con) {
		// Only a path is built; the file itself is neither created nor checked.
		return new File(con.getCacheDir(), PICTURE_NAME);
	}
	
	// getCacheDir内の展開用フォルダを取得する
	public final static File getContentExtractDir(Context con) {
		File cacheDir = con.getCacheDir();
		File extractDir = new File(cacheDir, INAPP_EXTRACT_CONTENT_DIR);
		if (extractDir.exists() == false) {
			extractDir.mkdir();
		}
		return extractDir;
	}

	/**
	 * プリセットを格納するためのフォルダの取得。
	 */
	public final static File getPresetCopyingDir(Context con) {
		File appdir = con.getFilesDir();
		File intentCacheFileDir = new File(appdir, "preset");
		if (intentCacheFileDir.exists() == false) {
			intentCacheFileDir.mkdirs();
		}
		return intentCacheFileDir;
	}

	/**
	 * asset内のプリセットzipのパスを取得する。
	 */
	public final static String getPresetZipPath(Context con,
			String contentId) {
		return "file:///android_asset/preset_" + contentId + ".zip";
	}
	/**
	 * 展開したプリセットのlocalPathを取得
	 */
	public final static String getPresetLoadEntryPath(Context con, String contentId){
		File presetFolder = getPresetCopyingDir(con);
		// For contentId "abc" the result is preset/abc/html/index.html under the app files folder;
		// the file is not checked for existence.
		File entryFile = new File(presetFolder, contentId + "/html/index.html");
		return entryFile.getPath();
	}

	/**
	 * プリセットコンテンツを展開したかどうか調べる
	 */
	public final static boolean isExistsCopiedPreset(Context con,
			String contentId) {
		File presetFolder = getPresetCopyingDir(con);
		File entry = new File(presetFolder, contentId);
		// Only the presence of the folder named after the id is tested, so a partly copied preset
		// still counts as copied.
		return entry.exists();
	}

	public static final InputStream getPresetInputStream(Context con,
			String url) {
		InputStream is = null;
		try {
			// Removing the URL prefix leaves an asset-relative name such as "preset_abc.zip"; on
			// IOException null is returned, and on success the caller owns the stream and must
			// close it.
			String filePath = url.replace("file:///android_asset/", "");
			is = con.getAssets().open(filePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return is;
	}

	/**
	 * 外部ストレージの状態を取得する。
	 * 
	 * @return 取得結果 true：読み出し可、false：読み出し不可
	 */
	private static boolean isExternalStorageReady(boolean allowReadOnly) {
		
		String externalStorageState = Environment.getExternalStorageState();
		boolean ret = false;
		
		// Only a mounted volume gives true unconditionally and a read-only one follows
		// allowReadOnly; every other state, including ones not listed below, leaves ret false.
		if (externalStorageState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
			ret = true;
		} else if (externalStorageState
				.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			ret = allowReadOnly;
		} else if (externalStorageState
				.equalsIgnoreCase(Environment.MEDIA_REMOVED)) {
			ret = false;
		} else if (externalStorageState
				.equalsIgnoreCase(Environment.MEDIA_SHARED)) {
			ret = false;
		} else if (externalStorageState
				.equalsIgnoreCase(Environment.MEDIA_BAD_REMOVAL)) {
			ret = false;
		} else if (externalStorageState
				.equalsIgnoreCase(Environment.MEDIA_CHECKING)) {
			ret = false;
		} else if (externalStorageState
				.equalsIgnoreCase(Environment.MEDIA_NOFS)) {
			ret = false;
		} else if (externalStorageState
				.equalsIgnoreCase(Environment.MEDIA_UNMOUNTABLE)) {
			ret = false;
		} else if (externalStorageState
				.equalsIgnoreCase(Environment.MEDIA_UNMOUNTED)) {
			ret = false;
		}
		
		return ret;
	}

	public static void showAllPath(Context context) {
		if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
		} else if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			// 読み取り専用。
		}
	}

	public static final String getExternalSDCardPath() {
		// A null primary storage directory ends the search before any mount files are read.
		final File sdcardPath = Environment.getExternalStorageDirectory();

		if (sdcardPath == null) {
			return null;
		}

		final List<String> storageList = getStoragePaths();
		final Iterator<String> storageIt = storageList.iterator();
		// Removing through the iterator drops unmounted candidates while looping, which a plain
		// list removal inside a for-each loop would not allow.
		while (storageIt.hasNext()) {
			final String next = storageIt.next();
			if (isMounted(next) == false) {
				storageIt.remove();
			}
		}

		if (storageList.size() == 0) {
			// With no mounted candidate the primary storage path is used, but only when it is
			// mounted read-write.
			return isExternalStorageReady(false) ? Environment
					.getExternalStorageDirectory().getPath() : null;
		}

		if (storageList.size() > 1) {
			String defaultStorage = Environment.getExternalStorageDirectory()
					.getPath();
			// isExternalStorageRemovable exists only from API level 9, so older systems always
			// drop the primary path instead of asking.
			if (Build.VERSION.SDK_INT < 9) {
				// デフォルトストレージのパスを除外する
				storageList.remove(defaultStorage);
			} else {
				// 取り外し不可ならデフォルトストレージのパスを除外する
				if (Environment.isExternalStorageRemovable() == false) {
					// Removal matches the exact string; a candidate written differently from the
					// primary path, for example through a symlink, stays in the list and may be
					// returned first.
					storageList.remove(defaultStorage);
				}
			}
		}

		// The first remaining entry keeps the order of vold.fstab, so with candidates
		// "/mnt/sdcard" and "/mnt/sdcard/external_sd" and a non-removable primary "/mnt/sdcard",
		// the result is "/mnt/sdcard/external_sd".
		return storageList.get(0);
	}

	/**
	 * vold.fstab からマウント先の一覧を取得
	 */
	private static final List<String> getStoragePaths() {
		final List<String> stateList = new ArrayList<String>();

		Scanner scanner = null;
		try {
			final File storageFile = new File("/system/etc/vold.fstab");
			scanner = new Scanner(new FileInputStream(storageFile));

			while (scanner.hasNextLine()) {
				final String readLine = scanner.nextLine();
				if (readLine.startsWith("dev_mount")
						|| readLine.startsWith("fuse_mount")) {
					// Because the line starts with the keyword, no leading blank creates an empty
					// first field; tabs become spaces and the split takes any run of whitespace,
					// so "dev_mount sdcard /mnt/sdcard auto" gives "/mnt/sdcard" as the third
					// field.
					final String[] mountArray = readLine.replaceAll("\t", " ")
							.split("\\s+");
					final String path = mountArray[2];

					// Duplicate mount points are skipped so each path is checked against
					// /proc/mounts only once.
					if (stateList.contains(path) == false) {
						stateList.add(path);
					}
				}
			}
		} catch (FileNotFoundException e) {
			// A missing fstab file leaves the list empty, which sends the caller to its
			// primary-storage fallback.
			e.printStackTrace();
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}

		return stateList;
	}

	private static boolean isMounted(String path) {
		// Compares path with the mount point field of each /proc/mounts line. A missing file
		// gives false.
		boolean ret = false;
		Scanner scanner = null;
		try {
			final File file = new File("/proc/mounts");
			scanner = new Scanner(new FileInputStream(file));
			while (scanner.hasNextLine()) {
				// /proc/mounts のフォーマットはスペース区切り＆空白文字の置き換え処理無し
				final String[] fields = scanner.nextLine().split(" ");
				// The length check skips blank or single-field lines; a line such as "tmpfs /dev
				// tmpfs rw 0 0" has mount point "/dev", and the comparison is exact, so a trailing
				// slash on either side prevents a match.
				if (fields.length > 1 && fields[1].equals(path)) {
					ret = true;
					break;
				}
			}
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
		return ret;

	}
}
