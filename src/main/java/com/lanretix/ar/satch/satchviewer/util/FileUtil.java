/*
 * Helpers for copying, reading, writing, deleting, extracting and listing files on local storage.
 * Most failures are caught and printed, then turned into a false or null return, so callers detect
 * errors only by checking the result. Names from outside, such as a requested file or a zip entry,
 * are confined to a base directory by isInsideDir, which compares canonical paths.
 */
package com.lanretix.ar.satch.satchviewer.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtil {
	/**
	 * Returns false without touching an existing destination unless isOverWrite is set. The source
	 * is opened first, so a missing source fails before the destination is created or truncated.
	 */
	public static boolean copyFile(final String strSrc, final String strDist, final boolean isOverWrite) {
		boolean isRes = false;
		File fileDist = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		
		fileDist = new File(strDist);
		if(fileDist.exists() == false || isOverWrite) {
			try {
				fis = new FileInputStream(new File(strSrc));
				fos = new FileOutputStream(new File(strDist));
				byte[] buf = new byte[4096];
				int len;
				while((len = fis.read(buf)) >= 0) {
					fos.write(buf, 0, len);
				}
				// Closing here lets a close failure skip isRes = true; the finally block closes
				// again, which has no effect on a closed stream.
				fis.close();
				fos.close();
				isRes = true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(fis != null) {
					try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
				}
				if(fos != null) {
					try { fos.close(); } catch (IOException e) { e.printStackTrace(); }
				}
			}
		}
		return isRes;
	}
	
	/**
	 * 指定されたファイル名が baseDirPathの中にあるかチェックし、ファイル名を返す。
	 */
	public static String getFileNameInBaseDir(final String baseDirPath, final String filePath) {
		File targetFile = FileUtil.getFileInBaseDir(baseDirPath, filePath);

		// Returns the path joined from baseDirPath and filePath, not the canonical one, or null
		// when getFileInBaseDir rejects the file.
		return (targetFile == null) ? null : targetFile.getPath();
	}
	
	/**
	 * filePathがbaseDirPathの下にあるかチェックしファイルを返す
	 */
	public static File getFileInBaseDir(final String baseDirPath, final String filePath) {
		File targetFile;
		boolean isDanger = false;
		// Matches any slash, ../ or ..\ in the name. A hit is only logged; the actual rejection
		// comes from isInsideDir below, so a name like sub/a.txt that stays inside is logged yet
		// still returned.
		final String REGEXP = "(/|\\.\\./|\\.\\.\\\\)";
		Pattern pattern = Pattern.compile(REGEXP);
		Matcher matcher = pattern.matcher(filePath == null ? "" : filePath);
		if (matcher.find()) {
			isDanger = true;
		}
		
		if(baseDirPath == null) {
			targetFile = null;
		} else {
			if (isDanger) {
				Log.e("Dangerous file name. " + filePath);
			}
			
			if (filePath != null) {
				targetFile = new File(baseDirPath, filePath);
				// Example: with base /d, the name ../x.txt resolves to /x.txt, fails the prefix
				// check and gives null; a file inside that is missing or unreadable gives null
				// too.
				if (isInsideDir(new File(baseDirPath), targetFile) == false
						|| targetFile.exists() == false || targetFile.canRead() == false) {
					targetFile = null;
				}
			} else {
				targetFile = null;
			}
		}
		
		return targetFile;
	}
	
	private static boolean isInsideDir(final File dir, final File file) {
		try {
			String basePath = new File(dir, "").getCanonicalPath();
			String targetPath = file.getCanonicalPath();
			// Appending the separator stops /data/app2 from counting as inside /data/app; equality
			// admits the base directory itself.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(prefix);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public static JSONObject readJSONFromFile(File file, JSONObject defaultObj) {
		return readJSONFromFile(file.getAbsolutePath(), defaultObj);
	}
	
	/**
	 * An unreadable file yields a null string, parsed as empty text, which throws JSONException.
	 * So missing, unreadable and malformed files all return defaultObj itself, or null.
	 */
	public static JSONObject readJSONFromFile(final String filePath, JSONObject defaultObj) {
		JSONObject obj;
		
		String strJSON = readStringFromFile(filePath);
		try {
			obj = new JSONObject(strJSON == null ? "" : strJSON);
		} catch (JSONException e) {
			e.printStackTrace();
			if(defaultObj == null) {
				obj = null;
			} else {
				obj = defaultObj;
			}
		}
		
		return obj;
	}
	
	/**
	 * Reads the whole file in 4096-char chunks, decoding with the platform default charset.
	 * Returns null when opening or reading fails, and also when close fails after a full read.
	 */
	public static String readStringFromFile(final String fileName) {
		FileReader fileReader = null;
		String str = null;
		
		try {
			fileReader = new FileReader(fileName);
			char[] buf = new char[4096];
			StringBuilder sb = new StringBuilder();
			
			int len;
			while((len = fileReader.read(buf)) >= 0) {
				sb.append(buf, 0, len);
			}
			str = sb.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(fileReader != null) {
				try {
					fileReader.close();
				} catch (IOException e) {
					e.printStackTrace();
					str = null;
				}
			}
		}
		
		return str;
	}
	
	
	/**
	 * Returns false and leaves an existing file as is unless overWrite is true; any exception
	 * while writing, including one from null data, also yields false.
	 */
	public static boolean writeToFile(final String namePath,final byte[] data, final boolean overWrite) {
		boolean ret = false;
		File saveFile = new File(namePath);
		if(saveFile.exists() == false || overWrite) {
			FileOutputStream os = null;
			try {
				os = new FileOutputStream(saveFile);
				os.write(data);
				os.flush();
				os.close();
				ret = true;
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				if(os != null) {
					try { os.close(); } catch (IOException e) { e.printStackTrace(); }
				}
			}
		}
		return ret;
	}
	
	public static boolean writeToFile(final String namePath,final String data, final boolean overWrite) {
		boolean ret = false;
		File saveFile = new File(namePath);
		if(saveFile.exists() == false || overWrite) {
			BufferedWriter bw = null;
			try{
				bw = new BufferedWriter(new FileWriter(saveFile));
				bw.write(data);
				bw.flush();
				bw.close();
				ret = true;
			}
			catch(IOException e){
				e.printStackTrace();
			} finally {
				if(bw != null) {
					try { bw.close(); } catch (IOException e) { e.printStackTrace(); }
				}
			}
		}
		return ret;
	}
	
	/**
	 * A path that does not exist is created as an empty directory instead. A file is deleted; a
	 * directory is emptied depth-first, children before parent, and then deleted.
	 */
	public static void deleteDirectory(final File aDeletePath) {
		if( !aDeletePath.exists()) {
			aDeletePath.mkdir();
		}
		else {
			if (aDeletePath.isFile()) {
				aDeletePath.delete();
			}
			if (aDeletePath.isDirectory()) {
				File[] entries = aDeletePath.listFiles();
				for(File entry : entries) {
					deleteDirectory(entry);
				}
				aDeletePath.delete();
			}
		}
	}
	
	public static boolean unzipAssetPresetToDir(final Context context) {
		boolean ret = false;
		return ret;
	}
	
	/**
	 * Copies the asset fname to dir/fname, overwriting any existing file, and returns the new path
	 * or null on failure. The directory, including any subfolder named in fname, must already
	 * exist.
	 */
	public static String copyAssetToDir(final Context context, final String fname, final String dir) {
		String ret = null;
		InputStream is = null;
		File exsportFile = null;
		FileOutputStream os = null;
		try {
			is = context.getAssets().open(fname);
			exsportFile = new File(dir,fname);
			byte[] buf = new byte[4096];
			os = new FileOutputStream(exsportFile);
			
			int len;
			while((len = is.read(buf)) >= 0) {
				os.write(buf, 0, len);
			}
			is.close();
			os.close();
			ret = exsportFile.getPath();
		}
		catch(IOException e){
			e.printStackTrace();
		} finally {
			if(is != null) {
				try { is.close(); } catch (IOException e) { e.printStackTrace(); }
			}
			if(os != null) {
				try { os.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		return ret;
	}
	
	/* Unzip使用(String) */
	public static boolean Unzip(String target, File dstDir) {
		boolean ret = false;
		File file = new File(target);
		try {
			InputStream is = new FileInputStream(file);
			ret = Unzip(is, dstDir);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		return ret;
	}

	public static boolean Unzip(String target, String dstDir) {
		return Unzip(target, new File(dstDir));
	}
	
	/* Unzip共通処理(InputStream) */
	public final static boolean Unzip(InputStream target, File dstDir) {
		boolean ret = false;
		ZipInputStream zis = null;
		
		try {
			int BUFFER_SIZE = 4096;
			zis = new ZipInputStream(new BufferedInputStream(target));
			ZipEntry zipEntry = null;
			while((zipEntry = zis.getNextEntry()) != null){
				try
				{
					byte[] data = new byte[BUFFER_SIZE];
				
					String strzipPath = zipEntry.getName();
					File tmpFile = new File(dstDir, strzipPath);
					// Entry names such as ../../x resolve outside dstDir and are skipped, so no
					// file is written above the target folder.
					if (!isInsideDir(dstDir, tmpFile)) {
						Log.e("Invalid zip entry name. " + strzipPath);
						continue;
					}
					// Parent folders are made first because an archive may list a file without a
					// separate entry for its folder.
					File fileDir = new File(tmpFile.getParent());
					if (!fileDir.exists()) {
						fileDir.mkdirs();
					}
					if (zipEntry.isDirectory()) {
						tmpFile.mkdir();
						continue;
					}

					FileOutputStream fileOutputStream = new FileOutputStream(tmpFile);
					BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream,
							BUFFER_SIZE);
					try {
						int count = 0;
						while ((count = zis.read(data, 0, BUFFER_SIZE)) != -1) {
							bos.write(data, 0, count);
						}
						bos.flush();
						bos.close();
						ret = true;
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try { fileOutputStream.close(); } catch (IOException e) { e.printStackTrace(); }
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			zis.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(zis != null) {
				try { zis.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		return ret;
	}

	/**
	 * Turns a simple glob into a regex by escaping dots and widening stars: *.json becomes
	 * .*\.json. Other regex characters in the pattern stay active.
	 */
	public ArrayList<File> getListFiles(String directoryName, String filePattern) {
		
		if(filePattern != null){
			filePattern = filePattern.replace(".", "\\.").replace("*", ".*");
		}
		
		return listFiles(directoryName, filePattern);
	}
	
	/**
	 * Walks the tree recursively. With a pattern, each name must match in full via String.matches.
	 * Matching directories are added too, and every subdirectory is searched whether it matches or
	 * not. A path that is not a directory gives an empty list.
	 */
	public static ArrayList<File> listFiles(String directoryName, String filePattern) {
		
		ArrayList<File> result = new ArrayList<File>();
		
		File directory = new File(directoryName);
		
		if(!directory.isDirectory()){
			return result;
		}
		
		// get all the files from a directory
		File[] fList = directory.listFiles();
		for (File file : fList) {
			
		    if (filePattern != null) {
		    	if(filePattern != null && file.getName().matches(filePattern)){
		    		result.add(file);
		    	}
		    }else{
		    	result.add(file);
		    }
			
		    if (file.isDirectory()) {
		    	result.addAll(listFiles(file.getAbsolutePath(), filePattern));
		    }
		}
		
		return result;
	}
	/**
	 * フォルダ以下を検索して指定した名前のファイルを探す。
	 */
	public static final File searchTargetFile(final File srcDir, final String target, int depth) {
		File targetFile = null;
		if(srcDir != null && srcDir.exists()) {
			if(srcDir.isFile()) {
				if(srcDir.getName().equals(target)) {
					Log.e("Found target " + srcDir.getPath());
					targetFile = srcDir;
				}
			} else {
				if(depth >= 0) {
					File[] files = srcDir.listFiles();
					for(File toSearch : files) {
						targetFile = searchTargetFile(toSearch, target, depth - 1);
						if(targetFile != null) {
							break;
						}
					}
				}
			}
		}
		return targetFile;
	}
	
}
