/*
 * Checks AdLoader and NetUtil against the ad server and a silent local socket. Loads answer
 * through an Either callback, and a view report is sent at most once per loaded ad id. Empty,
 * rejected or timed-out requests come back as the left side instead of being thrown. load turns
 * the asynchronous callback into a return value by collecting results in a thread-safe list and
 * polling it.
 */
package com.norbelor.appcm.network;

import static com.norbelor.appcm.AppCmTests.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import com.lanretix.ar.satch.satchviewer.AppTestRunner;
import com.norbelor.appcm.functional.Either;
import com.norbelor.appcm.functional.Func;
import com.norbelor.appcm.model.json.AdData;

/** The rules the jobs rest on: answers as Either, reports once per loaded ad. */
@RunWith(AppTestRunner.class)
public class AdLoaderTest {

	private Activity activity;
	private String secret;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		secret = setUpAppCm(activity);
	}

	private Either<Exception, AdData> load(AdLoader loader, String type) throws Exception {
		// CopyOnWriteArrayList, so the callback can add from another thread while waitFor reads on
		// the test thread.
		final List<Either<Exception, AdData>> results = new CopyOnWriteArrayList<Either<Exception, AdData>>();
		loader.getAdDataAsync(type, AdLoader.TIMING_OTHER, new Func<Either<Exception, AdData>, Object>() {
			@Override
			public Object apply(Either<Exception, AdData> result) {
				results.add(result);
				return null;
			}
		});
		waitFor(new Condition() {
			@Override
			public boolean holds() {
				return !results.isEmpty();
			}
		});
		return results.get(0);
	}

	@Test
	public void eachLoadedAdIsReportedOnce() throws Exception {
		AdLoader loader = new AdLoader(activity, "satchviewer");
		int adId = load(loader, AdLoader.TYPE_FEED).getRight().movie.ad_id;
		// Only the first report for the loaded id reaches the server: the second report for that
		// id and the one for 999, an id never loaded, are dropped. The 998 call with the trailing
		// false is sent although that id was never loaded either.
		loader.postMovieEndAsync(AdLoader.Action.CLOSE, 1500, adId, "other", "feed");
		loader.postMovieEndAsync(AdLoader.Action.CLICK, 3000, adId, "other", "feed");
		loader.postMovieEndAsync(AdLoader.Action.CLOSE, 1000, 999, "other", "feed");
		loader.postMovieEndAsync(AdLoader.Action.CLOSE, 4000, 998, "other", "fullscreen", false);
		// Waits for the last expected line, then compares the whole log, so any extra report fails
		// the test; 1500 ms shows as duration=1 and 4000 ms as duration=4, whole seconds rounded
		// down.
		waitForReport(secret, "view ad_id=998");
		assertEquals("view ad_id=" + adId + " action=close duration=1 timing=other kind=feed\n"
				+ "view ad_id=998 action=close duration=4 timing=other kind=fullscreen", serverLog(secret));
	}

	@Test
	public void failuresAndTimeoutsComeBackAsLeft() throws Exception {
		// A type the server has no ad for gives a left holding "AdData is empty".
		Either<Exception, AdData> empty = load(new AdLoader(activity, "satchviewer"), "banner");
		assertTrue(empty.isLeft());
		assertEquals("AdData is empty", empty.getLeft().getMessage());

		// A post with no parameters gets HTTP 400, which NetUtil returns as an IOException whose
		// message contains the status.
		Either<Exception, HttpResponse> refused = NetUtil.post("https://ads.example/appcm/get.php", new HashMap<String, String>());
		assertTrue(refused.getLeft() instanceof IOException);
		assertTrue(refused.getLeft().getMessage().contains("400"));

		// a server that takes the connection and never answers
		final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Accepts one connection and holds it 5 s without answering, so the expected
		// SocketTimeoutException needs NetUtil's read timeout to run out before the socket closes.
		Thread accept = new Thread() {
			@Override
			public void run() {
				try {
					Socket s = silent.accept();
					Thread.sleep(5000);
					s.close();
				} catch (Exception e) {
					// closed by the test
				}
			}
		};
		accept.start();
		try {
			Either<Exception, HttpResponse> timedOut = NetUtil.post("http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/appcm/get.php",
					new HashMap<String, String>());
			assertTrue(timedOut.getLeft() instanceof SocketTimeoutException);
		} finally {
			// Closing the server socket and interrupting the thread ends the accept or the 5 s
			// sleep, so the thread doesn't outlive the test.
			silent.close();
			accept.interrupt();
		}
	}
}
