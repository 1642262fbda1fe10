/*
 * Posts an image with text to Twitter for a calling activity, running an OAuth login first when
 * the saved "status" preference is not "available". onCreate reads the "image" and "twittertext"
 * extras. With credentials it runs postTwitter on a worker thread. Without them, connectTwitter
 * builds a client, AuthorizationRequestTask fetches a request token, and TwitterLoginActivity is
 * started to obtain a verifier, which onActivityResult passes to AuthorizationAccessTask. On
 * success, postAuthorizationAccess saves the token pair and starts the same post thread. The
 * twitter and requestToken fields are shared across these steps, so the steps must run in that
 * order. When posting ends, the handler dismisses the progress dialog, shows the toast and
 * finishes.
 */
package com.lanretix.ar.satch.satchviewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.lanretix.ar.satch.satchviewer.util.HttpUtil;

import java.io.File;

import twitter4j.ResponseList;
import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;

public class TwitterActivity extends Activity implements Runnable {

	private Twitter twitter = null;
	private RequestToken requestToken = null;

	private final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
	private final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	protected boolean uploadCancelled;
	private AccessToken mAccessToken = null;

	private String mTwitterText;
	private String mImagePath;
	private String nechatterStatus;

	private ProgressDialog dlg;

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the activity, and the dialog, toast and finish calls run there rather than on the
	 * worker thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dlg.dismiss();
			showToast();
			finish();
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_twitlayout);

		dlg = new ProgressDialog(this);
		dlg.setIndeterminate(true);
		dlg.setMessage("Adding timeline...");

		// The default result reports failure with "result" false, so every early finish below
		// returns RESULT_CANCELED; only a successful postTwitter replaces it.
		final Intent data = new Intent();
		data.putExtra("result", false);
		setResult(RESULT_CANCELED, data);

		// 引数が正しいかチェック
		if (getCallingActivity() != null) {
			Intent intent = getIntent();
			if (intent != null) {

				// If there is no extras bundle, getExtras() returns null and the
				// NullPointerException ends the activity; a missing key only leaves the field
				// null.
				try {
					mImagePath = getIntent().getExtras().getString("image");
					mTwitterText = getIntent().getExtras().getString(
							"twittertext");
					getIntent().getExtras().containsKey("type");
				} catch (NullPointerException e) {
					finish();
					return;
				}
			}
		} else {
			// There is no calling activity when this was not started for a result, so nobody could
			// receive the outcome.
			finish();
			return;
		}

		SharedPreferences pref = getSharedPreferences("Twitter_seting",
				Activity.MODE_PRIVATE);
		nechatterStatus = pref.getString("status", "");

		// Only postAuthorizationAccess writes "available", and disconnectTwitter removes it, so
		// any other value, including the "" default, forces a login.
		if (isConnected(nechatterStatus)) {
			dlg.show();

			// 投稿・デフォルトでUpdate
			Thread thread = new Thread(this);
			thread.start();
		} else {
			try {
				connectTwitter();
			} catch (TwitterException e) {
				finish();
			}
		}
	}

	@Override
	public void run() {
		postTwitter();
		// The message is sent after postTwitter returns, whether the upload succeeded or hit a
		// TwitterException, so the activity always closes.
		handler.sendEmptyMessage(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// RESULT_OK with "is_back" set counts as a failed login and clears stored credentials;
		// otherwise the "oauth_verifier" extra is exchanged for an access token.
		if (resultCode == Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, intent);

			if (intent != null && intent.getBooleanExtra("is_back", false) == true) {
				setToastMessage("ログインに失敗しました");
				showToast();

				disconnectTwitter();
				finish();
			} else {
				new AuthorizationAccessTask().execute(intent.getExtras()
						.getString("oauth_verifier"));
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// ログイン画面を再表示
			Intent intent2 = new Intent(this, TwitterLoginActivity.class);
			// The login screen is reopened with the same request token, and "is_first" set to
			// false.
			intent2.putExtra("auth_url", requestToken.getAuthorizationURL());
			intent2.putExtra("is_first", false);
			Log.e("TEST", "here");
			startActivityForResult(intent2, Activity.RESULT_CANCELED);
		} else {
			setToastMessage("ログインに失敗しました");
			showToast();

			disconnectTwitter();
			finish();
		}

	}

	private void connectTwitter() throws TwitterException {
		// Only the consumer pair is set here; the access token is added later in postTwitter from
		// preferences.
		final ConfigurationBuilder confbuilder = new ConfigurationBuilder();
		confbuilder.setOAuthConsumerKey(CONSUMER_KEY);
		confbuilder.setOAuthConsumerSecret(CONSUMER_SECRET);
		final Configuration conf = confbuilder.build();

		// ツイッターインスタンス作成
		twitter = new TwitterFactory(conf).getInstance();

		// Oauthリクエスト
		new AuthorizationRequestTask().execute();
	}

	/**
	 * The network call runs off the main thread. A TwitterException leaves requestToken null, and
	 * postAuthorizationRequest checks for that on the main thread.
	 */
	private class AuthorizationRequestTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... arg0) {
			String CALLBACK_URL = "abcdef";
			try {
				requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
			} catch (TwitterException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			postAuthorizationRequest();
		}
	}

	public void postAuthorizationRequest() {
		if (requestToken == null) {
			setToastMessage("ログインに失敗しました");
			showToast();
			finish();
			return;
		}

		Intent intent = new Intent(this, TwitterLoginActivity.class);
		intent.putExtra("auth_url", requestToken.getAuthorizationURL());
		startActivityForResult(intent, Activity.RESULT_CANCELED);
	}

	/**
	 * Any exception during the exchange leaves mAccessToken null, which onPostExecute treats as a
	 * login failure.
	 */
	private class AuthorizationAccessTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				mAccessToken = twitter.getOAuthAccessToken(requestToken,
						params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (mAccessToken == null) {
				setToastMessage("ログインに失敗しました");
				showToast();

				disconnectTwitter();
				finish();
				return;
			}
			postAuthorizationAccess();
		}
	}

	/**
	 * Requires an exact match; for example, "Available" or null returns false.
	 */
	private final boolean isConnected(String statusString) {
		if (statusString != null) {
			if (statusString.equals("available")) {
				return true;
			}
		}

		return false;
	}

	public void postAuthorizationAccess() {

		// 資格情報保存
		SharedPreferences pref = getSharedPreferences("Twitter_seting",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("oauth_token", mAccessToken.getToken());
		editor.putString("oauth_token_secret", mAccessToken.getTokenSecret());
		editor.putString("status", "available");
		// commit() writes synchronously, so the post thread started below reads the new tokens.
		editor.commit();

		dlg.show();

		// 投稿・デフォルトでUpdate
		Thread thread = new Thread(this);
		thread.start();

	}

	/**
	 * With all three keys gone, the next launch goes through OAuth again.
	 */
	public void disconnectTwitter() {

		// 資格情報を削除
		SharedPreferences pref = getSharedPreferences("Twitter_seting",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("oauth_token");
		editor.remove("oauth_token_secret");
		editor.remove("status");
		editor.commit();
	}

	public void postTwitter() {

		File imageFile = new File(mImagePath);

		SharedPreferences pref = getSharedPreferences("Twitter_seting",
				Activity.MODE_PRIVATE);
		String token = pref.getString("oauth_token", "");
		String tokenSecret = pref.getString("oauth_token_secret", "");

		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(CONSUMER_KEY);
		builder.setOAuthConsumerSecret(CONSUMER_SECRET);
		builder.setOAuthAccessToken(token);
		builder.setOAuthAccessTokenSecret(tokenSecret);
		builder.setMediaProvider("TWITTER");
		Configuration conf = builder.build();

		ImageUploadFactory factory = new ImageUploadFactory(conf);
		ImageUpload upload = factory.getInstance();

		// ツイッターインスタンス作成
		Twitter postTwitter = new TwitterFactory(conf).getInstance();

		try {

			// ツイート・画像指定
			String uploadResult = upload.upload(imageFile, mTwitterText);

			// The last space-separated word of the upload result is used as the URL; for example,
			// "a b c" gives "c".
			String[] strsOut = uploadResult.split(" ");
			String urlOut = strsOut[strsOut.length - 1];

			HttpUtil.HttpResponse response = HttpUtil.startDownloadString(urlOut,
					"", false);

			String tweetIdStr = null;
			String tweetUrl = response.url;
			if (tweetUrl != null) {
				String[] inUrl = tweetUrl.split("/");
				if (inUrl.length >= 6) {
					tweetIdStr = inUrl[5];
				}
			}

			final Intent data = new Intent();
			// getScreenName is another network request made on this worker thread.
			data.putExtra("twitteruserid", postTwitter.getScreenName());
			data.putExtra("tweetid", tweetIdStr);
			setResult(RESULT_OK, data);

			setToastMessage("投稿完了");

		} catch (TwitterException e) {
			e.printStackTrace();
			setToastMessage("投稿に失敗しました");
		}
	}

	/**
	 * Builds the same authenticated client as postTwitter and returns the id of the first status
	 * in the user's timeline; an empty timeline makes get(0) throw.
	 */
	public long getLatestId() throws TwitterException {

		SharedPreferences pref = getSharedPreferences("Twitter_seting",
				Activity.MODE_PRIVATE);

		String token = pref.getString("oauth_token", "");
		String tokenSecret = pref.getString("oauth_token_secret", "");

		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(CONSUMER_KEY);
		builder.setOAuthConsumerSecret(CONSUMER_SECRET);
		builder.setOAuthAccessToken(token);
		builder.setOAuthAccessTokenSecret(tokenSecret);
		builder.setMediaProvider("TWITTER");
		Configuration conf = builder.build();

		Twitter postTwitter = new TwitterFactory(conf).getInstance();

		ResponseList<Status> timeline = postTwitter.getUserTimeline();

		return timeline.get(0).getId();
	}

	private void showToast() {
		Toast.makeText(this, mToastMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Starts empty and is set by setToastMessage before each showToast call.
	 */
	private String mToastMessage = "";

	protected void setToastMessage(String message) {
		mToastMessage = message;
	}
}
