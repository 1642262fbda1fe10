package com.lanretix.ar.satch.satchviewer.device;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtils {

	/**
	 * Size of the default display in pixels: the whole screen when real is true, else the area
	 * left to applications.
	 */
	public static Point getSize(Context context, boolean real) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		if (real) {
			display.getRealSize(size);
		} else {
			display.getSize(size);
		}
		return size;
	}
}
