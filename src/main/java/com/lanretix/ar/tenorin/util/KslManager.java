/*
 * Builds KSL files by joining two parts, and decodes KSL files into memory through KSLJava. Each
 * File-based createKslFile copies every byte of a header file to the save path and then appends
 * the body without its first KSL_HEADER_SIZE bytes. The String-path overloads only wrap the path
 * in a File and delegate. decode drives KSLJava in a fixed order: KSLInit, KSLOpenFile, repeated
 * KSLRead, KSLClose, then KSLFinish, collecting the bytes in a ByteArrayOutputStream. kslError
 * turns a KSL result code into a message from the app's string resources, and decode uses it to
 * log an init failure. Every member is static and the class holds no state.
 */
package com.lanretix.ar.tenorin.util;

import android.content.Context;
import android.content.res.Resources;

import com.lanretix.ar.satch.satchviewer.KSLJava;
import com.lanretix.ar.tenorin.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * ＫＳＬ管理クラス
 */
public class KslManager {
	/** サイズ */
	public static final int KSL_HEADER_SIZE = 128;
	/** 拡張子 */
	public static final String KSL_HEADER_EXT = ".hsf";
	/** 拡張子 */
	public static final String KSL_BODY_EXT = ".bsf";
	/** 拡張子 */
	public static final String KSL_COMP_EXT = ".zip";
	/**
	 * ＫＳＬ圧縮ファイルを生成する
	 */
	public static final boolean createKslFile (String header, String body, String save) {
		// The path is not checked here; the existence checks happen in the File overload this
		// delegates to.
		return createKslFile(new File(header), new File(body), save);
	}

	/**
	 * ＫＳＬ圧縮ファイルを生成する
	 */
	public static final boolean createKslFile (File header, File body, String save) {
		// Returns true only when both files exist and the copy and closes finish without an
		// exception.
		boolean ret = false;

		// The header is checked before the body, and a missing file returns false before the save
		// file is opened, so nothing is created or truncated.
		if(!header.exists()) {
			Log.d("header KSL not exists");
		} else if(!body.exists()) {
			Log.d("body KSL not exists");
		} else {
			FileInputStream  fis  = null;
			FileInputStream  bsf  = null;
			FileOutputStream fos  = null;

			// A one-byte buffer copies a single byte per read call; read returns -1 at end of
			// stream, which ends each loop.
			byte buf[] = new byte[1];

			try {
				//ヘッダ読み込み
				fis  = new FileInputStream(header);
				bsf  = new FileInputStream(body);
				// FileOutputStream truncates an existing file at save, so an earlier result is
				// overwritten rather than appended to.
				fos  = new FileOutputStream(new File(save));

				while(fis.read(buf) > 0) {
					fos.write(buf);
				}

				//本体先頭のヘッダ部分を読み飛ばす
				bsf.skip(KslManager.KSL_HEADER_SIZE);

				// The result is the header followed by the body minus its first 128 bytes: a
				// 1000-byte header file and a 5000-byte body give 1000 + 4872 = 5872 bytes.
				while(bsf.read(buf) > 0) {
					fos.write(buf);
				}

				// Closing inside the try means a failure while closing the output reaches the
				// catch and leaves ret false; the finally then closes again whichever streams the
				// try did not reach.
				fis.close();
				bsf.close();
				fos.close();

				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Util.closeQuietly(fis);
				Util.closeQuietly(bsf);
				Util.closeQuietly(fos);
			}
		}

		return ret;
	}

	/**
	 * ＫＳＬ圧縮ファイルを生成する
	 */
	public static final boolean createKslFile (String header, InputStream body, String save) {
		// Same delegation as the String/String overload, with the body already open as a stream.
		return createKslFile(new File(header), body, save);
	}

	/**
	 * ＫＳＬ圧縮ファイルを生成する
	 */
	public static final boolean createKslFile (File header, InputStream body, String save) {
		// The output layout matches the File overload: the header file's bytes, then body after
		// its first 128 bytes; only the header's existence is checked.
		boolean ret = false;

		if(!header.exists()) {
			Log.d("header KSL not exists");
		} else {
			FileInputStream  fis  = null;
			FileOutputStream fos  = null;

			byte buf[] = new byte[1];

			try {
				//ヘッダ読み込み
				fis  = new FileInputStream(header);
				fos  = new FileOutputStream(new File(save));

				while(fis.read(buf) > 0) {
					fos.write(buf);
				}

				//本体先頭のヘッダ部分を読み飛ばす
				body.skip(KslManager.KSL_HEADER_SIZE);

				while(body.read(buf) > 0) {
					fos.write(buf);
				}

				fis.close();
				body.close();
				fos.close();

				ret = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Util.closeQuietly(fis);
				Util.closeQuietly(fos);
			}
		}

		return ret;
	}

