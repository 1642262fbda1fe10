/*
 * Tests the local image search of the vision fragment started with view type "local_search". Each
 * test writes a recognizer config, two code book files and, if asked, an image database into a
 * temporary folder. It then starts the fragment through VisionRig, feeds camera frames and reads
 * the events the host records. With smlVersion 2, the search config is reached through
 * project.config and a match is reported as onSvLocalSearchFinish. Without it, the config is
 * tracker-android.config and a match is reported as onVSearchFound.
 */
package com.lanretix.ar.satch.satchviewer.fragment;

import android.Manifest;
import android.app.Application;

import com.lanretix.ar.satch.satchviewer.AppTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class LocalSearchTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VisionRig rig;

	@Before
	public void setUp() {
		// Runs before any test builds its rig, so the fragment that VisionRig starts finds this
		// device set-up and the camera permission granted below.
		ArHost.camera1Device();
		// VisionFragmentTest shows that with the permission denied the fragment has no
		// SvCameraView, so VisionRig.surfaces could not drive the camera.
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	@After
	public void tearDown() {
		// The rig stays null when a test fails before building it; the check keeps teardown from
		// throwing a NullPointerException that would hide that failure.
		if (rig != null) {
			rig.stop();
		}
		// Called whether or not a rig was built, after the rig has been stopped.
		ArHost.restoreSdk();
	}

	/** A 64x48 gray picture split in two halves, dark and bright, side by side or one above the other. */
	private static byte[] pgm(boolean sideBySide) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Binary PGM header: magic P5, width 64, height 48, maximum gray 255, so each pixel that
		// follows is one byte.
		out.write("P5\n64 48\n255\n".getBytes("US-ASCII"));
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 64; x++) {
				// Side by side, columns 0–31 get 30 and columns 32–63 get 220; stacked, rows 0–23
				// get 30 and rows 24–47 get 220. That makes 64 × 48 = 3072 pixel bytes in all.
				out.write((sideBySide ? x < 32 : y < 24) ? 30 : 220);
			}
		}
		return out.toByteArray();
	}

	/** The recognizer's files; the search looks at the middle of the query (ROI 80,60 160x120 of 320x240). */
	private void searchFiles(File dir, String configName, boolean withDatabase) throws Exception {
		// The region is centred in the query: 80 + 160 + 80 = 320 across and 60 + 120 + 60 = 240
		// down.
		ArHost.write(dir, configName, "{\"cqcb\":\"codes.cqcb\",\"sscb\":\"codes.sscb\",\"db\":\"images.db\",\"eps\":\"-1\","
				+ "\"queryWidth\":320,\"queryHeight\":240,\"roiX\":80,\"roiY\":60,\"roiWidth\":160,\"roiHeight\":120}");
		ArHost.write(dir, "codes.cqcb", "c");
		ArHost.write(dir, "codes.sscb", "s");
		// Without images.db and its two pictures, the search has nothing to match, which
		// localSearchWithoutItsDatabaseFindsNothing relies on.
		if (withDatabase) {
			// Each database line pairs a result name with its picture. poster is the dark-left,
			// bright-right picture and flyer the dark-top, bright-bottom one, so a frame laid out
			// like posterFrame should match poster and not flyer.
			ArHost.write(dir, "images.db", "poster poster.pgm\nflyer flyer.pgm\n");
			ArHost.write(dir, "poster.pgm", pgm(true));
			ArHost.write(dir, "flyer.pgm", pgm(false));
		}
	}

	/** The poster in the middle of the camera frame (dark left half, bright right half), bright around it. */
	private static byte[] posterFrame() {
		return ArHost.frame(640, 480, 220, 30, 160, 120, 160, 240, 128, 128);
	}

	/**
	 * Counts every recorded event with exactly this name, so a test can compare the count before
	 * and after a step; it needs rig to be set.
	 */
	private int count(String event) {
		int n = 0;
		for (String e : rig.host.events) {
			if (e.equals(event)) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void localSearchFindsThePictureInTheCameraFrameWhileStarted() throws Exception {
		File dir = tmp.newFolder("content");
		// project.config points the localSearch component at localsearch.config, the name
		// searchFiles writes the recognizer config under.
		ArHost.write(dir, "project.config", "{\"localSearch\":{\"config\":\"localsearch.config\"}}");
		searchFiles(dir, "localsearch.config", true);
		rig = new VisionRig("local_search", dir, new JSONObject().put("smlVersion", 2));

		rig.frame(posterFrame());
		// The result arrives after the frame call returns, so the test waits on the recorded
		// events instead of asserting at once.
		ArHost.await("search result", new ArHost.Condition() {
			public boolean holds() {
				return count("onSvLocalSearchFinish") > 0;
			}
		});
		// events and eventArgs are read at the same index, so the arguments belong to the first
		// onSvLocalSearchFinish event.
		JSONArray result = rig.host.eventArgs.get(rig.host.events.indexOf("onSvLocalSearchFinish")).getJSONArray("result");
		assertEquals(1, result.length());
		assertEquals("poster", result.getJSONObject(0).getString("name"));
		// Only the poster is found, and its score is above 90.
		assertTrue(result.getJSONObject(0).getDouble("score") > 90);

		// stopped by the page, no more searches; started again, searching again
		assertTrue(rig.fragment.sendComponentMessage(new JSONObject("{\"name\":\"localSearch\",\"method\":\"stop\"}")));
		// Snapshot taken after stop, so any later finish event would come from a search that
		// should not have run.
		int found = count("onSvLocalSearchFinish");
		rig.frame(posterFrame());
		// Gives a background search time to finish before the main looper is run; an unchanged
		// count then shows no search happened.
		Thread.sleep(100);
		ArHost.idle();
		assertEquals(found, count("onSvLocalSearchFinish"));
		assertTrue(rig.fragment.sendComponentMessage(new JSONObject("{\"name\":\"localSearch\",\"method\":\"start\"}")));
		rig.frame(posterFrame());
		ArHost.await("search result", new ArHost.Condition() {
			public boolean holds() {
				return count("onSvLocalSearchFinish") > 0;
			}
		});
	}

	@Test
	public void localSearchWithoutItsDatabaseFindsNothing() throws Exception {
		File dir = tmp.newFolder("content");
		ArHost.write(dir, "project.config", "{\"localSearch\":{\"config\":\"localsearch.config\"}}");
		// Same config as the first test but without images.db or its pictures.
		searchFiles(dir, "localsearch.config", false);
		rig = new VisionRig("local_search", dir, new JSONObject().put("smlVersion", 2));
		rig.frame(posterFrame());
		// Same sleep-then-idle pattern as the stop check above; a search that ran would have
		// recorded a finish event.
		Thread.sleep(100);
		ArHost.idle();
		assertEquals(0, count("onSvLocalSearchFinish"));
	}

	@Test
	public void version1LocalSearchStartsItsDetectorOnceTheEngineHasSetItUp() throws Exception {
		File dir = tmp.newFolder("content");
		// Version 1 content keeps the recognizer config under tracker-android.config, with no
		// project.config.
		searchFiles(dir, "tracker-android.config", true);
		ArHost.write(dir, "content.config", "{}");
		// No smlVersion in the param, unlike the first two tests; here the match is reported as
		// onVSearchFound.
		rig = new VisionRig("local_search", dir, new JSONObject());
		rig.frame(posterFrame());
		ArHost.await("search result", new ArHost.Condition() {
			public boolean holds() {
				return count("onVSearchFound") > 0;
			}
		});
		JSONArray result = rig.host.eventArgs.get(rig.host.events.indexOf("onVSearchFound")).getJSONArray("result");
		assertEquals("poster", result.getJSONObject(0).getString("name"));

		// GL frames drawn between two searches leave the search alone; the next camera frame is searched
		rig.renderer.onDrawFrame(null);
		rig.frame(posterFrame());
		ArHost.await("second search result", new ArHost.Condition() {
			public boolean holds() {
				// A count above 1 shows the second camera frame was searched too, despite the GL
				// frame drawn between the two.
				return count("onVSearchFound") > 1;
			}
		});
	}
}
