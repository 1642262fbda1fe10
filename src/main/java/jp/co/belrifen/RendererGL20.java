/*
 * Wraps a native OpenGL ES 2.0 model renderer. createRenderer reads the text-texture PNG asset
 * into memory once and passes it to the native initializer along with the screen size. render
 * draws a frame and, if a capture callback is pending, hands the rendered image bytes to that
 * callback once and then drops it. The remaining public methods pass shadow, tilt, physics,
 * inverse-kinematics and viewport settings straight to native calls.
 */
package jp.co.belrifen;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.nortara.frite.Log;

/**
 * 3D描画処理クラス(OpenGL ES 2.0)
 */
class RendererGL20 {

    private int frameCounter = 0;
    /**
     * These are the raw bytes of the asset named below, cached after the first successful read.
     * They stay null if no context was given, and null is then passed to native initialization.
     */
    private byte[] textTexture_ = null;
    private static final String TextTextureFilename = "M_plus_1m_regular10.png";
    private boolean isDrawShadow_ = true;
    /**
     * This is a one-shot capture request; render consumes it and clears it.
     */
    private CaptureCallback mCallback;

    public void setDrawShadow(final boolean isDrawShadow) {
        // The value goes straight to native code.
        this.SetDrawShadowJNI(isDrawShadow);
    }

    //
    //  シャドウのタイプ
    //
    public static final int SHADOW_TYPE_MODEL = 0;
    /**
     * These two values are what setShadowType passes on to SetShadowTypeJNI.
     */
    public static final int SHADOW_TYPE_SIMPLE = 1;

    /**
     * レンダラーを作成する
     *
     * @param width
     *            画面幅
     * @param height
     *            画面高さ
     * @param changeContentsType
     *            コンテンツ変化タイプ 0:リプレースコンテンツ 1:オーバーレイコンテンツ
     * @param context
     *            レンダリング対象となるGLESが配置されるActivity
     */
    public boolean createRenderer(int width, int height, int changeContentsType,Context context) {

        Log.v("--in--");

        // PngData(テキストテクスチャ画像)を読み込み済みでない場合は読み込む
        if( null == this.textTexture_ ){
            // Only the first call reads the asset; later calls reuse the cached bytes.
            loadTextTexture(context);
        }

        Log.d("Initialize render. w:" + width + ", h:" + height);

        // A native failure returns false before the exit log line.
        if (false == InitializeRendererJNI(width, height, textTexture_)) {
            return false;
        }

        Log.v("--out--");
        return true;
    }


    /**
     * レンダリングを行う
     *
     * @param handDetected
     *            手を検知したか
     * @param preMoviePosition
     *            動画再生位置
     * @param poseMatrix
     *            検知した手の行列
     */
    public boolean render(double[] poseMatrix, boolean handDetected, int preMoviePosition) {

        boolean isUpToDateFrame = true;

        // The native result is returned to the caller unchanged.
        isUpToDateFrame = Render3dModelJNI(poseMatrix, handDetected, preMoviePosition);
        // 撮影
        if (mCallback != null) {
            // The image is read after drawing, so it holds this frame. Clearing the callback
            // limits it to one capture per setCaptureCallback.
            mCallback.onCapture(GetRenderImageJNI());
            mCallback = null;
        }

        return isUpToDateFrame;
    }

    /**
     * テキストテクスチャ画像データを読み込み
     *
     * @param context
     *            レンダリング対象となるGLESが配置されるActivity
     */
    private void loadTextTexture(Context context) {
        // Without a context nothing is read and textTexture_ keeps its previous value.
        if (null != context) {
            AssetManager objAssetManager = context.getResources().getAssets();
            InputStream inputStream;
            try {
                inputStream = objAssetManager.open(TextTextureFilename);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                OutputStream bufferByteArrayOutputStream = new BufferedOutputStream(
                        byteArrayOutputStream);
                while (true) {
                    // The asset is copied one byte at a time until read returns -1 at end of
                    // stream.
                    int value = inputStream.read();
                    if (value == -1)
                        break;
                    bufferByteArrayOutputStream.write(value);
                }
                // The flush pushes buffered bytes into the ByteArrayOutputStream before
                // toByteArray copies them out.
                bufferByteArrayOutputStream.flush();
                bufferByteArrayOutputStream.close();
                inputStream.close();

                this.textTexture_ = byteArrayOutputStream.toByteArray();

                byteArrayOutputStream.close();
            } catch (final IOException e) {
                // A missing or unreadable asset becomes an unchecked exception, which passes up
                // through createRenderer to its caller.
                throw new RuntimeException("texture file open error", e);
            }
        }
    }

