/*
 * Shows AppCmMovieView in a FrameLayout, as a host screen would, and checks several cases against
 * the ad server: a movie ad's muted start, volume toggle, end card, click-through and replay; a
 * web ad on a second view; and the retry after a failed first load. setUp gives each test its own
 * device id and collects every MediaPlayer created afterwards, so players.get(0) is this test's
 * first player.
 */
package com.norbelor.appcm.view;

import static com.norbelor.appcm.AppCmTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.lanretix.ar.satch.satchviewer.AppTestRunner;

/** The feed ad box (AppCmMovieView) as a host screen holds it, against the ad server stand-in. */
@RunWith(AppTestRunner.class)
public class AppCmMovieViewTest {

	private Activity activity;
	private String secret;
	private List<MediaPlayer> players;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		secret = setUpAppCm(activity);
		players = createdPlayers();
	}

	/**
	 * Attaches the view to the window and then calls start, the order a host follows.
	 */
	private AppCmMovieView showFeedAd() {
		AppCmMovieView view = new AppCmMovieView(activity);
		FrameLayout box = new FrameLayout(activity);
		box.addView(view);
		activity.setContentView(box);
		view.start();
		return view;
	}

	@Test
	public void movieAdPlaysMutedThenEndCardOpensTheAdAndReportsTheClick() throws Exception {
		final AppCmMovieView view = showFeedAd();
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return !players.isEmpty() && players.get(0).isPlaying();
			}
		});
		// The movie renders to a TextureView, while the popup and full-screen ads use surface
		// views.
		assertEquals(1, find(view, TextureView.class).size());
		ShadowMediaPlayer player = shadowOf(players.get(0));
		// Playback starts muted, with left volume 0 and the checkbox unchecked; one click raises
		// the volume to 1.
		assertEquals(0f, player.getLeftVolume(), 0f);
		CheckBox volume = find(view, CheckBox.class).get(0);
		assertFalse(volume.isChecked());
		volume.performClick();
		assertEquals(1f, player.getLeftVolume(), 0f);

		// Runs out the 2000 ms movie; the end card is two image views: a decoded bitmap 320 px
		// wide and an ImageButton.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				List<ImageView> images = find(view, ImageView.class);
				return images.size() == 2 && images.get(0).getDrawable() instanceof BitmapDrawable;
			}
		});
		ImageView endCard = find(view, ImageView.class).get(0);
		assertEquals(320, ((BitmapDrawable) endCard.getDrawable()).getBitmap().getWidth());
		assertTrue(find(view, ImageView.class).get(1) instanceof ImageButton);

		// Clicking the end card opens the ad's page in an outside activity through ACTION_VIEW and
		// sends a click report; duration=2 is the 2000 ms played, in whole seconds.
		endCard.performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://downloads.example/appcm/webview.php?ad_id=101", browser.getDataString());
		assertEquals("view ad_id=101 action=click duration=2 timing=other kind=feed", waitForReport(secret, "view "));

		// The ImageButton removes the end card's image views and plays the same first player
		// again.
		find(view, ImageButton.class).get(0).performClick();
		assertTrue(find(view, ImageView.class).isEmpty());
		assertTrue(players.get(0).isPlaying());
	}

	@Test
	public void webAdShowsItsPage() throws Exception {
		// Waiting for the first view's movie keeps the two loads in order; the second view then
		// gets a web ad whose page URL is checked.
		final AppCmMovieView first = showFeedAd();
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return !find(first, TextureView.class).isEmpty();
			}
		});
		final AppCmMovieView second = showFeedAd();
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return !find(second, WebView.class).isEmpty();
			}
		});
		assertEquals("https://downloads.example/appcm/webview.php?ad_id=102",
				shadowOf(find(second, WebView.class).get(0)).getLastLoadedUrl());
	}

	@Test
	public void failedFirstLoadIsRetriedOnStart() throws Exception {
		// An empty device id makes the first load fail; the view is attached but not started here,
		// and it hides itself as INVISIBLE.
		activity.getSharedPreferences("DeviceId", 0).edit().putString("device_id", "").commit();
		final AppCmMovieView view = new AppCmMovieView(activity);
		activity.setContentView(view);
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return view.getVisibility() == View.INVISIBLE;
			}
		});
		// With a valid id back, start loads again, and the view turns VISIBLE with a playing movie
		// on a TextureView.
		activity.getSharedPreferences("DeviceId", 0).edit().putString("device_id", secret).commit();
		view.start();
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return !players.isEmpty() && players.get(0).isPlaying();
			}
		});
		assertEquals(View.VISIBLE, view.getVisibility());
		assertNotNull(find(view, TextureView.class).get(0));
	}
}
