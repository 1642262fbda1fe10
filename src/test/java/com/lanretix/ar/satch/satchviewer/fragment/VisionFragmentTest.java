package com.lanretix.ar.satch.satchviewer.fragment;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.lanretix.ar.satch.satchviewer.AppTestRunner;

import java.io.File;

import jp.nortara.frite.camera.SvCameraView;
import jp.nortara.frite.render.GamePlayView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class VisionFragmentTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ActivityController<ArHost> controller;
	private ArHost host;
	private GLSurfaceView.Renderer renderer;
	private GLSurfaceView game;
	private Camera camera;

	@Before
	public void setUp() {
		ArHost.camera1Device();
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		ArHost.restoreSdk();
	}

	/** v1 vision content: tracker config, two targets, a Lua content config. */
	private File visionContent() throws Exception {
		File dir = tmp.newFolder("vision");
		ArHost.write(dir, "tracker-android.config", "{\"iframe_width\":640,\"iframe_height\":480}");
		ArHost.write(dir, "target.config", "# image width height\nleft.jpg 100 100\nright.jpg 100 100\n");
		ArHost.write(dir, "targets/left.jpg", "x");
		ArHost.write(dir, "content.config", "{\"script\":\"main.lua\"}");
		return dir;
	}

	/** Starts the fragment, the camera surface and preview, and the GL surface, as the device does. */
	private Camera startVision(String viewType, File content) throws Exception {
		JSONObject param = new JSONObject();
		param.put("data", "file://" + content.getPath());
		controller = ArHost.start(new VisionFragment(), viewType, param);
		host = controller.get();
		View root = host.findViewById(2);
		final SvCameraView camera = find(root, SvCameraView.class);
		game = find(root, GamePlayView.class);
		shadowOf((SurfaceView) camera).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
		ArHost.await("camera preview", new ArHost.Condition() {
			public boolean holds() {
				return camera.isCameraActive() && ShadowCamera.getLastOpenedCameraId() == 0;
			}
		});
		renderer = ReflectionHelpers.getField(game, "mRenderer");
		game.surfaceCreated(game.getHolder());
		renderer.onSurfaceChanged(null, 480, 640);
		final Object gp = renderer;
		ArHost.await("content loaded", new ArHost.Condition() {
			public boolean holds() {
				return (Boolean) ReflectionHelpers.callInstanceMethod(gp, "isInitialized");
			}
		});
		ArHost.idle();
		return ReflectionHelpers.getField(camera, "mCamera");
	}

	/** Runs what the GL thread has queued. */
	static void flushGl(GLSurfaceView view) throws Exception {
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		view.queueEvent(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(5, java.util.concurrent.TimeUnit.SECONDS));
	}

	/** One camera frame and one GL frame; the renderer takes the result with the next camera frame. */
	private int[] track(byte[] nv21) throws Exception {
		for (int i = 0; i < 2; i++) {
			shadowOf(camera).invokePreviewCallback(nv21);
			flushGl(game);
			renderer.onDrawFrame(null);
		}
		return ReflectionHelpers.getField(renderer, "trackResult");
	}

	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void visionTracksTheTargetInTheCameraFrameAndTalksWithThePage() throws Exception {
		camera = startVision("vision", visionContent());
		assertNotNull(camera);

		// a bright patch on the right half of the frame is the second target
		int[] tracked = track(ArHost.frame(640, 480, 20, 220, 400, 100, 200, 200, 128, 128));
		assertEquals(2, tracked.length);
		assertEquals(0, tracked[0]);
		assertEquals(1, tracked[1]);

		// the engine reported the view start to the page
		ArHost.idle();
		assertTrue(host.events.toString(), host.events.contains("onSvViewStart"));

		// a page command reaches the content's Lua callback, which answers with a user event
		VisionFragment fragment = (VisionFragment) host.getSupportFragmentManager().findFragmentById(2);
		assertTrue(fragment.enqueueCommand("luaEventCallback", new String[] { "1", "3", "GAME", "7", "hit", "" }));
		ArHost.await("user event", new ArHost.Condition() {
			public boolean holds() {
				return host.events.contains("onSvUserEvent");
			}
		});
		assertEquals(7, host.eventArgs.get(host.events.indexOf("onSvUserEvent")).getInt("code"));

		// a dark frame loses the target
		tracked = track(ArHost.frame(640, 480, 20, 20, 0, 0, 0, 0, 128, 128));
		assertEquals(0, tracked[0] + tracked[1]);
	}

	@Test
	public void pictureAndScreenshotComeFromTheCameraMixedWithTheOverlay() throws Exception {
		camera = startVision("vision", visionContent());
		final VisionFragment fragment = (VisionFragment) host.getSupportFragmentManager().findFragmentById(2);

		// two pictures in a row: the second is taken too
		for (int i = 0; i < 2; i++) {
			host.picture = null;
			assertTrue(fragment.takePicture(false));
			renderer.onDrawFrame(null);
			ArHost.await("picture", new ArHost.Condition() {
				public boolean holds() {
					return host.picture != null;
				}
			});
			Bitmap picture = BitmapFactory.decodeByteArray(host.picture, 0, host.picture.length);
			assertEquals(480, picture.getWidth());
			assertEquals(640, picture.getHeight());
		}

		// a screenshot of the camera alone, after autofocus, from the next preview frame
		assertTrue(fragment.takeScreenShot(true));
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		shadowOf(camera).invokePreviewCallback(ArHost.frame(640, 480, 90, 90, 0, 0, 0, 0, 128, 128));
		ArHost.idle();
		assertNotNull(host.screenshot);
		Bitmap shot = BitmapFactory.decodeByteArray(host.screenshot, 0, host.screenshot.length);
		// the long side scaled to 640
		assertEquals(640, shot.getWidth());
		assertEquals(480, shot.getHeight());

		// with the overlay: the render image of the next GL frame is mixed in
		host.screenshot = null;
		assertTrue(fragment.takeScreenShot(false));
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		shadowOf(camera).invokePreviewCallback(ArHost.frame(640, 480, 90, 90, 0, 0, 0, 0, 128, 128));
		renderer.onDrawFrame(null);
		ArHost.await("screenshot", new ArHost.Condition() {
			public boolean holds() {
				return host.screenshot != null;
			}
		});
		shot = BitmapFactory.decodeByteArray(host.screenshot, 0, host.screenshot.length);
		assertEquals(480, shot.getWidth());
		assertEquals(640, shot.getHeight());
	}
}
