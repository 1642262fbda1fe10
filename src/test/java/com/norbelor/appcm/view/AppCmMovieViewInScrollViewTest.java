/*
 * Puts an AppCmMovieViewInScrollView, 180 px tall, at the top of a 3000 px feed inside an
 * AppCmScrollView. It checks that scrolling the ad out of view ends its player at once, and that
 * scrolling back creates a new player that plays through to the end card.
 */
package com.norbelor.appcm.view;

import static com.norbelor.appcm.AppCmTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.lanretix.ar.satch.satchviewer.AppTestRunner;

/** The in-scroll ad plays while its centre is in view of its AppCmScrollView. */
@RunWith(AppTestRunner.class)
public class AppCmMovieViewInScrollViewTest {

	@Test
	public void playsWhileInViewAndEndsOnTheEndCard() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		setUpAppCm(activity);
		final List<MediaPlayer> players = createdPlayers();
		AppCmScrollView scrollView = new AppCmScrollView(activity);
		LinearLayout feed = new LinearLayout(activity);
		feed.setOrientation(LinearLayout.VERTICAL);
		final AppCmMovieViewInScrollView ad = new AppCmMovieViewInScrollView(activity);
		feed.addView(ad, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 180));
		// The tall filler makes the content longer than the screen, so scrollTo can move the ad
		// out of view.
		feed.addView(new View(activity), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3000));
		scrollView.addView(feed);
		activity.setContentView(scrollView);
		ad.onResume();
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return !find(ad, MovieSurface.class).isEmpty();
			}
		});
		// The player can start only after this surface is delivered; the wait checks that exactly
		// one player exists and is playing.
		surface(find(ad, MovieSurface.class).get(0), true);
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return players.size() == 1 && players.get(0).isPlaying();
			}
		});

		// At scroll 1000 the ad's rows 0 to 180 are far above the visible area, so its centre is
		// out of view; the player is already in END without idling the looper.
		scrollView.scrollTo(0, 1000);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		// Back at the top a second player is created rather than the first being resumed, hence
		// players.size() == 2.
		scrollView.scrollTo(0, 0);
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return players.size() == 2 && players.get(1).isPlaying();
			}
		});

		// After the 2000 ms movie the end card's two image views appear and the surface view is
		// removed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				List<ImageView> images = find(ad, ImageView.class);
				return images.size() == 2 && images.get(0).getDrawable() instanceof BitmapDrawable;
			}
		});
		assertTrue(find(ad, MovieSurface.class).isEmpty());
	}
}
