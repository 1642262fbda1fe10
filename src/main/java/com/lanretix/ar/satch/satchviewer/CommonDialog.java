/*
 * Builds shared alert dialogs that end the calling activity. The low-memory dialog cannot be
 * cancelled, so only its "はい" button closes it, and that finishes the activity. The no-network
 * dialog finishes the activity either from its "終了" button or when it is cancelled.
 */
package com.lanretix.ar.satch.satchviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class CommonDialog {

    public enum Id {

        /** トップへの戻り確認 */
        CONFIRM_TO_TOP,
        /** メモリ不足確認 */
        SHOW_LOWMEMORY,
        /** ネットワーク確認 */
        SHOW_NONETWORK,
        /** ローディング処理 */
        SHOW_LOADING
    }

    public static void showLowMemoryDialog(final Activity activity) {
        // A new builder is made per call, so each call shows a separate dialog.
        final AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        // キャンセル不可処理
        dlg.setCancelable(false);
        dlg.setMessage(R.string.alert_memory);
        dlg.setPositiveButton("はい", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        dlg.show();
    }

    public static void showNoNetworkDialog(final Activity activity) {
        final AlertDialog.Builder dlg = new AlertDialog.Builder(activity);
        dlg.setMessage(R.string.DEVICE_ALERT_HEADER);
        // Cancelling, as with the back key, has the same effect as pressing "終了".
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                activity.finish();
            }
        });
        dlg.setNegativeButton("終了",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        dlg.show();
    }
}
