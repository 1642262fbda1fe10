/*
 * Shows the app's modal dialogs. One is a spinner progress dialog, held in static fields while a
 * ContentDownloadStringTask runs. The rest are one-button alerts whose message comes from string
 * resources. The progress dialog is created once and reused until deleteProgressDialog clears it.
 * Cancelling it, by the user or by a 30-second timer, cancels the task if it is still running. The
 * two login-error alerts also wipe stored credentials through SettingsManager before showing.
 * Dialogs are built and shown on the calling thread, so callers use the UI thread.
 */
package com.lanretix.ar.tenorin.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.KeyEvent;

import com.lanretix.ar.tenorin.R;

public class ShowCommonDialog {

    // プログレスダイアログ
    private static ProgressDialog mProgressDialog = null;
    /**
     * Task tied to the current progress dialog. The cancel listener reads this field and sets it
     * to null once the task is cancelled.
     */
    private static ContentDownloadStringTask mTask = null;

    /**
     * コンテンツ一覧取得要求ダイアログを表示する。
     *
     * @param context
     *            コンテキスト
     * @param task
     *            タスク
     */
    public static void loadProgressDialog(final Context context, ContentDownloadStringTask task) {
        // While a dialog is held, later calls do nothing, not even storing the new task. Only
        // deleteProgressDialog resets the field; the timeout below cancels the dialog but leaves
        // the field set.
        if (mProgressDialog == null) {
            mTask = task;
            mProgressDialog = new ProgressDialog(context);
            Resources res = context.getResources();
            CharSequence msgText = res.getString(R.string.text_loading_url);
            mProgressDialog.setMessage(msgText);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Runs on back press (a ProgressDialog is cancelable by default) and on the timeout.
            // Only a task in the RUNNING state is cancelled, with interruption allowed. A pending
            // or finished task is left as it is.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mTask != null && mTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                        mTask.cancel(true);
                        mTask = null;
                    }
                }
            });
            // Consumes SEARCH and MENU key-down events so the dialog ignores them. Every other
            // key, including back, returns false and keeps its normal handling.
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_SEARCH:

                            return true;
                        case KeyEvent.KEYCODE_MENU:
                            return true;
                        default:
                            break;
                        }
                    }
                    return false;
                }
            });
            mProgressDialog.show();
            // 30 * 1000 = 30000 ms, so a request still showing after 30 seconds is cancelled, and
            // that runs the cancel listener above.
            setTimeout(mProgressDialog, 30*1000);
        }
    }

    /**
     * プログレスダイアログがタイムアウト後に閉じるように設定します。
     * @param dialog タイムアウトするプログレスダイアログ
     * @param timeoutMs タイムアウトする時間をミリ秒で指定します。
     */
    private static void setTimeout(final ProgressDialog dialog, long timeoutMs) {
        // A Handler built without a Looper binds to the calling thread's Looper, so this must run
        // on a thread that has one. The posted Runnable keeps the dialog referenced until it
        // fires.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Cancels only a dialog still on screen. One already closed by
                // deleteProgressDialog is left alone.
                if (dialog.isShowing()) {
                    dialog.cancel();
                }
            }
        }, timeoutMs);
    }

    /**
     * コンテンツ一覧取得要求ダイアログを閉じる。
     */
    public static void deleteProgressDialog() {
        // dismiss does not run the cancel listener, so the task keeps running. Setting the field
        // to null lets the next loadProgressDialog build a fresh dialog and store its task.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * テノリン非対応端末のダイアログ表示
     *
     * @param context
     *            コンテキスト
     */
    public static void nonCompliantTenorinDialog(final Context context) {

        // Every alert below follows the same steps: message and OK label from resources, a null
        // button listener so the button simply closes the dialog, then create and show.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        Resources res = context.getResources();
        CharSequence msgText = res.getString(R.string.text_non_compliant);
        CharSequence btnText = res.getString(R.string.text_ok);
        dialog.setMessage(msgText);
        dialog.setPositiveButton(btnText, null);
        AlertDialog alertDialog = dialog.create();
        // Forces the inverted background on this alert. The two login-error alerts leave it out.
        alertDialog.setInverseBackgroundForced(true);
        alertDialog.show();

    }

    /**
     * IDが違う場合のエラーダイアログ表示
     *
     * @param context
     *            コンテキスト
     */
    public static void differentIdErrorDialog(final Context context) {

        // Same as nonCompliantTenorinDialog except for the text_different_id_error message. No
        // settings are touched.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        Resources res = context.getResources();
        CharSequence msgText = res.getString(R.string.text_different_id_error);
        CharSequence btnText = res.getString(R.string.text_ok);
        dialog.setMessage(msgText);
        dialog.setPositiveButton(btnText, null);
        AlertDialog alertDialog = dialog.create();
        alertDialog.setInverseBackgroundForced(true);
        alertDialog.show();

    }

    /**
     * ログイン不能ダイアログ表示
     *
     * @param context
     *            コンテキスト
     */
    public static void showImpossibleLoginDialog(final Context context) {
        // プリファレンスに保存されている認証情報を削除
        SettingsManager.removeGoogleId(context);
        // A null value makes commit drop the session key, the same result as removeSessionId.
        SettingsManager.setSessionId(context, null);
        // After this, the downloaded count reads back as its default of 0. All three credential
        // writes commit before the alert is built.
        SettingsManager.removeDownloadedDataNumber(context);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        Resources res = context.getResources();
        CharSequence msgText = res.getString(R.string.text_impossible_login);
        CharSequence btnText = res.getString(R.string.text_ok);
        dialog.setMessage(msgText);
        dialog.setPositiveButton(btnText, null);
        AlertDialog alertDialog = dialog.create();
        // Shown without forcing the inverse background, unlike most alerts here.
        alertDialog.show();

    }

    /**
     * ログイン失敗ダイアログ表示
     *
     * @param context
     *            コンテキスト
     */
    public static void showLoginFailureDialog(final Context context) {
        // プリファレンスに保存されている認証情報を削除
        SettingsManager.removeGoogleId(context);
        // Same credential wipe as showImpossibleLoginDialog. The two methods differ only in the
        // message resource.
        SettingsManager.setSessionId(context, null);
        SettingsManager.removeDownloadedDataNumber(context);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        Resources res = context.getResources();
        CharSequence msgText = res.getString(R.string.text_authentication_error);
        CharSequence btnText = res.getString(R.string.text_ok);
        dialog.setMessage(msgText);
        dialog.setPositiveButton(btnText, null);
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();

    }

    /**
     * サービス時間外ダイアログ表示
     *
     * @param context
     *            コンテキスト
     */
    public static void noServiceDialog(final Context context) {

        // Informational alert with the text_no_service message. Stored settings are left
        // untouched.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        Resources res = context.getResources();
        CharSequence msgText = res.getString(R.string.text_no_service);
        CharSequence btnText = res.getString(R.string.text_ok);
        dialog.setMessage(msgText);
        dialog.setPositiveButton(btnText, null);
        AlertDialog alertDialog = dialog.create();
        alertDialog.setInverseBackgroundForced(true);
        alertDialog.show();

    }

    /**
     * 通信切断ダイアログ表示
     *
     * @param context
     *            コンテキスト
     */
    public static void deadConnecitonDialog(final Context context) {
        // Same alert pattern with the text_dead_connection message. Nothing is retried or cleared.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        Resources res = context.getResources();
        CharSequence msgText = res.getString(R.string.text_dead_connection);
        CharSequence btnText = res.getString(R.string.text_ok);
        dialog.setMessage(msgText);
        dialog.setPositiveButton(btnText, null);
        AlertDialog alertDialog = dialog.create();
        alertDialog.setInverseBackgroundForced(true);
        alertDialog.show();

    }

    /**
     * サーバーメンテナンスダイアログ表示
     *
     * @param context
     *            コンテキスト
     */
    public static void maintenanceServerDialog(final Context context) {
        // Same alert pattern with the text_maintenance_server message.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        Resources res = context.getResources();
        CharSequence msgText = res.getString(R.string.text_maintenance_server);
        CharSequence btnText = res.getString(R.string.text_ok);
        dialog.setMessage(msgText);
        dialog.setPositiveButton(btnText, null);
        AlertDialog alertDialog = dialog.create();
        alertDialog.setInverseBackgroundForced(true);
        alertDialog.show();

    }

    /**
     * サーバー混雑ダイアログ表示
     *
     * @param context
     *            コンテキスト
     */
    public static void crowdedServerDialog(final Context context) {
        // Same alert pattern with the text_crowded_server message.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        Resources res = context.getResources();
        CharSequence msgText = res.getString(R.string.text_crowded_server);
        CharSequence btnText = res.getString(R.string.text_ok);
        dialog.setMessage(msgText);
        dialog.setPositiveButton(btnText, null);
        AlertDialog alertDialog = dialog.create();
        alertDialog.setInverseBackgroundForced(true);
        alertDialog.show();

    }

    /**
     * サーバー接続エラーダイアログ表示
     */
    public static void connectServerErrorDialog(final Context context) {
        // Same alert pattern with the text_connect_server_error message. Its javadoc omits the
        // context parameter, which is still required for resources.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        Resources res = context.getResources();
        CharSequence msgText = res.getString(R.string.text_connect_server_error);
        CharSequence btnText = res.getString(R.string.text_ok);
        dialog.setMessage(msgText);
        dialog.setPositiveButton(btnText, null);
        AlertDialog alertDialog = dialog.create();
        alertDialog.setInverseBackgroundForced(true);
        alertDialog.show();

    }

    /**
     * サービス準備中ダイアログ表示
     *
     * @param context
     *            コンテキスト
     */
    public static void prepareServiceDialog(final Context context) {

        // Same alert pattern with the text_prepare_service message.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        Resources res = context.getResources();
        CharSequence msgText = res.getString(R.string.text_prepare_service);
        CharSequence btnText = res.getString(R.string.text_ok);
        dialog.setMessage(msgText);
        dialog.setPositiveButton(btnText, null);
        AlertDialog alertDialog = dialog.create();
        alertDialog.setInverseBackgroundForced(true);
        alertDialog.show();

    }

    /**
     * データ読み込み失敗ダイアログ表示
     *
     * @param context
     *            コンテキスト
     */
    public static void loadingFailedDialog(final Context context) {

        // Same alert pattern with the text_load_error message.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        Resources res = context.getResources();
        CharSequence msgText = res.getString(R.string.text_load_error);
        CharSequence btnText = res.getString(R.string.text_ok);
        dialog.setMessage(msgText);
        dialog.setPositiveButton(btnText, null);
        AlertDialog alertDialog = dialog.create();
        alertDialog.setInverseBackgroundForced(true);
        alertDialog.show();

    }


    /**
     * ダウンロード失敗ダイアログ表示
     *
     * @param context
     *            コンテキスト
     */
    public static void downloadFailedDialog(final Context context) {

        // Same alert pattern with the text_download_failed message. It does not touch the progress
        // dialog, so any open progress dialog stays until deleteProgressDialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        Resources res = context.getResources();
        CharSequence msgText = res.getString(R.string.text_download_failed);
        CharSequence btnText = res.getString(R.string.text_ok);
        dialog.setMessage(msgText);
        dialog.setPositiveButton(btnText, null);
        AlertDialog alertDialog = dialog.create();
        alertDialog.setInverseBackgroundForced(true);
        alertDialog.show();

    }

    /**
     * グーグルアカウント未登録エラーダイアログ表示
     *
     * @param context
     *            コンテキスト
     */
    public static void googleAccountNoRegistErrorDialog(final Context context) {

        // Same alert pattern with the text_google_id_no_regist_error message. The stored login id
        // is not cleared here.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        Resources res = context.getResources();
        CharSequence msgText = res.getString(R.string.text_google_id_no_regist_error);
        CharSequence btnText = res.getString(R.string.text_ok);
        dialog.setMessage(msgText);
        dialog.setPositiveButton(btnText, null);
        AlertDialog alertDialog = dialog.create();
        alertDialog.setInverseBackgroundForced(true);
        alertDialog.show();

    }

    /**
     * 非対応エラー ダイアログ表示
     *
     * @param context
     *            コンテキスト
     */
    public static void inAppBillingNotSupportErrorDialog(final Context context) {

        // Same alert pattern with the text_in_app_billing_not_support_error message.
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        Resources res = context.getResources();
        CharSequence msgText = res.getString(R.string.text_in_app_billing_not_support_error);
        CharSequence btnText = res.getString(R.string.text_ok);
        dialog.setMessage(msgText);
        dialog.setPositiveButton(btnText, null);
        AlertDialog alertDialog = dialog.create();
        alertDialog.setInverseBackgroundForced(true);
        alertDialog.show();

    }

}
