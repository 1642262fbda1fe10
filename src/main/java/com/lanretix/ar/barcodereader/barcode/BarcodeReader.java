/*
 * Passes camera frames to a native decoder and turns what it finds into BarcodeData for a
 * listener. decode() hands each frame to the native method together with this reader, and the
 * native side reports a hit through callback(), which decodes the bytes as Shift_JIS, runs
 * BarcodeAnalyzer and notifies the listener. The enabled flag gates both ends, so frames are
 * dropped and late callbacks are ignored while it is off. The nested History class stores a whole
 * list of results as one serialized file in app-private storage.
 */
package com.lanretix.ar.barcodereader.barcode;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class BarcodeReader {

    public interface OnCompletedListener {
        void onCompleted(BarcodeData result);
    }

    /** バーコード解析が完了した際に実行するﾘｽﾅ */
    private OnCompletedListener mListener;
    /** バーコード解析を実行するかどうか */
    private boolean mIsEnabled = true;

    public void decode(byte[] data, int width, int height) {
        if (!mIsEnabled) {
            return;
        }

        // The reader itself is passed so the native code can report results back through
        // callback() on this instance.
        decode(this, data, width, height);
    }

    public void setOnCompletedListener(OnCompletedListener l) {
        mListener = l;
    }

    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
    }

    /**
     * Synchronized, so overlapping calls run one after another and the listener is notified for
     * one result at a time.
     */
    public synchronized void callback(byte[] result, int barcodeType) {
        if (!mIsEnabled) {
            return;
        }

        String text = null;
        try {
            text = new String(result, "Shift_JIS");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // An empty result, an unsupported encoding (text stays null) or a missing listener
        // produces no notification.
        if (!TextUtils.isEmpty(text) && mListener != null) {
            BarcodeData data = BarcodeAnalyzer.analyze(text, barcodeType);
            mListener.onCompleted(data);
        }
    }

    // ネイティブメソッド定義
    private native static void decode(BarcodeReader reader, byte[] data, int width, int height);

    // ロードライブラリ
    static {
        System.loadLibrary("BARCODE_READER");
        System.loadLibrary("BarcodeReaderWrapper");
    }

    public static class History {

        private static final String FILE_NAME = "barcode_data.dat";

        public static void save(Context context, List<BarcodeData> list) throws IOException {
            FileOutputStream fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            try {
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                // The whole list is written as a single object, replacing any earlier file because
                // of MODE_PRIVATE.
                oos.writeObject(list);
                oos.close();
            } finally {
                fos.close();
            }
        }

        public static ArrayList<BarcodeData> load(Context context) throws Exception {
            ArrayList<BarcodeData> list = null;
            // With no file yet, an empty list is returned rather than null, so callers can add to
            // it directly.
            if (isExist(context)) {
                FileInputStream fis = context.openFileInput(FILE_NAME);
                try {
                    ObjectInputStream ois = new ObjectInputStream(fis);
                    list = (ArrayList<BarcodeData>) ois.readObject();
                    ois.close();
                } finally {
                    fis.close();
                }
            } else {
                list = new ArrayList<BarcodeData>();
            }
            return list;
        }

        public static boolean isExist(Context context) {
            File file = context.getFileStreamPath(FILE_NAME);
            return (file != null && file.exists());
        }
    }
}