	/**
	 * ＫＳＬを復号する
	 */
	public final static ByteArrayOutputStream decode (String file, Context ctx) throws IOException {
		// Returns the decoded bytes, or null when opening, reading or closing fails.
		ByteArrayOutputStream ret  = null;

		Log.v("KSL decode init start");
		// A failed init is only logged; the method still goes on to open the file.
		int code = KSLJava.KSLInit(ctx);

		if (code != KslManager.KSL_OK) {
			Log.e("KSL Error. " + KslManager.kslError(ctx.getResources(), code));
		}

		Log.v("KSL decode open file");
		int[] recid = new int[1];
		// recid is an out-parameter that receives the handle later passed to KSLRead and KSLClose.
		code = KSLJava.KSLOpenFile(file, 0, recid, 0);

		if (code == KslManager.KSL_OK) {
			Log.v("KSL decode read file");
			int[] avail = new int [1];
			// Primed to 1 so the loop runs at least once. Each KSLRead asks for a whole buffer and
			// stores the byte count in avail[0], and 0 ends the loop.
			avail[0] = 1;

			ret = new ByteArrayOutputStream();
			byte[] read = new byte [4096];
			while (avail[0] > 0) {
				avail[0] = read.length;
				code = KSLJava.KSLRead(recid[0], read, avail);
				// On a read error the handle is closed and KSLFinish is called before returning
				// null, so any bytes already collected are dropped.
				if (code != KslManager.KSL_OK) {
					Log.v("KSL read error:" + code);
					KSLJava.KSLClose(recid[0]);
					KSLJava.KSLFinish(ctx);
					return null;
				}
				// Only the first avail[0] bytes of the buffer are valid; a 10000-byte result
				// arrives as 4096, 4096 and 1808, then a read of 0 ends the loop.
				ret.write(read, 0, avail[0]);
			}

			Log.v("KSL decode close file");
			code = KSLJava.KSLClose(recid[0]);
			if (code != KslManager.KSL_OK) {
				Log.v("KSL decode error:" + code);
				return null;
			}
			
			// KSLFinish is skipped only when close fails.
			KSLJava.KSLFinish(ctx);
		} else {
			// KSLFinish is still called after a failed open, pairing the earlier KSLInit.
			Log.v("KSL open error: " + code);
			KSLJava.KSLFinish(ctx);
			return null;
		}
		return ret;
	}

	/** KSL対応 */
	private static final int KSL_OK = 0;
	/**
	 * Failure codes that kslError maps to messages; 1, 9 and 30 have no constant and fall to the
	 * default branch, while 19 is matched by its number.
	 */
	private static final int KSL_FAIL_INVALID_ID_INFO = 31;
	private static final int KSL_FAIL_INVALID_FILE_NAME = 32;
	private static final int KSL_FAIL_INVALID_DATE = 33;
	private static final int KSL_FAIL_NOT_INITIALIZED = 2;
	private static final int KSL_FAIL_WRONG_ARGUMENT = 3;
	private static final int KSL_FAIL_MEMORY_ERROR = 4;
	private static final int KSL_FAIL_DECODE_ERROR = 5;
	private static final int KSL_FAIL_ENCODED_HEADER_ERROR = 6;
	private static final int KSL_FAIL_USER_INFO_ERROR = 7;
	private static final int KSL_FAIL_NO_BACKEND_STORAGE = 8;
	private static final int KSL_FAIL_NO_PERMISSION = 10;
	private static final int KSL_FAIL_DEVICE_IO_ERROR = 11;
	private static final int KSL_FAIL_INTERRUPTION_BY_SIGNAL = 12;
	private static final int KSL_FAIL_TOO_LARGE_FILE = 13;
	private static final int KSL_FAIL_LESS_STORAGE = 14;
	private static final int KSL_FAIL_OTHER_ARGUMENT_ERROR = 15;
	private static final int KSL_FAIL_OTHER_SYSTEM_ERROR = 16;
	private static final int KSL_FAIL_JNI_ERROR = 17;
	private static final int KSL_FAIL_HEADER_ERROR = 18;
	private static final int KSL_FAIL_GET_ONE_ID_ERROR_ACCOUNT = 20;
	private static final int KSL_FAIL_OTHERAPP_INSTALLED_ERROR = 21;
	private static final int KSL_FAIL_NO_DATA_ERROR = 22;
	private static final int KSL_FAIL_OPERATOR_LOGIN_ERROR = 23;
	private static final int KSL_FAIL_OUTSIDE_ERROR = 24;
	private static final int KSL_FAIL_AUID_NOT_EXIST = 25;
	private static final int KSL_FAIL_USER_CANCEL_ERROR = 26;
	private static final int KSL_FAIL_UNREGISTERED_APPLCATION = 27;
	private static final int KSL_FAIL_FILE_HANDLE = 28;
	private static final int KSL_FAIL_INVALID_FILE_COUNT = 29;

