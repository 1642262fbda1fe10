package com.lanretix.ar.tenorin.util;

import android.os.Debug;

/**
 * Wrapper over android.util.Log. v and d always discard the message. i, w, e and wtf forward only
 * while isDebug is true, and return 0 otherwise.
 */
public class Log {
    private static boolean isDebug = false;
    /**
     * Stack index of the frame reported in the header and tag. It holds only while getMsgHeader or
     * getDefaultTag is called directly by a public method of this class that the caller invoked.
     * Adding another wrapper layer shifts the reported frame.
     */
    private static final int DEAPTH = 4; // どの階層でコールされたか

    public Log() {
    }

    /**
     * Builds three headers and discards them; the only effect is the time spent walking the stack.
     */
    public static void waiting() {
    	StringBuilder sb = new StringBuilder(getMsgHeader());
    	sb.append("aaa");
    	sb.toString();

    	sb = new StringBuilder(getMsgHeader());
    	sb.append("aaa");
    	sb.toString();

    	sb = new StringBuilder(getMsgHeader());
    	sb.append("aaa");
    	char s = 'a';
    	String tmpStr = sb.toString();
    	s = tmpStr.charAt(0);

    }
    
    /**
     * Always returns 0.
     */
    public static int mem () {
		return 0;
    }
	
	/**
	 * Returns one comma-separated line in the form
	 * "MEMSERV,max,free,total,nativeFree,nativeAlloc,nativeSize". Every value is in bytes.
	 */
	public static final String lineMem () {
		StringBuilder s = new StringBuilder();
		Runtime g = Runtime.getRuntime();
		long max = g.maxMemory();
		long free = g.freeMemory();
		long total = g.totalMemory();
		long nfree = Debug.getNativeHeapFreeSize();
		long nalloc = Debug.getNativeHeapAllocatedSize();
		long nsize = Debug.getNativeHeapSize();
		
		s.append("MEMSERV").append(",").append(max).append(",").append(free).append(",").append(total).append(",").append(nfree).append(",").append(nalloc).append(",").append(nsize);
		return s.toString();
	}

    /**
     * VERBOSEログ出力
     * @param msg
     */
    public static int v(String msg) {
        // VERBOSE output is dropped whatever isDebug is.
        return 0;
    }

    /**
     * VERBOSEログ出力
     * @param tag   TAG
     * @param msg   メッセージ
     */
    public static int v(String tag, String msg) {
        return 0;
    }

    /**
     * VERBOSEログ出力
     * @param msg   メッセージ
     * @param tr    例外
     */
    public static int v(String msg, Throwable tr) {
        return 0;
    }

    /**
     * VERBOSEログ出力
     * @param tag   TAG
     * @param msg   メッセージ
     * @param tr    例外
     */
    public static int v(String tag, String msg, Throwable tr) {
        return 0;
    }

    /**
     * DEBUGログ出力
     * @param msg   メッセージ
     */
    public static int d(String msg) {
        // DEBUG output is dropped whatever isDebug is.
        return 0;
    }

    /**
     * DEBUGログ出力
     * @param tag   TAG
     * @param msg   メッセージ
     */
    public static int d(String tag, String msg) {
        return 0;
    }

    /**
     * DEBUGログ出力
     * @param msg   メッセージ
     * @param tr    例外
     */
    public static int d(String msg, Throwable tr) {
        return 0;
    }

    /**
     * DEBUGログ出力
     * @param tag   TAG
     * @param msg   メッセージ
     * @param tr    例外
     */
    public static int d(String tag, String msg, Throwable tr) {
        return 0;
    }

    /**
     * INFOログ出力
     * @param msg   メッセージ
     */
    public static int i(String msg) {
    	// Checked before building the header, so disabled logging skips the stack walk.
    	if (!isDebug) {
    		return 0;
    	}
		// Prefixes the caller's location, for example "KslManager.java 143 decode message".
		msg = getMsgHeader() + msg;
        return android.util.Log.i(getDefaultTag(), msg);
    }

    /**
     * INFOログ出力
     * @param tag   TAG
     * @param msg   メッセージ
     */
    public static int i(String tag, String msg) {
    	if (!isDebug) {
    		return 0;
    	}
        msg = getMsgHeader() + msg;
        return android.util.Log.i(tag, msg);
    }

    /**
     * INFOログ出力
     * @param msg   メッセージ
     * @param tr    例外
     */
    public static int i(String msg, Throwable tr) {
    	if (!isDebug) {
    		return 0;
    	}
		msg = getMsgHeader() + msg;
        return android.util.Log.i(getDefaultTag(), msg, tr);
    }

    /**
     * INFOログ出力
     * @param tag   TAG
     * @param msg   メッセージ
     * @param tr    例外
     */
    public static int i(String tag, String msg, Throwable tr) {
    	if (!isDebug) {
    		return 0;
    	}
        msg = getMsgHeader() + msg;
        return android.util.Log.i(tag, msg, tr);
    }

