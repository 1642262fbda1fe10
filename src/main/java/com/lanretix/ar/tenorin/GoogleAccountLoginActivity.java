/*
 * Logs one of the device's Google accounts into a web login service and reports success to the
 * activity that started it. onCreate keeps an optional caller tag and calls startgetGoogleId,
 * which requires a SIM and picks one account: the only one, the one matching the stored encrypted
 * login ID, or one the user chooses in a dialog. It then shows a non-cancelable spinner and calls
 * postGoogleIdServer to start an asynchronous POST. mCompliantLoginCallback dismisses the spinner,
 * turns transport failures or server codes into error dialogs, and on success sets RESULT_OK and
 * finishes.
 */
package com.lanretix.ar.tenorin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.lanretix.ar.tenorin.parser.LoginDataXmlParser;
import com.lanretix.ar.tenorin.util.AbstractContentDownloadTask;
import com.lanretix.ar.tenorin.util.ContentDownloadStringTask;
import com.lanretix.ar.tenorin.util.KslCipherSystem;
import com.lanretix.ar.tenorin.util.SettingsManager;
import com.lanretix.ar.tenorin.util.Util;

import java.util.Calendar;

import org.apache.http.message.BasicNameValuePair;

public class GoogleAccountLoginActivity extends Activity {
    /**
     * エラー種別(不正ログイン).
     */
    private static int ERR_IMPOSSIBLE_LOGIN = 1;

    /**
     * エラー種別(通信接続なし).
     */
    private static int ERR_DEAD_CONNECTION = 2;

    /**
     * エラー種別(サーバ処理混雑中).
     */
    private static int ERR_CROWDED_SERVER = 3;

    /**
     * エラー種別(サービス提供外).
     */
    private static int ERR_NO_SERVICE = 4;

    /**
     * エラー種別(接続エラー).
     */
    private static int ERR_CONNECT_SERVER_ERR = 5;

    /**
     * エラー種別(認証エラー).
     */
    private static int ERR_AUTHENTICATION_ERR = 6;

    /**
     * エラー種別(サーバメンテナンス中).
     */
    private static int ERR_MAINTENANCE_SERVER = 7;

    /**
     * エラー種別（任意のエラーメッセージ表示).
     */
    private static int ERR_MESSAGE = 8;
    
    /**
     * エラー種別（googleIDが存在しない).
     */
    private static int ERR_NO_GOOGLEID = 9; 
    
    /**
     * エラー種別(googleIDがマッチしない).
     */
    private static int ERR_NO_MUTCH = 10;
    
    /**
     * 起動元のActibity情報.
     */
    private static String mParam = null;
    /**
     * 起動元のActibity情報.
     */
    public static String INTENT_PARAM_ID = "LOGIN_ACTIVITY_PARAM";
    