    /**
     * レンダラーを初期化する
     *
     * @param width
     *            画面幅
     * @param height
     *            画面高さ
     * @param btPngData
     *            テキストテクスチャ画像データ
     */
    private static native boolean InitializeRendererJNI(int width, int height, byte[] btPngData);

    /**
     * 3Dモデルをレンダリングする
     *
     * @param poseMatrix
     *            検知した手の行列
     * @param handDetected
     *            手を検知したか
     * @param preMoviePosition
     *            動画再生位置
     */
    private static native boolean Render3dModelJNI(double[] poseMatrix, boolean handDetected, int preMoviePosition);

    /**
     * ３Ｄモデル３Ｄ描画（ステレオ）
     * @param leftPoseMatrix レフト画面手行列
     * @param rightPoseMatrix ライト画面手行列
     * @param handDetected 手検知判定
     * @param preMoviePosition 動画再生位置
     * @return 正常/異常
     */
    private static native boolean RenderStereo3dModelJNI(double[] leftPoseMatrix, double[] rightPoseMatrix, boolean handDetected, int preMoviePosition);

    /**
     * 撮影コールバックを設定
     * @param callback コールバック
     */
    public void setCaptureCallback(CaptureCallback callback) {
        // The next render call delivers the captured bytes to this callback.
        this.mCallback = callback;
    }

    private native byte[] GetRenderImageJNI();

    private native double[] Get3dModelPositionJNI(int id);

    private native void SetDrawShadowJNI(boolean isDraw);

    private native void SetShadowTypeJNI(int shadow_type);

    private native void EnableModelTiltJNI(boolean isEnable);

    private native void SetPhysicsJNI(boolean enable);

    private native void SetMmdInverseKinematicsJNI(boolean enable);

    private native void SetViewportJNI(int x, int y, int width, int height);

    private native boolean SetShadowPmmJNI(byte[] btPmm, int pmmSize, byte[] btPmm2, int pmm2Size, byte[] btPng,
                                   int iPngDataSize, String strPngName, double scale);

    /**
     * PMDデータを渡す
     *
     * @param pmmDataBuffer
     *            PMMデータ
     * @param pmmDataLength
     *            PMMデータ長
     * @param pmdDataBuffer
     *            PMDデータ
     * @param pmdDataLength
     *            PMDデータ長
     * @param pngDataBuffer
     *            テクスチャデータ
     * @param pngDataLength
     *            テクスチャデータ長
     * @param pngFileName
     *            テクスチャファイル名
     * @return true:成功 false:失敗
     */
    public boolean loadShadowData(byte[] pmmDataBuffer, int pmmDataLength,
                                 byte[] pmdDataBuffer, int pmdDataLength, byte[] pngDataBuffer,
                                 int pngDataLength, String pngFileName, double scale) {
        Log.v("--in--");

        // The PMD buffer is passed in the native method's second PMM slot, and a native false is
        // returned to the caller.
        if (false == SetShadowPmmJNI(pmmDataBuffer, pmmDataLength,
                pmdDataBuffer, pmdDataLength, pngDataBuffer, pngDataLength,
                pngFileName, scale)) {
            // パラメータ設定に失敗
            return false;
        }
        Log.v("--out--");
        return true;
    }

    /**
     * モデルのチルト機能の有効/無効を設定
     * @param isEnabled 有効(true)/無効(false)
     */
    public void enableModelTilt(boolean isEnabled) {
        Log.v("--in--");
        this.EnableModelTiltJNI(isEnabled);
        Log.v("--out--");
    }

    /**
     * 影の詳細レベル(MMD/シンプル)を設定する
     * @param level シャドウの詳細タイプ
     */
    public void setShadowType(int level) {
        this.SetShadowTypeJNI(level);
    }

    /**
     * Physicsの動作有効/無効を設定
     * @param isEnabled 有効(true)/無効(false)
     */
    public void setPhysics(boolean isEnabled) {
        this.SetPhysicsJNI(isEnabled);
    }

    /**
     * Mmd逆運動方程式の動作有効/無効を設定
     * @param isEnabled 有効(true)/無効(false)
     */
    public void setMmdInverseKinematics(boolean isEnabled) {
        this.SetMmdInverseKinematicsJNI(isEnabled);
    }

    public void setViewport(final int x, final int y, final int width, final int height) {
        this.SetViewportJNI(x, y, width, height);
    }


    /**
     * It receives the raw bytes returned by GetRenderImageJNI.
     */
    interface CaptureCallback {
        public void onCapture(final byte[] data);
    }
}
