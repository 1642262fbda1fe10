/*
 * Shows a live camera preview and feeds every preview frame to a BarcodeReader; on a decoded
 * result it vibrates, opens BarcodeResultActivity with the data and disables the reader. The
 * surface callbacks own the camera: surfaceCreated opens and configures it, surfaceChanged starts
 * the preview, and surfaceDestroyed releases it. onResume and onPause enable or disable decoding
 * and start or stop a Handler loop that requests autofocus every three seconds, and tapping the
 * preview requests focus at once.
 */
package com.lanretix.ar.barcodereader.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.lanretix.ar.barcodereader.R;
import com.lanretix.ar.barcodereader.activity.BarcodeResultActivity;
import com.lanretix.ar.barcodereader.barcode.BarcodeData;
import com.lanretix.ar.barcodereader.barcode.BarcodeReader;

public class BarcodeCameraFragment extends Fragment implements SurfaceHolder.Callback {

    /** 自動フォーカス用ハンドラ */
    private AutoFocusHandler mAutoFocusHandler = new AutoFocusHandler();
    /** サーフェスビュー */
    private SurfaceView mSurfaceView;
    /** カメラインスタンス */
    private Camera mCamera;
    /** バーコードリーダー */
    private BarcodeReader mBarcodeReader = new BarcodeReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_camera, container, false);

        mSurfaceView = (SurfaceView)view.findViewById(R.id.surface_view);

        // サーフェースホルダーの設定
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(this);
        // Honeycomb未満ではプッシュバッファ型を指定する
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // タッチ⇒フォーカス
        mSurfaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // A null runnable means nothing runs after focusing; a Thread with no target
                // simply ends.
                autoFocus(null);
            }
        });

        // バーコードリーダーの設定
        mBarcodeReader.setOnCompletedListener(new BarcodeReader.OnCompletedListener() {

            @Override
            public void onCompleted(BarcodeData result) {
                // 振動させる
                Vibrator vb = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vb.vibrate(300);
                // 結果画面へ遷移
                Intent intent = new Intent(getActivity().getApplicationContext(), BarcodeResultActivity.class);
                intent.putExtra("EXTRA_BARCODE_DATA", result);
                intent.putExtra("EXTRA_IS_NEW", true);
                startActivity(intent);

                // Disabling the reader drops further frames, so one scan opens one result screen;
                // onResume turns decoding back on when the fragment returns.
                mBarcodeReader.setEnabled(false);
            }
        });

		return view;
	}

    @Override
    public void onResume() {
        super.onResume();

        // Decoding and the focus loop are active only while the fragment is resumed.
        mBarcodeReader.setEnabled(true);
        mAutoFocusHandler.start();
    }

    @Override
    public void onPause() {
        super.onPause();

        mBarcodeReader.setEnabled(false);
        // stop() only clears the flag; a message already queued is still handled but then posts no
        // further one, which ends the loop.
        mAutoFocusHandler.stop();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Opening here ties the camera's lifetime to the surface; if opening fails the
            // exception is only logged and mCamera stays null, which surfaceChanged reports with a
            // toast.
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {

                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // The size is read from the camera on each frame so the decoder gets the
                    // dimensions the frame was produced with.
                    Camera.Parameters parameters = mCamera.getParameters();
                    Camera.Size size = parameters.getPreviewSize();
                    mBarcodeReader.decode(data, size.width, size.height);
                }
            });
            Camera.Parameters params = mCamera.getParameters();
            // Parameters are changed here, before startPreview, which surfaceChanged calls.
            params.setPreviewSize(640, 480);
            mCamera.setParameters(params);
            mCamera.setDisplayOrientation(getCameraDisplayOrientation());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // mCamera is null when opening failed in surfaceCreated.
        if (mCamera == null) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.camera_error, Toast.LENGTH_SHORT).show();
        } else {
            mCamera.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // The preview callback is cleared first so no frame reaches the decoder during
            // teardown; the camera is then stopped, released for other users and nulled so later
            // calls see it as gone.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * カメラの表示角度を取得する
     *
     * @return カメラの表示角度
     */
    private int getCameraDisplayOrientation() {

        // 画面の向きを取得する
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        // degrees stays 0 if the rotation matches none of the cases.
        int degrees = 0;

            switch (rotation) {
               case Surface.ROTATION_0:
                            degrees = 0;
                    break;
              case Surface.ROTATION_90:
                      degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);

        int sensorRotation = info.orientation;
        int offset = 0;

        // 縦画面の場合は補正する
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (degrees == 0 || degrees == 180) {
                offset = 90;
            }
            if (sensorRotation != 0) {
                sensorRotation -= 90;
            }
        }
        // Adding 360 keeps the sum non-negative before the modulo. Example in portrait,
        // ROTATION_0, sensor 90: offset 90, sensorRotation 0, (90+360-0+0)%360 = 90. In landscape,
        // ROTATION_90, sensor 90: (0+360-90+90)%360 = 0.
        return (offset + 360 - degrees + sensorRotation) % 360;
    }

    /**
     * オートフォーカス機能が有効かどうかをチェックします。
     *
     * @return オートフォーカス機能が有効な場合はtrue、それ以外はfalse
     */
    private boolean hasFeatureAutoFocus() {
        Context applicationContext = getActivity().getApplicationContext();
        PackageManager packageManager = applicationContext.getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
    }

    /**
     * 自動フォーカス処理をとりまとめる。
     *
     * @param runnable Autofocus後に実行したい処理
     */
    private void autoFocus(final Runnable runnable) {
        // runnable runs on a new thread once focusing ends, or at once when focus cannot be
        // requested: no camera, no autofocus feature, or autoFocus threw.
        boolean isPlannedAutoFocus = false;
        if (mCamera != null && hasFeatureAutoFocus()) {
            // Cancels any focus still in progress so the new request replaces it.
            mCamera.cancelAutoFocus();
            try {
                mCamera.autoFocus(new Camera.AutoFocusCallback() {

                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        // This runs whether or not focusing succeeded.
                        new Thread(runnable).start();
                    }
                });
                isPlannedAutoFocus = true;
            } catch (Exception e) {
            }
        }

        if (!isPlannedAutoFocus) {
            new Thread(runnable).start();
        }
    }

    /**
     * 自動フォーカス処理を制御するHandlerです。
     */
    private class AutoFocusHandler extends Handler {

        private static final long DELAY_MILLIS = 3000;

        private boolean mIsRunning = false;

        public void start() {
            mIsRunning = true;
            // Message 0 is handled right away, which starts the loop.
            sendEmptyMessage(0);
        }

        public void stop() {
            mIsRunning = false;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each handled message focuses and posts the next one 3 s later, so the loop continues
            // until stop() clears the flag.
            if (mIsRunning) {
                autoFocus(null);
                sendEmptyMessageDelayed(0, DELAY_MILLIS);
            }
        }
    }
}
