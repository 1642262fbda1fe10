/*
 * Shows a live camera preview through an ArComponent placed in a bare RelativeLayout, and loads no
 * contents of its own. onStart builds and initializes the component. The camera listener then
 * attaches the camera once its surface is ready, sets orientation, starts the preview and arms a
 * five-minute timer that reports ERROR_CAMERA_LONG_OPENED. User input restarts that timer, and
 * onStop terminates the component and cancels the timer. Screenshots run autofocus first, then
 * hand the JPEG to the listener on the UI thread.
 */
package com.lanretix.ar.satch.satchviewer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lanretix.ar.satch.satchviewer.api.SatchFragmentListener;
import com.lanretix.ar.satch.satchviewer.util.DebugUtils;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jp.nortara.ar.ArComponent;
import jp.nortara.ar.DefaultCameraListener;
import jp.nortara.frite.camera.CameraView;

public class CameraFragment extends SatchBaseFragment
{
	private RelativeLayout mBaseLayout;
	private Timer mCameraTimer;
	private ArComponent mArComponent;

	/**
	 * Drives the startup chain: surface ready, then attach camera, then set orientation, then
	 * start the preview and the timeout timer.
	 */
	private ArComponent.CameraListener mCameraListener = new DefaultCameraListener() {
		@Override
		public void onSurfaceReady(int cameraTextureId, int width, int height) {
			// The camera is attached only once the GL surface exists.
			mArComponent.attachCamera();
		}

		@Override
		public void onCameraAttached(CameraView.SatchCameraParams satchCamParams) {
			// Passes both the display rotation and the configuration orientation, so landscape and
			// reversed layouts map correctly.
			int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
			mArComponent.setCameraOrientation(
					rotation,
					getActivity().getResources().getConfiguration().orientation);

			try {
				// Camera2 gives no parameters: the preview size comes in the params' fields
				if (satchCamParams.params != null) {
					// The legacy camera path supplies a parameters object; its absence selects
					// startPreview2.
					mArComponent.startPreview(satchCamParams.params);
				} else {
					mArComponent.startPreview2(satchCamParams);
				}

				//タイマー開始
				startCameraTimer();
			}
			catch (IOException e) {
				// A preview failure is only logged. The timeout timer is then not armed, because
				// startCameraTimer comes after the throwing call.
				e.printStackTrace();
			}
		}

		/* (non-Javadoc)
		 * @see jp.nortara.ar.DefaultCameraListener#onStartPreview(jp.nortara.frite.camera.CameraView.SatchCameraParams)
		 */
		@Override
		public void onStartPreview(CameraView.SatchCameraParams satchCamParams) {
			super.onStartPreview(satchCamParams);
		}
	};



	/**
	 * 新しい CameraFragment オブジェクトを生成します。
	 */
	public CameraFragment(){
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	/**
	 * Returns false for every cached path; this fragment takes no contents from the cache.
	 */
	@Override
	protected boolean onCacheHit(File extractedPath) {
		return false;
	}

	@Override
	protected void onNoDataUrl() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must exist before onStart, which hands it to ArComponent.initialize.
		mBaseLayout = new RelativeLayout(getActivity().getApplicationContext());
		return mBaseLayout;
	}

	@Override
	protected void loadContents(File cacheDir, boolean alreadyCached) {
	}

	@Override
	public boolean enqueueCommand(String command, String[] commandParams) {
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();

		//各種コンポーネント生成
		mArComponent = new ArComponent(getActivity(), 1);
		mArComponent.setActivity(getActivity());
		// The physical display size is passed to the component in pixels.
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mArComponent.setDeviceSize(metrics.widthPixels, metrics.heightPixels);

		//カメラ
		mArComponent.setCameraListener(mCameraListener);

		// Initialized after the listener is set, so the surface-ready callback reaches
		// mCameraListener.
		mArComponent.initialize(mBaseLayout);
	}

	@Override
	public void onResume() {
		super.onResume();

		mArComponent.onResume();

		//コンテンツ再生
		mArComponent.playContents();
	}

	@Override
	public void onPause() {
		// The component is paused before the fragment's own pause.
		mArComponent.onPause();

		super.onPause();
	}

	@Override
	public void onStop() {
		//各種リスナーを解除
		mArComponent.setCameraListener(null);

		//各種コンポーネント解放
		mArComponent.terminate();

		// Cancelling here keeps a timeout from firing after the fragment has stopped.
		if(mCameraTimer != null){
			mCameraTimer.cancel();
			mCameraTimer = null;
		}

		super.onStop();
	}

	@Override
	public void onDestroy() {
		mCameraListener = null;
		mArComponent = null;
		super.onDestroy();
	}


	/* (non-Javadoc)
	 * @see com.lanretix.ar.satch.satchviewer.fragment.SatchBaseFragment#takeScreenShot(boolean)
	 */
	@Override
	public boolean takeScreenShot(final boolean cameraOnly) {
		//オートフォーカスを実行後に取得
		mArComponent.requestAutoFocus(new ArComponent.AutoFocusCallback() {
			@Override
			public void onAutoFocus(boolean success) {
				mArComponent.takeScreenShot(cameraOnly, new ArComponent.ScreenshotCallback() {
					@Override
					public void onScreenshotTaken(final byte[] jpeg) {
						//デバッグ画像保存
						DebugUtils.fileOutput(String.format("capture_%d.jpg", System.currentTimeMillis()), jpeg); //For Debug

						//コールバック
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// mListener is checked again on the UI thread because it may
									// have been cleared in the meantime.
									if (mListener != null) {
										mListener.onScreenshotFinished(jpeg);
									}
								}
							});
						}
					}
				});
			}
		});

		// Returns true at once; the image arrives later through onScreenshotFinished.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.lanretix.ar.satch.satchviewer.fragment.SatchBaseFragment#takePicture(boolean)
	 */
	@Override
	public boolean takePicture(boolean cameraOnly) {
		// Returns false for every call; this fragment offers screenshots only.
		return false;
	}

	@Override
	public void userInputNotify() {
		// Restarts the five-minute timeout on each user input while the camera runs.
		if(mCameraTimer != null){
			// Acts only once a timer exists, which means after the preview has started. purge
			// drops cancelled tasks before startCameraTimer replaces the timer.
			mCameraTimer.purge();
			startCameraTimer();
		}
	}


	/**
	 * タイマーをセットします。
	 */
	private void startCameraTimer(){
		//既存のタイマーを破棄して新規作成する
		if(mCameraTimer != null){
			// Cancelling the old timer keeps only one timeout pending.
			mCameraTimer.cancel();
		}
		mCameraTimer = new Timer();

		//タイマーセット(5分後にタイムアウトエラーを通知)
		mCameraTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mListener.onError(SatchFragmentListener.ERROR_CAMERA_LONG_OPENED);
					}
				});
			}
		}, 5*60*1000);
	}
}
