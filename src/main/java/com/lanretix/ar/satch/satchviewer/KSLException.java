/*
 * Turns a nonzero status code from a native KSL call into an unchecked exception whose message is
 * a readable description and whose code stays available for callers to test. The constructor looks
 * the code up through getDescriptionByErrorCode before storing it. The same lookup can also be
 * called on its own to describe a status that was returned without throwing, such as those from
 * KSLFile.
 */
package com.lanretix.ar.satch.satchviewer;

/** KSL用例外クラス<br>
*/
public class KSLException extends RuntimeException
{
	/**
	 * Codes run from 1 to 33 without gaps, and each has its own case below. 0 has no constant
	 * because the wrappers in KSL throw only when a call returns nonzero. KSLFile returns 1, the
	 * same value as ERR, when it holds no open handle.
	 */
	public static final int ERR = 1;
	public static final int ERR_NOT_INITIALIZED = 2;
	public static final int ERR_INVALID_ARGUMENT = 3;
	public static final int ERR_NO_MEMORY = 4;
	public static final int ERR_CANT_DECRYPT = 5;
	public static final int ERR_KSF_HEADER = 6;
	public static final int ERR_CANT_INITIALIZE = 7;
	public static final int ERR_NO_ENTRY = 8;
	public static final int ERR_FILE_EXISTS = 9;
	public static final int ERR_NO_ACCESS = 10;
	public static final int ERR_DEVICE_IO = 11;
	public static final int ERR_INTR = 12;
	public static final int ERR_FILE_TOO_BIG = 13;
	public static final int ERR_NO_SPACE = 14;
	public static final int ERR_INVALID_ARGUMENT2 = 15;
	public static final int ERR_INTERNAL = 16;
	public static final int ERR_JNI = 17;
	public static final int ERR_BROKEN_FILE = 18;
	public static final int ERR_NO_SECURITY_INFO = 19;
	public static final int ERR_SECSYS0 = 20;
	public static final int ERR_SECSYS1 = 21;
	public static final int ERR_SECSYS2 = 22;
	public static final int ERR_SECSYS3 = 23;
	public static final int ERR_SECSYS4 = 24;
	public static final int ERR_SECSYS5 = 25;
	public static final int ERR_SECSYS6 = 26;
	public static final int ERR_SECSYS7 = 27;
	public static final int ERR_INVALID_HANDLE = 28;
	public static final int ERR_TOO_MANY_OPEN_FILES = 29;
	public static final int ERR_BAD_ENVIRONMENT0 = 30;
	public static final int ERR_BAD_ENVIRONMENT1 = 31;
	public static final int ERR_BAD_ENVIRONMENT2 = 32;
	public static final int ERR_BAD_ENVIRONMENT3 = 33;

	/**
	 * シリアルバージョン<br>
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * この例外の発生要因となったエラーコード<br>
	 * 
	 * @see KSLException#getErrorCode()
	 */
	private int reason;

	/**
	 * エラーコードから説明文字列を取得する<br>
	 * 
	 * @param errno
	 *            エラーコード<br>
	 * @return 説明文字列<br>
	 * @see KSLException#getMessage()
	 */
	public static String getDescriptionByErrorCode(int errno)
	{
		String descirption;
		// Example: 5 maps to "Decryption failed", while 0, 34 or a negative value matches no case
		// and falls to default, giving for instance "Unknown error code: 34".
		switch (errno) {
		case ERR:
			descirption = "General error";
			break;
		case ERR_NOT_INITIALIZED:
			descirption = "Not initialized";
			break;
		case ERR_INVALID_ARGUMENT:
			descirption = "Invalid argument";
			break;
		case ERR_NO_MEMORY:
			descirption = "Out of memory";
			break;
		case ERR_CANT_DECRYPT:
			descirption = "Decryption failed";
			break;
		case ERR_KSF_HEADER:
			descirption = "Broken header";
			break;
		case ERR_CANT_INITIALIZE:
			descirption = "User Identification is not available";
			break;
		case ERR_NO_ENTRY:
			descirption = "No backend storage";
			break;
		case ERR_FILE_EXISTS:
			descirption = "File exists";
			break;
		case ERR_NO_ACCESS:
			descirption = "No permission for access";
			break;
		case ERR_DEVICE_IO:
			descirption = "Device I/O error";
			break;
		case ERR_INTR:
			descirption = "Interrupted by signal";
			break;
		case ERR_FILE_TOO_BIG:
			descirption = "Too big file size";
			break;
		case ERR_NO_SPACE:
			descirption = "No space at all";
			break;
		case ERR_INVALID_ARGUMENT2:
			descirption = "Invalid argument for backend";
			break;
		case ERR_INTERNAL:
			descirption = "Internal error";
			break;
		case ERR_JNI:
			descirption = "JNI error";
			break;
		case ERR_BROKEN_FILE:
			descirption = "Broken file";
			break;
		case ERR_NO_SECURITY_INFO:
			descirption = "No security information";
			break;
		case ERR_SECSYS0:
			descirption = "Security system error 0";
			break;
		case ERR_SECSYS1:
			descirption = "Security system error 1";
			break;
		case ERR_SECSYS2:
			descirption = "Security system error 2";
			break;
		case ERR_SECSYS3:
			descirption = "Security system error 3";
			break;
		case ERR_SECSYS4:
			descirption = "Security system error 4";
			break;
		case ERR_SECSYS5:
			descirption = "Security system error 5";
			break;
		case ERR_SECSYS6:
			descirption = "Security system error 6";
			break;
		case ERR_SECSYS7:
			descirption = "Security system error 7";
			break;
		case ERR_INVALID_HANDLE:
			descirption = "Invalid handle";
			break;
		case ERR_TOO_MANY_OPEN_FILES:
			descirption = "Maximum number of files have been opened";
			break;
		case ERR_BAD_ENVIRONMENT0:
			descirption = "Environment error 0";
			break;
		case ERR_BAD_ENVIRONMENT1:
			descirption = "Environment error 1";
			break;
		case ERR_BAD_ENVIRONMENT2:
			descirption = "Environment error 2";
			break;
		case ERR_BAD_ENVIRONMENT3:
			descirption = "Environment error 3";
			break;
		default:
			// Appending the number keeps different unrecognised codes distinguishable in the
			// message.
			descirption = "Unknown error code: " + String.valueOf(errno);
			break;
		}
		// Never null, since every path, including default, assigns a string.
		return descirption;
	}

	/**
	 * コンストラクタ(エラーコード)<br>
	 * ネイティヴ関数ラッパから呼ぶ<br>
	 * 
	 * @param errno
	 *            原因となったエラーコード.エラーコードから説明文字列を追加する<br>
	 * @see KSLException#getErrorCode()
	 * @see KSLException#getDescriptionByErrorCode(int)
	 */
	public KSLException(int errno)
	{
		// The description has to be built inside the super call, which must come first, so the
		// lookup is a static method usable before the instance exists.
		super(getDescriptionByErrorCode(errno));
		// Kept separately so the raw code survives even when the message is the generic
		// unknown-code text.
		this.reason = errno;
	}

	/**
	 * Lets callers compare against the ERR_ constants instead of parsing the message text.
	 */
	public int getErrorCode()
	{
		return this.reason;
	}
}
