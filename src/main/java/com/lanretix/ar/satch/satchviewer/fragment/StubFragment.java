package com.lanretix.ar.satch.satchviewer.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

/**
 * The fragment of the web-only view modes (webview, custom): an empty transparent view with no
 * camera, so capture and command requests are refused and the page is used alone.
 */
public class StubFragment extends SatchBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(Color.TRANSPARENT);
		return view;
	}

	@Override
	public boolean enqueueCommand(String cmd, String[] parameters) {
		return false;
	}

	@Override
	public boolean takePicture(boolean cameraOnly) {
		return false;
	}

	@Override
	public boolean takeScreenShot(boolean cameraOnly) {
		return false;
	}

	@Override
	protected boolean onCacheHit(File cachePath) {
		return false;
	}

	@Override
	protected void loadContents(File contentPath, boolean withDecryption) {
	}

	@Override
	protected void onNoDataUrl() {
	}
}
