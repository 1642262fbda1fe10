package com.norbelor.appcm.view;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface a movie ad plays on.
 */
public class MovieSurface extends SurfaceView {

	public MovieSurface(Context context) {
		super(context);
	}
}
