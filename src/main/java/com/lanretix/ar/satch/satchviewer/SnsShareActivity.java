package com.lanretix.ar.satch.satchviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore.Images.Media;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.lanretix.ar.satch.satchviewer.util.ApplicationUtils;
import com.lanretix.ar.satch.satchviewer.util.FileUtil;
import com.lanretix.ar.satch.satchviewer.util.PathDefines;
import com.lanretix.ar.satch.satchviewer.util.PermissionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * This class performs information sharing between Satch and SNS.
 *
 */
public class SnsShareActivity extends Activity implements TextWatcher
{
	private static final int REQUEST_GALLERY = 0;
	private static final int REQUEST_FACEBOOK = 1;
	private static final int REQUEST_TWITTER = 2;
	private static final int REQUEST_MAIL = 3;

	final int HELP_REQUEST = 132;

	private static final int MENU_MAIN = 0;
	private static final int MENU_ID_MENU1 = Menu.FIRST + 1;
	private static final int MENU_ID_MENU2 = Menu.FIRST + 2;

	private static final int TWIT_MAX = 140;
	private String            mPostMessage = new String();
	private int               messageLimit;
	/**
	 * Static, so the value is shared by all instances. onResume always resets it to MENU_MAIN, and
	 * Back in dispatchKeyEvent reads it to choose between leaving and returning to the main
	 * screen.
	 */
	private static int        mMenu = MENU_MAIN;
	private long              mLastResumedTime;
	private String            mImagePath;
	private String            mContentUrl;
	private String            mCallBackURL;
	private String            mTitle;
	private String            mMailHeader;
	private String            mMailBody;
	private String            mTwitterText;
	private String            mFaceBookText;
	private String            mFaceBookAlbumTitle;
	private String            AlertMessage = "";
	private String            mAlertText;
	private Bitmap            mBitmap;
	private String            mViewType;
	private PermissionManager mPermissionManager;
	private boolean           mIsSaveBtnClick = false;

  /**
   * onCreate
   * @param savedInstanceState
   * Store information from the calling Activity. Failing that, finish this Activity.
   */
	@Override
	public void onCreate( Bundle savedInstanceState ) 
	{
		super.onCreate( savedInstanceState );
		
		FacebookSdk.sdkInitialize(getApplicationContext());

	    // Default result for every exit path that is not overwritten later: RESULT_CANCELED with
	    // "result" true. onActivityResult and the "top" menu item replace it.
	    Intent responseIntent = new Intent();
	    responseIntent.putExtra( "result" , true );
	    setResult( RESULT_CANCELED , responseIntent );

		Intent intent = getIntent();
		if ( intent != null )
		{
			Bundle bundle = intent.getExtras();
			mCallBackURL = bundle.getString("url");
			String paramJsonStr = bundle.getString("parameter");

		    if(paramJsonStr != null)
		    {
		    	setupStrings(paramJsonStr);
		    }

			try
			{
				mImagePath = bundle.getString("image");
				
				//コンテンツタイプの取得
				if(bundle.containsKey("type")){
					mViewType = bundle.getString("type");
				}else{
					mViewType = "html";
				}
				
				// optString yields "" for absent keys, so these empty checks cover both a missing
				// "parameter" extra and missing keys inside it. mContentUrl gets no default.
				if(mTitle==null||mTitle.equals("")){
					mTitle = getString(R.string.default_title_name);
				}
				if(mAlertText==null||mAlertText.equals("")){
					// AlertMessage and mAlertText are always assigned together. AlertMessage is
					// the one shown on the main screen.
					AlertMessage=mAlertText = getString(R.string.default_alert_message);
				}
				if(mMailHeader==null||mMailHeader.equals("")){
					mMailHeader = getString(R.string.default_mail_header);
				}
				if(mMailBody==null||mMailBody.equals("")){
					mMailBody = getString(R.string.default_mail_body);
				}
				if(mTwitterText==null||mTwitterText.equals("")){
					mTwitterText = getString(R.string.default_twitter_message);
				}
				if(mFaceBookText==null||mFaceBookText.equals("")){
					mFaceBookText = getString(R.string.default_facebook_message);
				}
				if(mFaceBookAlbumTitle==null||mFaceBookAlbumTitle.equals("")){
					mFaceBookAlbumTitle = getString(R.string.default_facebook_albumtitle);
				}
				// With no "image" extra, mImagePath is null and new File(null) throws
				// NullPointerException, which is caught below and ends the activity.
				File srcFile =new File(mImagePath);
				FileInputStream fis=new FileInputStream(srcFile); 
				// decodeStream returns null for data it cannot decode, leaving mBitmap null while
				// the activity keeps running.
				mBitmap=BitmapFactory.decodeStream(fis);
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			catch (NullPointerException e)
			{
				finish();
			}
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
				finish();
			}
		}
	}

