/*
 * Downloads one file by HTTP GET into a given directory under a given name, off the UI thread, and
 * yields the saved File, or null on failure. loadInBackground skips the network when that file
 * already exists; otherwise it opens the connection and hands it to readContent. readContent
 * streams the body to disk, enforces the size limit and deletes output it did not finish.
 * deliverResult caches the outcome in mResult, and onStartLoading replays that cache before
 * deciding whether to start a new load.
 */
package com.lanretix.ar.satch.satchviewer.task;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.lanretix.ar.satch.satchviewer.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UnzipAsyncTaskLoader extends AsyncTaskLoader<File> {
    /** 対象URL */
    private String mUrl;
    /** 最大ファイルサイズ */
    private static final int FILE_MAX_SIZE = 20 * 1024 * 1024;
    /** 読み込みバッファサイズ */
    private static final int BUFF_SIZE = 10 * 1024;
    /**
     * Last result passed to deliverResult, replayed by onStartLoading so a restarted loader does
     * not download again.
     */
    private File mResult;
    private File mTargetDir;
    private String mFileName;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param url URL
     * @param fileName ファイル名
     * @param directory ファイルディレクトリ
     */
    public UnzipAsyncTaskLoader(Context context, String url, File directory, String fileName) {
        super(context);
        mUrl = url;
        mTargetDir = directory;
        mFileName = fileName;
    }

    @Override
    public File loadInBackground() {
        // A file already at the target path is returned as-is, so a finished earlier download is
        // reused.
        File dlFile = new File(mTargetDir,mFileName);
        if(!dlFile.exists()) {
            URL url;
            try {
                url = new URL(mUrl);
            } catch(MalformedURLException e) {
                Log.e("invalid URL : " + mUrl, e);
                // Null signals failure; since deliverResult then caches null, the next
                // onStartLoading starts a fresh attempt.
                return null;
            }

            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Connection", "close");
                conn.setFixedLengthStreamingMode(0);
                conn.connect();

                int resultCode = conn.getResponseCode();
                if(resultCode != HttpURLConnection.HTTP_OK) {
                    Log.e("HTTP GET Error : code="+resultCode);
                    return null;
                }

                dlFile = readContent(conn);
            } catch(IOException e) {
                Log.e("Failed to get content : " + url, e);
                dlFile=null;
            } finally {
                // The connection is released after success, early return or failure; errors from
                // disconnect are ignored so they cannot replace the result.
                if(conn != null){
                    try {
                        conn.disconnect();
                    } catch(Exception e) {
                        // no operation
                    }
                }
            }
        }
        return dlFile;
    }

    /**
     * HTTP GETのレスポンスをファイルに保存する。
     * <br>コンテンツ長が上限値より大きい場合はcancelLoadメソッドを呼び出す。
     * @param conn HttpURLConnection
     * @return 保存したファイル
     * @throws IOException HTTP response取得時
     */
    private File readContent(HttpURLConnection conn) throws IOException {
        File dlFile = new File(mTargetDir,mFileName);
        // getContentLength returns -1 when no length is sent, so this only rejects responses that
        // declare a size above the limit; the read loop covers the rest.
        int contentLength = conn.getContentLength();

        if(contentLength > FILE_MAX_SIZE) {
            cancelLoad();
            Log.e("Content is too large.");
            return null;
        }

        InputStream is  =  new BufferedInputStream(conn.getInputStream());
        FileOutputStream fos = null;
        boolean completed = false;
        try {
            fos = new FileOutputStream(new File(mTargetDir,mFileName));
            byte[] buff = new byte[BUFF_SIZE];

            int byteLen;
            int totalLen = 0;
            while((byteLen = is.read(buff)) != -1) {
                // Stops once the loader is reset; because completed is still false, the finally
                // block deletes the partial file.
                if(isReset()) {
                    return null;
                }

                // Counts bytes actually received: 2,048 full reads of 10,240 bytes reach exactly
                // 20,971,520 and pass, one byte more aborts.
                totalLen += byteLen;
                if(totalLen > FILE_MAX_SIZE) {
                    cancelLoad();
                    Log.e("Content is too large.");
                    return null;
                }

                if (byteLen > 0) {
                    fos.write(buff, 0, byteLen);
                }
            }

            fos.close();
            completed = true;
        } finally {
            // Nested finally ensures the output is closed and the unfinished file deleted even if
            // closing the input throws.
            try {
                is.close();
            } finally {
                if(fos != null) {
                    fos.close();
                }
                if(!completed) {
                    dlFile.delete();
                }
            }
        }
        return dlFile;
    }

    @Override
    public void deliverResult(File data) {
        if(isReset()) {
            if(mResult != null) {
                mResult = null;
            }
            return;
        }
        mResult = data;

        if(isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if(mResult != null) {
            deliverResult(mResult);
        }

        // Loads when nothing is cached yet, including after a failed load, or when a content
        // change was flagged.
        if(takeContentChanged() || mResult == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // Also cancels a running background load, so a later start begins again through
        // onStartLoading.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

    }

    /**
     * Urlを取得する。
     * @return URL
     */
    public String getUrlStr() {
        return mUrl;
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer,
            String[] args) {
        super.dump(prefix, fd, writer, args);
        writer.print(prefix);
        writer.print("urlStr=");
        writer.println(mUrl);
        writer.print(prefix);
        writer.print("result=");
        writer.println(mResult);
    }

}
