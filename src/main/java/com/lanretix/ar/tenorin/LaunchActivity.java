/*
 * Shows the app's top menu, but first checks in onCreate for a mounted SD card, a supported model
 * and a ready SIM. If any check fails, a dialog is shown that finishes the activity. When all
 * checks pass, it handles a launch URI carrying a six-character contentid, stores a first-run time
 * and sends analytics. Menu taps open the play viewer, the market, the downloaded-data list or the
 * how-to screen. Market and list need a stored login; otherwise the login screen is started for a
 * result, and onActivityResult opens the target page after a successful login. onResume and
 * onPause pair up the registration of an SD-eject receiver.
 */
package com.lanretix.ar.tenorin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanretix.ar.satch.satchviewer.global.GAManager2;
import com.lanretix.ar.tenorin.util.ExternalStorageCheck;
import com.lanretix.ar.tenorin.util.Log;
import com.lanretix.ar.tenorin.util.SdStatusReceiver;
import com.lanretix.ar.tenorin.util.SettingsManager;
import com.lanretix.ar.tenorin.util.ShowCommonDialog;
import com.lanretix.ar.tenorin.util.Util;

import java.util.ArrayList;
import java.util.List;

public class LaunchActivity extends Activity {

	/**
	 * Request codes for startActivityForResult; onActivityResult maps each one to the page opened
	 * after a successful login. Code 1 comes from startDataList and opens DataListActivity, and
	 * code 4 comes from StartChkParam.
	 */
	public static final int LOGIN_TRY_TO_MARKET		 = 1;
	public static final int LOGIN_TRY_TO_PLAYVIEW	 = 3;
	public static final int LOGIN_TRY_TO_DATALIST	 = 2;
	public static final int LOGIN_TRY_DIRECT_LIST	 = 4;

	public static final int PLAY_VIEW_PAGE 		 	 = 1;
	public static final int DATA_LIST_PAGE		 	 = 3;
	/**
	 * DATA_MARKET_PAGE is the request code in startDataMarket. Its value 2 equals
	 * LOGIN_TRY_TO_DATALIST, so a successful login returns through that case to
	 * DataMarketActivity.
	 */
	public static final int DATA_MARKET_PAGE		 = 2;
	public static final int DATA_MARKET_PAGE_BROWSER = 4;

	/**
	 * Menu.FIRST is 1, so the single options item has ID 2.
	 */
	private static final int MENU_ID_MENU1 = Menu.FIRST + 1;

	/**
	 * Request code for the play viewer. onActivityResult has no case for 0, so an OK result from
	 * the viewer opens nothing further.
	 */
	protected static final int TRY_TO_PLAYVIEW 		= 0;
	
	public static final String PARAM_CONTENTID = "start_content_id";
    /**
     * getParamData looks for this key followed by the separator, that is the text contentid=
     * inside the launch URI.
     */
    private static String PARAMATER_CONTENTID = "contentid";
    private static String PARAMATER_SEPARATOR = "=";
    /**
     * Markers returned by getParamData in place of an ID: the size-error marker when the value is
     * not exactly the expected length, and the not-found marker when the key is absent.
     */
    private static String PARAMATER_ERR_SIZE  = "sizeErr";
    private static String PARAMATER_ERR_NOTFOUND = "notFound";
    /**
     * A content ID taken from a launch URI must be exactly this many characters long.
     */
    private static final int CONTENTS_ID_LENGTH = 6;

	/**
	 * Receiver for SD eject broadcasts; non-null only between its registration in onResume and its
	 * removal in onPause.
	 */
	private SdStatusReceiver	 sdReceiver = null;
	/**
	 * Set false in onCreate and true by rerocateLayout, so the display metrics are logged at most
	 * once per activity instance.
	 */
	private boolean mRerocated;

	/* SDカード認識状態 */
	private boolean				isInsertMicroSd = false;

    // 設定用
	/** SDカード未挿入エラーパターン */
    private final int ERROR_DIALOG_TYPE_NO_SD = 1;
	/** SIM未挿入エラーパターン */
    private final int ERROR_DIALOG_TYPE_SIM_NOT_READY = 2;
    /** 未サポートエラーパターン */
    private final int ERROR_DIALOG_TYPE_UNSUPPORTED_TERMINAL = 3;