	/**
	 * setupStrings
	 * sets the strings retrieved from the intent
	 * @param jsonStr
	 */
	private void setupStrings(String jsonStr) {
		try {

			// A JSONException leaves the fields as they were. onCreate then fills the null or
			// empty ones with resource defaults.
			JSONObject json= new JSONObject(jsonStr);
			mContentUrl = json.optString("contenturl");
			mTitle = json.optString("title");
			AlertMessage = mAlertText = json.optString("alerttext");
			mMailHeader = json.optString("mailheader");
			mMailBody = json.optString("mailbody");
			mTwitterText = json.optString("twittertext");
			mFaceBookText = json.optString("facebooktext");
			mFaceBookAlbumTitle = json.optString("facebookalbumtitle");


		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * onResume
     * Display the SNS selection screen.
     */
	@Override
	public void onResume()
	{
		super.onResume();

		setScreenContent( MENU_MAIN );
		// Starts the 500 ms window in which dispatchKeyEvent swallows every key, so a key still
		// held from the previous screen does not act here.
		mLastResumedTime = System.currentTimeMillis();
		// Clears the save guard on every resume, so a save that never finished cannot block the
		// Save button permanently.
		mIsSaveBtnClick = false;

	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * dispatchKeyEvent
	 * Branch to handle events triggered by the Back key.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		if (( System.currentTimeMillis() - mLastResumedTime ) < (500))
		{
			return true;
		}

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			// Back acts only on key down, so one press triggers exactly one action.
			if (event.getAction() != KeyEvent.ACTION_DOWN)
			{
				return false;
			}

			switch (mMenu)
			{
				case MENU_MAIN :
				{
					finish();
					return true;
				}
				
				default :
				{
					setScreenContent(MENU_MAIN);
					return true;
				}
			}
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * onActivityResult
	 * Processes the screen or Intent that was running previously.
	 * Switch depending on which screen or Intent was running previously.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{

	    Intent responseIntent ;
		// REQUEST_MAIL is handled for any result code because the mail chooser is not relied on to
		// return RESULT_OK. Other requests are handled only on RESULT_OK.
		if( ( resultCode == RESULT_OK ) || ( requestCode == REQUEST_MAIL ) )
		{
			switch(requestCode)
			{
				case REQUEST_GALLERY :
				{
					//Requests from the image selection screen
					if (resultCode == RESULT_OK)
					{
						try{
							InputStream in = getContentResolver().openInputStream(intent.getData());
							mBitmap = BitmapFactory.decodeStream(in);
							in.close();
						}catch(Exception e){
						}
					}
					break;
				}

				case REQUEST_FACEBOOK :
				{
					//Requests from the Facebook share screen
					if (resultCode == RESULT_OK)
					{
						//send the facebook userid to the webview
						responseIntent = new Intent();
						// The request code is passed back as a string ("1", "2", "3"), matching
						// REQUEST_FACEBOOK, REQUEST_TWITTER and REQUEST_MAIL.
						responseIntent.putExtra( "requestcode", "1" );
						responseIntent.putExtra( "callbackurl" , mCallBackURL );
						responseIntent.putExtra( "facebookuserid" , intent.getStringExtra("facebookuserid"));
						setResult(RESULT_OK, responseIntent);
						
					}
					break;
				}

				case REQUEST_TWITTER :
				{
					//Requests from the Twitter share screen
					if (resultCode == RESULT_OK)
					{
						//send the tweetid to the webview
						responseIntent = new Intent();		
						responseIntent.putExtra( "requestcode", "2" );
						responseIntent.putExtra( "callbackurl" , mCallBackURL );
						responseIntent.putExtra( "tweetid" , intent.getStringExtra("tweetid"));
						responseIntent.putExtra( "twitteruserid" , intent.getStringExtra("twitteruserid"));
						setResult(RESULT_OK, responseIntent);
						
					}
					break;
				}
				case REQUEST_MAIL :
				{
					//Requests from the E-mail share screen
						responseIntent = new Intent();		
						responseIntent.putExtra( "requestcode", "3" );
						responseIntent.putExtra( "callbackurl" , mCallBackURL );
						setResult(RESULT_OK, responseIntent);
						
					break;
				}
				default :
					break;
			}
			// Reached for every handled result, including a gallery pick, so this activity always
			// closes after a successful return.
			finish();
		}
	}
	/**
	 * setScreenContent
	 * Display the screen according to the switched value.
	 */
	private void setScreenContent(int menuId)
	{
		mMenu = menuId;

		switch (menuId)
		{
			case MENU_MAIN :
				setContentView(R.layout.share_sns_main);
				setFirstScreenContent();
				break;

			// 1 is the Twitter post screen opened by the Twitter button. Any other id changes
			// mMenu but leaves the layout as it is.
			case 1:
				setContentView(R.layout.share_post);
				setSecondScreenContent();
				break;

			default :
				break;
		}
	}

	/*
	 * setFirstScreenContent
	 * Display the basic content of the first screen.
	 */
	private void setFirstScreenContent()
	{

		ImageButton twitButton = (ImageButton)findViewById(R.id.imageButtonTwitter);
		ImageView mImage = (ImageView)findViewById(R.id.imageView1);
		TextView alertText = (TextView)findViewById(R.id.textViewAlert);
		mImage.setImageBitmap(mBitmap);
		alertText.setText(AlertMessage);
		//Assign a listener to the Twitter button to set the image to be displayed when pressed.
		twitButton.setOnClickListener(new OnClickListener()
		{
			
			//When the Twitter button is pressed,
			//display the screen to post
			public void onClick(View v)
			{
				setScreenContent(1);
			}
		});
		
		//Assign a listener to the Facebook button to set the image to be displayed when pressed.
		ImageButton facebookButton = (ImageButton)findViewById(R.id.imageButtonFacebook);
		facebookButton.setOnClickListener(new OnClickListener()
		{
			
			//When the Facebook button is pressed,
			//share the picture on Facebook
			public void onClick(View v)
			{
				postToFacebook();
			}
		});

		//Assign a listener to the Mail button to set the image to be displayed when pressed.
		ImageButton mailButton = (ImageButton)findViewById(R.id.imageButtonMail);
		mailButton.setOnClickListener(new OnClickListener()
		{
			//When the Mail button is pressed,
			//request the external storage write permission and share by e-mail
			public void onClick(View v)
			{
				mPermissionManager = new PermissionManager(SnsShareActivity.this);
				// Codes 11 (mail) and 10 (save) must match the branches in
				// onRequestPermissionsResult, which resumes the action after the user grants
				// access.
				if(mPermissionManager.requestWriteExternalStoragePermission(mSettingButtonListener, PermissionManager.REQUEST_WRITE_STORAGE_MAIL)) { // Permission already granted
					savePictureForMail();
				}
			}
		});

		//Assign a listener to the Save button to set the image to be displayed when pressed.
		ImageButton saveButton = (ImageButton)findViewById(R.id.imageButtonSave);
		saveButton.setOnClickListener(new OnClickListener()
		{
			//If save button is clicked while a save is in progress
			//do nothing.
			public void onClick(View v)
			{
				// The guard is cleared by the dialog's OK button, by its cancel listener after a
				// delay, when there is no storage, and by onResume.
				if (mIsSaveBtnClick)
				{
					return;
				}
				//When the Save button is pressed,
                //save the picture
				mIsSaveBtnClick = true;
				//Request the external storage write permission
				mPermissionManager = new PermissionManager(SnsShareActivity.this);
				if(mPermissionManager.requestWriteExternalStoragePermission(mSettingButtonListener, PermissionManager.REQUEST_WRITE_STORAGE_SAVE)) { // Permission already granted
					savePicture();
				}
			}
		});
	}
	
	/*
	 * savePictureForMail
	 * Used when saving pictures to the SD card for email share.
	 */
	void savePictureForMail(){
		String path = PathDefines.getExternalSDCardPath();
		if(path == null){
			Toast.makeText(getApplicationContext(), R.string.sns_error_no_external_storage, Toast.LENGTH_SHORT).show();
		}else{
			// On API 19 and later, use the app-specific directory on the secondary SD card
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// From KitKat on, only the path containing /storage/sdcard1 is redirected, because
				// apps may write to secondary storage only under their own Android/data directory.
				if (path.indexOf("/storage/sdcard1") != -1) {
					path = "/storage/sdcard1/Android/data/" + getPackageName();
				}
			}
		    File dir = new File(path,".satchviewer");
		    if(!dir.exists())
		    {
		        //If there is no folder (will be created in a hidden file).
		        dir.mkdirs();
		    }
		    // Fixed name, so every mail share reuses the same file.
		    File file =new File(dir,"screenshot.jpg");
		    
		    if(!FileUtil.copyFile(mImagePath, file.getPath(), true)){
		    	Toast.makeText(getApplicationContext(), R.string.sns_error_less_external_storage, Toast.LENGTH_SHORT).show();
		    }else{
		    	//The copy succeeded, so send the Intent.
		    	Uri uriImagePath = Uri.parse("file://"+file.getPath());
		    	Intent it = new Intent(Intent.ACTION_SEND);
		    	it.putExtra(Intent.EXTRA_SUBJECT, mMailHeader);
		    	// Body and content URL are joined with one space.
		    	it.putExtra(Intent.EXTRA_TEXT, mMailBody+" "+(mContentUrl == null ? "" : mContentUrl));
		    	Log.e("Share_Mail", uriImagePath.toString());
		    	it.putExtra(Intent.EXTRA_STREAM, uriImagePath);
		    	it.setType("image/jpeg");
		
		    	try {
		    		startActivityForResult(Intent.createChooser(it, getResources().getString(R.string.sns_mail_client_choice)), REQUEST_MAIL);
		    	} catch (ActivityNotFoundException e) {
		    		Toast.makeText(getApplicationContext(), R.string.sns_error_no_mail_client, Toast.LENGTH_LONG).show();
		    	}
		    }				
		}
	}

	/*
	 * savePicture
	 * Used when saving images to the media gallery
	 */
	void savePicture(){
		File folder = PathDefines.getPictureDirectory();
		if(folder != null){
			// 現在時刻の取得を取得
			Calendar cal = Calendar.getInstance();
			// フォーマット指定
			DateFormat format = new SimpleDateFormat("yyyy_MMdd_HHmmss");
			// フォーマット済みの現在日時を取得
			String filename = format.format(cal.getTime());
			// ファイル生成
			File outputFile = new File(folder,filename+".jpg");
			int i=1;
			while(outputFile.exists()){
				//If a file of the same name exists
				//add the suffix.
				outputFile = new File(folder,filename+"_"+i+".jpg");
				i++;
			}
			if(!FileUtil.copyFile(mImagePath, outputFile.getPath(), false)){
				mIsSaveBtnClick = false;
				Toast.makeText(getApplicationContext(), R.string.sns_error_less_external_storage, Toast.LENGTH_SHORT).show();
				return;
			}
			Log.e("TEST", "file output: " + outputFile.getPath());
			// Register the file with the media store.
			Uri fileUri = Uri.fromFile(outputFile);
				ContentValues values = new ContentValues();
				values.put(Media.TITLE, fileUri.getLastPathSegment());
				values.put(Media.DISPLAY_NAME, fileUri.getLastPathSegment());
				values.put(Media.MIME_TYPE, "image/jpeg");
				// Media.DATA holds the absolute path so the gallery entry points at the copied
				// file. From Android 10 on the media store sets the path itself and refuses it.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					values.put(Media.DATA, fileUri.getPath());
				}
				values.put(Media.DATE_TAKEN, System.currentTimeMillis());
				ContentResolver resolver = getContentResolver();
				resolver.insert(Media.EXTERNAL_CONTENT_URI, values);


			// Display a dialog when saving has been completed		
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			String fileName = outputFile.getName();
			ad.setMessage(getString(R.string.sns_save_picture)+fileName).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

		        public void onClick(DialogInterface dialog, int which) {
		        	// タップするとダイアログを閉じる
		        	mIsSaveBtnClick = false;
		        	dialog.dismiss();
		        }
		    });

			// Reset the flag if it was canceled by the Back key or somewhere outside of the dialog.
			OnCancelListener cancel_listener = new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					Handler handler = new Handler();
					// The guard stays set for 500 ms after a cancel, so the same touch that
					// dismisses the dialog by tapping outside cannot start a second save at once.
					handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								mIsSaveBtnClick = false;
							}
						}, 500L);
				}
			};
			ad.setOnCancelListener(cancel_listener);

			ad.create().show();

		}else{
			mIsSaveBtnClick = false;
			Toast.makeText(getApplicationContext(), R.string.sns_error_no_external_storage2, Toast.LENGTH_LONG).show();
		}
	}

	void deleteExternalStoragePrivatePicture() {
		// Delete the picture from the app's private pictures directory.
		File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if(path != null){
			File file = new File(path, "DemoPicture.jpg");
			file.delete();
		}
	}

	boolean hasExternalStoragePrivatePicture() {
		// Check whether the picture exists in the app's private pictures
		// directory.  If external storage is not currently mounted this
		// will think the picture doesn't exist.
		File path = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if(path != null){
			File file = new File(path, "DemoPicture.jpg");
			return file.exists();
		}
		else return false;
	}

	/*
	 * setSecondScreenContent
	 * Used when posting on Twitter.
	 */
	private void setSecondScreenContent()
	{
		EditText postMessage = (EditText)findViewById(R.id.editTextShare);
		// The post text is prefilled as the Twitter text, a space, then the content URL.
		mPostMessage = mTwitterText+" "+(mContentUrl == null ? "" : mContentUrl);
		// messageLimit only feeds the counter label, for example "32/140". Typing past it is not
		// blocked here.
		messageLimit = TWIT_MAX;
		
		// The listener is attached before setText, so the counter already shows the prefilled
		// length.
		postMessage.addTextChangedListener(this);
		postMessage.setText(mPostMessage);
		
		TextView headerText = (TextView)findViewById(R.id.headerText);
		headerText.setText(R.string.head_twitter);

		//Assign a listener to the button.
		Button twitterButton = (Button)findViewById(R.id.sharePostButton);
		twitterButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				//shift to Twitter Intent
				Intent intent = new Intent();
				EditText postMessage = (EditText)findViewById(R.id.editTextShare);
				
				intent.putExtra("contenturl", mContentUrl);
			    intent.putExtra("image", mImagePath);
			    intent.putExtra("twittertext",postMessage.getText().toString());
			    intent.putExtra("callbackurl", mCallBackURL);
			    intent.putExtra("type", mViewType);
			    intent.setClass( getApplicationContext() , TwitterActivity.class);
				startActivityForResult( intent , REQUEST_TWITTER );
			}
		});

		postMessage.requestFocus();
	}

	private void postToFacebook()
	{
		// Sharing goes through the installed Facebook app with mBitmap, the decoded image from
		// onCreate or a gallery pick. Without the app, the user is offered its store page instead.
		if (ApplicationUtils.isInstalled(this, "com.facebook.katana")) {
			// Create the Photo object to share by setting the cropped image's Bitmap
			SharePhoto photo = new SharePhoto.Builder()
					.setUserGenerated(true)
					.setBitmap(mBitmap)
					.build();

			// Create the request's Content
			SharePhotoContent content = new SharePhotoContent.Builder()
					.addPhoto(photo)
					.build();

			new ShareDialog(this, REQUEST_FACEBOOK).show(content);
		} else {
				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.setMessage(R.string.facebook_message_are_you_install)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.facebook.katana"));
								startActivity(i);

								dialog.dismiss();
							}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create();
				alertDialog.show();
		}
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		TextView textView = (TextView)findViewById(R.id.postCountView);
		// Shows current length over the limit. For example, 45 characters with a limit of 140
		// reads "45/140".
		textView.setText(s.length()+"/"+messageLimit);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_ID_MENU1, 0, "ヘルプ");
		menu.add(0, MENU_ID_MENU2, 0, "トップへ");

		menu.findItem(MENU_ID_MENU1).setIcon(R.drawable.share_ic_menu_help_sns);
		menu.findItem(MENU_ID_MENU2).setIcon(R.drawable.share_ic_menu_revert_sns);

		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * onMenuItemSelected
	 * Processing the item that has been selected from the option menu.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
	    switch(item.getItemId())
	    {
	    	//Back navigation to the previous screen.
	    	case MENU_ID_MENU2 :
	    	{
			    Intent responseIntent = new Intent();
			    // Return to top reports RESULT_OK with "result" false, unlike the default canceled
			    // result, which carries true.
			    setResult( RESULT_OK , responseIntent );
			    responseIntent.putExtra( "result" , false );
	    		finish();
	    		return true;
	    	}
	    	
	    	//display help.
	    	case MENU_ID_MENU1 :
	    	{
	    		Intent intent = new Intent();
	    		intent.setClass(getBaseContext(), HelpActivity.class);
	    		intent.putExtra("contenturl", "http://viewer-help.example/help_android/index.html");
	    		startActivityForResult(intent, HELP_REQUEST);
	    		return true;
	    	}
	    }

	    return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Any denial ends here with no action, and the save guard then stays set until the next
		// onResume. An empty grantResults array, from an interrupted request, also ends here.
		if(grantResults.length == 0) return;
		for(int result: grantResults) {
			if(result!=PackageManager.PERMISSION_GRANTED) return;
		}

		if(requestCode==PermissionManager.REQUEST_WRITE_STORAGE_MAIL) {
			savePictureForMail();
		}else if(requestCode==PermissionManager.REQUEST_WRITE_STORAGE_SAVE) {
			savePicture();
		}
	}

	private DialogInterface.OnClickListener mSettingButtonListener = new DialogInterface.OnClickListener(){
		public void onClick(DialogInterface dialog, int which) {
			// 本アプリケーションの情報（アプリケーションの設定画面）を起動
			Intent toSettings = new Intent(
					Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
					Uri.parse("package:" + getPackageName()));
			toSettings.addCategory(Intent.CATEGORY_DEFAULT);
			// NEW_TASK opens the system settings screen in its own task.
			toSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(toSettings);
		}
	};
}
