/*
 * Extracts a ZIP file into a directory on a background thread, reporting to an UnzipListener.
 * doInBackground first counts entries with ZipFile for onUnzipPrepared, then lets the listener
 * accept an existing output directory as a cache. Otherwise it streams entries with
 * ZipInputStream, creating parent folders and skipping entries that resolve outside the directory,
 * and skips existing files unless overwriting is on. Each written file publishes a running count
 * that onProgressUpdate turns into a percentage, and onPostExecute reports completion or error
 * from the boolean result. onUnzipPrepared and onUnzipCacheHit run on the background thread;
 * onUnzipUpdate, onUnzipCompleted and onUnzipError run on the UI thread.
 */
package com.lanretix.ar.satch.satchviewer.task;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class UnzipAsyncTask extends AsyncTask<Void, Integer, Boolean> {
    private UnzipListener listener;
    // ロガータグ
    private static final String TAG = "UnzipAsyncTask";

    private String mFilePath; // ZIPファイルパス
    private File mOutputDir; // 展開先ディレクトリ

    private int mRequestId; // リクエストID
    private int mFileCount; // ファイル数
    private int mExtractedFileCount; // 展開済ファイル数
    private boolean enableCache;
    private boolean enableOverwrite;

    public interface UnzipListener {
        /**
         * 
         * @param requestId
         * @param fileCount
         *            ZIP内のファイル数
         */
        void onUnzipPrepared(int requestId, int fileCount);

        /**
         * 
         * @param requestId
         * @param progress
         *            展開済みファイル数の割合(%)。ZIP内のファイル数が0の場合は-1
         * @return trueを返すと展開を中断。falseを返すと展開続行
         */
        boolean onUnzipUpdate(int requestId, int progress);

        void onUnzipCompleted(int requestId, String fileDirPath);

        boolean  onUnzipCacheHit(int requestId, String fileDirPath);

        void onUnzipCanceled(int requestId);

        void onUnzipError(int requestId);
    }

    public void setListener(UnzipListener listener) {
        this.listener = listener;
    }

    public void setRequestId(int requstId) {
        mRequestId = requstId;
    }

    /**
     * キャッシュを有効にするかどうか。初期値はfalse(無効)
     * 
     * @param enableCache
     *            trueでキャッシュ有効。falseでキャッシュ無効
     */
    public void enableCache(boolean enableCache) {
        this.enableCache = enableCache;
    }

    public void enableOverwrite(boolean enableOverwrite) {
        this.enableOverwrite= enableOverwrite;
    }
    public UnzipAsyncTask(String filePath, File outputDir, UnzipListener listener) {
        mFilePath = filePath;
        mOutputDir = outputDir;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            ZipFile zip = new ZipFile(mFilePath);
            // size() counts every entry, directories included, while the progress count grows only
            // for written files. An archive of 2 folders and 8 files therefore tops out at 80%.
            mFileCount = zip.size();
            listener.onUnzipPrepared(mRequestId, mFileCount);
            zip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // キャッシュが有効 && 展開先ディレクトリが存在する場合、解凍せずに解凍済みディレクトリを返す
        if (mOutputDir.exists() && enableCache) {
            // Returning false from onUnzipCacheHit extracts again into the existing directory.
            // Returning true ends with onUnzipCompleted for that directory.
            if (listener.onUnzipCacheHit(mRequestId, mOutputDir.getPath())) { // キャッシュを使用する
                return true;
            }
        }

        InputStream targetIs = null;
        try {
            targetIs = new FileInputStream(new File(mFilePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file returns false, which onPostExecute reports through onUnzipError.
            return false;
        }

        int BUFFER_SIZE = 4096;
        // This stays false until a file entry is written or skipped, so an archive with no
        // entries, or only directories, ends in onUnzipError.
        boolean isUnzipSuccess = false;
        ZipInputStream zis = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            zis = new ZipInputStream(new BufferedInputStream(targetIs));
            ZipEntry zipEntry;

            while ((zipEntry = zis.getNextEntry()) != null) {
                // キャンセルされたら中断
                if (isCancelled()) {
                    break;
                }

                try {
                    byte[] data = new byte[BUFFER_SIZE];

                    // ディレクトリとファイルを生成
                    String entryName = zipEntry.getName();
                    File entryFile = new File(mOutputDir, entryName);
                    // 展開先ディレクトリの外を指すエントリはスキップ
                    if (!entryFile.getCanonicalPath().startsWith(mOutputDir.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    // The check above guarantees entryFile lies inside mOutputDir, so its parent
                    // is never null.
                    File entryDir = new File(entryFile.getParent());
                    if (!entryDir.exists()) {
                        entryDir.mkdirs();
                    }

                    // ZIPエントリがフォルダとなっている場合の処理
                    if (zipEntry.isDirectory()) {
                        entryFile.mkdir();
                        continue;
                    } else {
                        // ファイル上書き有効フラグが無効かつ、
                        // すでにファイルが存在する場合、次のエントリへスキップ
                        if (!enableOverwrite && entryFile.exists()) {
                            // An existing file counts as success but does not add to the progress
                            // count.
                            isUnzipSuccess = true;
                            continue;
                        }
                        fos = new FileOutputStream(entryFile);
                        bos = new BufferedOutputStream(fos, BUFFER_SIZE);

                        int read;
                        // read returns -1 at the end of the current entry, not at the end of the
                        // archive.
                        while ((read = zis.read(data, 0, BUFFER_SIZE)) != -1) {
                            bos.write(data, 0, read);
                        }
                        bos.flush();
                    }
                    isUnzipSuccess = true;
                    mExtractedFileCount++;
                    publishProgress(mExtractedFileCount);
                } catch (Exception e) {
                    e.printStackTrace();
                    isUnzipSuccess = false;
                    break;
                } finally {
                    // These variables hold the last opened streams, so after a skipped or
                    // directory entry they are closed again. A close exception here goes to the
                    // outer handler and marks failure.
                    if (bos != null) {
                        bos.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            isUnzipSuccess = false;
        } finally {
            try {
                zis.close();
            } catch (Exception ex) {
                ex.printStackTrace();
                isUnzipSuccess = false;
            }
        }
        return isUnzipSuccess;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            listener.onUnzipCompleted(mRequestId, mOutputDir.getPath());
        } else {
            listener.onUnzipError(mRequestId);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        int progress = 0;

        if (mFileCount == 0) {
            progress = -1;
        } else {
            // Integer division rounds down: 3 of 8 files gives 300 / 8 = 37.
            progress = 100 * values[0] / mFileCount;
        }
        if (listener.onUnzipUpdate(mRequestId, progress)) {
            // A true return from onUnzipUpdate cancels the task, and the loop notices at the next
            // entry.
            cancel(true);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

}
