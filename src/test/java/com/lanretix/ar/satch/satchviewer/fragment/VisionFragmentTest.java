/*
 * Tests VisionFragment through VisionRig, which starts it in an ArHost activity, brings up the
 * camera and GL surfaces and feeds NV21 camera frames and GL frames. Results come from the
 * renderer's trackResult and poseMatrices and from the events, errors, pictures and screenshots
 * the host records. Version 1 content is a folder with tracker-android.config, target.config and
 * content.config. Version 2 content, run with smlVersion 2, names its components in project.config
 * and is steered with sendComponentMessage. Other tests cover Lua callbacks through
 * enqueueCommand, touches, the tenohira hand view, the sky-extraction model list, a late camera
 * permission and a lost GL surface.
 */
package com.lanretix.ar.satch.satchviewer.fragment;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanretix.ar.satch.satchviewer.AppTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.nortara.frite.camera.SvCameraView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class VisionFragmentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private VisionRig rig;

	@Before
	public void setUp() {
		ArHost.camera1Device();
		// Granted before every test; the late-permission test denies it again itself.
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	@After
	public void tearDown() {
		if (rig != null) {
			rig.stop();
		}
		ArHost.restoreSdk();
	}

	/** v1 vision content: tracker config, two targets, a Lua content config. */
	private File visionContent() throws Exception {
		File dir = tmp.newFolder("vision");
		// The tracker is told frames are 640×480, the size of every frame the tests feed.
		ArHost.write(dir, "tracker-android.config", "{\"iframe_width\":640,\"iframe_height\":480}");
		// Targets are indexed in listed order: left.jpg is 0 and right.jpg is 1, matching the
		// trackResult slots checked below.
		ArHost.write(dir, "target.config", "# image width height\nleft.jpg 100 100\nright.jpg 100 100\n");
		ArHost.write(dir, "targets/left.jpg", "x");
		ArHost.write(dir, "content.config", "{\"script\":\"main.lua\"}");
		return dir;
	}

	@Test
	public void visionTracksTheTargetInTheCameraFrameAndTalksWithThePage() throws Exception {
		rig = new VisionRig("vision", visionContent(), new JSONObject());
		final ArHost host = rig.host;

		// a bright patch on the right half of the frame is the second target
		int[] tracked = rig.track(ArHost.frame(640, 480, 20, 220, 400, 100, 200, 200, 128, 128));
		assertEquals(2, tracked.length);
		assertEquals(0, tracked[0]);
		assertEquals(1, tracked[1]);

		// the engine reported the view start to the page
		assertTrue(host.events.toString(), host.events.contains("onSvViewStart"));

		// a page command reaches the content's Lua callback, which answers with a user event
		assertTrue(rig.fragment.enqueueCommand("luaEventCallback", new String[] { "1", "3", "GAME", "7", "hit", "" }));
		ArHost.await("user event", new ArHost.Condition() {
			public boolean holds() {
				return host.events.contains("onSvUserEvent");
			}
		});
		assertEquals(7, host.eventArgs.get(host.events.indexOf("onSvUserEvent")).getInt("code"));

		// a tap on the screen while the target is tracked is a touch on that target
		long now = SystemClock.uptimeMillis();
		// Down and up at (100, 200), 50 ms apart, make a tap on the GL view.
		rig.game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
		rig.game.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 200, 0));
		ArHost.idle();
		JSONObject touch = host.eventArgs.get(host.events.indexOf("onSvTouch"));
		// The touch is attributed to target 1, the one tracked, and carries the tapped x of 100.
		assertEquals(1, touch.getInt("target"));
		assertEquals(100, touch.getInt("x"));

		// a dark frame loses the target
		tracked = rig.track(ArHost.frame(640, 480, 20, 20, 0, 0, 0, 0, 128, 128));
		// A zero sum means neither slot is tracked.
		assertEquals(0, tracked[0] + tracked[1]);
	}

	@Test
	public void pictureAndScreenshotComeFromTheCameraMixedWithTheOverlay() throws Exception {
		rig = new VisionRig("vision", visionContent(), new JSONObject());
		final ArHost host = rig.host;

		// two pictures in a row: the second is taken too
		for (int i = 0; i < 2; i++) {
			// Cleared so the wait below only ends on the new picture.
			host.picture = null;
			assertTrue(rig.fragment.takePicture(false));
			// The picture is only completed on a GL frame, after takePicture has been called.
			rig.renderer.onDrawFrame(null);
			ArHost.await("picture", new ArHost.Condition() {
				public boolean holds() {
					return host.picture != null;
				}
			});
			Bitmap picture = BitmapFactory.decodeByteArray(host.picture, 0, host.picture.length);
			assertEquals(480, picture.getWidth());
			// 480×640, the portrait size glSurface gives the GL surface.
			assertEquals(640, picture.getHeight());
		}

		// a screenshot of the camera alone, after autofocus, from the next preview frame
		assertTrue(rig.fragment.takeScreenShot(true));
		// The screenshot waits for autofocus; a successful callback lets the next preview frame be
		// used.
		shadowOf(rig.camera).invokeAutoFocusCallback(true, rig.camera);
		rig.frame(ArHost.frame(640, 480, 90, 90, 0, 0, 0, 0, 128, 128));
		// Checked without waiting: rig.frame already ran the main looper, and the camera-only shot
		// needs no GL frame.
		assertNotNull(host.screenshot);
		Bitmap shot = BitmapFactory.decodeByteArray(host.screenshot, 0, host.screenshot.length);
		// the long side scaled to 640
		assertEquals(640, shot.getWidth());
		assertEquals(480, shot.getHeight());

		// with the overlay: the render image of the next GL frame is mixed in
		host.screenshot = null;
		assertTrue(rig.fragment.takeScreenShot(false));
		shadowOf(rig.camera).invokeAutoFocusCallback(true, rig.camera);
		rig.frame(ArHost.frame(640, 480, 90, 90, 0, 0, 0, 0, 128, 128));
		// Unlike the camera-only shot, this one also needs a drawn GL frame before it arrives.
		rig.renderer.onDrawFrame(null);
		ArHost.await("screenshot", new ArHost.Condition() {
			public boolean holds() {
				return host.screenshot != null;
			}
		});
		shot = BitmapFactory.decodeByteArray(host.screenshot, 0, host.screenshot.length);
		// With the overlay mixed in, the shot has the GL surface's portrait 480×640 size.
		assertEquals(480, shot.getWidth());
		assertEquals(640, shot.getHeight());
	}

	@Test
	public void tenohiraPosesTheContentOnTheHandInTheCameraFrame() throws Exception {
		File dir = tmp.newFolder("hand");
		// The hand view needs only an empty content config, with no targets.
		ArHost.write(dir, "content.config", "{}");
		rig = new VisionRig("tenohira", dir, new JSONObject());

		// skin colours fill the frame: the hand is seen, posed in front of the camera
		int[] tracked = rig.track(ArHost.frame(640, 480, 150, 150, 0, 0, 0, 0, 110, 150));
		assertEquals(1, tracked[0]);
		// Element 14 of a column-major 4×4 matrix is its z translation. A negative value puts the
		// pose in front of a camera looking down −z.
		double[] poses = ReflectionHelpers.getField(rig.renderer, "poseMatrices");
		assertTrue(poses[14] < 0);

		// The same frame with one changed value; the hand is no longer seen and slot 0 drops to 0.
		tracked = rig.track(ArHost.frame(640, 480, 150, 150, 0, 0, 0, 0, 110, 60));
		assertEquals(0, tracked[0]);
	}

	/** v2 content: tracker with one target, more targets to register, a tracking movie, a camera config. */
	private File version2Content() throws Exception {
		File dir = tmp.newFolder("v2");
		// project.config maps the component names frite, gameplay, trackMovie and camera to their
		// configs; sendComponentMessage later uses these names.
		ArHost.write(dir, "project.config", "{\"frite\":{\"config\":\"tracker.config\",\"targetsConfig\":\"targets.config\","
				+ "\"targetsDir\":\"targets\"},\"gameplay\":{\"config\":\"content.config\"},"
				+ "\"trackMovie\":{\"config\":\"movie.config\"},\"camera\":{\"config\":\"camera.config\"}}");
		ArHost.write(dir, "tracker.config", "{}");
		// Only one.jpg is registered at start, so the first track returns one slot.
		ArHost.write(dir, "targets.config", "one.jpg 100 100\n");
		// Not named in project.config; it is registered later through registerTargets, and lists
		// three targets.
		ArHost.write(dir, "more.config", "one.jpg 100 100\ntwo.jpg 100 100\nthree.jpg 100 100\n");
		ArHost.write(dir, "targets/one.jpg", "x");
		ArHost.write(dir, "content.config", "{}");
		// The tracking movie is tied to target 0.
		ArHost.write(dir, "movie.config", "{\"movie\":\"clip.mp4\",\"target\":0}");
		File movie = ArHost.write(dir, "clip.mp4", "mp4");
		// Registers the clip with a 10000 ms duration so Robolectric's MediaPlayer shadow accepts
		// it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(movie.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
		// Read through the camera component; comicEffectFiltersThePicture relies on this effect
		// being on.
		ArHost.write(dir, "camera.config", "{\"comicEffect\":\"true\",\"posterizationNum\":4}");
		return dir;
	}

	@Test
	public void version2ContentTakesTargetsAndTheTrackingMovieFromThePage() throws Exception {
		rig = new VisionRig("vision", version2Content(), new JSONObject().put("smlVersion", 2));
		byte[] left = ArHost.frame(640, 480, 20, 220, 40, 100, 200, 200, 128, 128);
		assertEquals(1, rig.track(left).length);

		// After registering more.config, trackResult grows to its three targets.
		assertTrue(rig.fragment.sendComponentMessage(new JSONObject(
				"{\"name\":\"frite\",\"method\":\"registerTargets\",\"param\":{\"targetsConfig\":\"more.config\"}}")));
		assertEquals(3, rig.track(left).length);

		// the last target tracked, the page registers fewer: tracking goes on with those
		assertEquals(1, rig.track(ArHost.frame(640, 480, 20, 220, 440, 100, 200, 200, 128, 128))[2]);
		// Registering the one-target list while slot 2 is tracked must not break tracking; the
		// next result has one slot.
		assertTrue(rig.fragment.sendComponentMessage(new JSONObject(
				"{\"name\":\"frite\",\"method\":\"registerTargets\",\"param\":{\"targetsConfig\":\"targets.config\"}}")));
		assertEquals(1, rig.track(left).length);

		assertTrue(rig.fragment.sendComponentMessage(new JSONObject("{\"name\":\"trackMovie\",\"method\":\"play\"}")));
		// The movie renderer and its MediaPlayer are internal fields, read by reflection.
		Object movie = ReflectionHelpers.getField(rig.game, "mMovieRender");
		MediaPlayer player = ReflectionHelpers.getField(movie, "mPlayer");
		assertTrue(player.isPlaying());
		rig.track(left);
		// The surface texture exists once frames have gone through the GL thread while the movie
		// plays.
		assertNotNull(ReflectionHelpers.getField(movie, "mSurfaceTexture"));

		// clearTargets leaves no targets, so trackResult becomes empty.
		assertTrue(rig.fragment.sendComponentMessage(new JSONObject("{\"name\":\"frite\",\"method\":\"clearTargets\"}")));
		assertEquals(0, rig.track(left).length);
	}

	@Test
	public void contentAsksForOtherTargetsThroughItsLuaCallback() throws Exception {
		File dir = visionContent();
		ArHost.write(dir, "more.config", "a.jpg 1 1\nb.jpg 1 1\nc.jpg 1 1\n");
		rig = new VisionRig("vision", dir, new JSONObject());
		assertTrue(rig.fragment.enqueueCommand("luaRequestRegisterTargets", new String[] { "more.config" }));
		// the registration goes through the GL thread and the main looper
		final byte[] frame = ArHost.frame(640, 480, 20, 220, 40, 100, 200, 200, 128, 128);
		ArHost.await("the three targets", new ArHost.Condition() {
			public boolean holds() throws Exception {
				// Each check feeds two more frames and reads trackResult again, until the three
				// targets of more.config appear.
				return rig.track(frame).length == 3;
			}
		});
	}

	@Test
	public void contentUnzipsOnlyArchivesInItsOwnDirectory() throws Exception {
		final File dir = visionContent();
		// outside.zip sits next to the content folder and inside.zip within it; each holds a
		// single a.txt.
		for (File zip : new File[] { new File(dir.getParentFile(), "outside.zip"), new File(dir, "inside.zip") }) {
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
			out.putNextEntry(new ZipEntry("a.txt"));
			out.write('a');
			out.close();
		}
		rig = new VisionRig("vision", dir, new JSONObject());
		// The relative path ../outside.zip points out of the content folder.
		assertTrue(rig.fragment.enqueueCommand("luaRequestUnzip", new String[] { "1", "../outside.zip", "outside", "false" }));
		assertTrue(rig.fragment.enqueueCommand("luaRequestUnzip", new String[] { "2", "inside.zip", "inside", "false" }));
		ArHost.await("the content's own archive", new ArHost.Condition() {
			public boolean holds() {
				return new File(dir, "inside/a.txt").isFile();
			}
		});
		// The archive outside the content folder was not extracted.
		assertFalse(new File(dir, "outside/a.txt").exists());
	}

	@Test
	public void comicEffectFiltersThePicture() throws Exception {
		File dir = version2Content();
		rig = new VisionRig("vision", dir, new JSONObject().put("smlVersion", 2));
		assertTrue(rig.fragment.takePicture(false));
		rig.renderer.onDrawFrame(null);
		ArHost.await("picture", new ArHost.Condition() {
			public boolean holds() {
				return rig.host.picture != null;
			}
		});
		// With comicEffect on, result.bmp is written into the content folder as the picture is
		// taken.
		assertTrue(new File(dir, "result.bmp").isFile());
		Bitmap picture = BitmapFactory.decodeByteArray(rig.host.picture, 0, rig.host.picture.length);
		assertEquals(480, picture.getWidth());
	}

	@Test
	public void skyExtractionIsRefusedOnAModelNotInService() throws Exception {
		File dir = visionContent();
		// notInService is a comma-separated model list. Including Build.MODEL marks the running
		// device as not in service.
		rig = new VisionRig("vision", dir, new JSONObject().put("doSkyExtraction", "true").put("notInService", "other," + Build.MODEL));
		// Sky extraction refused on this model is reported as error 256.
		assertEquals(256, (int) rig.host.errors.get(0));
		rig.track(ArHost.frame(640, 480, 20, 220, 40, 100, 200, 200, 128, 128));
		// With extraction refused, the renderer does not draw the foreground.
		assertFalse((Boolean) ReflectionHelpers.getField(rig.renderer, "isDrawForeGround"));
		// Stopped here because the field is reassigned below, and tearDown only stops the last
		// rig.
		rig.stop();

		// The list leaves out this model, so no error is reported and the foreground is drawn.
		rig = new VisionRig("vision", dir, new JSONObject().put("doSkyExtraction", "true").put("notInService", "other"));
		assertTrue(rig.host.errors.isEmpty());
		rig.track(ArHost.frame(640, 480, 20, 220, 40, 100, 200, 200, 128, 128));
		assertTrue((Boolean) ReflectionHelpers.getField(rig.renderer, "isDrawForeGround"));
	}

	@Test
	public void visionStartsWhenTheCameraPermissionIsGrantedLate() throws Exception {
		shadowOf((Application) RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		// Built without surfaces, since with the permission denied there is no camera view to
		// drive.
		rig = new VisionRig("vision", visionContent(), new JSONObject(), false);
		assertNull(VisionRig.find(rig.host.findViewById(2), SvCameraView.class));

		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// Delivers the camera grant the way the activity's permission result would, with request
		// code 1.
		rig.fragment.onLocalRequestPermissionsResult(1, new String[] { Manifest.permission.CAMERA },
				new int[] { PackageManager.PERMISSION_GRANTED });
		// Now that the camera view exists, the camera and GL surfaces can be brought up.
		rig.surfaces();
		assertEquals(2, rig.track(ArHost.frame(640, 480, 20, 220, 400, 100, 200, 200, 128, 128)).length);
	}

	@Test
	public void contentIsLoadedAgainAfterTheGlSurfaceWasLost() throws Exception {
		rig = new VisionRig("vision", visionContent(), new JSONObject());
		// the paused fragment takes its views away: the GL thread ends, then the surface goes
		rig.controller.pause();
		rig.game.surfaceDestroyed(rig.game.getHolder());
		ArHost.idle();
		rig.controller.resume();
		// Runs glSurface again, which waits until the renderer reports it is initialized before
		// tracking resumes.
		rig.surfaces();
		int[] tracked = rig.track(ArHost.frame(640, 480, 20, 220, 400, 100, 200, 200, 128, 128));
		// Target 1 is tracked again, so the content was loaded afresh.
		assertEquals(1, tracked[1]);
	}

	@Test
	public void touchAfterTheViewWasTerminatedStillGoesToTheEngine() throws Exception {
		rig = new VisionRig("vision", visionContent(), new JSONObject());
		// the stopping fragment terminates its views; a touch can still come in on the GL view
		rig.game.terminate();
		long now = SystemClock.uptimeMillis();
		// Returns true: the touch is still taken after terminate.
		assertTrue(rig.game.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0)));
	}
}
