/*
 * Wraps android.util.Log and prefixes each message with the calling frame's file name, line number
 * and method name. When no tag is passed, the tag is the caller's class name after the last dot.
 * The info, warn, error and wtf overloads forward to android.util.Log and return its result, while
 * the verbose and debug overloads write nothing and return 0. lineMem builds a single
 * comma-separated line of Java and native heap figures for the caller to log.
 */
package jp.nortara.frite;

import android.os.Debug;

public class Log {

    /**
     * Stack index of the caller to report. It counts frames from the stack walk through
     * getMsgHeader or getDefaultTag and one public method of this class. Those helpers must
     * therefore be called directly from a public method, because one extra call layer in between
     * would report a frame inside this class instead.
     */
    private static final int DEAPTH = 4;

    private static String getDefaultTag() {
        StackTraceElement ste = Thread.currentThread().getStackTrace()[DEAPTH];
        // split takes a regex, so the dot is escaped. For "jp.nortara.frite.MultipleTracker" the
        // tag is "MultipleTracker".
        String[] str = ste.getClassName().split("\\.");
        // Only dots split the name, so a nested class keeps its outer name:
        // jp.nortara.frite.ConfigLoader$Config gives the tag ConfigLoader$Config.
        String className = str[str.length - 1];
        return className;
    }

    private static String getMsgHeader() {
        StackTraceElement ste = Thread.currentThread().getStackTrace()[DEAPTH];
        StringBuilder sb = new StringBuilder();
        sb.append(ste.getFileName());
        sb.append(" ");
        sb.append(ste.getLineNumber());
        sb.append(" ");
        sb.append(ste.getMethodName());
        sb.append(" ");

        return sb.toString();

    }

    public static void waiting() {
        String tempStr = getMsgHeader() + "aaa";
        tempStr = getMsgHeader() + "aaa";
        tempStr = getMsgHeader() + "aaa";
        tempStr.charAt(0);
    }

    public static int mem() {
        return 0;
    }

    public static final String lineMem() {
        StringBuilder sb = new StringBuilder();
        Runtime rt = Runtime.getRuntime();

        long maxMemory = rt.maxMemory();
        long freeMemory = rt.freeMemory();
        long totalMemory = rt.totalMemory();

        long nHeapFreeSize = Debug.getNativeHeapFreeSize();
        long nHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();
        long nHeapSize = Debug.getNativeHeapSize();

        // The fields follow the MEMSERV marker in this order: Java max, free and total heap, then
        // native heap free, allocated and total size, all in bytes.
        sb.append("MEMSERV,");
        sb.append(maxMemory);
        sb.append(",");
        sb.append(freeMemory);
        sb.append(",");
        sb.append(totalMemory);
        sb.append(",");
        sb.append(nHeapFreeSize);
        sb.append(",");
        sb.append(nHeapAllocatedSize);
        sb.append(",");
        sb.append(nHeapSize);


        return sb.toString();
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
        // The header is built before getDefaultTag runs in the next call. Both read the same stack
        // depth from this method, so the tag and the header describe the same caller.
        msg = getMsgHeader() + msg;
        return android.util.Log.i(getDefaultTag(), msg);
    }

    public static int i(String tag, String msg) {
        msg = getMsgHeader() + msg;
        return android.util.Log.i(tag, msg);
    }

    public static int i(String msg, Throwable tr) {
        msg = getMsgHeader() + msg;
        return android.util.Log.i(getDefaultTag(), msg, tr);
    }

    public static int i(String tag, String msg, Throwable tr) {
        msg = getMsgHeader() + msg;
        return android.util.Log.i(tag, msg, tr);
    }

    public static int w(String msg) {
        msg = getMsgHeader() + msg;
        return android.util.Log.w(getDefaultTag(), msg);
    }

    public static int w(String tag, String msg) {
        msg = getMsgHeader() + msg;
        return android.util.Log.w(tag, msg);
    }

    public static int w(String msg, Throwable tr) {
        msg = getMsgHeader() + msg;
        return android.util.Log.w(getDefaultTag(), msg, tr);
    }

    public static int w(String tag, String msg, Throwable tr) {
        msg = getMsgHeader() + msg;
        return android.util.Log.w(tag, msg, tr);
    }

    public static int e(String msg) {
        msg = getMsgHeader() + msg;
        return android.util.Log.e(getDefaultTag(), msg);
    }

    public static int e(String tag, String msg) {
        msg = getMsgHeader() + msg;
        return android.util.Log.e(tag, msg);
    }

    public static int e(String msg, Throwable tr) {
        msg = getMsgHeader() + msg;
        return android.util.Log.e(getDefaultTag(), msg, tr);
    }

    public static int e(String tag, String msg, Throwable tr) {
        msg = getMsgHeader() + msg;
        return android.util.Log.e(tag, msg, tr);
    }

    public static int wtf(String msg) {
        msg = getMsgHeader() + msg;
        return android.util.Log.wtf(getDefaultTag(), msg);
    }

    public static int wtf(String tag, String msg) {
        msg = getMsgHeader() + msg;
        return android.util.Log.wtf(tag, msg);
    }

    public static int wtf(String msg, Throwable tr) {
        msg = getMsgHeader() + msg;
        return android.util.Log.wtf(getDefaultTag(), msg, tr);
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        msg = getMsgHeader() + msg;
        return android.util.Log.wtf(tag, msg, tr);
    }
}
