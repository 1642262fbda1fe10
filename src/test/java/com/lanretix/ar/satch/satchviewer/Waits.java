package com.lanretix.ar.satch.satchviewer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** Runs the main looper while the app's background work (threads, AsyncTasks, the stand-in server) goes on. */
public final class Waits {

	public interface Condition {
		boolean met() throws Exception;
	}

	private Waits() {
	}

	/** Idles the main looper until the condition holds; fails after 15 s. */
	public static void until(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.met()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