    /**
     * このActivity自身.
     */
    private GoogleAccountLoginActivity mContext;
    /**
     * Plain account name for the current attempt, set just before postGoogleIdServer, which reads
     * it for the password seed; checkErrorCode stores it encrypted when the server answers 0.
     * Being static, it outlives the activity instance.
     */
    private static String mLoginId = null;
    /**
     * Encrypted form of the hex hash followed by the account name, sent as the uid field; when
     * encryption returns null it stays null and postGoogleIdServer reports failure.
     */
    private static String mLoginCipher = null;
    /**
     * 処理中を表す.
     */
    private ProgressDialog progressDialog = null;
    
    
    /**
     * アプリケーション呼出処理.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        
        // Null when the caller passed no tag; the success path then sets RESULT_OK without an
        // intent, otherwise it echoes the tag back under the same key.
        mParam = this.getIntent().getStringExtra(INTENT_PARAM_ID);
        startgetGoogleId();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Cleared so that mCompliantLoginCallback, if a request completes after destruction, can
        // tell it must not touch dialogs or the result.
        mContext = null;
        
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    
    /*
     * ログイン処理中に戻るボタンを無効化.
     * @param event
     */
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Returning true without calling super consumes every key event sent to the activity
        // window, so Back cannot finish the activity while login runs.
        return true;
    }
    /**
     * GoogleIDを暗号化して資源公開(webAPI)サーバへログイン要求.
     * <p>ログインを要求する。</p>
     * <p>GoogleIDは平文では送られず暗号化し送信する。</p>
     *          <p>GoogleID暗号化処理手順</p>
     *          <p>・"tenoringgl"にsubscriber_idを連結した文字列をハッシュ計算しlogin_idに連結する。</p>
     *          <p>・login_idを暗号化する。</p>
     * @param login_id この端末に登録されたGoogleID
     * @param subscriber_id この端末の加入者ID（IMSI）
     * @return true GoogleID送信完了
     */
	private boolean postGoogleIdServer(final String login_id, final String subscriber_id) {
	    // The hash input is the fixed prefix joined with the subscriber ID; Java string
	    // concatenation joins a null ID as the text null.
	    final byte[] hash_msg = Util.hashCalcEffect("tenoringgl" + subscriber_id);
	    String loginId = "";
	    for (int i = 0; i < hash_msg.length; i++) {
	        // %02x on a byte gives two lowercase hex digits and treats negatives as unsigned, so
	        // byte 10 becomes 0a and byte -1 becomes ff; the string is twice the hash length.
	        loginId = loginId + String.format("%02x", hash_msg[i]);
        }
	    // The hex hash is put in front of the account name before encryption, so a single uid
	    // value carries both.
	    mLoginCipher = KslCipherSystem.encryptAuOneId(mContext, loginId + login_id);
	    if (mLoginCipher != null) {
	        Calendar now = Calendar.getInstance();
	        int year = now.get(Calendar.YEAR);
	        // Calendar.MONTH counts from 0, so adding 1 gives the calendar month; index 0 becomes
	        // 01 after padding.
	        int month = now.get(Calendar.MONTH) + 1;
	        int day = now.get(Calendar.DAY_OF_MONTH);
	        int hour = now.get(Calendar.HOUR_OF_DAY);
	        int min = now.get(Calendar.MINUTE);
	        int sec = now.get(Calendar.SECOND);
	        // Builds a 14-digit local timestamp: 4 digits of year, then 2 each of month, day, hour
	        // (0 to 23), minute and second.
	        String date = String.format("%04d", year)
	        + String.format("%02d", month)
	        + String.format("%02d", day)
	        + String.format("%02d", hour)
	        + String.format("%02d", min)
	        + String.format("%02d", sec);
	        // The seed reads the field mLoginId, so callers must assign it before this call; both
	        // callers set it to the same value they pass as login_id.
	        String seed = "tenorin" + mLoginId + date;
	        byte[] sha = Util.hashCalc(seed);
	        // The password is the plain 14-digit timestamp followed by the hex digest of a seed
	        // built from that same timestamp.
	        String passwd = date;
	        for (int i = 0; i < sha.length; i++) {
	            passwd = passwd + String.format("%02x", sha[i]);
	        }
	        try {
                // Reading the app version can throw NameNotFoundException; that becomes a false
                // return and, in the caller, the impossible-login dialog.
                final String versionName = Util.getVersion(mContext);
	            final AbstractContentDownloadTask.Parameter param = new AbstractContentDownloadTask.Parameter();
	            param.setContentsUrl("https://login.service.example/tenorin3/login.php");
	            param.addPostValue(new BasicNameValuePair("uid", mLoginCipher));
	            param.addPostValue(new BasicNameValuePair("kind", "2"));
	            param.addPostValue(new BasicNameValuePair("pass", passwd));
	            param.addPostValue(new BasicNameValuePair("ver", versionName));
	            // The task runs asynchronously, so true means only that the request was started;
	            // the outcome arrives later in mCompliantLoginCallback.
	            final ContentDownloadStringTask task = new ContentDownloadStringTask(mCompliantLoginCallback);
	            task.execute(param);
	            return true;
	        } catch (PackageManager.NameNotFoundException e) {
	            return false;
	        }
	    } else {
	        return false;
	    }
	}
	
	/**
	 * ログインアカウントのコールバック
	 */
	private AbstractContentDownloadTask.Callback mCompliantLoginCallback = new AbstractContentDownloadTask.Callback() {
	    @Override
	    public void onFinish(final AbstractContentDownloadTask.Result result) {
	        // The activity was destroyed while the request ran; its window and context are gone.
	        if (mContext == null) {
	            return;
	        }
	        //ログインプログレスを非表示にする
	        if (progressDialog != null) {
	            // The spinner is removed before any dialog below is shown or finish is called.
	            progressDialog.dismiss();
	            progressDialog = null;
	        }
	        boolean postResult = false;

	        // A null result maps to the connect-server error dialog.
	        if (null == result) {
	            showContentsErrorDialog(GoogleAccountLoginActivity.ERR_CONNECT_SERVER_ERR, null);
	        } else {
	            //結果が取得できなかった場合
	            if (result.getData() == null) {
	                // With no data, the task's error code chooses the dialog; a timeout gives the
	                // impossible-login dialog, which also clears the stored downloaded-data
	                // number, and codes not listed fall through to the dead-connection message.
	                switch (result.getErrorCode()) {
	                    case AbstractContentDownloadTask.Result.REQUEST_TIMEOUT:
	                        showContentsErrorDialog(GoogleAccountLoginActivity.ERR_IMPOSSIBLE_LOGIN, null);
	                        break;
	                    case AbstractContentDownloadTask.Result.SERVICE_UNAVAILABLE:
	                        showContentsErrorDialog(GoogleAccountLoginActivity.ERR_CROWDED_SERVER, null);
	                        break;
	                    case AbstractContentDownloadTask.Result.OUT_OF_AREA:
	                        showContentsErrorDialog(GoogleAccountLoginActivity.ERR_NO_SERVICE, null);
	                        break;
	                    default:
	                        showContentsErrorDialog(GoogleAccountLoginActivity.ERR_DEAD_CONNECTION, null);
	                        break;
	                }
	            } else {
    	            // Any non-zero server code has already shown its dialog by the time this
    	            // returns false, so nothing more is done here.
    	            postResult = checkErrorCode(result.getData());
    	            //ログイン成功時は結果を返して終了
	                if (postResult) {
	                    // 起動元のActivityの情報
	                    if (mParam == null) {
    		                GoogleAccountLoginActivity.this.setResult(Activity.RESULT_OK);    		                
	                    } else {
	                        Intent intent = new Intent();
	                        intent.putExtra(INTENT_PARAM_ID, mParam);
	                        GoogleAccountLoginActivity.this.setResult(Activity.RESULT_OK, intent);
	                    }
	                    // On success the activity closes without a dialog; on error paths the
	                    // dialog's handlers finish it, and since no result is set the caller gets
	                    // the default RESULT_CANCELED.
	                    GoogleAccountLoginActivity.this.finish();
	                }
	            }
	        }
	    }
	};
    
	/**
     * 取得した情報のエラーチェック.
     * @param xmlStr APIより取得したxml形式の文字列
     * @return エラーがあった場合にダイアログを表示し、falseを返す
     */
    public boolean checkErrorCode(final String xmlStr) {
        boolean bRet = false;
        // The XML is parsed into a LoginDataItem whose login code is a numeric string read with
        // Integer.parseInt.
        final LoginDataItem loginDataItem = LoginDataXmlParser.parseLoginDataXml(xmlStr);

        final int parseResult = Integer.parseInt(loginDataItem.getLoginCode()); 
        switch (parseResult) {
        case 0:     // 0 成功
            bRet = true; // エラーなし
            // ログインIDとセッションIDを保存
            SettingsManager.setSessionId(mContext, loginDataItem.getLoginSessionId());
            // The account name is encrypted before storage; startgetGoogleId later decrypts this
            // value and requires it to match a device account, tying later logins to this account.
            String googleIdCipher = KslCipherSystem.encryptAuOneId(mContext, mLoginId);
            SettingsManager.setLoginId(mContext, googleIdCipher);
            // ダウンロード可能数を規定値にリセットする
            Util.saveDownloadedDataNum(mContext);
            break;
        // Code 1 and unknown codes also remove the downloaded-data number inside
        // showContentsErrorDialog; codes 2 and 3 leave it.
        case 1:  // 1 認証エラー
            showContentsErrorDialog(GoogleAccountLoginActivity.ERR_AUTHENTICATION_ERR, null);
            break;
        case 2:    // 2 サービス停止中
            showContentsErrorDialog(GoogleAccountLoginActivity.ERR_MAINTENANCE_SERVER, null);
            break;
        case 3:        // 3 同時接続数オーバー
            showContentsErrorDialog(GoogleAccountLoginActivity.ERR_CONNECT_SERVER_ERR, null);
            break;
        default:
            showContentsErrorDialog(GoogleAccountLoginActivity.ERR_IMPOSSIBLE_LOGIN, null);
            break;
        }
        return bRet;
    }

    /**
     * 資源公開(webAPI)サーバ通信エラーダイアログ表示.<p>資源公開(webAPI)サーバ通信エラーの内容を表すダイアログを表示する。</p>
     * @param errorType エラー種別
     * @param errMessage エラーが生じたときに表示するメッセージ
     */
    private void showContentsErrorDialog(final int errorType, final String errMessage) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Resources resources = this.getResources();
        final String message;
        // Impossible login, authentication error and the fallback for unknown types also remove
        // the stored downloaded-data number; the other types only choose a message.
        if (errorType == GoogleAccountLoginActivity.ERR_IMPOSSIBLE_LOGIN) {
            message = resources.getString(R.string.text_impossible_login);
            SettingsManager.removeDownloadedDataNumber(mContext);
        } else if (errorType == GoogleAccountLoginActivity.ERR_DEAD_CONNECTION) {
            message = resources.getString(R.string.text_dead_connection);
        } else if (errorType == GoogleAccountLoginActivity.ERR_CROWDED_SERVER) {
            message = resources.getString(R.string.text_crowded_server);
        } else if (errorType == GoogleAccountLoginActivity.ERR_NO_SERVICE) {
            message = resources.getString(R.string.text_no_service);
        } else if (errorType == GoogleAccountLoginActivity.ERR_CONNECT_SERVER_ERR) {
            message = resources.getString(R.string.text_connect_server_error);
        } else if (errorType == GoogleAccountLoginActivity.ERR_AUTHENTICATION_ERR) {
            message = resources.getString(R.string.text_authentication_error);
            SettingsManager.removeDownloadedDataNumber(mContext);
        } else if (errorType == GoogleAccountLoginActivity.ERR_MAINTENANCE_SERVER) {
            message = resources.getString(R.string.text_maintenance_server);
        } else if (errorType == GoogleAccountLoginActivity.ERR_NO_GOOGLEID) {
            message = resources.getString(R.string.text_google_id_no_regist_error);
        } else if (errorType == GoogleAccountLoginActivity.ERR_NO_MUTCH) {
            message = resources.getString(R.string.text_account_deleted_error);
        } else if (errorType == GoogleAccountLoginActivity.ERR_MESSAGE) {
            // Only this type shows the caller's text instead of a string resource.
            message = errMessage;
        } else {
            message = resources.getString(R.string.text_impossible_login);
            SettingsManager.removeDownloadedDataNumber(mContext);
        }
        builder.setMessage(message);

        final String buttonOk = resources.getString(R.string.text_ok);
        // Both OK and cancel finish the activity, so closing an error dialog either way ends the
        // login flow.
        builder.setPositiveButton(buttonOk,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                GoogleAccountLoginActivity.this.finish();
            }
        });

        builder.setCancelable(true);
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                GoogleAccountLoginActivity.this.finish();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setInverseBackgroundForced(true);
        dialog.show();
    }
    
    /**
     * ログインID取得からセッション情報取得処理開始.<p>ログインID取得からセッション情報取得処理開始となる。</p>
     */
    private void startgetGoogleId() {
        // When Util.checkSimCard fails, no account lookup or request happens; only the
        // impossible-login dialog is shown.
        if (!Util.checkSimCard(this)) {
            // ＳＩＭがないため、ログイン不能ダイアログを表示
            showContentsErrorDialog(ERR_IMPOSSIBLE_LOGIN, null);
        } else {
            //本体よりGoogleIDを取得
	        final TelephonyManager tm;
	        tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	
	        final String subscriber_id = tm.getSubscriberId();
	        String account_id = null;
	        final Account[] account = AccountManager.get(mContext).getAccountsByType("com.google");   
	        String regist_id = null;
            // The stored login ID is encrypted, as written by checkErrorCode; a null value leaves
            // regist_id null, which the branches below treat as not yet registered.
            final String crypted_id = SettingsManager.getLoginId(mContext);
            if (crypted_id != null) {
                regist_id = KslCipherSystem.decryptAuOneId(crypted_id);
            }
            if (account.length == 0) {   //googleIDが本体にない場合、エラー
                //エラーダイアログ表示：googleIDが登録されていないためエラーです
                showContentsErrorDialog(GoogleAccountLoginActivity.ERR_NO_GOOGLEID, null);
            } else {
                // A single account is used if nothing is stored or it matches the stored ID,
                // otherwise the mismatch error shows; with several accounts, the user chooses when
                // nothing is stored, otherwise the stored ID must match one of them.
                if (account.length == 1) {  //アカウントが1件の場合
                    if (regist_id == null) {  //テノリンに未登録
                        //本体から取得したアカウント情報をそのまま使用する
                        account_id = account[0].name;
                    } else {
                        if (regist_id.equals(account[0].name)) {  //テノリン登録アカウントと本体アカウントの一致
                            account_id = account[0].name;
                        } else {
                            //アカウントが一致しないため、エラーダイアログ表示：アカウント一致エラー
                            showContentsErrorDialog(GoogleAccountLoginActivity.ERR_NO_MUTCH, null);
                            return;
                        }
                    }
                } else {  //アカウントが2件以上の場合
                    if (regist_id == null) {  //テノリンに未登録
                        //ダイアログ表示:2件以上のアカウント警告  OK押下によりアカウント選択画面を表示
                       showConfirmManyAccountDialog();
                       // The login continues later through showConfirmManyAccountDialog and
                       // showAccountSelectorDialog, so this path shows no spinner and sends
                       // nothing now.
                       return;
                    } else {
                        // The loop does not stop at a match, but any match equals regist_id, so
                        // account_id ends up as that name whichever element matches.
                        for (int i = 0; i < account.length; i++) {
                            if (regist_id.equals(account[i].name)) {
                                account_id = account[i].name;
                            }
                        }
                        if (account_id == null) {  //アカウント一致しない
                            //アカウントが一致しないため、エラーダイアログ表示：アカウント一致エラー
                            showContentsErrorDialog(GoogleAccountLoginActivity.ERR_NO_MUTCH, null);
                            return;
                        }
                    }
                }
                //ログイン試行中のプログレスを表示
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                final Resources resources = this.getResources();
                final String message = resources.getString(R.string.text_login_attempt);
                progressDialog.setMessage(message);
                //ログインプログレスの中止を無効化
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    
                    @Override
                    public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
                        return false;
                    }
                });
                // Not cancelable, so Back and outside taps cannot dismiss the spinner; the key
                // listener returns false and leaves key handling to the dialog.
                progressDialog.setCancelable(false);
                progressDialog.show();
                //資源公開サーバに暗号化したGoogleIDにてログイン試行
                mLoginId = account_id;
                boolean ret = postGoogleIdServer(account_id, subscriber_id);
                // False means encryption returned null or the version lookup failed; no request
                // started, so the spinner is removed here instead of in the callback.
                if (!ret) {  //送信パラメータエラー
                    //ログインプログレスを非表示にする
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    //ログイン不能のエラーダイアログを表示
                    showContentsErrorDialog(GoogleAccountLoginActivity.ERR_IMPOSSIBLE_LOGIN, null);
                }
            }
        }
    }

    /**
     * 多重アカウントダイアログ表示.
     * <p>多重アカウントダイアログを表示する。</p>
     */
    private void showConfirmManyAccountDialog() {
        
        //ダイアログ作成・表示
        final AlertDialog.Builder selectDialogBuilder = new AlertDialog.Builder(this);
        //表示言語を設定
        final Resources resources = getResources();
        final String message = resources.getString(R.string.text_accounts_notice);
        final String buttonYes = resources.getString(R.string.text_ok);
        
        selectDialogBuilder.setMessage(message);
        // OK moves on to the account chooser; Back cancels, since the builder is cancelable by
        // default, and the cancel listener closes the activity with no login.
        selectDialogBuilder.setPositiveButton(buttonYes,
                new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                showAccountSelectorDialog();
            }
        });
        selectDialogBuilder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        GoogleAccountLoginActivity.this.finish();
                    }
                });
        final AlertDialog alertDialog = selectDialogBuilder.create();
        alertDialog.show();
    }
    
    /**
     * アカウント選択ダイアログ表示.
     * <p>アカウント選択ダイアログを表示する。</p>
     */
    private void showAccountSelectorDialog() {
        final TelephonyManager tm;
        tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The subscriber ID and account list are read again here rather than passed in, so the
        // chooser lists the accounts present when it opens.
        final String subscriber_id = tm.getSubscriberId();
        final Account[] account = AccountManager.get(mContext).getAccountsByType("com.google");   
        // dialog_item keeps the names in the order AccountManager returned, so the index from a
        // tap picks the matching name.
        final String[] dialog_item = new String[account.length];
        
        //アカウント情報格納
        for (int i = 0; i < account.length; i++) {
            dialog_item[i] = new String(account[i].name); 
        }

        //アカウント選択ダイアログを表示
        //表示言語を設定
        final Resources resources = mContext.getResources();
        final String title = resources.getString(R.string.text_account_select);
        //選択ダイアログ作成・表示
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        
        builder.setItems(dialog_item, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {

                // No stored-ID check is needed, since this chooser is reached only when regist_id
                // was null; on success checkErrorCode stores the pick.
                final String id = dialog_item[which]; 
                //ログイン試行中のプログレスを表示
                progressDialog = new ProgressDialog(mContext);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                final Resources res = GoogleAccountLoginActivity.this.getResources();
                final String message = res.getString(R.string.text_login_attempt);
                progressDialog.setMessage(message);
                //ログインプログレスの中止を無効化
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    
                    @Override
                    public boolean onKey(final DialogInterface d, final int keyCode, final KeyEvent event) {
                        return false;
                    }
                });
                progressDialog.setCancelable(false);
                progressDialog.show();
                //資源公開サーバに暗号化したGoogleIDにてログイン試行
                mLoginId = id;
                final boolean ret = postGoogleIdServer(id, subscriber_id);

                if (!ret) {  //送信パラメータエラー
                    //ログインプログレスを非表示にする
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    //ログイン不能のエラーダイアログを表示
                    showContentsErrorDialog(GoogleAccountLoginActivity.ERR_IMPOSSIBLE_LOGIN, null);
                }
            }
        });

        // Cancelling the chooser finishes the activity without a result, as the error dialogs do.
        builder.setCancelable(true);
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        GoogleAccountLoginActivity.this.finish();
                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.setInverseBackgroundForced(true);
        dialog.show();
    }
}
