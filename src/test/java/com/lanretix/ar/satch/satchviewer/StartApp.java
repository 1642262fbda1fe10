/*
 * Picks one launcher activity from the package's MAIN/LAUNCHER entries and builds it with an
 * explicit intent for that component. It then idles the main looper until the app has settled, and
 * captures the result. One text buffer and one bitmap are shared by the capture. describe turns
 * each visible view tree into indented lines, while the decor view and then each showing dialog
 * are painted over one another in the bitmap.
 */
package com.lanretix.ar.satch.satchviewer;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import stubserver.StubServer;

/**
 * The README's start command (mvn test -Dtest=StartApp [-Dentry=tenorin]): starts the stand-in
 * server, launches the app's launcher entry through its MAIN/LAUNCHER intent, runs the main looper
 * until the app is idle, prints the screen and saves target/screen-<entry>.png. Not part of the
 * test run (no Test in its name).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer.start();
		// a phone's shared storage is mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();
		// With no property the entry is empty, which selects the first launcher activity whose
		// class name lacks a tenorin package segment. Only the exact value tenorin selects one
		// that has it; any other value acts like empty except in the file name.
		String entry = System.getProperty("entry", "");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
		ResolveInfo chosen = null;
		for (ResolveInfo info : entries) {
			boolean tenorin = info.activityInfo.name.contains(".tenorin.");
			if (tenorin == entry.equals("tenorin") && chosen == null) {
				chosen = info;
			}
		}
		if (chosen == null) {
			throw new AssertionError("no launcher entry " + entry + " in the manifest");
		}
		launcher.setClassName(chosen.activityInfo.packageName, chosen.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(chosen.activityInfo.name);
		// the window gets the focus once shown, as on a device
		Activity activity = Robolectric.buildActivity(type, launcher).setup().windowFocusChanged(true).get();

		// the main looper runs until the app's background work (server requests) stops posting to it
		long quietSince = System.currentTimeMillis();
		// The loop ends after two seconds in which every check found the looper idle, or at the
		// twenty second cap. For example, work that keeps posting until the fifth second ends the
		// loop near the seventh.
		long end = quietSince + 20000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 2000) {
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				quietSince = System.currentTimeMillis();
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}

		StringBuilder screen = new StringBuilder("Activity: " + activity.getClass().getName() + "\n");
		View decor = activity.getWindow().getDecorView();
		describe(decor, "  ", screen);
		// Bitmap.createBitmap rejects a zero width or height, so a decor that was never laid out
		// still gets a one by one canvas.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		decor.draw(canvas);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				View window = dialog.getWindow().getDecorView();
				screen.append("Dialog:\n");
				describe(window, "  ", screen);
				// Each showing dialog first darkens everything drawn so far with half-transparent
				// black, then is drawn centred. With a 1080 wide bitmap and a 900 wide dialog, the
				// left offset is 90.
				canvas.drawColor(Color.argb(0x80, 0, 0, 0));
				canvas.save();
				canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
				window.draw(canvas);
				canvas.restore();
			}
		}
		// An empty entry gives screen-app.png. FileOutputStream does not create the target
		// directory, so it must already exist.
		File png = new File("target", "screen-" + (entry.length() == 0 ? "app" : entry) + ".png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(screen + "Saved " + png.getAbsolutePath());
	}

	/**
	 * Writes one line per visible view; a hidden or gone view is skipped together with its whole
	 * subtree.
	 */
	private static void describe(View view, String indent, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder(indent + view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				// An id without a resource entry name is printed in hex instead.
				line.append(" #").append(Integer.toHexString(view.getId()));
			}
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			line.append(" \"").append(((TextView) view).getText()).append('"');
		} else if (view instanceof ImageView && view.getContentDescription() != null) {
			line.append(" [").append(view.getContentDescription()).append(']');
		}
		// A line that is only a bare layout or View class name has no id, text or description.
		// Such wrappers are left out, and their children keep the parent's indent.
		boolean plain = line.toString().trim().matches("(Linear|Frame|Relative)Layout|ViewStub|View");
		if (!plain) {
			out.append(line).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				describe(group.getChildAt(i), plain ? indent : indent + "  ", out);
			}
		}
	}
}
