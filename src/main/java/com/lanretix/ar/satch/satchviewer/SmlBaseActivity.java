/*
 * Gives default answers to the viewer and dialog callbacks so subclasses override only what they
 * need. Page and capture events are ignored, view-change and system-UI requests are accepted,
 * in-app URL handling and engine commands are declined, and bookmarks go to history.
 */
package com.lanretix.ar.satch.satchviewer;

import android.support.v4.app.FragmentActivity;

import com.lanretix.ar.satch.satchviewer.api.DialogFragmentListener;
import com.lanretix.ar.satch.satchviewer.api.SatchFragmentListener;
import com.lanretix.ar.satch.satchviewer.api.SmlViewListener;
import com.lanretix.ar.satch.satchviewer.model.SmlPackage;
import com.lanretix.ar.satch.satchviewer.model.SmlParam;
import com.lanretix.ar.satch.satchviewer.util.BookmarkUtils;

/**
 * ビューアー画面の基底クラス
 * SmlViewFragment(Webページ)とSatchBaseFragment(AR)の通知先、ダイアログの通知先になる。
 */
public abstract class SmlBaseActivity extends FragmentActivity
		implements SmlViewListener, SatchFragmentListener, DialogFragmentListener
{
	@Override
	public void onPageStarted(String url)
	{
	}

	@Override
	public void onPageFinished(String url, boolean hasCanceled)
	{
	}

	/**
	 * @return true: アプリ側で処理したのでWebViewには読み込ませない
	 */
	@Override
	public boolean onWillLoadWithInBrowser(String url)
	{
		return false;
	}

	@Override
	public boolean onChangeViewRequested(SmlParam smlParam)
	{
		return true;
	}

	@Override
	public boolean onHideSystemUIRequested()
	{
		return true;
	}

	@Override
	public boolean onShowSystemUIRequested()
	{
		return true;
	}

	@Override
	public boolean onEnqueueCommand(String command, String[] commandParams)
	{
		// Returning false reports every command as not taken.
		return false;
	}

	@Override
	public boolean onBookmarkRequested(SmlPackage bookmark)
	{
		// Bookmarks are written under the app's cache directory, and the result of addHistroy is
		// passed back unchanged.
		return BookmarkUtils.addHistroy(bookmark, getCacheDir().getPath());
	}

	@Override
	public void onTakePictureStarted()
	{
	}

	@Override
	public void onScreenshotStarted()
	{
	}

	@Override
	public void onVisionSearchStarted()
	{
	}

	@Override
	public void onCameraLongOpened()
	{
		// A camera held open too long is routed to onError with ERROR_CAMERA_LONG_OPENED, unlike
		// the other camera events, which are ignored.
		onError(ERROR_CAMERA_LONG_OPENED);
	}

	@Override
	@Deprecated
	public void onContentLoadChanged(int status, int current, int max)
	{
	}
}
