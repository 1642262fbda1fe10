/*
 * Static helpers shared across the app: turning streams and data sources into byte arrays or UTF-8
 * text, loading the bundled preset content list, converting W3C-style timestamps to Date values
 * and display strings, hashing strings with SHA-1 or SHA-256, counting downloaded data into
 * settings, and checking SIM readiness. The display-date methods build on getDateTimeFromW3C,
 * getPresetDataList builds on getStringFromInputStream, and getByteArrayFromDataSource builds on
 * getByteArrayFromInputStream. No state is kept between calls.
 */
package com.lanretix.ar.tenorin.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.lanretix.ar.tenorin.DataListItem;
import com.lanretix.ar.tenorin.R;
import com.lanretix.ar.tenorin.parser.DownLoadedListXmlParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * ユーティリティクラス
 */
public class Util {

	/** サーバーログイン種別 */
	public static final String SERVER_LOGIN_KIND_AU_ONE_ID = "0";
	public static final String SERVER_LOGIN_KIND_TOKEN = "1";
	public static final String SERVER_LOGIN_KIND_GOOGLE = "2";

	/**
	 * 抽象化したデータからバイト配列を取得します
	 * @param dataSource
	 * @return
	 * @throws IOException
	 */
	/**
	 * Closes the stream if there is one; a failure to close is only printed.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the whole source into an array sized by the size the source reports; the source's
	 * stream is left open.
	 */
	public static byte[] getByteArrayFromDataSource(ContentController.DataSource dataSource) throws IOException {
		return Util.getByteArrayFromInputStream(dataSource.getInputStream(), dataSource.getSize());
	}

	/**
	 * サイズの決まっているInputStreamを受け取ってバイト配列に変換して返します
	 * @param is
	 * @param size
	 * @return
	 * @throws IOException
	 */
	public static byte[] getByteArrayFromInputStream(InputStream is, int size) throws IOException {
		// The loop is needed because one read may return fewer bytes than asked. Once off reaches
		// size, the next read asks for zero bytes and returns 0, which ends the loop; if the
		// stream ends early, read returns -1 and the unfilled tail stays zero. Example: size 10
		// with reads of 6 and 4 gives off 6, then 10, then stops.
		int off = 0;
		byte[] ret = new byte[size];
		while (true) {
			int len = is.read(ret, off, size - off);
			if (len == -1 || len == 0) {
				break;
			}
			off += len;
		}
		return ret;
	}

	/**
	 * InputStreamを受け取ってUTF-8で文字列に変換して返します
	 * @param in
	 * @throws IOException 
	 * @throws UnsupportedEncodingException 
	 */
	public static String getStringFromInputStream(InputStream in)
			throws IOException {
		// Reading by lines turns each line ending into a single \n and adds one after the last
		// line as well, so "a\r\nb" becomes "a\nb\n"; the caller closes the stream.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		StringBuffer buf = new StringBuffer();
		while (true) {
			String str = reader.readLine();
			if (str == null) {
				break;
			}
			buf.append(str);
			buf.append("\n");
		}
		return buf.toString();
	}
	
	/**
	 * プリセットコンテンツのリストを取得します。
	 * アセットの preset_contents.xml を読み込みます
	 * @param context コンテキスト
	 * @return List<DataListItem>
	 */
	public static List<DataListItem> getPresetDataList(Context context) {
		
		// An IOException here yields an empty list, and every returned item is flagged as preset.
		List<DataListItem> ret = null;
		AssetManager assetManager = context.getResources().getAssets();
		try {
			InputStream is = assetManager.open("preset_contents.xml");
			String presetXmlStr = Util.getStringFromInputStream(is);
			ret = DownLoadedListXmlParser.parseMarketDataListXml(presetXmlStr);
			is.close();
		} catch (IOException e) {
			ret = new ArrayList<DataListItem>();
		}
		for (DataListItem item : ret ) {
			item.setPreset(true);
		}
		return ret;
	}
	public static void extractPreset(Context context) {
	}
	/**
	 * アプリのバージョンを取得します
	 * @param context
	 * @return
	 * @throws PackageManager.NameNotFoundException
	 */
	public static String getVersion(Context context) 
			throws PackageManager.NameNotFoundException 
	{
		PackageManager pm = context.getPackageManager();
		String packegeName = context.getPackageName();
		// Returns the versionName of the app's own package; NameNotFoundException is passed to the
		// caller.
		PackageInfo packageInfo = pm.getPackageInfo(packegeName, PackageManager.GET_META_DATA);
		String result = packageInfo.versionName;
		return result;
	}
	