    /**
     * WARNINGログ出力
     * @param msg   メッセージ
     */
    public static int w(String msg) {
    	if (!isDebug) {
    		return 0;
    	}
		msg = getMsgHeader() + msg;
        return android.util.Log.w(getDefaultTag(), msg);
    }

    /**
     * WARNINGログ出力
     * @param tag   TAG
     * @param msg   メッセージ
     */
    public static int w(String tag, String msg) {
    	if (!isDebug) {
    		return 0;
    	}
        msg = getMsgHeader() + msg;
        return android.util.Log.w(tag, msg);
    }

    /**
     * WARNINGログ出力
     * @param msg   メッセージ
     * @param tr    例外
     */
    public static int w(String msg, Throwable tr) {
    	if (!isDebug) {
    		return 0;
    	}
		msg = getMsgHeader() + msg;
        return android.util.Log.w(getDefaultTag(), msg, tr);
    }

    /**
     * WARNINGログ出力
     * @param tag   TAG
     * @param msg   メッセージ
     * @param tr    例外
     */
    public static int w(String tag, String msg, Throwable tr) {
    	if (!isDebug) {
    		return 0;
    	}
        msg = getMsgHeader() + msg;
        return android.util.Log.w(tag, msg, tr);
    }

    /**
     * ERRORログ出力
     * @param msg   メッセージ
     */
    public static int e(String msg) {
    	if (!isDebug) {
    		return 0;
    	}
		msg = getMsgHeader() + msg;
        return android.util.Log.e(getDefaultTag(), msg);
    }

    /**
     * ERRORログ出力
     * @param tag   TAG
     * @param msg   メッセージ
     */
    public static int e(String tag, String msg) {
    	if (!isDebug) {
    		return 0;
    	}
        msg = getMsgHeader() + msg;
        return android.util.Log.e(tag, msg);
    }

    /**
     * ERRORログ出力
     * @param msg   メッセージ
     * @param tr    例外
     */
    public static int e(String msg, Throwable tr) {
    	if (!isDebug) {
    		return 0;
    	}
		msg = getMsgHeader() + msg;
        return android.util.Log.e(getDefaultTag(), msg, tr);
    }

    /**
     * ERRORログ出力
     * @param tag   TAG
     * @param msg   メッセージ
     * @param tr    例外
     */
    public static int e(String tag, String msg, Throwable tr) {
    	if (!isDebug) {
    		return 0;
    	}
        msg = getMsgHeader() + msg;
        return android.util.Log.e(tag, msg, tr);
    }

    /**
     * WTFログ出力
     * @param msg   メッセージ
     */
    public static int wtf(String msg) {
    	if (!isDebug) {
    		return 0;
    	}
		msg = getMsgHeader() + msg;
        return android.util.Log.wtf(getDefaultTag(), msg);
    }

    /**
     * WTFログ出力
     * @param tag   TAG
     * @param msg   メッセージ
     */
    public static int wtf(String tag, String msg) {
    	if (!isDebug) {
    		return 0;
    	}
        msg = getMsgHeader() + msg;
        return android.util.Log.wtf(tag, msg);
    }

    /**
     * WTFログ出力
     * @param msg   メッセージ
     * @param tr    例外
     */
    public static int wtf(String msg, Throwable tr) {
    	if (!isDebug) {
    		return 0;
    	}
		msg = getMsgHeader() + msg;
        return android.util.Log.wtf(getDefaultTag(), msg, tr);
    }

    /**
     * WTFログ出力
     * @param tag   TAG
     * @param msg   メッセージ
     * @param tr    例外
     */
    public static int wtf(String tag, String msg, Throwable tr) {
    	if (!isDebug) {
    		return 0;
    	}
        msg = getMsgHeader() + msg;
        return android.util.Log.wtf(tag, msg, tr);
    }

    /**
     * ソース名 行数 メソッド名を取得
     * @return　ヘッダーメッセージ
     */
	private static String getMsgHeader() {
		// このログを作成した場所のクラスとメソッドと行数のスタックトレースを取得
		final StackTraceElement ste = Thread.currentThread().getStackTrace()[DEAPTH];

		// Log用の前文用のメッセージ
		StringBuilder sb = new StringBuilder();
		// Format is file name, line number and method name, each followed by a space.
		sb.append(ste.getFileName());
		sb.append(" ");
		sb.append(ste.getLineNumber());
		sb.append(" ");
		sb.append(ste.getMethodName());
		sb.append(" ");
		return sb.toString();
	}

    /**
     * デフォルトのTAG取得
     * @return  デフォルトTAG
     */
    private static String getDefaultTag() {
        // このログを作成した場所のクラスとメソッドと行数のスタックトレースを取得
        final StackTraceElement ste = Thread.currentThread().getStackTrace()[DEAPTH];

        // Keeps only the simple class name, so "com.lanretix.ar.tenorin.util.KslManager" becomes
        // "KslManager". An anonymous class keeps its "$" suffix, as in "SdStatusReceiver$1".
        final String[] clazzAry = ste.getClassName().split("\\.");

		return clazzAry[clazzAry.length-1];
    }
}
