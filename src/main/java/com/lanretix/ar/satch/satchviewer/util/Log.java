/*
 * Wraps android.util.Log so that each info, warning, error and wtf message starts with the calling
 * code's file name, line number and method name. When no tag is given, the caller's simple class
 * name is used as the tag. getMsgHeader and getDefaultTag both find the caller by indexing the
 * current thread's stack trace. They therefore rely on being called straight from a public logging
 * method, which was itself called by the code being logged. The verbose, debug and mem methods
 * return 0 and write nothing, and lineMem builds a comma-separated memory snapshot line.
 */
package com.lanretix.ar.satch.satchviewer.util;

public class Log {
	
	// getStackTrace() 内での呼び出し元の位置
	private final static int DEAPTH = 4;
	
	private static final String COLON = " ";
	
	public static void waiting(){
		new StringBuilder(getMsgHeader()).append("aaa").toString();
		new StringBuilder(getMsgHeader()).append("aaa").toString();
		new StringBuilder(getMsgHeader()).append("aaa").toString().charAt(0);
	}

	public static int mem(String msg){
		return 0;
	}
	
	
	
	/**
	 * Returns the line rather than logging it: "MEMSERV," then six comma-separated byte counts,
	 * namely the JVM heap limit, its free and total sizes, then the native heap's free, allocated
	 * and total sizes.
	 */
	public static final String lineMem() {
		
		Runtime runtime = Runtime.getRuntime();
		long dalvikMax = runtime.maxMemory();
		long dalvikFree = runtime.freeMemory();
		long dalvikTotal = runtime.totalMemory();
		long nativeFree = android.os.Debug.getNativeHeapFreeSize();
		long nativeAlloc = android.os.Debug.getNativeHeapAllocatedSize();
		long nativeSize = android.os.Debug.getNativeHeapSize();
		
	    return "MEMSERV,"+dalvikMax+","+dalvikFree+","+dalvikTotal+","+nativeFree+","+nativeAlloc+","+nativeSize;
	}

	public static int v(String msg) {
		return 0;
	}
	
	public static int v(String tag, String msg) {
		return 0;
	}
	
	public static int v(String msg, Throwable tr) {
		return 0;
	}
	
	public static int v(String tag, String msg, Throwable tr) {
		return 0;
	}
	
	public static int d(String msg) {
		return 0;
	}
	
	public static int d(String tag, String msg) {
		return 0;
	}
	
	public static int d(String msg, Throwable tr) {
		return 0;
	}
	
	public static int d(String tag, String msg, Throwable tr) {
		return 0;
	}
	
	public static int i(String msg) {
		// The header must be built inside this method, not in a shared helper, because the stack
		// depth the helper reads assumes exactly one public method between it and the caller; the
		// int returned is whatever android.util.Log reports for the write.
		msg = new StringBuilder(getMsgHeader()).append(msg).toString();
		// The default tag is looked up at the same stack depth as the header, so both describe the
		// same caller frame.
		return android.util.Log.i(getDefaultTag(), msg);
	}
	
	public static int i(String tag, String msg) {
		msg = new StringBuilder(getMsgHeader()).append(msg).toString();
		return android.util.Log.i(tag, msg);
	}
	
	public static int i(String msg, Throwable tr) {
		msg = new StringBuilder(getMsgHeader()).append(msg).toString();
		return android.util.Log.i(getDefaultTag(), msg, tr);
	}
	
	public static int i(String tag, String msg, Throwable tr) {
		msg = new StringBuilder(getMsgHeader()).append(msg).toString();
		return android.util.Log.i(tag, msg, tr);
	}
	
	public static int w(String msg) {
		msg = new StringBuilder(getMsgHeader()).append(msg).toString();
		return android.util.Log.w(getDefaultTag(), msg);
	}
	
	public static int w(String tag, String msg) {
		msg = new StringBuilder(getMsgHeader()).append(msg).toString();
		return android.util.Log.w(tag, msg);
	}
	
	public static int w(String msg, Throwable tr) {
		msg = new StringBuilder(getMsgHeader()).append(msg).toString();
		return android.util.Log.w(getDefaultTag(), msg, tr);
	}
	
	public static int w(String tag, String msg, Throwable tr) {
		msg = new StringBuilder(getMsgHeader()).append(msg).toString();
		return android.util.Log.w(tag, msg, tr);
	}
	
	public static int e(String msg) {
		msg = new StringBuilder(getMsgHeader()).append(msg).toString();
		return android.util.Log.e(getDefaultTag(), msg);
	}
	
	public static int e(String tag, String msg) {
		msg = new StringBuilder(getMsgHeader()).append(msg).toString();
		return android.util.Log.e(tag, msg);
	}
	
	public static int e(String msg, Throwable tr) {
		msg = new StringBuilder(getMsgHeader()).append(msg).toString();
		return android.util.Log.e(getDefaultTag(), msg, tr);
	}
	
	public static int e(String tag, String msg, Throwable tr) {
		msg = new StringBuilder(getMsgHeader()).append(msg).toString();
		return android.util.Log.e(tag, msg, tr);
	}
	
	public static int wtf(String msg) {
		msg = new StringBuilder(getMsgHeader()).append(msg).toString();
		return android.util.Log.wtf(getDefaultTag(), msg);
	}
	
	public static int wtf(String tag, String msg) {
		msg = new StringBuilder(getMsgHeader()).append(msg).toString();
		return android.util.Log.wtf(tag, msg);
	}
	
	public static int wtf(String msg, Throwable tr) {
		msg = new StringBuilder(getMsgHeader()).append(msg).toString();
		return android.util.Log.wtf(getDefaultTag(), msg, tr);
	}
	
	public static int wtf(String tag, String msg, Throwable tr) {
		msg = new StringBuilder(getMsgHeader()).append(msg).toString();
		return android.util.Log.wtf(tag, msg, tr);
	}
	
	/**
	 * Assembles "file line method " for the caller frame; the line number can be negative and the
	 * file name null when the runtime has no debug information, in which case they are appended as
	 * such.
	 */
	private static String getMsgHeader() {
		
		StackTraceElement origin = Thread.currentThread().getStackTrace()[DEAPTH];
		StringBuilder sb = new StringBuilder();
		sb.append(origin.getFileName());
		sb.append(COLON);
		sb.append(origin.getLineNumber());
		sb.append(COLON);
		sb.append(origin.getMethodName());
		sb.append(COLON);

		return sb.toString();
	}
	
	private static String getDefaultTag() {

		StackTraceElement origin = Thread.currentThread().getStackTrace()[DEAPTH];
		// Splitting on the literal dot keeps only the last segment, so com.example.Foo gives
		// "Foo", a nested class stays "Foo$Bar", and a class with no package gives its whole name.
		String[] className = origin.getClassName().split("\\.");

		return className[className.length - 1];
	}
	
}