	/**
	 * トースト[未実装]を表示します
	 * @param context コンテキスト
	 */
	public static void showToBeImplementation(Context context) {
		Toast.makeText(context, "未実装", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 表示用に日付のフォーマットを変換します
	 * 一覧での日付表示用
	 * @param srcDate 日付の文字列
	 * @return null:不正、以外 変換後文字列
	 */
	public static String getListDateFromW3C(Context context, String srcDate) {
		String result = null;
		// Null or fewer than 24 characters gives null; otherwise the parsed time is formatted with
		// the text_date_format string resource.
		if (srcDate != null && srcDate.length() >= 24) {
			Date date = getDateTimeFromW3C(srcDate);
			Resources res = context.getResources();
			SimpleDateFormat format = new SimpleDateFormat(res.getString(R.string.text_date_format));
			result = format.format(date);
		}
		return result;
	}
	
	/**
	 * 表示用に日付のフォーマットを変換します
	 * 情報画面での日付表示用
	 * @param srcDate 日付の文字列
	 * @return "-":不正、以外 変換後文字列
	 */ 
	public static String getInfoDateFromW3C(Context context, String srcDate) {
		String result = "-";
		// Works like getListDateFromW3C, but invalid input gives "-" and the pattern comes from
		// text_info_date_format.
		if (srcDate != null && srcDate.length() >= 24) {
			Date date = getDateTimeFromW3C(srcDate);
			Resources res = context.getResources();
			SimpleDateFormat format = new SimpleDateFormat(res.getString(R.string.text_info_date_format));
			result = format.format(date);
		}
		return result;
	}
	
	/**
	 * W3Cフォーマットから日付・時刻に変換します
	 * @param wc3DateStr  W3Cフォーマットの日付文字列
	 * @return 変換後の日付(DATE型)
	 */
	public static Date getDateTimeFromW3C(String wc3DateStr) {
		// Reads fixed positions without checking the separators: 0-3 year, 5-6 month, 8-9 day,
		// 11-12 hour, 14-15 minute, 17-18 second. Anything later, such as a zone offset, is
		// dropped, and the fields are taken as local time in the default zone; the month is
		// lowered by one because GregorianCalendar months start at 0.
		String year    = wc3DateStr.substring(0, 4);
		String month   = wc3DateStr.substring(5, 7);
		String monthDay     = wc3DateStr.substring(8, 10);
		String hour    = wc3DateStr.substring(11, 13);
		String minute  = wc3DateStr.substring(14, 16);
		String sec = wc3DateStr.substring(17, 19);
		int yearVal    = Integer.parseInt(year);
		int monthVal   = Integer.parseInt(month) - 1;
		int monthDayVal     = Integer.parseInt(monthDay);
		int hourVal    = Integer.parseInt(hour);
		int minuteVal  = Integer.parseInt(minute);
		int secVal = Integer.parseInt(sec);
		Date result    = new GregorianCalendar(
				yearVal, monthVal, monthDayVal, hourVal, minuteVal, secVal).getTime();
		return result;
	}
	
	/**
	 * W3Cフォーマットから日付のみに変換します
	 * @param wc3DateStr  W3Cフォーマットの日付文字列
	 * @return 変換後の日付(DATE型)
	 */
	public static Date getDateFromW3C(String wc3DateStr) {
		// Uses only the first 10 characters, which gives midnight of that day in the default time
		// zone.
		String year    = wc3DateStr.substring(0, 4);
		String month   = wc3DateStr.substring(5, 7);
		String monthDay     = wc3DateStr.substring(8, 10);
		int yearVal    = Integer.parseInt(year);
		int monthVal   = Integer.parseInt(month) - 1;
		int monthDayVal     = Integer.parseInt(monthDay);
		Date result    = new GregorianCalendar(yearVal, monthVal, monthDayVal).getTime();
		return result;
	}
	
	public static void saveDownloadedDataNum(Context context) {
		// Creates the directory if it is missing, then stores how many entries it holds, files and
		// subdirectories alike; a new directory stores 0.
		File dir = new File(PathDefines.getDownloadDataDir(context));
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File[] files = dir.listFiles();
		int dataNum = files.length;
		SettingsManager.setDownloadedDataNumber(context, dataNum);
	}
	
	/**
	 * ハッシュ値を計算します、SHA-1
	 * 
	 * @param target
	 * @return
	 */
	public static byte[] hashCalc(String target) {
		byte[] result_array = null;
		
		try {
			// Encodes with the platform default charset before hashing; returns the 20-byte
			// digest, or null if SHA-1 is unavailable.
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
			result_array = messageDigest.digest(target.getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result_array;
	}
	/**
	 * ハッシュ値を計算します、SHA-256
	 * 
	 * @param target
	 * @return
	 */
	public static byte[] hashCalcEffect(String target) {
		byte[] result_array = null;
		
		try {
			// Returns the 32-byte SHA-256 digest of the default-charset bytes, or null if the
			// algorithm is unavailable.
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			result_array = messageDigest.digest(target.getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result_array;
	}

	public static boolean checkSimCard(Context context){
		boolean ret = false;
		TelephonyManager telManager = (TelephonyManager) context
		.getSystemService(Context.TELEPHONY_SERVICE);
		int status = telManager.getSimState();
		// Gives true when the SIM is READY, or when its state is UNKNOWN on one of the three
		// models below; any other state gives false.
		if(status == TelephonyManager.SIM_STATE_READY){
			ret = true;
		}

		//SIM状態が不明でも、特定の機種は許可する
		if ((status == TelephonyManager.SIM_STATE_UNKNOWN)
				&& (Build.MODEL.equals("PC36100")
						|| Build.MODEL.equals("ISW12HT")
						|| Build.MODEL.equals("ISW11M"))) {
			ret = true;
		}
		return ret;
	}
}