    /** ミリ秒/日 */
    private static final long MSEC_DAY	= 1000 * 60 * 60 * 24;

    /**
     * Builds the four-row menu, then runs the start-up checks in a fixed order: SD card, model,
     * SIM. Only the first failure shows a dialog. Launch-URI handling, the init time and analytics
     * run only when all three checks pass.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tenotin_launch);

        Log.d("model:" + android.os.Build.MODEL);

        ListView listMenu = (ListView) findViewById(R.id.tenorin_menuList);

        // Labels come from string resources. The click handler matches the tapped row by its
        // label, not its index, so reordering this array still routes correctly as long as the
        // four labels differ.
        final String[] items = {
                getString(R.string.text_palm_cognition),
                getString(R.string.text_market),
                getString(R.string.text_downloaded_data),
                getString(R.string.text_how_to_use)
        };

        List<String> sampleList = new ArrayList<String>();

        for(int i = 0; i < items.length; i ++)
        {
            sampleList.add(items[i]);
        }


        // Rows are inflated from tenorin_menulist_item, and each row shows one label.
        SettingAdapter adapter = new SettingAdapter(this, R.layout.tenorin_menulist_item, sampleList);
        listMenu.setAdapter(adapter);
        listMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {// リスト内アイテムのクリック
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(items[position].equals(getString(R.string.text_palm_cognition)))
                {
                    startPlayView();
                }else if(items[position].equals(getString(R.string.text_market))){
                    startDataMarket();
                }else if(items[position].equals(getString(R.string.text_downloaded_data))){
                    startDataList();
                }else if(items[position].equals(getString(R.string.text_how_to_use))){
                    startTutorial();
                }
            }
        });

		mRerocated = false;
		//SDカードのあるなしチェックと、未挿入時のエラーダイアログを表示
		if (!ExternalStorageCheck.isMountedSd()) {
			// No SD card: shows the no-SD dialog and sets isInsertMicroSd, which makes the next
			// onResume skip its SD check and receiver registration; onPause clears the flag again.
			setStartErrorDialog();
			isInsertMicroSd = true;
		} else if (android.os.Build.MODEL.equals("IS12M")) {
			// The IS12M model is refused with the unsupported-terminal dialog.
			setStartErrorDialog(ERROR_DIALOG_TYPE_UNSUPPORTED_TERMINAL);
		} else if (!Util.checkSimCard(this)) {
			// When Util.checkSimCard returns false, the SIM-not-ready dialog is shown.
			setStartErrorDialog(ERROR_DIALOG_TYPE_SIM_NOT_READY);
		} else {
		
			// Handles a launch URI first; this may start another activity on top of this menu.
			StartChkParam(getIntent());

		    //初期時間が保存されていなければ設定する
		    if( SettingsManager.getTenorinInitTime(this) == 0 ) {
		    	//30日前として設定
		    	int Days = 30;
		    	// MSEC_DAY is 86,400,000 ms, and times 30 that gives 2,592,000,000 ms. Because
		    	// MSEC_DAY is long, the product does not overflow int, so the stored time is now
		    	// minus 30 days. A stored 0 means no time has been saved yet.
		    	long inittime = System.currentTimeMillis() - MSEC_DAY * Days;
	    		SettingsManager.setTenorinInitTime(this, inittime);
		    }

			((GAManager2)getApplication()).setContext(this);
			((GAManager2)getApplication()).sendView("/Tenorin_Top");
			((GAManager2)getApplication()).sendEvent(GAManager2.Action.INFO);

		}


    }

	@Override
   public void onDestroy() {
       super.onDestroy();
   }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
		// Runs on the first focus change of each instance; later calls find mRerocated true.
		if(mRerocated == false) {
			rerocateLayout();
		}
	}

    // 設定アダプタ
    private class SettingAdapter extends ArrayAdapter<String> {

        private Context _context;
        private int _textViewResourceId;
        private List<String> _items;
        private LayoutInflater _inflater;

        /**
         * Keeps the same list the base adapter holds, so getView reads labels from it by position.
         */
        public SettingAdapter(Context context, int textViewResourceId, List<String> items) {
            super(context, textViewResourceId, items);
            _context = context;
            _textViewResourceId = textViewResourceId;
            _items = items;
            _inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            // Reuses a recycled row when the list offers one and inflates a new row only
            // otherwise.
            if (null != convertView) {
                view = convertView;
            } else {
                view = _inflater.inflate(_textViewResourceId, null);
            }

            String item = _items.get(position);

            TextView text1 = (TextView) view.findViewById(R.id.TextView_tenorin_menuList);
            text1.setText(item);

            return view;

        }
    }

	// メニュー　トップへ
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
	    menu.add(Menu.NONE, MENU_ID_MENU1, Menu.NONE, "トップへ");
	    menu.findItem(MENU_ID_MENU1).setIcon(R.drawable.ic_menu_home_stt);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
	    switch (item.getItemId()) {
	        // Selecting it finishes this activity, returning to whatever lies beneath it.
	        case MENU_ID_MENU1:
	        	finish();
	            return true;
	    }
	    return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
	    // 戻るキーは特別な処理をせずそのまま渡す
		if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			e.getAction();
	    }
	    return super.dispatchKeyEvent(e);
	}

	/**
	 * Logs the default display's density and size. It changes no layout; its only lasting effect
	 * is setting mRerocated.
	 */
	private void rerocateLayout() {

		WindowManager wm = getWindowManager();
	    Display display = wm.getDefaultDisplay();
	    DisplayMetrics met = new DisplayMetrics();
		display.getMetrics(met);

		Log.v("<LOGER>dens:" + met.density);
		Log.v("<LOGER>densdpi:" + met.densityDpi);
		Log.v("<LOGER>scaledens:" + met.scaledDensity);
		Log.v("<LOGER>width:" + met.widthPixels);
		Log.v("<LOGER>xdpi:" + met.xdpi);
		Log.v("<LOGER>ydpi:" + met.ydpi);
		Log.v("<LOGER>disp-height:" + display.getHeight());
		Log.v("<LOGER>disp-width:" + display.getWidth());

		mRerocated = true;
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log.v("resultCode:"+ resultCode);

        // Only RESULT_OK routes to a page. RESULT_CANCELED does nothing, and any other code, for
        // example RESULT_FIRST_USER from a child, finishes this activity.
        if (resultCode == RESULT_OK) {
        	Log.v("requestCode:"+ requestCode);
            // 返り結果コードがOKの場合
            switch (requestCode) {
                // Request code 1, sent by startDataList, opens the downloaded-data list after
                // login.
                case LOGIN_TRY_TO_MARKET:
                {
                    Intent intent_to_market = new Intent(this, DataListActivity.class);
                    startActivity(intent_to_market);
                    break;

                }
                // Request code 2, sent by startDataMarket as DATA_MARKET_PAGE, opens the market.
                case LOGIN_TRY_TO_DATALIST:
                {
                    Intent intent_to_datalist= new Intent(this, DataMarketActivity.class);
                    startActivity(intent_to_datalist);
                    break;
                }
                case LOGIN_TRY_TO_PLAYVIEW:
                {
        			Intent intent_to_playview = new Intent();
        			intent_to_playview.setClassName(this, "SatchMainActivity");
        			// Same front.html URI that startPlayView sets.
        			intent_to_playview.setData(Uri.parse("file:///android_asset/html/tenorin/front.html"));
        			startActivity(intent_to_playview);
                    break;
                }
                // Code 4 comes from StartChkParam. The login screen's result intent carries the
                // content ID under INTENT_PARAM_ID, and it is passed on to the market as
                // contentID.
                case LOGIN_TRY_DIRECT_LIST:
                {
        			Intent intent_to_direct = new Intent(this, DataMarketActivity.class);
        			String content_id = data.getStringExtra(GoogleAccountLoginActivity.INTENT_PARAM_ID);
        			intent_to_direct.putExtra("contentID", content_id);
        			startActivity(intent_to_direct);
                    break;
                }
                default:
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
			//	ユーザーによって処理がキャンセルされました
        } else {
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skipped when onCreate has just found no SD card.
        if(isInsertMicroSd == false) {
			//SDカードがない場合はメッセージボックスを表示
		    if(!ExternalStorageCheck.isMountedSdWithPopup(this)) {
		    }
			//ステータスレシーバの設定
			else {
		        // Registers for ACTION_MEDIA_EJECT. The file data scheme is needed because media
		        // broadcasts carry a file URI, and a filter without a scheme would not match them.
		        sdReceiver = new SdStatusReceiver();
		        IntentFilter sdStatusFilter = new IntentFilter();
		        sdStatusFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		        sdStatusFilter.addDataScheme("file");
		        registerReceiver(sdReceiver, sdStatusFilter);
			}
        }
    }

    @Override
	protected void onPause() {
		super.onPause();
		//pause処理
		isInsertMicroSd = false;

		//プログレスバーを閉じる
		ShowCommonDialog.deleteProgressDialog();
		// Clearing the field after unregistering lets a later onPause skip this step when onResume
		// registered nothing.
		if(sdReceiver != null) {
			this.unregisterReceiver(sdReceiver);
			sdReceiver = null;
		}
	}

	/***************************************/
    /*  SDカード未挿入エラーメッセージ表示 */
	/**************************************
	 * SDカード未挿入エラーメッセージ表示
	 * <p>
	 * SDカードが未挿入時のエラーメッセージボックスを表示し、Activityを終了させます。
	 * <p>
	 * **************************************/
	private void setStartErrorDialog() {
		setStartErrorDialog(ERROR_DIALOG_TYPE_NO_SD);
	}

	/******************************************************/
    /*  起動エラーメッセージ表示 */
	/******************************************************
	 * 起動エラーメッセージ表示
	 * <p>
	 * ダイアログを表示して、Activityを終了させます。
	 * <p>
     * @param errorType	ダイアログのエラーパターン
	 * ******************************************************/
	private void setStartErrorDialog(int errorType) {
		AlertDialog.Builder addDialogBuilder = new AlertDialog.Builder(this);
		Resources resources = getResources();
		// An unknown errorType leaves the message empty, but the dialog is still shown with its OK
		// button.
		String messageLoading = "";
		if (errorType == ERROR_DIALOG_TYPE_NO_SD) {
			messageLoading = resources.getString(R.string.text_error_no_microsd);
		} else if (errorType == ERROR_DIALOG_TYPE_SIM_NOT_READY) {
			messageLoading = resources.getString(R.string.text_error_not_ready_sim);
		} else if (errorType == ERROR_DIALOG_TYPE_UNSUPPORTED_TERMINAL) {
			messageLoading = resources.getString(R.string.text_error_unsupported);
		}
		String buttonLoading = resources.getString(R.string.text_ok);

		addDialogBuilder.setMessage(messageLoading);
		// OK closes the whole activity, not just the dialog.
		addDialogBuilder.setPositiveButton(buttonLoading, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface oDialog, int iAction) {
				finish();
			}
		});
		AlertDialog alertDialog = addDialogBuilder.create();
		// Key handling while the dialog is up; returning true consumes the key.
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean eventDelegateFlg = false;
				// Back finishes the activity on the down event and is consumed on both down and
				// up, so it does not merely dismiss the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						finish();
					}
					eventDelegateFlg = true;
				} else if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (android.os.Build.MODEL.equals("ISW11SC") && (keyCode == KeyEvent.KEYCODE_MENU))) {
					// Search, and Menu on the ISW11SC model, are swallowed so they have no effect
					// while the dialog is shown.
					eventDelegateFlg = true;
				}
				return eventDelegateFlg;
			}
		});
		alertDialog.show();

	}
	/***************************************************/
	/* 天の輪を始める */
	/*****************************************************
	 * 天の輪を始める
	 * <p>
	 * 天の輪を始める処理。
	 * <p>
	 *****************************************************/
    private void startPlayView() {

		// The progress dialog stays up until onPause closes it, once the viewer comes to the
		// front.
		ShowCommonDialog.loadProgressDialog(this, null);

		Intent intent_to_playview = new Intent("android.intent.action.VIEW");
		// Targets the viewer by its full class name, with the bundled tenorin front page as data;
		// its result comes back with request code 0.
		intent_to_playview.setClassName(getApplicationContext(), "com.lanretix.ar.satch.satchviewer.SatchMainActivity");
		intent_to_playview.setData(Uri.parse("file:///android_asset/html/tenorin/front.html"));
		startActivityForResult(intent_to_playview, TRY_TO_PLAYVIEW);
		((GAManager2)getApplication()).setContext(this);
		((GAManager2)getApplication()).sendView("/Tenorin_Start");
		((GAManager2)getApplication()).sendEvent(GAManager2.Action.INFO);

    }
	/***************************************************/
	/* チュートリアルを始める */
	/*****************************************************
	 * チュートリアルを始める
	 * <p>
	 * チュートリアルを始める処理。
	 * <p>
	 *****************************************************/
    private void startTutorial() {

		Intent intent_to_tutorial = new Intent("android.intent.action.VIEW");
		// Opened with startActivity, so no result comes back from it.
		intent_to_tutorial.setClass(getApplicationContext(), HowToActivity.class);
		startActivity(intent_to_tutorial);

		((GAManager2)getApplication()).setContext(this);
		((GAManager2)getApplication()).sendView("/Tenorin_Usage");
		((GAManager2)getApplication()).sendEvent(GAManager2.Action.INFO);
    }
	/***************************************************/
	/* データリストを始める */
	/*****************************************************
	 * データリストを始める
	 * <p>
	 * データリストを始める処理。
	 * <p>
	 *****************************************************/
    private void startDataList() {
		//ログインしているかチェックし、未ログインの場合ログインページを表示
		if(transChkParam()) {
			//ログイン済みなので、データリストを表示
			Intent intent_to_datalist= new Intent(this, DataListActivity.class);
			startActivity(intent_to_datalist);
		} else {
			Intent intent_to_login = new Intent(this, GoogleAccountLoginActivity.class);
			// Request code 1 makes onActivityResult open DataListActivity after a successful
			// login.
			startActivityForResult(intent_to_login, LOGIN_TRY_TO_MARKET);
		}
		((GAManager2)getApplication()).setContext(this);
		((GAManager2)getApplication()).sendView("/Tenorin_Data");
		((GAManager2)getApplication()).sendEvent(GAManager2.Action.INFO);
    }
	/***************************************************/
	/* データマーケットを始める */
	/*****************************************************
	 * データマーケットを始める
	 * <p>
	 * データマーケットを始める処理。
	 * <p>
	 *****************************************************/
    private void startDataMarket() {

		//ログインしているかチェックし、未ログインの場合ログインページを表示
		if(transChkParam()) {
			//ログイン済みなので、データマーケットを表示
			Intent intent_to_market = new Intent(this, DataMarketActivity.class);
			startActivity(intent_to_market);
		} else {
			Intent intent_to_login = new Intent(this, GoogleAccountLoginActivity.class);
			// Request code 2 makes onActivityResult open DataMarketActivity after a successful
			// login.
			startActivityForResult(intent_to_login, DATA_MARKET_PAGE);
		}

		((GAManager2)getApplication()).setContext(this);
		((GAManager2)getApplication()).sendView("/Tenorin_Market");
		((GAManager2)getApplication()).sendEvent(GAManager2.Action.INFO);
    }

    /***************************************************/
	/* QRコードパラメータ解析　                         */
    /***************************************************
     * QRコードパラメータ解析
     * <p>
     * @param param
     * @param find
     * @param size
     * @return
     * <p>
     ****************************************************/
    private String getParamData(String param, String find, int size) {

        // Worked example: for a param ending in contentid=123456&x, with find contentid and size
        // 6, start moves just past the equals sign. The scan stops at the & six characters on, end
        // minus start is 6, and 123456 is returned.
        String returnData = PARAMATER_ERR_NOTFOUND;

        // Only the first occurrence of key= is used.
        int start = param.indexOf(find + PARAMATER_SEPARATOR);
        int end = param.length();

        if(start != -1)
        {
            // パラメータが読み飛ばすための値セット
            start += find.length() + PARAMATER_SEPARATOR.length();
            char paramChar[] = param.toCharArray();

            // Scans until a slash or ampersand ends the value or the string ends.
            for(int i = start; i < end; i++)
            {
                // Stops once more than size characters have passed without a terminator; end then
                // stays at the string length.
                if((i - start) > size) {
                    // サイズエラー
                    returnData = PARAMATER_ERR_SIZE;
                    break;
                }

                // パラメータ終了
                if((paramChar[i] == '/') || (paramChar[i] == '&'))
                {
                    end = i;
                    break;
                }
            }

            // Any length other than size, shorter or longer, gives the size-error marker. For
            // example, contentid=12345 has length 5 and gives sizeErr.
            if((end - start) != size) {
                // サイズエラー
                returnData = PARAMATER_ERR_SIZE;
                return returnData;
            }else{
                returnData = param.substring(start, end);
            }
        }else{
            return returnData;
        }
        return returnData;
    }

	/***************************************************/
	/* パラメータをチェックして遷移　　      　　　　   */
	/*****************************************************
	 * QRコードから起動されたパラメータをチェックして該当ページへ遷移
	 * <p>
	 * QRコードから起動されたパラメータをチェックして該当ページへ遷移
	 * <p>
	 * @param	intent 呼び出しインテント
	 *****************************************************/
    private void StartChkParam(Intent intent)
    {
		// A plain launcher start (ACTION_MAIN) skips URI handling; any other action that carries a
		// data URI is parsed.
		if( !Intent.ACTION_MAIN.equals(intent.getAction()) )
		{
			//メイン起動以外ならば、パラメータをチェックする
			Uri uri = intent.getData();
			if( uri != null )
			{
				String param = uri.toString();
				// コンテンツID抜き取り
				String content_id = getParamData(param, PARAMATER_CONTENTID, CONTENTS_ID_LENGTH);
				// The not-found marker means the URI has no contentid key, and then nothing is
				// opened.
				if(content_id.equals(PARAMATER_ERR_NOTFOUND) == false)
				{
				    // Only the session ID is checked here, while transChkParam also needs a login
				    // ID.
				    String sessionid = SettingsManager.getSessionId(this);
				    //ログイン状態のチェック
				    if(sessionid != null)
				    {
					//ログイン済みならば、ログインせず直接データマーケットに飛ばす
					Intent start_intent = new Intent(this, DataMarketActivity.class);
					// The market receives the ID under the contentID extra, the same key used
					// after a direct-list login.
					start_intent.putExtra("contentID", content_id);
					startActivity(start_intent);
				    }
				    else
				    {
					//未ログインなので、コンテンツIDを渡してログイン画面を表示する
					Intent start_intent = new Intent(this, GoogleAccountLoginActivity.class);
					start_intent.putExtra(GoogleAccountLoginActivity.INTENT_PARAM_ID, content_id);
					// Login returns with request code 4, and onActivityResult then reads the ID
					// back from the result.
					startActivityForResult(start_intent, LOGIN_TRY_DIRECT_LIST);
				    }
				}
			}
		}


    }

	/***************************************************/
	/* ログイン状態のチェック　　    　　　　   */
	/*****************************************************
	 * ログイン状態のチェック
	 * <p>
	 * ログインIDとセッションIDが存在しているかチェック
	 * <p>
	 * @return	存在している場合にtrue
	 *****************************************************/
	private boolean transChkParam() {
		String loginid = SettingsManager.getLoginId(this);
		String sessionid = SettingsManager.getSessionId(this);

		// Both IDs must be present. An empty string still counts as present, since only null is
		// tested.
		boolean IsLogin = (loginid !=null) && (sessionid != null);

		return IsLogin;
	}

}
