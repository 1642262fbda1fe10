/*
 * Hosts one SvWebView and acts as the listener of both its clients. Page events and requests pass
 * to the host activity as SmlViewListener, some after handling here. mSmlParam starts from the
 * arguments and is replaced whenever the page calls init, so share, bookmark and camera data
 * follow the page. Location requests register LocationListeners, one watch at a time plus any
 * number of one-shots. A request is held back while the location permission is asked for.
 * onCreateView must run before any method that touches mWebView.
 */
package com.lanretix.ar.satch.satchviewer.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lanretix.ar.satch.satchviewer.api.JsInterface;
import com.lanretix.ar.satch.satchviewer.api.SmlViewListener;
import com.lanretix.ar.satch.satchviewer.model.SmlPackage;
import com.lanretix.ar.satch.satchviewer.model.SmlParam;
import com.lanretix.ar.satch.satchviewer.util.Log;
import com.lanretix.ar.satch.satchviewer.util.NetworkUtils;
import com.lanretix.ar.satch.satchviewer.util.PermissionManager;
import com.lanretix.ar.satch.satchviewer.view.SvWebChromeClient;
import com.lanretix.ar.satch.satchviewer.view.SvWebView;
import com.lanretix.ar.satch.satchviewer.view.SvWebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Webページ(SvWebView)を表示するFragment
 * ページからの要求(SvWebViewClient, SvWebChromeClient)を SmlViewListener(ホストのActivity)へ渡す。
 */
