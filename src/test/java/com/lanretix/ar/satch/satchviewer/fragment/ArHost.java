/*
 * Hosts one AR fragment in a plain FragmentActivity so fragment tests can run without the viewer.
 * start packs the view type and JSON parameters into the fragment's arguments and adds it
 * synchronously into container 2. The activity then receives every SatchFragmentListener callback
 * and appends what it gets to lists the tests read afterwards. The static helpers set up a Camera1
 * device, idle or poll the main looper, and build NV21 frames and content files.
 */
package com.lanretix.ar.satch.satchviewer.fragment;

import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.lanretix.ar.satch.satchviewer.api.SatchFragmentListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The page side of the AR fragments in the tests: an activity that hosts one fragment the way the
 * viewer does (arguments from an SmlParam bundle, the activity as SatchFragmentListener) and
 * records what the fragment reports. Helpers write content files and camera frames.
 */
public class ArHost extends FragmentActivity implements SatchFragmentListener {

	/**
	 * events and eventArgs grow together, so index i in each comes from the same onSatchEvent
	 * call.
	 */
	final List<String> events = new ArrayList<String>();
	final List<JSONObject> eventArgs = new ArrayList<JSONObject>();
	/**
	 * Each entry reads type:status, such as Download:64; the task id and the progress value are
	 * dropped.
	 */
	final List<String> progress = new ArrayList<String>();
	final List<Integer> errors = new ArrayList<Integer>();
	byte[] picture;
	byte[] screenshot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		// Container id 2 is where start adds the fragment and where tests search for its views.
		frame.setId(2);
		setContentView(frame);
	}

	static ActivityController<ArHost> start(SatchBaseFragment fragment, String viewType, JSONObject param) throws Exception {
		// The caller's JSON object is changed as well, gaining the viewtype key.
		param.put("viewtype", viewType);
		Bundle args = new Bundle();
		args.putString("url", "file:///android_asset/index.html");
		args.putString("parameter", param.toString());
		args.putString("viewtype", viewType);
		fragment.setArguments(args);
		ActivityController<ArHost> controller = Robolectric.buildActivity(ArHost.class).setup();
		// commitNow attaches the fragment before the looper is idled, so its startup work is
		// already posted.
		controller.get().getSupportFragmentManager().beginTransaction().add(2, fragment).commitNow();
		idle();
		return controller;
	}

	/** The device of the Camera1 tests: Android 5.1 with a back camera. */
	static void camera1Device() {
		// The SDK level stays at 22 until restoreSdk writes 35 back.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
	}

	static void restoreSdk() {
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background and GL threads keep working). */
	static void await(String what, Condition condition) throws Exception {
		// Up to 500 rounds, each an idle pass and a 10 ms sleep, give at least five seconds before
		// failing.
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.holds()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out waiting for " + what);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/** An NV21 frame: luma y everywhere except a patch of patchY, chroma u, v. */
	static byte[] frame(int w, int h, int y, int patchY, int x0, int y0, int pw, int ph, int u, int v) {
		// NV21 holds w*h luma bytes followed by w*h/2 bytes of interleaved V,U pairs. For 640 by
		// 480 that is 307200 plus 153600, or 460800 bytes.
		byte[] nv21 = new byte[w * h * 3 / 2];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				boolean in = i >= x0 && i < x0 + pw && j >= y0 && j < y0 + ph;
				nv21[j * w + i] = (byte) (in ? patchY : y);
			}
		}
		for (int k = w * h; k < nv21.length; k += 2) {
			nv21[k] = (byte) v;
			nv21[k + 1] = (byte) u;
		}
		return nv21;
	}

	static File write(File dir, String name, String text) throws IOException {
		return write(dir, name, text.getBytes("UTF-8"));
	}

	static File write(File dir, String name, byte[] data) throws IOException {
		File f = new File(dir, name);
		// Missing parent folders are created, so names with subpaths such as
		// ar-sample/content.config work.
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	@Override
	public void onSatchEvent(String eventName, JSONObject jsonObject) {
		events.add(eventName);
		eventArgs.add(jsonObject);
	}

	@Override
	public void onContentLoadChanged(TaskType type, int taskId, int status, int progress) {
		this.progress.add(type + ":" + status);
	}

	@Override
	public void onContentLoadChanged(int status, int current, int max) {
	}

	@Override
	public void onTakePictureStarted() {
	}

	@Override
	public void onTakePictureFinished(byte[] data) {
		picture = data;
	}

	@Override
	public void onError(int errorCode, String errorMesg, boolean isDialogMode) {
		errors.add(errorCode);
	}

	@Override
	public void onError(int errorCode, String errorMesg) {
		errors.add(errorCode);
	}

	@Override
	public void onError(int errorCode) {
		errors.add(errorCode);
	}

	@Override
	public void onScreenshotFinished(byte[] data) {
		screenshot = data;
	}

	@Override
	public void onScreenshotStarted() {
	}
}
