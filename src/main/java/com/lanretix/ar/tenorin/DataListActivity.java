/*
 * Shows a list of preset and downloaded content items, lets the user select, delete or play one,
 * and handles logout. onCreate fills the list with presets and then posts the session id, category
 * and language to the content server. The reply's error code decides whether parsed items are
 * appended, an error dialog appears or login restarts. Broadcasts carrying an item index drive
 * selection, deletion and playback; their receiver is registered in onResume and removed in
 * onPause. Deletion runs on a worker thread holding the lock on mDataList, and list changes end by
 * pruning items whose zip is missing or empty and installing a fresh adapter.
 */
package com.lanretix.ar.tenorin;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretix.ar.tenorin.parser.CheckErrorXmlParser;
import com.lanretix.ar.tenorin.parser.DownLoadedListXmlParser;
import com.lanretix.ar.tenorin.util.AbstractContentDownloadTask;
import com.lanretix.ar.tenorin.util.ContentDownloadStringTask;
import com.lanretix.ar.tenorin.util.ExternalStorageCheck;
import com.lanretix.ar.tenorin.util.KslCipherSystem;
import com.lanretix.ar.tenorin.util.PathDefines;
import com.lanretix.ar.tenorin.util.SdStatusReceiver;
import com.lanretix.ar.tenorin.util.SettingsManager;
import com.lanretix.ar.tenorin.util.ShowCommonDialog;
import com.lanretix.ar.tenorin.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

/**
 * Activity that handles DataListView.
 */
public class DataListActivity extends ListActivity 
{
	//リトライ
	private static final int RETRY_LOGIN = 1;
	
	//データの設定を確認時用アクション。
	public static final String ACTION_SET_DATA = "com.lanretix.ar.tenorin.action.SHOW_SET_DATA";
	//データの削除を確認時用アクション。
	public static final String ACTION_DELETE_DATA = "com.lanretix.ar.tenorin.action.SHOW_DELETE_DATA";
	//データの再生を確認時用アクション。
	public static final String ACTION_PLAY_DATA = "com.lanretix.ar.tenorin.action.SHOW_PLAY_DATA";
	//インデクス情報のキーワード
	public static final String EXTRA_DATA_INDEX = "data_index";
	//SATCH画面の再生用アクティビティ名。
	protected static final String SATCHVIEWER_MAIN_ACTIVITY = "com.lanretix.ar.satch.satchviewer.SatchMainActivity";
	
	//TextView ログインID表示部
	private TextView mLoginIdTextView;
	
	//View ログアウト用
	private ImageView mLogOutView;
	
	//TextView ホームボタン用
	private TextView mBackHomeButton;
	
	//Handler
	private Handler mHandler = new Handler();
	
	//データリスト
	private List<DataListItem> mDataList;
	//SD状態確認用のレシーバ。
	private SdStatusReceiver sdReceiver = null;
	
	//データ削除時の進捗ダイアログ
	ProgressDialog mDeleteProgressDialog;
	
	//データリスト用アダプタ
	DataListAdapter adapter = null;
	
	/**
	 * The order matters: the views must exist before setAccountId and the listeners touch them,
	 * and the list and adapter must exist before the download callback can append to them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datalist);
		
		//ID Login情報
		mLoginIdTextView = (TextView)findViewById(R.id.login_id_textview);
		// Runs after mLoginIdTextView is looked up, since it writes into that view.
		setAccountId();
		
		//ログアウト
		mLogOutView = (ImageView)findViewById(R.id.logout_button);
		mLogOutView.setOnClickListener(mLogoutClickListener);
		
		//indexボタン
        mBackHomeButton = (TextView)findViewById(R.id.home_button);
        mBackHomeButton.setOnClickListener(mBackHomeClickListener);
        
		// Fills mDataList with presets and sets the adapter first, because setDataList later
		// appends to this list and releases this adapter.
		initDatalist();
		downloadDataList();
	}
	
	/**
	 * ログインIDを設定するメソッド。
	 */
	private void setAccountId()
	{
		// The stored login id is encrypted; when decryption yields null only the bare " ID:" label
		// is shown and focus is not requested.
		String crypted_id = SettingsManager.getLoginId(this.getBaseContext());
		String account_id = KslCipherSystem.decryptAuOneId(crypted_id);
		if( account_id == null ){
			mLoginIdTextView.setText(" ID:");
		}else
		{
			mLoginIdTextView.setText(" ID:"+account_id);
			mLoginIdTextView.requestFocus();
		}	
	}
	