public class SmlViewFragment extends Fragment
		implements SvWebViewClient.EventListener, SvWebChromeClient.WebChromeClientListener
{
	/** onGoingTo に渡すIntentの遷移先種別(int) 1:Google Play 2:au Market 4:動画 8:共有 その他:外部アプリ */
	public static final String WHERE_TO_GO = "WHERE_TO_GO";

	/**
	 * Milliseconds, applied separately to connecting and to reading for the vision search request.
	 */
	private static final int TIMEOUT = 20000;

	private SmlViewListener mListener;
	private SvWebView mWebView;
	private SmlParam mSmlParam;

	/**
	 * The single watch listener, or null; a new watch replaces it, and onClearGeoLocation removes
	 * it.
	 */
	private LocationListener mWatchListener;
	/**
	 * One-shot listeners still waiting; each leaves the set on its first fix or when its provider
	 * is disabled.
	 */
	private final Set<LocationListener> mOneshotListeners = new HashSet<LocationListener>();
	/**
	 * Only one request waits for the permission answer at a time; a second request before the
	 * answer replaces it, and isPendingWatch with it.
	 */
	private JSONObject mPendingGeoRequest;
	private boolean isPendingWatch;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host activity must implement SmlViewListener, otherwise this cast throws
		// ClassCastException.
		mListener = (SmlViewListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = getArguments();
		mSmlParam = new SmlParam(args);

		mWebView = new SvWebView(getActivity());
		SvWebViewClient webViewClient = new SvWebViewClient();
		webViewClient.setWebViewClientListener(this);
		SvWebChromeClient chromeClient = new SvWebChromeClient();
		chromeClient.setResources(getResources());
		chromeClient.setChromeClientListener(this);
		chromeClient.setVideoTagListener(mWebView);
		mWebView.setWebViewClient(webViewClient);
		mWebView.setWebChromeClient(chromeClient);

		String url = args.getString(SmlParam.KEY_URL);
		if (!TextUtils.isEmpty(url)) {
			// The first URL also goes through loadUrl so the host can claim it; a null or empty
			// URL leaves the view blank.
			loadUrl(url);
		}
		return mWebView;
	}

	@Override
	public void onDestroyView()
	{
		// Location updates are removed before the WebView is destroyed, so no late fix can call
		// callJavascript on a destroyed view.
		stopWatch();
		for (LocationListener listener : mOneshotListeners) {
			stopLocation(listener);
		}
		mOneshotListeners.clear();
		mWebView.destroy();
		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		mListener = null;
		super.onDetach();
	}

	public void loadUrl(String url)
	{
		// A true answer means the host handled the URL and the WebView does not load it; with no
		// host attached the URL always loads.
		if (mListener != null && mListener.onWillLoadWithInBrowser(url)) {
			return;
		}
		mWebView.loadUrl(url);
	}

	public boolean canGoBack()
	{
		return mWebView.canGoBack();
	}

	public void goBack()
	{
		mWebView.goBack();
	}

	public void reload()
	{
		mWebView.reload();
	}

	public void stopLoading()
	{
		mWebView.stopLoading();
	}

	public String getUrl()
	{
		return mWebView.getUrl();
	}

	public void clearSvArea()
	{
		mWebView.clearSvArea();
	}

	public void onWindowFocusChanged(boolean hasFocus)
	{
		if (hasFocus) {
			// On regaining window focus the WebView takes focus, so key input goes to the page.
			mWebView.requestFocus(View.FOCUS_DOWN);
		}
	}

	public int getVisibility()
	{
		View root = getView();
		return root != null ? root.getVisibility() : View.GONE;
	}

	public boolean isDebugMode()
	{
		return mSmlParam.isDebug();
	}

	/** 共有画面に渡すパラメータ(url, parameter, viewtype) */
	public Bundle getShareParam()
	{
		return mSmlParam.getShareParam();
	}

	public SmlPackage createBookmarkPack()
	{
		SmlPackage bookmark = new SmlPackage(getActivity().getCacheDir());
		String title = mWebView.getTitle();
		// A page with a null or empty title is bookmarked under its URL.
		bookmark.setTitle(TextUtils.isEmpty(title) ? getUrl() : title);
		bookmark.setUrl(getUrl());
		bookmark.setIconurl(mSmlParam.getThumbnailUrl());
		bookmark.setDate(new Date());
		return bookmark;
	}

	/**
	 * 表示中のページを画像にする
	 * @return ページの画像。ビューの大きさが決まっていない場合はnull
	 */
	public Bitmap getScreenshot(boolean withScroll)
	{
		int width = mWebView.getWidth();
		int height = mWebView.getHeight();
		// Before layout the view has zero size, and createBitmap throws for a zero width or
		// height, so null is returned instead.
		if (width <= 0 || height <= 0) {
			return null;
		}
		// ARGB_8888 takes four bytes per pixel, so a 1080 by 1920 view needs about 8.3 MB.
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mWebView.draw(new Canvas(bitmap));
		return bitmap;
	}

	public void callJavascript(String name, JSONObject param)
	{
		mWebView.callJavascript(name, param);
	}

	public void callJavascript(String plainJs)
	{
		mWebView.callJavascript(plainJs);
	}

	/**
	 * 画像検索サーバーにJPEGを送り、結果を onVisionSearchFinished で通知する
	 * @param jpeg 検索画像
	 * @param searchParam ページが imageSearch に渡したパラメータ(クエリとして送る)
	 */
	public void doVisionSearch(final byte[] jpeg, JSONObject searchParam)
	{
		mListener.onVisionSearchStarted();

		// Captured now, so the threshold flag sent with the result belongs to the param in force
		// when the search began, even if the page calls init in the meantime.
		final SmlParam param = mSmlParam;
		final StringBuilder url = new StringBuilder(param.getSireUrl());
		if (searchParam != null) {
			// The query starts with '?' unless the base URL already has one, and every later pair
			// follows '&'. A base without a query and {a:1, b:"x y"} gives "?a=1&b=x+y", since
			// URLEncoder turns a space into '+'. Pair order is whatever keys() yields.
			char sep = url.indexOf("?") < 0 ? '?' : '&';
			Iterator<String> keys = searchParam.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					url.append(sep).append(URLEncoder.encode(key, "UTF-8")).append('=')
							.append(URLEncoder.encode(searchParam.optString(key), "UTF-8"));
				} catch (Exception e) {
					e.printStackTrace();
				}
				sep = '&';
			}
		}

		// doInBackground runs off the UI thread; onPostExecute runs back on the UI thread, where
		// the listener is called.
		new AsyncTask<Void, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(Void... params) {
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) new URL(url.toString()).openConnection();
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					connection.setDoOutput(true);
					connection.setRequestMethod("POST");
					// The JPEG bytes are the whole request body; searchParam travels only in the
					// query string.
					connection.setRequestProperty("Content-Type", "image/jpeg");
					OutputStream out = connection.getOutputStream();
					out.write(jpeg);
					out.close();
					// Any status other than 200 gives VSEARCH_ERROR_OTHER with no body, and the
					// response is not read.
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return new Object[] { SmlViewListener.VSEARCH_ERROR_OTHER, null };
					}
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len;
					// The body is collected in 4096-byte chunks until read returns -1, then
					// decoded as UTF-8.
					while ((len = in.read(buffer)) != -1) {
						body.write(buffer, 0, len);
					}
					in.close();
					return new Object[] { SmlViewListener.VSEARCH_OK, body.toString("UTF-8") };
				} catch (SocketTimeoutException e) {
					return new Object[] { SmlViewListener.VSEARCH_ERROR_TIMEOUT, null };
				} catch (Exception e) {
					Log.w("SmlViewFragment", "search " + e);
					return new Object[] { SmlViewListener.VSEARCH_ERROR_IO, null };
				} finally {
					// disconnect runs on every path, including the early return for a non-200
					// status.
					if (connection != null) {
						connection.disconnect();
					}
				}
			}

			@Override
			protected void onPostExecute(Object[] result) {
				// If the fragment is detached during the request there is no listener, and the
				// result is dropped.
				if (mListener != null) {
					mListener.onVisionSearchFinished((Integer) result[0], (String) result[1],
							param.isOverThreshold());
				}
			}
		}.execute();
	}

	public void onLocalRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Results for other request codes, or arriving when no request is held, are ignored.
		if (requestCode != PermissionManager.REQUEST_FINE_LOCATION || mPendingGeoRequest == null) {
			return;
		}
		JSONObject request = mPendingGeoRequest;
		// The request is cleared before acting, so a repeated result cannot start it twice.
		mPendingGeoRequest = null;
		// An empty grantResults, as when the permission dialog is interrupted, counts as a denial,
		// and the page gets JS_GEO_FAILED with its original request.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			startLocation(request, isPendingWatch);
		} else {
			callJavascript(JsInterface.JS_GEO_FAILED, request);
		}
	}

	// SvWebViewClient.EventListener

	@Override
	public void onStopLoading(String url, SvWebViewClient.Status result)
	{
		// SML pages load again in this viewer through loadUrl, where the host may still intercept
		// them.
		if (result == SvWebViewClient.Status.SML) {
			loadUrl(url);
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// For example, a MARKET result sends ACTION_VIEW with WHERE_TO_GO 1. A TEL result sends
		// ACTION_DIAL with 0, and a MAIL result ACTION_SENDTO with 0. Any other status keeps
		// ACTION_VIEW with 0.
		int togo = 0;
		switch (result) {
		case MARKET:
			togo = 1;
			break;
		case AU_MARKET:
			togo = 2;
			break;
		case MOVIE:
			togo = 4;
			break;
		case TEL:
			intent.setAction(Intent.ACTION_DIAL);
			break;
		case MAIL:
			intent.setAction(Intent.ACTION_SENDTO);
			break;
		default:
			break;
		}
		intent.putExtra(WHERE_TO_GO, togo);
		mListener.onGoingTo(intent);
	}

	@Override
	public void onPageStarted(String url)
	{
		if (mListener != null) {
			mListener.onPageStarted(url);
		}
	}

	@Override
	public void onPageFinished(String url)
	{
		if (mListener != null) {
			mListener.onPageFinished(url, true);
		}
	}

	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl)
	{
		// A load error is passed on only when the device has no network connection; other errors
		// go no further.
		if (mListener != null && !NetworkUtils.isConnected(getActivity())) {
			mListener.onConnectivityDisable();
		}
	}

	@Override
	public void showHttpAuthDialog(final HttpAuthHandler handler, final String host, final String realm,
			String title, String name, String password)
	{
		// Two text fields, prefilled with the given user name and password, are stacked
		// vertically; the dialog title falls back to the host when no title is given.
		Context context = getActivity();
		final EditText user = new EditText(context);
		user.setText(name);
		final EditText pass = new EditText(context);
		pass.setText(password);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(user);
		layout.addView(pass);
		new AlertDialog.Builder(context).setTitle(title != null ? title : host).setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The credentials are stored in the WebView for this host and realm before
						// the handler proceeds with them.
						mWebView.setHttpAuthUsernamePassword(host, realm, user.getText().toString(),
								pass.getText().toString());
						handler.proceed(user.getText().toString(), pass.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				}).show();
	}

	// SvWebChromeClient.WebChromeClientListener

	@Override
	public boolean onInitCalled(SmlParam smlParam)
	{
		// The page's param replaces the current one before the host decides, so share, bookmark
		// and vision search use it whatever the host returns.
		mSmlParam = smlParam;
		return mListener.onChangeViewRequested(smlParam);
	}

	@Override
	public void finishActivity()
	{
		getActivity().finish();
	}

	@Override
	public boolean onVisionSearchRequest(JSONObject json)
	{
		return mListener.onVisionSearchRequested(json);
	}

	/** カメラビューに切り替える */
	@Override
	public boolean onStartCamera(JSONObject json) throws JSONException
	{
		// The camera view gets the current URL and a copy of the current parameters with viewtype
		// set to "camera". put changes only the copy, so mSmlParam stays as it was.
		SmlParam cameraParam = new SmlParam(getUrl());
		cameraParam.setParameters(new JSONObject(mSmlParam.getParameters()).put(SmlParam.PARAM_VIEWTYPE, "camera"));
		return mListener.onChangeViewRequested(cameraParam);
	}

	@Override
	public void doAutoFocus(JSONObject json) throws JSONException
	{
		mListener.doAutoFocus(json);
	}

	@Override
	public boolean onWatchGeoLocation(JSONObject json)
	{
		return requestLocation(json, true);
	}

	@Override
	public boolean onOneshotGeoLocation(JSONObject json)
	{
		return requestLocation(json, false);
	}

	@Override
	public boolean onClearGeoLocation(JSONObject json)
	{
		// Only the watch stops; one-shot requests keep running until their first fix.
		stopWatch();
		return true;
	}

	@Override
	public boolean onHideSystemUIRequested()
	{
		return mListener.onHideSystemUIRequested();
	}

	@Override
	public boolean onShowSystemUIRequested()
	{
		return mListener.onShowSystemUIRequested();
	}

	@Override
	public boolean onToastRequested(JSONObject json)
	{
		return mListener.onToastRequested(json);
	}

	@Override
	public boolean onAlertRequested(JSONObject json)
	{
		return mListener.onAlertRequested(json);
	}

	@Override
	public boolean onSendComponentMessage(JSONObject json)
	{
		return mListener.onSendComponentMessage(json);
	}

	@Override
	public boolean onPictureRequested(JSONObject json)
	{
		return mListener.onTakePictureRequested(json);
	}

	@Override
	public boolean onStartExternalFunc(JSONObject json) throws JSONException
	{
		// A missing action or URI key throws JSONException to the caller. The action is compared
		// ignoring case, and anything but dial or sendto opens the URI with ACTION_VIEW.
		String action = json.getString(SvWebChromeClient.KEY_EXTERNAL_ACTION);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(json.getString(SvWebChromeClient.KEY_EXTERNAL_URI)));
		if (SvWebChromeClient.EXTERNAL_ACTION_DIAL.equalsIgnoreCase(action)) {
			intent.setAction(Intent.ACTION_DIAL);
		} else if (SvWebChromeClient.EXTERNAL_ACTION_SENDTO.equalsIgnoreCase(action)) {
			intent.setAction(Intent.ACTION_SENDTO);
		}
		return mListener.onGoingTo(intent);
	}

	@Override
	public boolean onDeviceInfoRequested(JSONObject json)
	{
		return false;
	}

	/** {command, args:[...]} をエンジンへのコマンドとして渡す */
	@Override
	public boolean onEnqueueCommand(JSONObject json)
	{
		JSONArray array = json.optJSONArray("args");
		// A missing "args" gives an empty array, and a missing "command" is passed as the empty
		// string, since optString returns "" for absent keys.
		String[] args = new String[array != null ? array.length() : 0];
		for (int i = 0; i < args.length; i++) {
			args[i] = array.optString(i);
		}
		return mListener.onEnqueueCommand(json.optString("command"), args);
	}

	private boolean requestLocation(JSONObject json, boolean watch)
	{
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			// Without the fine location permission the request is kept and the permission asked
			// for, and true is returned at once. The answer arrives in
			// onLocalRequestPermissionsResult, which the host has to pass on to this fragment.
			mPendingGeoRequest = json;
			isPendingWatch = watch;
			new PermissionManager(getActivity()).requestFineLocationPermission(null);
			return true;
		}
		return startLocation(json, watch);
	}

	@SuppressWarnings("MissingPermission")
	private boolean startLocation(final JSONObject request, final boolean watch)
	{
		LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// GPS is used when it is enabled, else the network provider; if neither is enabled the
		// page gets JS_GEO_FAILED and false comes back. GPS off with network on picks the network
		// provider.
		String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
				: LocationManager.NETWORK_PROVIDER;
		if (!manager.isProviderEnabled(provider)) {
			callJavascript(JsInterface.JS_GEO_FAILED, request);
			return false;
		}
		if (watch) {
			// Only one watch runs: the old watch listener is removed before the new one is made.
			stopWatch();
		}
		LocationListener listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				JSONObject position = new JSONObject();
				try {
					position.put("latitude", location.getLatitude());
					position.put("longitude", location.getLongitude());
					position.put("accuracy", location.getAccuracy());
					position.put("altitude", location.getAltitude());
					position.put("timestamp", location.getTime());
					position.put("parameter", request.opt(SvWebChromeClient.KEY_GEO_PARAMETER));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Updates are requested with 0 ms and 0 m, so fixes keep coming. A one-shot
				// unregisters itself after its first fix, while a watch reports every fix.
				if (!watch) {
					stopLocation(this);
					mOneshotListeners.remove(this);
				}
				callJavascript(JsInterface.JS_GEO_SUCCESS, position);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
				// A disabled provider ends a one-shot; a watch stays registered, but the page is
				// still told of the failure.
				if (!watch) {
					stopLocation(this);
					mOneshotListeners.remove(this);
				}
				callJavascript(JsInterface.JS_GEO_FAILED, request);
			}
		};
		if (watch) {
			// The listener is recorded before registration, so stopWatch and onDestroyView can
			// find it.
			mWatchListener = listener;
		} else {
			mOneshotListeners.add(listener);
		}
		manager.requestLocationUpdates(provider, 0, 0, listener);
		return true;
	}

	private void stopWatch()
	{
		if (mWatchListener != null) {
			stopLocation(mWatchListener);
			mWatchListener = null;
		}
	}

	private void stopLocation(LocationListener listener)
	{
		Activity activity = getActivity();
		if (activity != null) {
			((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
		}
	}
}
