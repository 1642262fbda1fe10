/*
 * Builds SnsShareActivity as the viewer starts it. setUp writes a small JPEG to the cache
 * directory and passes its path with a type, the page URL and a JSON parameter string. Each test
 * presses a share button and then plays the other side of every screen it starts. That means
 * building TwitterActivity and TwitterLoginActivity from captured intents, following the stub
 * server's sign-in redirect, faking an installed Facebook package and external storage, and
 * feeding answers back with receiveResult. Work on background threads is awaited with Waits.until.
 * Most share paths end with the share screen finishing with RESULT_OK, a request code and PAGE,
 * which assertResult checks.
 */
package com.lanretix.ar.satch.satchviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import stubserver.StubServer;

/** The share screen as the viewer starts it (for result, with the picture and the page's parameters). */
@RunWith(AppTestRunner.class)
public class ShareScreenTest {

	/**
	 * Passed as the "url" extra and expected back unchanged as "callbackurl" in every result.
	 */
	private static final String PAGE = "http://viewer-host.example/sp/campaign/index.html";

	private Application app;
	private ActivityController<SnsShareActivity> controller;
	private SnsShareActivity share;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		app = RuntimeEnvironment.getApplication();
		File image = new File(app.getCacheDir(), "picture.jpg");
		FileOutputStream out = new FileOutputStream(image);
		// Compresses a blank 64×48 bitmap into the file, so the "image" extra points at a real
		// JPEG.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		Intent intent = new Intent(app, SnsShareActivity.class);
		intent.putExtra("type", "vision");
		intent.putExtra("image", image.getPath());
		intent.putExtra("url", PAGE);
		// twittertext and contenturl become the tweet text checked below, and alerttext is the
		// label checked first in the Twitter test.
		intent.putExtra("parameter", "{\"contenturl\":\"http://viewer-host.example/sp/\",\"twittertext\":\"AR!\",\"alerttext\":\"Share it\"}");
		controller = Robolectric.buildActivity(SnsShareActivity.class, intent).setup();
		share = controller.get();
	}

	@Test
	public void twitterPostGoesThroughLoginAndUploadAndReturnsTheTweet() throws Exception {
		assertEquals("Share it", ((TextView) share.findViewById(R.id.textViewAlert)).getText().toString());
		share.findViewById(R.id.imageButtonTwitter).performClick();
		EditText text = (EditText) share.findViewById(R.id.editTextShare);
		assertEquals("AR! http://viewer-host.example/sp/", text.getText().toString());
		// The counter shows the text's length out of 140: "AR! " is 4 characters and the URL is
		// 30, giving 34.
		assertEquals("34/140", ((TextView) share.findViewById(R.id.postCountView)).getText().toString());
		share.findViewById(R.id.sharePostButton).performClick();

		ShadowActivity.IntentForResult post = shadowOf(share).getNextStartedActivityForResult();
		assertEquals(TwitterActivity.class.getName(), post.intent.getComponent().getClassName());
		// The activity is created but not set up yet. The calling activity must be set between
		// get() and setup(), so it is in place before the lifecycle runs.
		ActivityController<TwitterActivity> twitterController = Robolectric.buildActivity(TwitterActivity.class, post.intent);
		final TwitterActivity twitter = twitterController.get();
		shadowOf(twitter).setCallingActivity(new ComponentName(app, SnsShareActivity.class));
		twitterController.setup();

		// no stored sign-in: the request token is fetched, then the sign-in page opens
		final ShadowActivity[] shadow = { shadowOf(twitter) };
		final Intent[] login = new Intent[1];
		Waits.until("login page", new Waits.Condition() {
			public boolean met() {
				ShadowActivity.IntentForResult started = shadow[0].getNextStartedActivityForResult();
				// The assignment inside the condition captures the intent as soon as one is
				// started; the null test just folds that capture into the boolean.
				return started != null && (login[0] = started.intent) != null;
			}
		});
		assertEquals(TwitterLoginActivity.class.getName(), login[0].getComponent().getClassName());

		// the user signs in: the service sends the browser on to the callback with the verifier
		TwitterLoginActivity loginActivity = Robolectric.buildActivity(TwitterLoginActivity.class, login[0]).setup().get();
		HttpURLConnection connection = (HttpURLConnection) new URL(login[0].getStringExtra("auth_url")).openConnection();
		// Redirects are turned off so the 302's Location (the callback URL carrying the verifier)
		// can be read instead of followed.
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		String callback = connection.getHeaderField("Location");
		WebView webView = (WebView) ((ViewGroup) loginActivity.findViewById(android.R.id.content)).getChildAt(0);
		// The sign-in WebView's client must claim the callback URL by returning true, and the
		// sign-in screen must then hold RESULT_OK.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, callback));
		assertEquals(Activity.RESULT_OK, shadowOf(loginActivity).getResultCode());

		// The sign-in result goes back to TwitterActivity, which finishes the exchange and the
		// upload off the main thread; hence the wait for it to finish.
		shadowOf(twitter).receiveResult(login[0], Activity.RESULT_OK, shadowOf(loginActivity).getResultIntent());
		Waits.until("post", new Waits.Condition() {
			public boolean met() {
				return twitter.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(twitter).getResultCode());
		Intent tweeted = shadowOf(twitter).getResultIntent();
		assertEquals("satch_user", tweeted.getStringExtra("twitteruserid"));
		String tweetId = tweeted.getStringExtra("tweetid");
		// A successful post leaves "available" under "status" in the Twitter_seting preferences.
		assertEquals("available", app.getSharedPreferences("Twitter_seting", 0).getString("status", ""));
		// The returned tweet id must name a status page that exists on the stub server.
		HttpURLConnection page = (HttpURLConnection) new URL("http://api-host.example/satch_user/status/" + tweetId).openConnection();
		assertEquals(200, page.getResponseCode());

		shadowOf(share).receiveResult(post.intent, Activity.RESULT_OK, tweeted);
		assertTrue(share.isFinishing());
		Intent result = shadowOf(share).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		// Twitter reports request code "2"; Facebook reports "1" and mail reports "3" below.
		assertEquals("2", result.getStringExtra("requestcode"));
		assertEquals(PAGE, result.getStringExtra("callbackurl"));
		assertEquals(tweetId, result.getStringExtra("tweetid"));
	}

	@Test
	public void failedOrAbandonedSignInEndsThePostWithAMessage() throws Exception {
		share.findViewById(R.id.imageButtonTwitter).performClick();
		share.findViewById(R.id.sharePostButton).performClick();
		Intent post = shadowOf(share).getNextStartedActivityForResult().intent;
		// The two failure answers are a forged verifier and an is_back flag. Each gets a fresh
		// TwitterActivity built from the same post intent.
		for (final Intent answer : new Intent[] { new Intent().putExtra("oauth_verifier", "forged"),
				new Intent().putExtra("is_back", true) }) {
			ActivityController<TwitterActivity> controller = Robolectric.buildActivity(TwitterActivity.class, post);
			final TwitterActivity twitter = controller.get();
			shadowOf(twitter).setCallingActivity(new ComponentName(app, SnsShareActivity.class));
			controller.setup();
			final Intent[] login = new Intent[1];
			Waits.until("login page", new Waits.Condition() {
				public boolean met() {
					ShadowActivity.IntentForResult started = shadowOf(twitter).getNextStartedActivityForResult();
					return started != null && (login[0] = started.intent) != null;
				}
			});
			shadowOf(twitter).receiveResult(login[0], Activity.RESULT_OK, answer);
			Waits.until("end", new Waits.Condition() {
				public boolean met() {
					return twitter.isFinishing();
				}
			});
			// Both failures end the same way: the same toast, RESULT_CANCELED, and no "status"
			// stored.
			assertEquals("ログインに失敗しました", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(twitter).getResultCode());
			assertFalse(app.getSharedPreferences("Twitter_seting", 0).contains("status"));
		}
	}

	@Test
	public void facebookMailAndTopReportTheirResultCodes() throws Exception {
		// Facebook app missing: its store page is offered
		share.findViewById(R.id.imageButtonFacebook).performClick();
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog button's action is posted to the main looper; idling runs it before the
		// started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=com.facebook.katana", shadowOf(share).getNextStartedActivity().getDataString());

		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		// Once the package is registered, the same button starts a for-result intent aimed at that
		// package, carrying the picture as a "bitmap" extra.
		shadowOf(app.getPackageManager()).installPackage(facebook);
		share.findViewById(R.id.imageButtonFacebook).performClick();
		ShadowActivity.IntentForResult posted = shadowOf(share).getNextStartedActivityForResult();
		assertEquals("com.facebook.katana", posted.intent.getPackage());
		assertNotNull(posted.intent.getParcelableExtra("bitmap"));
		Intent answer = new Intent().putExtra("facebookuserid", "fb1");
		shadowOf(share).receiveResult(posted.intent, Activity.RESULT_OK, answer);
		assertResult("1", "facebookuserid", "fb1");

		// The previous share screen has finished, so setUp builds a fresh one (and calls
		// StubServer.start again).
		setUp();
		// The mail path needs mounted external storage and write permission, since it copies the
		// picture to .satchviewer/screenshot.jpg there.
		Environment.getExternalStorageDirectory().mkdirs();
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		share.findViewById(R.id.imageButtonMail).performClick();
		ShadowActivity.IntentForResult mail = shadowOf(share).getNextStartedActivityForResult();
		// The intent actually started carries the ACTION_SEND intent inside its EXTRA_INTENT
		// extra.
		Intent send = mail.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("SATCH VIEWERで撮影しました。 http://viewer-host.example/sp/", send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(new File(Environment.getExternalStorageDirectory(), ".satchviewer/screenshot.jpg").isFile());
		// Even a canceled mail result ends the share screen with RESULT_OK and code "3".
		shadowOf(share).receiveResult(mail.intent, Activity.RESULT_CANCELED, null);
		assertResult("3", null, null);

		setUp();
		// Menu.FIRST + 1 opens the help screen; Menu.FIRST + 2 closes the share screen.
		shadowOf(share).clickMenuItem(android.view.Menu.FIRST + 1);
		Intent help = shadowOf(share).getNextStartedActivityForResult().intent;
		Activity helpScreen = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		WebView helpView = (WebView) ((ViewGroup) helpScreen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://viewer-help.example/help_android/index.html", shadowOf(helpView).getLastLoadedUrl());
		shadowOf(share).clickMenuItem(android.view.Menu.FIRST + 2);
		assertTrue(share.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		// The default of true means a missing "result" extra also fails this check.
		assertFalse(shadowOf(share).getResultIntent().getBooleanExtra("result", true));
	}

	@Test
	public void savePutsThePictureInTheGalleryFolder() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		// The second click must not leave a second file: exactly one file with a digits-only
		// timestamp name is expected.
		share.findViewById(R.id.imageButtonSave).performClick();
		share.findViewById(R.id.imageButtonSave).performClick();
		File[] saved = pictures.listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().matches("\\d{4}_\\d{4}_\\d{6}\\.jpg"));
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertEquals("画像を保存しました: " + saved[0].getName(), message);
	}

	/**
	 * Checks the common shape of a share result; passing a null key skips the extra-value check.
	 */
	private void assertResult(String requestCode, String key, String value) {
		assertTrue(share.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		Intent result = shadowOf(share).getResultIntent();
		assertEquals(requestCode, result.getStringExtra("requestcode"));
		assertEquals(PAGE, result.getStringExtra("callbackurl"));
		if (key != null) {
			assertEquals(value, result.getStringExtra(key));
		}
	}
}