	/* (非 Javadoc)
	 * @see android.app.ListActivity#onResume()
	 */
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Without a mounted SD card this returns before either receiver is registered, leaving
		// sdReceiver null so onPause skips both unregister calls.
		boolean hasSdCard = ExternalStorageCheck.isMountedSdWithPopup(this);
		if (! hasSdCard) return;
		
		//データの設定を確認時用アクション。データの削除を確認時用アクション。データの再生用アクション。
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_SET_DATA);
		intentFilter.addAction(ACTION_DELETE_DATA);
		intentFilter.addAction(ACTION_PLAY_DATA);
		registerReceiver(mSetDeleteReceiver, intentFilter);
		
		sdReceiver = new SdStatusReceiver();
		IntentFilter sdStatusFilter = new IntentFilter();
		sdStatusFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// The "file" data scheme is needed because media eject broadcasts carry a file URI, and a
		// filter with no data scheme would not match them.
		sdStatusFilter.addDataScheme("file");

		registerReceiver(sdReceiver, sdStatusFilter);
	}
	
	/* (非 Javadoc)
	 * @see android.app.ListActivity#onPause()
	 */
	@Override
    protected void onPause() 
    {
		super.onPause();
		//レシーバはonResumeで両方まとめて登録される。
		if(sdReceiver != null)
		{
			unregisterReceiver(mSetDeleteReceiver);
			unregisterReceiver(sdReceiver);
			// Clearing the field means a second onPause without an onResume in between will not
			// unregister the receivers again, which Android rejects with an exception.
			sdReceiver = null;
		}
	}
	
	/* (非 Javadoc)
	 * @see android.app.ListActivity#onDestroy()
	 */
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        // A null adapter here is also what the download callback checks to detect that the
        // activity has been destroyed.
        if(adapter != null)
        {
        	adapter.ReleaseBitmap();
        	adapter = null;
        }
    }
	
	/**
	 * プリセットデータを設定するメソッド。
	 */
	private void initDatalist() 
	{
		// The list starts with presets only; server items are appended later by setDataList.
		mDataList = new ArrayList<DataListItem>();
		List<DataListItem> presetDataList = Util.getPresetDataList(this);
		mDataList.addAll(presetDataList);
		adapter = new DataListAdapter(this, mDataList );
		setListAdapter(adapter);
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		com.lanretix.ar.tenorin.util.Log.v("resultCode:"+resultCode);
		// Any result other than RESULT_OK closes the screen, whatever the request code, so a
		// cancelled retry login ends the activity.
		if (resultCode == RESULT_OK) 
		{
			com.lanretix.ar.tenorin.util.Log.v("requestCode:"+requestCode);
			switch (requestCode) 
			{
				//APIからリトライ用のログイン成功時。
				case RETRY_LOGIN:
					//ダウンロードを開始
					downloadDataList();
					break;
				default:
					break;
			}
		} 
		else
		{
			//ログインをキャンセルした場合は画面を閉じる。
			finish();
		}
	}
	
	private void downloadDataList()
	{
		final String sessionId = SettingsManager.getSessionId(DataListActivity.this);
		String languageInfo;
		// Locale.JAPAN is exactly ja_JP, so a default locale of plain "ja" or "ja_XX" still sends
		// "en".
		if (Locale.JAPAN.equals(Locale.getDefault())){
			languageInfo = "ja";
		}else {
			languageInfo = "en";
		}
		
		// コンテンツ配信サイトに接続してデータ一覧xmlを受け取る処理をセット。
		ContentDownloadStringTask task = new ContentDownloadStringTask(mDLDatalistDownloadCallback);
		AbstractContentDownloadTask.Parameter param = new AbstractContentDownloadTask.Parameter();
		//apiPathを設定。
		param.setContentsUrl( "https://contents.example/api/dl_info.php" );
		param.addPostValue(new BasicNameValuePair("sid", sessionId));
		param.addPostValue(new BasicNameValuePair("category", "all"));
		param.addPostValue(new BasicNameValuePair("lang",languageInfo));
		// The task runs asynchronously; its callback mDLDatalistDownloadCallback closes the
		// progress dialog shown next.
		task.execute(param);
		
		// 取得中の進捗ダイアログを表示。
		ShowCommonDialog.loadProgressDialog(this, task);
		
	}
	
	/**
	 * コンテンツ資料一覧を読み込む処理をセット。
	 */
	private AbstractContentDownloadTask.Callback mDLDatalistDownloadCallback = new AbstractContentDownloadTask.Callback()
	{
		// Null data means the request itself failed and the task's error code picks the dialog;
		// non-null data is XML whose own error code is checked instead.
		public void onFinish(AbstractContentDownloadTask.Result result)
		{
			//リストを取得中進捗ダイアログを閉じる。
			ShowCommonDialog.deleteProgressDialog();
			// The activity was destroyed while the request ran; its window and adapter are gone.
			if (result==null || adapter == null) 
			{
				return;
			}
			if (result.getData() == null)
			{
				switch( result.getErrorCode() ){
	           	//コンテンツ情報の取得失敗時。
				case AbstractContentDownloadTask.Result.REQUEST_TIMEOUT:
					ShowCommonDialog.deadConnecitonDialog(DataListActivity.this);
					break;
				//接続障害。
				case AbstractContentDownloadTask.Result.SERVICE_UNAVAILABLE:
					ShowCommonDialog.crowdedServerDialog(DataListActivity.this);
					break;
				case AbstractContentDownloadTask.Result.OUT_OF_AREA:
					ShowCommonDialog.noServiceDialog(DataListActivity.this);
					break;
					default:
						ShowCommonDialog.connectServerErrorDialog(DataListActivity.this);
						break;
	            }
			}
			//サーバインデックス通信成功したが、内容に問題あり。
			else 
			{
				// Code 0 is success; any code not handled below falls to the generic
				// loading-failed dialog.
				int errorCode = CheckErrorXmlParser.getErrorCode(result.getData());
				switch (errorCode) 
				{
					case 0:
						setDataList(result.getData());
						break;
					//id認証失敗。 
					case 1:
						showCertificationErrorDialog();
						break;
					case 2:
						ShowCommonDialog.maintenanceServerDialog(DataListActivity.this);
						break;
					case 3:
						ShowCommonDialog.deadConnecitonDialog(DataListActivity.this);
						break;
					// Code 7 clears the session and restarts login with RETRY_LOGIN;
					// onActivityResult repeats downloadDataList when that login succeeds.
					case 7:
						//認証エラーの際再度認証ページの表示をする。
						//セッションIDのクリア。
						SettingsManager.setSessionId(DataListActivity.this, null);
						//認証画面の表示
						Intent glLoginIntent =new Intent(DataListActivity.this, GoogleAccountLoginActivity.class);
						startActivityForResult(glLoginIntent,RETRY_LOGIN);
						break;
					default:
						ShowCommonDialog.loadingFailedDialog(DataListActivity.this);
						break;
				}
			}
		}
	};
	
	/**
	 * A null xmlStr appends nothing but still prunes and rebuilds the adapter.
	 */
	private void setDataList( String xmlStr )
	{
		if (xmlStr != null)
		{
			//取得したデータをリストに追加。
			List<DataListItem> dlDataList = DownLoadedListXmlParser.parseMarketDataListXml(xmlStr);
			mDataList.addAll(dlDataList);
		}
		
		removeNoFileData();
		
		// The old adapter's bitmaps are released before it is replaced so they are not left held
		// by an adapter nothing uses.
		adapter.ReleaseBitmap();
		adapter = null;
		adapter = new DataListAdapter(this, mDataList);
		setListAdapter(adapter);
	}
	
	/**
	 * ファイルが存在しないデータをリストから除くメソッド。
	 */
	private void removeNoFileData()
	{
		// Preset items are always kept; a downloaded item is dropped when <dir>/<contentId>.zip is
		// absent or has length 0, so an id "A1" with an empty A1.zip disappears from the list.
		String dir;
		// Items are collected and removed after the loop, since removing from mDataList while
		// iterating it would throw ConcurrentModificationException.
		List<DataListItem> removeItemList = new ArrayList<DataListItem>();
		for( DataListItem item : mDataList )
		{
			dir = PathDefines.getDownloadDataDir( this );
			//プリセットデータ以外。
			if( !item.isPreset() )
			{
				String filename = item.getContentId() + ".zip";
				File contentFile = new File( dir + "/" + filename);
				//ファイルが存在しない場合。
				if( !contentFile.exists() ){
					removeItemList.add( item );
				}
				//ファイルはあるが、サイズが0。
				else if( contentFile.length() == 0 ){
					removeItemList.add( item );
				}
			}
		}
		// Locks on the same list the delete thread holds, so pruning and deletion do not
		// interleave.
		synchronized( mDataList ){
			mDataList.removeAll( removeItemList );
		}
	}
	
	/**
	 * データリストを更新するメソッド。
	 */
	private void updateDataList()
	{
		// Posting to mHandler, created with the activity on the main thread, lets this be called
		// from the delete worker thread while the adapter swap still happens on the UI thread.
		mHandler.post( new Runnable() {
			public void run() 
			{
				//xmlにのっており、画面に表示しているコンテンツ資料にファイル存在しないデータがあれば消す。
				removeNoFileData();
				
				adapter.ReleaseBitmap();
				adapter = null;
				adapter = new DataListAdapter(DataListActivity.this, mDataList );
				setListAdapter(adapter);
			}
		});
	}
	
	/**
	 * データ一覧の設定・削除の確認用Broadcastレシーバー。
	 */
	private final BroadcastReceiver mSetDeleteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			if (action == null)
			{
				return;
			}
			//コンテンツファイルのデータ設定の場合。
			if (action.equals(ACTION_SET_DATA))
			{
				// A missing extra defaults to -1, which isValidIndex rejects.
				int index = intent.getIntExtra( EXTRA_DATA_INDEX, -1 );
				if( !isValidIndex( index ) )
				{
					return;
				}
				setData( index );
			}
			//コンテンツファイルの削除。
			else if( action.equals(ACTION_DELETE_DATA))
			{
				int index = intent.getIntExtra( EXTRA_DATA_INDEX, -1 );
				if( !isValidIndex( index ) )
				{
					return;
				}
				showConfirmDeleteDialog( index );
			}
			//設定中のコンテンツの再生。再生画面へ移動
			else if( action.equals(ACTION_PLAY_DATA))
			{
				// The list screen is closed before the viewer activity is started with the front
				// page asset.
				finish();
				Intent playIntent = new Intent();
				playIntent.setClassName( DataListActivity.this , SATCHVIEWER_MAIN_ACTIVITY );
				playIntent.setData( Uri.parse( "file:///android_asset/html/tenorin/front.html") );
				startActivity( playIntent );
			}
		}
	};
	
	/**
	 * インデクスがデータリストの範囲内かを確認する。
	 * @param index
	 * @return 範囲内ならtrue
	 */
	private boolean isValidIndex( int index )
	{
		// Accepts 0 through size-1; with three items, 0, 1 and 2 pass while -1 and 3 fail.
		return mDataList != null && index >= 0 && index < mDataList.size();
	}
	
	//設定ダイアログ確認
	private void setData( int index )
	{
		// The dialog below reads the item at this index before the posted refresh runs, since both
		// are on the main thread and the post runs only after this method returns.
		DataListItem item = mDataList.get(index);
		//選択コンテンツIDを保存。
		SettingsManager.setCurrentContents( this , item.getContentId() );
		updateDataList();
		
		//設定完了を通知。
		showSetDataFinishedDialog( index );
	}
	
	/**
	 * コンテンツの削除処理。
	 * @param index
	 */
	private void startDeleteData( int index )
	{
		if( !isValidIndex( index ) )
		{
			return;
		}
		// The item, not the index, is captured, and indexOf re-resolves it under the lock; if the
		// item has already gone, indexOf gives -1 and deleteContents returns without deleting.
		final DataListItem deleteItem = mDataList.get( index );
		Thread thread = new Thread(){
			@Override
			public void run(){
				synchronized( mDataList ){
					deleteContents( mDataList.indexOf( deleteItem ) );
				}
			}
		};
		thread.start();
	}
	
	/**
	 * コンテンツの削除実処理。
	 * @param index
	 */
	private void deleteContents( int index )
	{
		// The item is not removed from mDataList here; once its zip is deleted, the refresh at the
		// end drops it through removeNoFileData.
		String contentsDir = PathDefines.getDownloadDataDir(this);
		if( !isValidIndex( index ) )
		{
			return;
		}
		//コンテンツIDを取得。
		String contentId = mDataList.get( index ).getContentId();
		File contentFile = new File( contentsDir + contentId + ".zip" );
		if( contentFile.exists() ){
			contentFile.delete();
		}
		//ライセンスファイル削除。
		String rightsDir = this.getFilesDir().getAbsolutePath();
		// Besides the zip, a file named by the content id in the app's internal files directory is
		// deleted too.
		File rightsFile = new File( rightsDir + "/" + contentId);
		if( rightsFile.exists() ){
			rightsFile.delete();
		}
		//ファイルの数の再設定の計算。
		Util.saveDownloadedDataNum(this);
		//選択されているのが削除されたものだった場合。
		String currentId = SettingsManager.getCurrentContent(this);
		// When the deleted item was the current selection, that selection is cleared so nothing
		// refers to the removed content.
		if(currentId.equals( contentId ) ){
			//コンテンツ選択データを削除。
			SettingsManager.clearCurrentContents( this );
		}
		updateDataList();
	}
	
	/**
	 * 設定完了を通知し、再生するかを尋ねるダイアログを表示する。
	 * 
	 * @param index
	 */
	private void showSetDataFinishedDialog( int index )
	{
		Resources resources = getResources();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		DataListItem item = mDataList.get( index );
		String message = resources.getString( R.string.text_set_contents , item.getContentName() );
		alertDialogBuilder.setMessage( message );
		
		//再生が押された場合。再生画面へ移動
		String play = resources.getString( R.string.text_play );
		alertDialogBuilder.setPositiveButton( play , new DialogInterface.OnClickListener(){
			public void onClick( DialogInterface dialog , int which ) 
			{
				// Choosing play closes the list and opens the viewer activity with the same asset
				// URL as the play broadcast.
				finish();
				//SATCHに飛ぶ処理を入れる。
				Intent intent = new Intent();
				//SATCH再生呼び出し用アクション指定。
				intent.setClassName( DataListActivity.this , SATCHVIEWER_MAIN_ACTIVITY );
				intent.setData( Uri.parse( "file:///android_asset/html/tenorin/front.html") );
				DataListActivity.this.startActivity( intent );
			}
		});
		//閉じるが押された場合。
		String close = resources.getString( R.string.text_close );
		alertDialogBuilder.setNegativeButton( close , new DialogInterface.OnClickListener(){
			public void onClick( DialogInterface dialog , int which ) 
			{		
			}
		});
		alertDialogBuilder.setCancelable( true );
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * 削除するかを尋ねるダイアログを表示する。
	 * 
	 * @param index
	 */
	private void showConfirmDeleteDialog( int index )
	{
		// A final copy of the index for the listener; startDeleteData checks it again because the
		// list may change while the dialog is open.
		final int deleteIndex = index;
		Resources resources = getResources();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		DataListItem item = mDataList.get( index );
		String message = resources.getString( R.string.text_confirm_delete , item.getContentName() );
		alertDialogBuilder.setMessage( message );
		
		//はいが押された場合。
		String yes = resources.getString( R.string.text_yes );
		alertDialogBuilder.setPositiveButton( yes , new DialogInterface.OnClickListener(){
			public void onClick( DialogInterface dialog , int which ) 
			{
				//コンテンツの削除処理。
				startDeleteData( deleteIndex );
			}
		});
		//いいえが押された場合。
		String no = resources.getString( R.string.text_no );
		alertDialogBuilder.setNegativeButton( no , new DialogInterface.OnClickListener(){
			public void onClick( DialogInterface dialog , int which ) 
			{
				//削除しないで何もせずダイアログを閉じる。 
			}
		});
		alertDialogBuilder.setCancelable( true );
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * 再認証を促すダイアログを表示するメソッド。
	 */
	private void showCertificationErrorDialog()
	{
		// OK, cancelling and the search key all lead to logout, so this dialog cannot be left
		// without logging out.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( this );
		Resources resources = getResources();
		String message = resources.getString( R.string.text_certification_error );
		alertDialogBuilder.setMessage( message );
		alertDialogBuilder.setPositiveButton( resources.getString( R.string.text_ok ) , new DialogInterface.OnClickListener(){
			public void onClick( DialogInterface dialog , int which ) 
			{
				//ログアウトの動作にして、ログイン画面に戻る。
				logout();
			}
		});
		alertDialogBuilder.setCancelable( true );
		alertDialogBuilder.setOnCancelListener( new DialogInterface.OnCancelListener(){
			public void onCancel( DialogInterface dialog ) 
			{
				//ログアウトの動作にして、ログイン画面に戻る。
				logout();
			}
		});
		alertDialogBuilder.setOnKeyListener( new DialogInterface.OnKeyListener(){
			public boolean onKey( DialogInterface dialog , int keyCode , KeyEvent event ) 
			{
				// Returning true consumes the key; only the search key and, on one device model,
				// the menu key are consumed, and other keys such as back keep their default
				// handling.
				boolean isKeyProcessing = false;
				/*
				 * 検索キーと、ISW11SCのメニューキー以外は処理しない
				 */
				if( keyCode == KeyEvent.KEYCODE_SEARCH )
				{
					isKeyProcessing = true;
					// Logout runs on key down only, so the matching key up does not call it a
					// second time.
					if( event.getAction() == KeyEvent.ACTION_DOWN )
					{
						logout();
					}
				}
				else if( Build.MODEL.equals( "ISW11SC" ) && keyCode == KeyEvent.KEYCODE_MENU )
				{
					isKeyProcessing = true;
				}
				return isKeyProcessing;
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setInverseBackgroundForced(true);
		alertDialog.show();
	}
	
	/**
	 * ログアウトダイアログを表示するメソッド。
	 */
	private void showConfirmLogoutDialog()
	{
		AlertDialog.Builder selectDialogBuilder = new AlertDialog.Builder(this);
		Resources resources = getResources();
		String message = resources.getString(R.string.text_select_logout);
		String yesText = resources.getString(R.string.text_yes);
		String noText = resources.getString(R.string.text_no);

		selectDialogBuilder.setMessage(message);
		selectDialogBuilder.setPositiveButton(yesText, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						// The confirmed logout path also clears the stored downloaded-data count,
						// which logout() keeps.
						SettingsManager.removeDownloadedDataNumber( DataListActivity.this );
						SettingsManager.removeGoogleId( DataListActivity.this );
						SettingsManager.removeSessionId( DataListActivity.this );
						showLogoutCompletionDialog();
					}
				});
		selectDialogBuilder.setNegativeButton(noText, null);

		AlertDialog alertDialog = selectDialogBuilder.create();
		alertDialog.show();
	}
	
	
	/**
	 * ログアウト完了ダイアログを表示するメソッド。
	 */
	private void showLogoutCompletionDialog()
	{
		AlertDialog.Builder compDialogBuilder = new AlertDialog.Builder(this);
		Resources resources = getResources();
		String message = resources.getString(R.string.text_logout);
		String okText = resources.getString(R.string.text_ok);
		
		compDialogBuilder.setMessage(message);
		compDialogBuilder.setPositiveButton(okText, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// OK returns to LaunchActivity and closes this screen.
				Intent intent = new Intent();
				intent.setClass(DataListActivity.this, LaunchActivity.class);
				startActivity(intent);
				finish();
			}
		});

		AlertDialog alertDialog = compDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * ログアウトに関する処理を行うメソッド。
	 */
	private void logout()
	{
		// Google IDの削除 セッションIDは再取得
		SettingsManager.removeGoogleId(this);
		// Clears the Google id and session but keeps the downloaded-data count, then just finishes
		// without opening another screen.
		SettingsManager.setSessionId(this, null);
		finish();
	}
	
	/**
	 * ログアウトを表す画像のクリックの実処理。
	 */
	private View.OnClickListener mLogoutClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			// The confirmation dialog appears only while a login id is stored; otherwise the click
			// only writes an error log entry.
			if (SettingsManager.getLoginId(DataListActivity.this) != null)
			{
				showConfirmLogoutDialog();
			}
			else
			{
				com.lanretix.ar.tenorin.util.Log.e("Logout Bug");
			}
		}
	};
	
	/**
	 * ホームボタンのクリック処理。画面を閉じる。
	 */
	private View.OnClickListener mBackHomeClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			// Going home simply closes this activity.
			finish();
		}
	};
	
}
