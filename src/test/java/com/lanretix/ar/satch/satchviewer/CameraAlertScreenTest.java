/*
 * Starts the camera error screen with an explicit intent and checks that tapping its back button
 * finishes it.
 */
package com.lanretix.ar.satch.satchviewer;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;

/** The camera error screen as the viewer starts it; its button returns. */
@RunWith(AppTestRunner.class)
public class CameraAlertScreenTest {

	@Test
	public void backButtonCloses() {
		CameraAlertActivity activity = Robolectric.buildActivity(CameraAlertActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CameraAlertActivity.class)).setup().get();
		// performClick runs the button's listener at once, so isFinishing can be read directly
		// afterwards.
		activity.findViewById(R.id.cameraBackButton).performClick();
		assertTrue(activity.isFinishing());
	}
}
