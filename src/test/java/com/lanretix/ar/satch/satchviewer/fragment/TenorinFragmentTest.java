/*
 * Tests TenorinFragment on palm content packed in a zip. startPalm starts the fragment with the
 * zip as its data URI and fires the camera surface change. It waits for the preview, sizes the
 * MotionPlay renderer to 720×1280, then waits for the ContentLoad:64 progress entry or any error.
 * frames feeds preview frames, each followed by the GL thread's queued work and one drawn frame.
 * The tests check focus and unfocus events with the music, the picture width, error 8 for broken
 * content, and that a picture finished while the fragment is removed is not handed on.
 */
package com.lanretix.ar.satch.satchviewer.fragment;

import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;
import android.view.View;

import com.lanretix.ar.satch.satchviewer.AppTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.belrifen.MotionPlay;
import jp.nortara.frite.camera.SvCameraView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class TenorinFragmentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ActivityController<ArHost> controller;

	@Before
	public void setUp() {
		ArHost.camera1Device();
		File music = new File(RuntimeEnvironment.getApplication().getFilesDir(), "temp1.mp3");
		// Robolectric's MediaPlayer shadow only accepts data sources it has media info for. This
		// registers temp1.mp3 in the app's files directory with a 60000 ms duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	@After
	public void tearDown() {
		if (controller != null) {
			// Pauses, stops and destroys in lifecycle order; controller is null when a test failed
			// before startPalm.
			controller.pause().stop().destroy();
		}
		ArHost.restoreSdk();
	}

	/** A palm content zip: settings, model, texture, motion and music. */
	private File palmZip(boolean withMusic) throws Exception {
		// Fixed name in the temporary root; each test builds one zip.
		File zip = new File(tmp.getRoot(), "palm.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// Each row is an entry name and its contents. config.xml names the other four entries as
		// model, texture, motion and music.
		String[][] entries = {
				{ "config.xml", "<setting><model>dancer.pmd</model><texture>skin.png</texture><scale>1.5</scale>"
						+ "<translate x=\"0\" y=\"1\" z=\"0\"/><rotation x=\"0\" y=\"90\" z=\"0\"/><shadow>false</shadow>"
						+ "<polygon>dance.pmm</polygon><music>song.mp3</music></setting>" },
				{ "dancer.pmd", "pmd" }, { "skin.png", "png" }, { "dance.pmm", "pmm" }, { "song.mp3", "mp3" } };
		for (String[] e : entries) {
			// Leaves out song.mp3 while config.xml still names it;
			// palmContentWithoutItsMusicIsAContentError expects this to be error 8.
			if (!withMusic && e[0].equals("song.mp3")) {
				continue;
			}
			out.putNextEntry(new ZipEntry(e[0]));
			out.write(e[1].getBytes("UTF-8"));
			out.closeEntry();
		}
		// Closing writes the zip's central directory; without it the archive could not be opened.
		out.close();
		return zip;
	}

	/**
	 * Set by startPalm and used by frames and the tests afterwards.
	 */
	private ArHost host;
	private Camera camera;
	private GLSurfaceView.Renderer renderer;
	private MotionPlay motion;

	private void startPalm(File zip) throws Exception {
		JSONObject param = new JSONObject();
		param.put("data", "file://" + zip.getPath());
		controller = ArHost.start(new TenorinFragment(), "palm", param);
		host = controller.get();
		// The fragment's container has id 2, the same id used to look the fragment up later.
		View root = host.findViewById(2);
		final SvCameraView cameraView = VisionRig.find(root, SvCameraView.class);
		// Fires surfaceChanged with format 0 and a 480×640 portrait size, which makes the camera
		// view open the camera and start previewing.
		shadowOf((SurfaceView) cameraView).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
		ArHost.await("camera preview", new ArHost.Condition() {
			public boolean holds() {
				// The camera view's own Camera is read by reflection, since the test has no other
				// handle to it.
				Camera camera = ReflectionHelpers.getField(cameraView, "mCamera");
				return camera != null && shadowOf(camera).isPreviewing();
			}
		});
		camera = ReflectionHelpers.getField(cameraView, "mCamera");
		motion = VisionRig.find(root, MotionPlay.class);
		renderer = motion.mRenderer;
		// Sizes the GL surface to 720×1280; the picture check in the first test relies on this 720
		// width differing from the 480 asked for.
		renderer.onSurfaceChanged(null, 720, 1280);
		ArHost.await("content loaded", new ArHost.Condition() {
			public boolean holds() {
				// Stops waiting on an error as well, so the broken-content tests return instead of
				// waiting for a load that never finishes.
				return host.progress.contains("ContentLoad:64") || host.errors.size() > 0;
			}
		});
	}

	private void frames(int n, byte[] nv21) throws Exception {
		for (int i = 0; i < n; i++) {
			// Each round delivers one preview frame, runs what the GL thread has queued, then
			// draws one GL frame. The main looper runs once after all rounds.
			shadowOf(camera).invokePreviewCallback(nv21);
			VisionRig.flushGl(motion);
			renderer.onDrawFrame(null);
		}
		ArHost.idle();
	}

	@Test
	public void palmPlaysTheMotionWhileTheHandIsSeen() throws Exception {
		startPalm(palmZip(true));
		assertTrue(host.progress.toString(), host.progress.contains("ContentLoad:16"));
		assertTrue(host.errors.toString(), host.errors.isEmpty());
		// Baseline, because unfocus events may already have been recorded during start-up.
		int unfocus = count("onSvUnFocus");

		// a hand (skin colours) in front of the camera: focus, and the music plays
		frames(22, ArHost.frame(640, 480, 150, 150, 0, 0, 0, 0, 110, 150));
		assertEquals(1, count("onSvFocus"));
		// The renderer's own MediaPlayer, read by reflection to check playback.
		MediaPlayer player = ReflectionHelpers.getField(renderer, "mMediaPlayer");
		assertTrue(player.isPlaying());

		// the hand gone: the music pauses, and after a while the content loses focus
		frames(52, ArHost.frame(640, 480, 150, 150, 0, 0, 0, 0, 110, 60));
		assertFalse(player.isPlaying());
		assertEquals(unfocus + 1, count("onSvUnFocus"));

		// a picture: the camera's, with the renderer's image of the next GL frame over it, 480 wide
		// as asked (the surface is 720 wide)
		TenorinFragment fragment = (TenorinFragment) host.getSupportFragmentManager().findFragmentById(2);
		assertTrue(fragment.takePicture(false));
		VisionRig.flushGl(motion);
		// The picture is only completed on a GL frame, after the queued GL work has run.
		renderer.onDrawFrame(null);
		ArHost.await("picture", new ArHost.Condition() {
			public boolean holds() {
				return host.picture != null;
			}
		});
		assertEquals(480, BitmapFactory.decodeByteArray(host.picture, 0, host.picture.length).getWidth());
	}

	@Test
	public void palmContentWithoutItsMusicIsAContentError() throws Exception {
		startPalm(palmZip(false));
		ArHost.idle();
		// The first reported error is 8 when the named music file is missing.
		assertEquals(8, (int) host.errors.get(0));
	}

	@Test
	public void palmContentWithAnUnreadableConfigIsAContentError() throws Exception {
		// config.xml is the first entry, deflated: its data starts after the 30-byte header and
		// the name; a block of the reserved type 3 makes reading it throw a ZipException
		File zip = palmZip(true);
		byte[] data = Files.readAllBytes(zip.toPath());
		// "config.xml" has 10 characters, so index 40 is the entry's first data byte.
		// ZipOutputStream deflates by default, and 7 sets the final-block bit and both block-type
		// bits, giving type 3. The offset counts only the fixed header and the name.
		data[30 + "config.xml".length()] = 7;
		Files.write(zip.toPath(), data);
		startPalm(zip);
		ArHost.idle();
		assertEquals(8, (int) host.errors.get(0));
	}

	@Test
	public void pictureFinishedAsTheFragmentIsRemovedIsDropped() throws Exception {
		startPalm(palmZip(true));
		TenorinFragment fragment = (TenorinFragment) host.getSupportFragmentManager().findFragmentById(2);
		assertTrue(fragment.takePicture(false));
		VisionRig.flushGl(motion);
		// the GL thread finishes the picture; the fragment is gone before the UI thread hands it on
		motion.queueEvent(new Runnable() {
			public void run() {
				renderer.onDrawFrame(null);
			}
		});
		// Waits until the queued draw, and with it the picture, is done on the GL thread.
		VisionRig.flushGl(motion);
		// commitNow removes the fragment before idle lets the main looper run the pending handoff.
		host.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
		ArHost.idle();
		// The handoff found the fragment gone and did not deliver the picture.
		assertNull(host.picture);
	}

	/**
	 * Same count as in the other tests, but over host.events, so startPalm must have run.
	 */
	private int count(String event) {
		int n = 0;
		for (String e : host.events) {
			if (e.equals(event)) {
				n++;
			}
		}
		return n;
	}
}
