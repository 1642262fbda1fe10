package com.norbelor.appcm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ScrollView that tells the AppCmMovieViewInScrollView views in its content which area is
 * visible, on scroll, when one is added and on layout. The movie views must be direct children of
 * the scroll content.
 */
public class AppCmScrollView extends ScrollView {

	private final List<AppCmMovieViewInScrollView> movieViews = new ArrayList<AppCmMovieViewInScrollView>();

	public AppCmScrollView(Context context) {
		super(context);
	}

	public AppCmScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppCmScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addMovieView(AppCmMovieViewInScrollView movieView) {
		movieViews.add(movieView);
		movieView.onScroll(getScrollX(), getScrollY(), getWidth(), getHeight());
	}

	public void removeMovieView(AppCmMovieViewInScrollView movieView) {
		movieViews.remove(movieView);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		notifyScroll();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		notifyScroll();
	}

	private void notifyScroll() {
		for (AppCmMovieViewInScrollView movieView : movieViews) {
			movieView.onScroll(getScrollX(), getScrollY(), getWidth(), getHeight());
		}
	}
}
