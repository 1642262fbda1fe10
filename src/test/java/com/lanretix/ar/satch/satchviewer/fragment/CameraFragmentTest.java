/*
 * Checks the Camera2 path of CameraFragment on a device shaped through Robolectric's camera
 * shadows. The test registers one back camera, starts the fragment in ArHost and reports a surface
 * size to make the preview start. It then reads private fields to follow the session, image reader
 * and inactivity timer through user input and stopping.
 */
package com.lanretix.ar.satch.satchviewer.fragment;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.view.SurfaceView;

import com.lanretix.ar.satch.satchviewer.AppTestRunner;

import java.util.Timer;

import jp.nortara.frite.camera.SvCameraView2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class CameraFragmentTest {

	private ActivityController<ArHost> controller;

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void cameraOnlyViewPreviewsThroughCamera2AndTimesOutWithoutInput() throws Exception {
		// the device: Android 15 with a back camera
		CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
		shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
		CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
		// Camera 0 faces back with sensor orientation 90; the later device id and orientation
		// checks expect these values.
		shadowOf(manager).addCamera("0", back);

		CameraFragment fragment = new CameraFragment();
		controller = ArHost.start(fragment, "camera", new JSONObject());
		final SvCameraView2 view = VisionRig.find(controller.get().findViewById(2), SvCameraView2.class);
		assertNotNull(view);
		// The surface is reported as 480 wide and 640 high; the preview is waited for through the
		// private mSession field.
		shadowOf((SurfaceView) view).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
		ArHost.await("preview", new ArHost.Condition() {
			public boolean holds() {
				return ReflectionHelpers.getField(view, "mSession") != null;
			}
		});
		assertEquals(0, view.getOpenedDeviceId());
		assertEquals(90, view.getCameraSensorOrientation());
		ImageReader frames = ReflectionHelpers.getField(view, "mImageReader");
		// The frame reader is 640 by 480, with the sides swapped against the reported surface.
		assertEquals(640, frames.getWidth());
		assertEquals(480, frames.getHeight());

		// the inactivity timer runs from the preview start and starts again on user input
		Timer timer = ReflectionHelpers.getField(fragment, "mCameraTimer");
		assertNotNull(timer);
		fragment.userInputNotify();
		// A user input replaces the timer, so the object differs by identity.
		assertNotSame(timer, ReflectionHelpers.getField(fragment, "mCameraTimer"));

		// stopped, the camera is closed and no timeout is left, nor started by a touch
		controller.pause().stop();
		fragment.userInputNotify();
		// After stop, no timer is left, even after another input notification, and no device is
		// open.
		assertNull(ReflectionHelpers.getField(fragment, "mCameraTimer"));
		assertEquals(-1, view.getOpenedDeviceId());
		controller.destroy();
		// Clearing the field keeps tearDown from destroying the activity a second time.
		controller = null;
	}
}
