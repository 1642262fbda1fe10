package com.norbelor.appcm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/** What the appcm tests share: the stand-in server, a device of their own, the host's playback. */
public final class AppCmTests {

	public static final String MOVIE = "https://downloads.example/appcm/movie.mp4";

	public interface Condition {
		boolean holds() throws Exception;
	}

	private AppCmTests() {
	}

	/**
	 * Starts the server, gives this test a device id of its own (its ads and reports are its own)
	 * and, as the host would, plays the served video for 2 s.
	 */
	public static String setUpAppCm(Context context) throws Exception {
		StubServer.start();
		String secret = "device-" + System.nanoTime();
		context.getSharedPreferences("DeviceId", Context.MODE_PRIVATE).edit().putString("device_id", secret).commit();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(MOVIE)), new ShadowMediaPlayer.MediaInfo(2000, 0));
		return secret;
	}

	/** The media players created from now on, in order. */
	public static List<MediaPlayer> createdPlayers() {
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(player);
			}
		});
		return players;
	}

	/** Runs the main looper until the condition holds (at most 10 s). */
	public static void waitFor(Condition condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/** What the ad server keeps of this device's reports. */
	public static String serverLog(String secret) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://ads.example/appcm/log.php?secret="
				+ URLEncoder.encode(secret, "UTF-8")).openConnection();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int r; (r = in.read(buf)) > 0;) {
			out.write(buf, 0, r);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/** Waits until the server has a report line that starts with the prefix, and returns it. */
	public static String waitForReport(final String secret, final String prefix) throws Exception {
		final String[] line = new String[1];
		waitFor(new Condition() {
			@Override
			public boolean holds() throws Exception {
				for (String l : serverLog(secret).split("\n")) {
					if (l.startsWith(prefix)) {
						line[0] = l;
						return true;
					}
				}
				return false;
			}
		});
		return line[0];
	}

	/** The device gives the surface view its surface (created true) or takes it away. */
	public static void surface(SurfaceView view, boolean created) {
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
			if (created) {
				callback.surfaceCreated(holder);
			} else {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	/** The views of a type under root, depth first. */
	public static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				found.addAll(find(group.getChildAt(i), type));
			}
		}
		return found;
	}
}
