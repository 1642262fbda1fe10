/*
 * Stores and reads app settings through Android SharedPreferences, using static methods that each
 * take a Context. Most values sit in one private preference file under fixed keys. Content display
 * names sit in a second file, CONTENT_NAMES, keyed by the content identifier itself. Each setter
 * opens an editor, writes or removes one key (two in setCurrentContents), and calls commit, which
 * writes synchronously before returning. getCurrentContentName links the two files: it reads the
 * current identifier from the main file, falling back to PRESET_CONTENTS_ID, and uses it as the
 * key into the names file.
 */
package com.lanretix.ar.tenorin.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager {
    // プリファレンス
    private final static String PREFERENCES_NAME = "preferencess";

    /**
     * Keys in the main preference file. The stored strings differ from the constant names; for
     * example, the current content identifier lives under "current_contents". Changing a string
     * therefore makes previously saved values unreachable.
     */
    private static final String KEY_IS_DEBUG_MODE = "tenorin_mode";
    private static final String KEY_IS_PRESET_MODE = "tenorin_preset";
    private static final String KEY_DEBUG_CONTENT = "tenorin_debug_content";
    private static final String KEY_TENORIN_INITTIME = "tenorin_inittime";
    private static final String KEY_DOWNLOADED_DATA_NUM = "downloaded_data_num";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_CURRENT_CHARACTER = "current_contents";
    private static final String KEY_CURRENT_VERSION = "content_version";
    private static final String KEY_LOGIN_ID = "login_id";

    /**
     * Default current content. getCurrentContent returns it when nothing is stored, and
     * clearCurrentContents writes it back.
     */
    public static final String PRESET_CONTENTS_ID="preset";

    /**
     * コンテンツ識別子ごとのコンテンツ名を保存しているプリファレンス名。
     */
    private final static String CONTENT_NAMES = "content_names";

    /**
     * 使用中のコンテンツをプリセットに戻す。
     *
     * @param context アプリケーションのコンテキスト
     */
    public static void clearCurrentContents(final Context context) {

        // Goes through setCurrentContents so that the stored version is rewritten together with
        // the identifier.
        setCurrentContents(context, PRESET_CONTENTS_ID);
    }

    /**
     * 使用中のコンテンツを登録する。
     *
     * @param context アプリケーションのコンテキスト
     * @param currentContent 使用中のコンテンツの識別子
     */
    public static void setCurrentContents(final Context context,
            final String currentContent) {
        Log.v("-in-");
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The version is looked up before writing. getContentsVersion returns 2 for any content,
        // so KEY_CURRENT_VERSION ends up as 2 for every content.
        int version = getContentsVersion(context, currentContent);
        editor.putInt(KEY_CURRENT_VERSION, version);
        // Both keys go into one editor and one commit, so they are written together as one batch.
        editor.putString(KEY_CURRENT_CHARACTER, currentContent);
        editor.commit();
    }

    /**
     * 使用中のコンテンツを取得する。
     *
     * @param context アプリケーションのコンテキスト
     *
     * @return 使用中のコンテンツの識別子
     */
    public static String getCurrentContent(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Falls back to the preset identifier rather than null, so getCurrentContentName always
        // has a key to look up.
        return prefs.getString(KEY_CURRENT_CHARACTER, PRESET_CONTENTS_ID);
    }

    public static void setDebugMode(final Context context, final boolean isDebug) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_IS_DEBUG_MODE, isDebug);
        editor.commit();
    }

    public static void setPresetMode(final Context context, final boolean isPreset) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_IS_PRESET_MODE, isPreset);
        editor.commit();
    }

    public static boolean getPresetMode(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Reads false until setPresetMode has stored a value.
        return prefs.getBoolean(KEY_IS_PRESET_MODE, false);
    }

    public static boolean getDebugMode(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Reads false until setDebugMode has stored a value.
        return prefs.getBoolean(KEY_IS_DEBUG_MODE, false);
    }

    /**
     * プリファレンスにデバッグするコンテンツ名を設定する
     * @param endPoint デバッグするコンテンツ名
     */
    public static void setDebugContent(final Context context, String endPoint) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_DEBUG_CONTENT, endPoint);
        editor.commit();
    }

    /**
     * プリファレンスからデバックするコンテンツ名を取得する。
     * @param context コンテキスト
     * @return デバッグするコンテンツ名。未設定の場合は null
     */
    public static String getDebugContent(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Reads null until setDebugContent stores a name.
        return prefs.getString(KEY_DEBUG_CONTENT,null);
    }

    public static void setTenorinInitTime(final Context context, long time) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(KEY_TENORIN_INITTIME, time);
        editor.commit();

    }

    public static long getTenorinInitTime(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns 0 when no time was saved, and callers cannot tell that apart from a stored 0.
        return prefs.getLong(KEY_TENORIN_INITTIME,0);
    }


    public static void setDownloadedDataNumber(final Context context, int num) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_DOWNLOADED_DATA_NUM, num);
        editor.commit();
    }

    public static int getDownloadedDataNumber(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Returns 0 when the key is absent, which is the state removeDownloadedDataNumber
        // restores.
        return prefs.getInt(KEY_DOWNLOADED_DATA_NUM, 0);
    }

    public static void removeDownloadedDataNumber(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // After removal, getDownloadedDataNumber falls back to 0.
        editor.remove(KEY_DOWNLOADED_DATA_NUM);
        editor.commit();
    }

    // for session_id
    /**
     * プリファレンスにセッションIDを設定する。
     *
     * @param context コンテキスト
     * @param session_id セッションID
     */
    public static void setSessionId(final Context context, String session_id) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // A null session_id removes the key on commit, which is how ShowCommonDialog clears the
        // session.
        editor.putString(KEY_SESSION_ID, session_id);
        editor.commit();
    }

    /**
     * プリファレンスに保存しているセッションIDを削除する。
     *
     * @param context コンテキスト
     */
    public static void removeSessionId(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_SESSION_ID);
        editor.commit();
    }

    /**
     * セッションIDを取得する。
     *
     * @param context コンテキスト
     */
    public static String getSessionId(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns null when no session is stored or after removeSessionId.
        return prefs.getString(KEY_SESSION_ID, null);
    }

    public static void setContentName(Context context, String contents,
            String name) {
        // Uses the second file: the key is the content identifier and the value is its display
        // name, so setting the same identifier again overwrites the name.
        SharedPreferences prefs = context.getSharedPreferences(CONTENT_NAMES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(contents, name);
        editor.commit();
    }

    public static String getContentName(Context context, String contents) {
        SharedPreferences prefs = context.getSharedPreferences(CONTENT_NAMES,
                Context.MODE_PRIVATE);
        // Returns null for an identifier that has no stored name.
        return prefs.getString(contents, null);
    }

    public static String getCurrentContentName(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CONTENT_NAMES,
                Context.MODE_PRIVATE);
        // Performs two reads. The first gets the current identifier (the preset if unset); the
        // second gets its name from CONTENT_NAMES. The result is null when no name was saved for
        // that identifier, including the preset.
        return prefs.getString(getCurrentContent(context), null);
    }

    /**
     * Ignores both arguments and returns 2. In this class, only setCurrentContents calls it.
     */
    private static int getContentsVersion(Context context, String currentContent) {
        Log.v("-in-");
        // コンテンツによらず固定のバージョンを返す
        return 2;
    }

    /**
     * Public overload that also returns 2. It does not read the version stored under
     * KEY_CURRENT_VERSION.
     */
    public static int getContentsVersion(Context context) {
        Log.v("-in-");
        return 2;
    }


    /**
     * ログイン結果としてIDを保存します。
     * @param context コンテキスト
     * @param id ログインID
     */
    public static void setLoginId(final Context context, String id) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_LOGIN_ID, id);
        editor.commit();
    }

    /**
     * ログイン結果としてIDを取得します。
     * @param context コンテキスト
     * @return ログインID。未設定の場合は null
     */
    public static String getLoginId(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns null until setLoginId stores an id, and again after removeGoogleId.
        return prefs.getString(KEY_LOGIN_ID, null);
    }

    /**
     * プリファレンスに保存しているログインIDを削除する。
     *
     * @param context コンテキスト
     */
    public static void removeGoogleId(final Context context) {
        // Removes KEY_LOGIN_ID, the same key setLoginId writes. ShowCommonDialog calls it when
        // clearing credentials after a login error.
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_LOGIN_ID);
        editor.commit();
    }

}
