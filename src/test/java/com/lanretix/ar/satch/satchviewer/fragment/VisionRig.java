package com.lanretix.ar.satch.satchviewer.fragment;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.nortara.frite.camera.SvCameraView;
import jp.nortara.frite.render.GamePlayView;

import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A VisionFragment on the Camera1 test device, driven as the device drives it: the camera surface
 * appears, the camera opens and previews, the GL surface is created and sized, and then camera
 * frames and GL frames come in.
 */
class VisionRig {

	ActivityController<ArHost> controller;
	ArHost host;
	VisionFragment fragment;
	Camera camera;
	GamePlayView game;
	GLSurfaceView.Renderer renderer;

	VisionRig(String viewType, File content, JSONObject param) throws Exception {
		this(viewType, content, param, true);
	}

	VisionRig(String viewType, File content, JSONObject param, boolean surfaces) throws Exception {
		param.put("data", "file://" + content.getPath());
		fragment = new VisionFragment();
		controller = ArHost.start(fragment, viewType, param);
		host = controller.get();
		if (surfaces) {
			surfaces();
		}
	}

	/** The camera surface and the GL surface appear. */
	void surfaces() throws Exception {
		View root = host.findViewById(2);
		final SvCameraView cameraView = find(root, SvCameraView.class);
		shadowOf((SurfaceView) cameraView).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
		ArHost.await("camera preview", new ArHost.Condition() {
			public boolean holds() {
				Camera camera = ReflectionHelpers.getField(cameraView, "mCamera");
				return camera != null && shadowOf(camera).isPreviewing();
			}
		});
		camera = ReflectionHelpers.getField(cameraView, "mCamera");
		game = find(root, GamePlayView.class);
		glSurface();
	}

	void glSurface() throws Exception {
		if (game != null) {
			renderer = ReflectionHelpers.getField(game, "mRenderer");
			game.surfaceCreated(game.getHolder());
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, 480, 640);
			final Object gp = renderer;
			ArHost.await("content loaded", new ArHost.Condition() {
				public boolean holds() {
					return (Boolean) ReflectionHelpers.callInstanceMethod(gp, "isInitialized");
				}
			});
		}
		ArHost.idle();
	}

	void stop() {
		controller.pause().stop().destroy();
	}

	/** One camera frame, then (with a renderer) the GL thread's work and one GL frame. */
	void frame(byte[] nv21) throws Exception {
		shadowOf(camera).invokePreviewCallback(nv21);
		if (game != null) {
			flushGl(game);
			renderer.onDrawFrame(null);
		}
		ArHost.idle();
	}

	/** Two rounds: the renderer takes the tracking result of a frame with the next camera frame. */
	int[] track(byte[] nv21) throws Exception {
		frame(nv21);
		frame(nv21);
		return ReflectionHelpers.getField(renderer, "trackResult");
	}

	/** Runs what the GL thread has queued. */
	static void flushGl(GLSurfaceView view) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		view.queueEvent(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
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
}
