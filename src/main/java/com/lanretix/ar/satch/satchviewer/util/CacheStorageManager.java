/*
 * Handles on-disk caches: a scenario.txt list with one entry per line, the choice of a cache root
 * directory, file and tree deletion, and the path for a downloaded data zip. That zip is named
 * from the SHA-256 of its URL and a version number. For versioned data on external app storage,
 * getCacheDataPath keeps a most-recently-used list of up to five entries as JSON in the cacheList
 * shared preferences. Hits move to the end of the list, and adding a sixth entry deletes the file
 * of the oldest. getCacheJSON, saveCacheJSON and removeAt support that list.
 */
package com.lanretix.ar.satch.satchviewer.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheStorageManager {

    private static final String SML_SCENARIO_FILENAME = "scenario.txt";

    private static final String PREFS_NAME  =   "cacheList";
    private static final String PREFS_KEY_SCENARIO = "scenarioData";

    /**
     * SHA-256のハッシュ値を求める.
     * @param org 元の文字列
     * @return ハッシュ値の16進文字列
     */
    public static String getHash(String org) {
        // A null input yields the empty string, and a missing SHA-256 provider yields null.
        String result = "";
        if (null != org) {
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                return null;
            }
            md.reset();
            md.update(org.getBytes());
            byte[] hash = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0, cnt = hash.length; i < cnt; i++) {
                // Each byte becomes two lowercase hex digits, high nibble first, and masking with
                // 0x0f drops the sign bits. Example: byte 0xA5 (-91) shifts to -6, masks to 10 and
                // gives "a", then the low nibble gives "5". The 32 digest bytes make 64
                // characters.
                sb.append(Integer.toHexString((hash[i] >> 4) & 0x0f));
                sb.append(Integer.toHexString(hash[i] & 0x0f));
            }
            result = sb.toString();
        }
        return result;
    }


    public String getCache() {
        String cacheList = "";
        return cacheList;
    }

    public static boolean addCache(String obj, String aBaseDir) {
        try {
            File file = new File(aBaseDir, SML_SCENARIO_FILENAME);
            BufferedWriter bw;
            if (checkBeforeWritefile(file)) {
                // Append mode: each call adds one line to the end, creating the file if needed.
                FileOutputStream writer = new FileOutputStream(file, true);
                bw = new BufferedWriter(new OutputStreamWriter(writer, "UTF-8"));

                bw.append(obj + "\n");
                bw.close();

            } else {
                System.out.println("ファイルに書き込めません");
            }
        } catch (IOException e) {
            System.out.println(e);
        }

        return true;
    }

    /**
     * 書き込み前に、ファイル状況をチェックする.
     */
    private static boolean checkBeforeWritefile(File file) {
        if (file.exists() && file.isFile() && file.canWrite()) {
            return true;
        } else {
            return true;
        }
    }

    public ArrayList<String> cacheListLoad(String aBasePath) {

        FileReader in = null;
        BufferedReader br;
        File scenarioFile = new File(aBasePath, SML_SCENARIO_FILENAME);
        ArrayList<String> obj = new ArrayList<String>();
        try {
            File baseDir = new File(aBasePath);
            // mkdir creates only the last directory level and leaves an existing directory alone.
            baseDir.mkdir();
            // A missing file gives an empty list rather than an error.
            if (scenarioFile.exists()) {
                in = new FileReader(scenarioFile);
                br = new BufferedReader(in);
                String line = "";
                while ((line = br.readLine()) != null) {
                    obj.add(line);

                }
                in.close();
            }
        } catch (IOException aError) {
            aError.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return obj;

    }

    public boolean remakeCache(ArrayList<String> strs, String aBasePath) {

        File scenarioFile = new File(aBasePath, SML_SCENARIO_FILENAME);
        // Removing the file first makes the loop rebuild it with exactly these strings, in order.
        scenarioFile.delete();

        for (String workString : strs) {
            addCache(workString, aBasePath);
        }
        return true;
    }

    public String getCacheDir(boolean cacheflag, Activity activity) {
        String sdDir = Environment.getExternalStorageState();

        // The internal cache directory is kept for every storage state except mounted, which
        // switches to the external storage root.
        String cacheDir = activity.getCacheDir().getPath();
        if (sdDir.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            cacheDir = Environment.getExternalStorageDirectory().getPath();
        } else if (sdDir.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
        } else if (sdDir.equalsIgnoreCase(Environment.MEDIA_REMOVED)) {
        } else if (sdDir.equalsIgnoreCase(Environment.MEDIA_SHARED)) {
        } else if (sdDir.equalsIgnoreCase(Environment.MEDIA_BAD_REMOVAL)) {
        } else if (sdDir.equalsIgnoreCase(Environment.MEDIA_CHECKING)) {
        } else if (sdDir.equalsIgnoreCase(Environment.MEDIA_NOFS)) {
        } else if (sdDir.equalsIgnoreCase(Environment.MEDIA_UNMOUNTABLE)) {

        } else if (sdDir.equalsIgnoreCase(Environment.MEDIA_UNMOUNTED)) {
        }

        // サブディレクトリ決定
        if (cacheflag) {
            // Example: flag true with storage mounted gives the external root plus /svcache; flag
            // false in any other state gives the internal cache path plus /svtemp.
            cacheDir += "/svcache";
        } else {
            cacheDir += "/svtemp";
        }

        return cacheDir;
    }

    /**
     * 指定ディレクトリ内の、指定した接尾辞を持つファイルを削除する.
     */
    public void deleteCacheDirectory(File aDeletePath, String aSuffix) {
        File[] files = aDeletePath.listFiles();
        for (File file : files) {
            // Only plain files directly inside the folder are checked, and subfolders are not
            // entered; the match is on the whole path, so the suffix can include the dot of an
            // extension.
            if (file.isFile() && file.getPath().endsWith(aSuffix)) {
                file.delete();
            }
        }
    }

    public static void deleteCacheDirectory(File aDeletePathFile) {
        // Children are deleted before their directory, because a directory must be empty to be
        // deleted; a path that does not exist is created as an empty directory instead.
        if (aDeletePathFile.exists()) {
            if (aDeletePathFile.isFile()) {
                aDeletePathFile.delete();
            }
            if (aDeletePathFile.isDirectory()) {
                File[] files = aDeletePathFile.listFiles();
                for (File file : files) {
                    deleteCacheDirectory(file);
                }
                aDeletePathFile.delete();
            }
        } else {
            aDeletePathFile.mkdir();
        }
    }


    /**
     * データファイルのキャッシュパスを取得する.<br>
     * データファイルのURLを元にハッシュ値を作成してファイル名とする.<br>
     *
     * キャッシュ保存時、複数保持するようにし、制限値を超えた場合古いものから削除する.<br>
     * @param context コンテキスト
     * @param dataUrl データファイルの元URL
     * @param cVersion データのバージョン
     * @return キャッシュデータのパス
     */
    public static String getCacheDataPath(Context context, String dataUrl, int cVersion) {
        String urlHash = getHash(dataUrl);

        // 外部ストレージのアプリ用領域.
        File exStorage = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, so this branch
        // uses internal storage.
        if (exStorage == null) {
            // 自前でキャッシュディレクトリを用意し、不要になったファイルを都度クリアしていく
            File target = new File(context.getCacheDir(), "ccache");
            // The file name is the URL hash, an underscore and the version, so version 3 gives
            // <hash>_3.zip.
            File cacheFile = new File(target, String.format("%s_%d.zip", urlHash, cVersion));
            // A missing target file empties the whole ccache folder, so older downloads do not
            // pile up in internal storage.
            if (!cacheFile.exists()) {
                // 現在のデータファイルがない場合、ディレクトリを削除してしまう。
                deleteCacheDirectory(target);
            }

            // Recreated after the clear, because the recursive delete removes the folder itself
            // when it existed.
            if (!target.exists()) {
                target.mkdir();
            }
            return cacheFile.getPath();
        } else {
            // 外部ストレージのアプリ用領域にキャッシュファイルを生成
            File target = new File(exStorage, "usercache");

            // データがバージョン未設定の場合
            // 同一ファイルがあった場合上書きされる
            if (!target.exists()) {
                target.mkdir();
            }

            File cacheFile = new File(target, String.format("%s_%d.zip", urlHash, cVersion));
            // A version of 0 or below skips the recent list, so a later download to the same name
            // replaces the file.
            if (cVersion <= 0) {
                return cacheFile.getPath();
            }

            // ここから下はバージョン指定あり
            JSONObject cache = getCacheJSON(context);
            // No stored list, or one that cannot be parsed, starts a fresh object whose list is
            // empty.
            if (cache == null) {
                cache = new JSONObject();
                try {
                    cache.put("list", new JSONArray());
                } catch (JSONException e) {
                    com.lanretix.ar.tenorin.util.Log.e("Can't handle json.");
                    return cacheFile.getPath();
                }
            }

            JSONArray cacheList = cache.optJSONArray("list");
            if (cacheList == null) {
                cacheList = new JSONArray();
            }

            try {
                for (int i = 0; i < cacheList.length(); i++) {
                    JSONObject cacheItem = cacheList.getJSONObject(i);
                    // Entries match on URL only; the stored version is not compared.
                    String cachedUrl = cacheItem.optString("url", "");

                    // リストの中に、指定したURLがあれば配列を最後に移し、記録後リターンする.
                    if (cachedUrl.equals(dataUrl)) {
                        // put onlyだとリストの末尾に並ばない
                        cacheList = removeAt(cacheList, i);
                        cacheList.put(cacheItem);
                        // The old slot is removed and the item appended, so the hit becomes
                        // newest and the array keeps its length.
                        cache.put("list", cacheList);
                        saveCacheJSON(context, cache);
                        // Returns the recorded path, not the one built above from cVersion.
                        return cacheItem.getString("filePath");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                com.lanretix.ar.tenorin.util.Log.e("Cache is broken.");
                // A malformed entry discards the whole list; the new entry below starts it again,
                // and the files of the dropped entries stay on disk.
                cacheList = new JSONArray();
            }

            // 配列に指定されたURLがなかった場合
            JSONObject newCache = new JSONObject();
            try {
                newCache.put("url", dataUrl);
                newCache.put("version", cVersion);
                newCache.put("filePath", cacheFile.getPath());
                // Appended at the end, the newest position, so index 0 is always the least
                // recently used.
                cacheList.put(newCache);

                // キャッシュが5件を超えていたら、先頭(最も古い)の項目を
                // ファイルごと削除し、配列からも削除
                if (cacheList.length() > 5) {
                    // Example: five entries plus this one make six, so the file at index 0 is
                    // deleted and removeAt leaves five.
                    String cachedPath = cacheList.getJSONObject(0).optString("filePath", null);
                    if (cachedPath != null) {
                        File cachedFile = new File(cachedPath);
                        if (cachedFile.exists()) {
                            cachedFile.delete();
                        }
                    }
                    // The slot is removed, so the length drops back to the limit.
                    cacheList = removeAt(cacheList, 0);
                }
                cache.put("list", cacheList);
                saveCacheJSON(context, cache);
            } catch (JSONException e) {
                com.lanretix.ar.tenorin.util.Log.e("Can't add new cache.");
            }
            return cacheFile.getPath();
        }
    }

    /**
     * sharedPrefsからキャッシュ情報(JSON形式)を取得する.
     * @param context コンテキスト
     * @return キャッシュ情報JSON
     */
    private static JSONObject getCacheJSON(Context context) {
        JSONObject object = null;
        try {
            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String jsonStr = sp.getString(PREFS_KEY_SCENARIO, null);
            // A missing key yields null, and text that cannot be parsed is caught and also yields
            // null.
            object = (jsonStr == null) ? null : new JSONObject(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * sharedPrefsにキャッシュ情報(JSON形式)として保存する.
     * @param context コンテキスト
     * @param json キャッシュ情報JSON
     */
    private static void saveCacheJSON(Context context, JSONObject json) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously, so the list is saved before the path is returned.
        sp.edit().putString(PREFS_KEY_SCENARIO, json.toString()).commit();
    }

    /**
     * The array without one slot (JSONArray.remove needs API 19).
     */
    private static JSONArray removeAt(JSONArray array, int index) {
        // Copies every slot except index, keeping their order; an index outside the array gives a
        // full copy.
        JSONArray result = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            if (i != index) {
                result.put(array.opt(i));
            }
        }
        return result;
    }
}
