/*
 * Broadcast receiver that, on any broadcast it gets, shows a dialog saying the microSD card was
 * removed and then closes the app. Pressing OK, or pressing BACK, dismisses the dialog, starts the
 * home screen as a new task, sleeps for a delay that depends on the device model, and then asks
 * ActivityManager to kill this package's background processes. The search key, and the menu key on
 * one model, are swallowed while the dialog is up. The receiver records that it showed the dialog,
 * which isSdCardExit reports.
 */
package com.lanretix.ar.tenorin.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.view.KeyEvent;

import com.lanretix.ar.tenorin.R;

/**
 * ＳＤスロット変化リスナ
 * ダイアログを表示し、アプリケーションを終了する。
 */
public class SdStatusReceiver extends BroadcastReceiver {
	/** フラグ初期化 */
	private boolean isSdCard = false;

	/*
	 * (非 Javadoc)
	 * @see
	 * android.content.BroadcastReceiver#onReceive(android
	 * .content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		//-- メッセージダイアログを表示
		final AlertDialog.Builder alertDialogBuilder  = new AlertDialog.Builder(context);

		// 匿名クラスから参照するためのコンテキスト
		final Context tempContext = context;

		//-- オブジェクトの取得
		final Resources resources = context.getResources();

		// The same exit steps run from the OK button and from the BACK key below, so a change to
		// one path must be made in both.
		alertDialogBuilder.setMessage(resources.getString(R.string.text_error_removed_microsd));

		//  OKボタン押した時の処理
		alertDialogBuilder.setPositiveButton(resources.getString(R.string.text_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){
						// ダイアログを閉じる
						dialog.dismiss();

						/** アプリ終了 **/
						// ホーム画面を表示させる
						Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// Moving the app to the background first matters, because
						// killBackgroundProcesses acts only on processes that are not in the
						// foreground.
						tempContext.startActivity(intent);
						// バックグランドのアプリを終了させる
						try {
							// 少し待つ
							Thread.sleep(getKillBackWaitTime());
							// アプリを終了させる
							ActivityManager activityManager = (ActivityManager) tempContext.getSystemService(Context.ACTIVITY_SERVICE);
							// The sleep before this call is given in milliseconds by
							// getKillBackWaitTime.
							activityManager.killBackgroundProcesses(tempContext.getPackageName());
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				});

		// ダイアログのキャンセルを許可する
		alertDialogBuilder.setCancelable(true);

		// Although the dialog is cancelable, the key listener below consumes BACK, so BACK leads
		// to the exit path instead of a plain cancel.
		final AlertDialog alertDialog = alertDialogBuilder.create();
		//-- キーリスナの設定
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			/* (非 Javadoc)
			 * @see android.content.DialogInterface.OnKeyListener#onKey(android.content.DialogInterface, int, android.view.KeyEvent)
			 */
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning true marks the key as handled, so the dialog's own key handling does
				// not run.
				boolean ret = false;
				// Both the down and the up event of BACK are consumed, but the exit steps run only
				// on the down event, so one press exits once.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					ret = true;

					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						//-- BACKキーを無効化
						// ダイアログを閉じる
						dialog.dismiss();

						/** アプリ終了 **/
						// ホーム画面を表示させる
						Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						tempContext.startActivity(intent);
						// バックグランドのアプリを終了させる
						try {
							// 少し待つ
							Thread.sleep(getKillBackWaitTime());
							// アプリを終了させる
							ActivityManager activityManager = (ActivityManager) tempContext.getSystemService(Context.ACTIVITY_SERVICE);
							activityManager.killBackgroundProcesses(tempContext.getPackageName());
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				} else if (keyCode == KeyEvent.KEYCODE_SEARCH ||
						(Build.MODEL.equals("ISW11SC") && keyCode == KeyEvent.KEYCODE_MENU)) {
					//-- キーを無効化
					ret = true;
				}

				// Keys other than BACK, search, and menu on the one listed model return false and
				// keep their default handling.
				return ret;
			}
		});

		// Set before the dialog is shown and never reset in this class, so once any broadcast
		// arrives it stays true for this receiver instance.
		isSdCard = true;

		//-- ダイアログを表示
		alertDialog.show();
	}

	/**
	 * The default wait is 1000 ms; four listed models get 1300, 1500, 2000 or 2500 ms, matched by
	 * exact equality with Build.MODEL.
	 */
	private long getKillBackWaitTime() {
		long retTime = 1000;
		if(Build.MODEL.equals("IS03")) {
			retTime = 2000;
		}else if(Build.MODEL.equals("IS04")) {
			// 少し待つ
			retTime = 1300;
		}else if(Build.MODEL.equals("IS12M")) {
			// 少し待つ
			retTime = 1500;
		} else if(Build.MODEL.equals("ISW11SC")) {
			// 少し待つ
			retTime = 2500;
		}

		return retTime;
	}
	/**
	 * ＳＤ取り外しダイアログを表示したか
	 */
	public boolean isSdCardExit() {
		// True once onReceive has run at least once on this instance.
		return isSdCard;
	}
}