	/**
	 * KSLエラーの取得
	 */
	public static String kslError (Resources resource, int code) {
		// ret is assigned in every branch, including default, so a string resource lookup always
		// runs.
		String ret = null;

		// Several codes share one message: 7 and 19 both give ksl_user_info_error, 20 to 27 give
		// ksl_user_info_error2, and 31 to 33 give ksl_fail_initialized.
		switch (code) {
		case KslManager.KSL_FAIL_NOT_INITIALIZED: //2
			ret = resource.getString(R.string.ksl_not_initialized);
			break;
		case KslManager.KSL_FAIL_WRONG_ARGUMENT: //3
			ret = resource.getString(R.string.ksl_wrong_argument);
			break;
		case KslManager.KSL_FAIL_MEMORY_ERROR: //4
			ret = resource.getString(R.string.ksl_memory_error);
			break;
		case KslManager.KSL_FAIL_DECODE_ERROR: //5
			ret = resource.getString(R.string.ksl_decode_error);
			break;
		case KslManager.KSL_FAIL_ENCODED_HEADER_ERROR: //6
			ret = resource.getString(R.string.ksl_encoded_header_error);
			break;
		case KslManager.KSL_FAIL_USER_INFO_ERROR: //7
			ret = resource.getString(R.string.ksl_user_info_error);
			break;
		case KslManager.KSL_FAIL_NO_BACKEND_STORAGE: //8
			ret = resource.getString(R.string.ksl_no_backend_storage);
			break;
		case KslManager.KSL_FAIL_NO_PERMISSION: //10
			ret = resource.getString(R.string.ksl_no_permission);
			break;
		case KslManager.KSL_FAIL_DEVICE_IO_ERROR: //11
			ret = resource.getString(R.string.ksl_device_io_error);
			break;
		case KslManager.KSL_FAIL_INTERRUPTION_BY_SIGNAL: //12
			ret = resource.getString(R.string.ksl_interruption_by_signal);
			break;
		case KslManager.KSL_FAIL_TOO_LARGE_FILE: //13
			ret = resource.getString(R.string.ksl_too_large_file);
			break;
		case KslManager.KSL_FAIL_LESS_STORAGE: //14
			ret = resource.getString(R.string.ksl_less_storage);
			break;
		case KslManager.KSL_FAIL_OTHER_ARGUMENT_ERROR: //15
			ret = resource.getString(R.string.ksl_other_argument_error);
			break;
		case KslManager.KSL_FAIL_OTHER_SYSTEM_ERROR: //16
			ret = resource.getString(R.string.ksl_other_system_error);
			break;
		case KslManager.KSL_FAIL_JNI_ERROR: //17
			ret = resource.getString(R.string.ksl_jni_error);
			break;
		case KslManager.KSL_FAIL_HEADER_ERROR: //18
			ret = resource.getString(R.string.ksl_header_error);
			break;
		case 19:
			ret = resource.getString(R.string.ksl_user_info_error);
			break;
		case KslManager.KSL_FAIL_GET_ONE_ID_ERROR_ACCOUNT: //20
		case KslManager.KSL_FAIL_OTHERAPP_INSTALLED_ERROR: //21
		case KslManager.KSL_FAIL_NO_DATA_ERROR: //22
		case KslManager.KSL_FAIL_OPERATOR_LOGIN_ERROR: //23
		case KslManager.KSL_FAIL_OUTSIDE_ERROR: //24
		case KslManager.KSL_FAIL_AUID_NOT_EXIST: //25
		case KslManager.KSL_FAIL_USER_CANCEL_ERROR: //26
		case KslManager.KSL_FAIL_UNREGISTERED_APPLCATION: //27
			ret = resource.getString(R.string.ksl_user_info_error2);
			break;
		case KslManager.KSL_FAIL_INVALID_FILE_COUNT: //29
			ret = resource.getString(R.string.ksl_error_file_count);
			break;
		case KslManager.KSL_FAIL_FILE_HANDLE: //28
			ret = resource.getString(R.string.ksl_error_file_handle);
			break;
		case KslManager.KSL_FAIL_INVALID_ID_INFO: //31
		case KslManager.KSL_FAIL_INVALID_FILE_NAME: //32
		case KslManager.KSL_FAIL_INVALID_DATE: //33
			ret = resource.getString(R.string.ksl_fail_initialized);
			break;
		// 0 gets its own message too, though decode only calls this for a nonzero init code.
		case KslManager.KSL_OK: //0
			ret = resource.getString(R.string.ksl_ok);
			break;
		default:
			ret = resource.getString(R.string.ksl_unknown_error);
			break;
		}

		return ret;
	}
}
