/*
 * Loads a full-screen ad through AdLoader, opens MoviePlayerActivity with that ad's movie, and
 * checks playback, the tap menu, the end card and the close report sent when the activity stops.
 * The loader's callback stores the Either's right side in a one-element array, so the test thread
 * can poll it with waitFor.
 */
package com.norbelor.appcm;

import static com.norbelor.appcm.AppCmTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.lanretix.ar.satch.satchviewer.AppTestRunner;
import com.norbelor.appcm.functional.Either;
import com.norbelor.appcm.functional.Func;
import com.norbelor.appcm.model.json.AdData;
import com.norbelor.appcm.network.AdLoader;

/** The full-screen ad (MoviePlayerActivity) with a full-screen ad from the ad server stand-in. */
@RunWith(AppTestRunner.class)
public class MoviePlayerActivityTest {

	@Test
	public void playsWithItsMenuThenShowsTheEndCardAndReportsOnLeaving() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		String secret = setUpAppCm(host);
		final List<MediaPlayer> players = createdPlayers();
		final AdData[] ad = new AdData[1];
		// TIMING_OTHER is what appears as timing=other in the report checked at the end.
		new AdLoader(host, "satchviewer").getAdDataAsync(AdLoader.TYPE_FULLSCREEN, AdLoader.TIMING_OTHER,
				new Func<Either<Exception, AdData>, Object>() {
					@Override
					public Object apply(Either<Exception, AdData> result) {
						ad[0] = result.getRight();
						return null;
					}
				});
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return ad[0] != null;
			}
		});

		Intent intent = new Intent(host, MoviePlayerActivity.class)
				.putExtra(MoviePlayerActivity.MOVIE_DATA_KEY, ad[0].movie)
				.putExtra(MoviePlayerActivity.APP_SECRET_KEY, "satchviewer");
		ActivityController<MoviePlayerActivity> controller = Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup();
		final View content = controller.get().getWindow().getDecorView();
		SurfaceView surface = find(content, SurfaceView.class).get(0);
		// Delivers the surface as a device would; the wait below needs the first player to be
		// playing.
		surface(surface, true);
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return !players.isEmpty() && players.get(0).isPlaying();
			}
		});

		// Tapping the video pauses it and shows a two-button menu, found by the standard dialog
		// button ids.
		surface.performClick();
		assertFalse(players.get(0).isPlaying());
		Button ok = (Button) content.findViewById(android.R.id.button1);
		Button cancel = (Button) content.findViewById(android.R.id.button2);
		assertEquals("詳しく見る", ok.getText().toString());
		assertEquals("閉じる", cancel.getText().toString());
		// Cancel closes the menu and resumes the same player instead of creating a new one.
		cancel.performClick();
		assertTrue(players.get(0).isPlaying());

		// Runs out the 2000 ms movie; the end card is expected as two image views, the first
		// holding a decoded bitmap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				List<ImageView> images = find(content, ImageView.class);
				return images.size() == 2 && images.get(0).getDrawable() instanceof BitmapDrawable;
			}
		});
		surface(surface, false);
		// Pausing and stopping the activity sends the report: duration=2 comes from the 2000 ms
		// played and action=close from leaving without a click.
		controller.pause().stop();
		assertEquals("view ad_id=301 action=close duration=2 timing=other kind=fullscreen", waitForReport(secret, "view "));
	}
}
