/*
 * Drives GamePlayEngine from a GLSurfaceView render thread, using tracking data taken from a
 * Detector. onSurfaceChanged must come first: it records the view size and sets the viewport and
 * projection, and only after it can loadConfig run gamePlayInitialize, which starts the engine
 * once per GL context. updatePoses copies the target count, per-target tracking counts and pose
 * values from the Detector into targetNum, trackResult and poseMatrices, and each onDrawFrame
 * hands those same fields to GamePlayEngine.update before an optional foreground pass through
 * GLClearStateCallback. A capture is a handshake: takePicture stores the callback,
 * stopUpdate(true) raises isTakingPicture, which freezes updatePoses, and the next onDrawFrame
 * clears the flag and delivers the read-back pixels.
 */
package jp.nortara.frite.render;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.io.File;
import java.nio.IntBuffer;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.belrifen.TenorinIF;
import jp.nortara.ar.Detector;
import jp.nortara.frite.Log;
import jp.nortara.imagetracker.main.GamePlayEngine;

import org.json.JSONObject;

class GamePlayRenderer implements GLSurfaceView.Renderer {
    /** TAG name */
    private final String TAG = this.getClass().getSimpleName();

    /** Version */
    static final String VERSION = "1.0";

    /**
     * Doubles per target pose; poseMatrices holds targetNum times this many, with target i
     * starting at index i*16.
     */
    private final static int trackParamNum = 16;

    /**
     * Scratch buffer reused for every target in updatePoses; its contents are copied into
     * poseMatrices, so it never holds more than one target's pose.
     */
    private double[] mTrackParams = new double[trackParamNum];

    private GPRenderListener mGPRenderListener;

    /** view top */
    private int mViewTop = 0;
    /** view left */
    private int mViewLeft = 0;
    /** viewport height */
    private int mViewportHeight;
    /** viewport width*/
    private int mViewportWidth;
    /** view height */
    private int mViewHeight;
    /** view width */
    private int mViewWidth;
    /**
     * Viewport size captured when the engine is initialized; with aspect keeping on it can be
     * larger than the view.
     */
    private int mGPInitWidth = 0;
    private int mGPInitHeight = 0;

    /** 初期化済みフラグ */
    private boolean isInitialized;
    /** 初期化完了フラグ */
    private boolean isSurfaceChanged;
    /** レンダリング状態を保持する */
    private boolean isRendering;
    /** 計算中状態を保持する */
    private boolean isUpdating;
    /** 画像取得フラグ */
    private volatile boolean isTakingPicture;
    /** トラッキング中描画フラグ */
    private boolean isDrawForeGround;
    /** カメラのアスペクト比保持フラグ */
    private boolean keepCamAspectRatio;

    /**
     * Written by updatePoses and read by onDrawFrame; trackResult[i] non-zero means target i
     * counts as tracked in the current result.
     */
    int targetNum = 0;
    int[] trackResult = new int[0];
    int[] trackResultNew = new int[0];
    double[] poseMatrices = new double[0];
    /**
     * Holds fovy at index 0 and aspect at index 1; onSurfaceChanged and gamePlayInitialize replace
     * the array reference itself rather than copying into it.
     */
    public float[] projectionParams = new float[2];

    /** コンテンツ読み込みを行う */
    void loadConfig(String gameConfigPath) {
        // Ignored while the engine is already up or before the first onSurfaceChanged, so a call
        // made too early does nothing and must be repeated once the surface is ready.
        if (!isInitialized && isSurfaceChanged) {
            gamePlayInitialize(gameConfigPath);
        }
    }

    /** リスナーをセットする */
    void setRenderListener(GPRenderListener listener) {
        mGPRenderListener = listener;
    }

    /** クリーンをセットする */
    void setGlClearStateCallback(GLClearStateCallback callback) {
        mClearCallback = callback;
    }

    /** アスペクトを保持=>エンジンへ */
    public void keepAspectRatio(boolean isKeepApsect) {
    	keepCamAspectRatio = isKeepApsect;
    }

    /** ビューポート */
    private void setViewport(int top, int left, int width, int height) {
        // These stored values are what onClear receives and what saveOpenGlImage uses for its
        // offsets.
        mViewTop = top;
        mViewLeft = left;
        mViewportWidth = width;
        mViewportHeight = height;
        //ビューポートを設定する
        GLES20.glViewport(mViewTop, mViewLeft, mViewportWidth, mViewportHeight);
    }

    public void playScript() {
        // Unlike startRender and startUpdate, this sets both flags without notifying the listener.
        isRendering = true;
        isUpdating = true;
    }

    public int getWidth() {
        return mViewWidth;
    }

    public int getHeight() {
        return mViewHeight;
    }

    /**
     * Detectorで設定されたポーズを更新する
     * @param detect Detector 検出したクライアント
     */
    public void updatePoses(Detector detect) {
        // Poses stay frozen while updates are stopped or a capture is pending, so the captured
        // frame uses the poses in place when stopUpdate ran.
        if(isUpdating==false || isTakingPicture==true){
            return;
        }

        if(detect == null){
            return;
        }
        //Detectorからパラメータ取得
        isDrawForeGround = detect.isDrawForeGround();
        int newTargetNum = detect.getTargetCount();
        int trackingNum = detect.getTrackingCount();
        // A negative count leaves targetNum and the earlier arrays in place.
        if(newTargetNum < 0){
        	// 検出数が負の場合は直近の検出内容を利用する
        	return;
        }
        targetNum = newTargetNum;
        // Arrays are reallocated only when the target count changes; with the same count the
        // existing arrays are reused and overwritten.
        if (trackResult == null || trackResult.length != targetNum) {
            trackResult = new int[targetNum];
            trackResultNew = new int[targetNum];
        }
        //パラメータ個数(マーカ枚数*パラメータ数)
        if (poseMatrices == null || poseMatrices.length != targetNum*trackParamNum ) {
            poseMatrices = new double[targetNum*trackParamNum];
        }
        //Track情報を取得
        if(detect.getTrackingResults(trackResultNew)==false){
        }

        // trackResult is rebuilt from zero on every call as a per-target count over the first
        // trackingNum entries of trackResultNew; for example targetNum 3, trackingNum 2 and
        // trackResultNew {2, 2, 0} give {0, 0, 2}. In Tenorin mode any tracking sets only index 0
        // to 1.
        Arrays.fill(trackResult, 0);
        for(int i=0; i<trackingNum; i++){
            if(TenorinIF.useTenorin){
                trackResult[0] = 1;
            }
            else{
                trackResult[trackResultNew[i]]++;
            }
        }
        //GLRendererにマーカのポーズを設定
        for(int i=0; i<  targetNum; i++){
            //Track状態を取得
            if (trackResult[i] != 0) {
                // Untracked targets get an all-zero pose, so a pose from an earlier frame is never
                // left in their slot.
                detect.getPoseMatrix(i, mTrackParams);
            }else {
                Arrays.fill(mTrackParams, 0);
            }
            // Target i fills poseMatrices[i*16] through [i*16+15]; for target 2 that is indices 32
            // to 47.
            System.arraycopy(mTrackParams, 0, poseMatrices, i*mTrackParams.length, mTrackParams.length);
        }
        // Pushes whatever projectionParams holds now, which onSurfaceChanged or gamePlayInitialize
        // last set.
        GamePlayEngine.setProjectionParams(projectionParams[0], projectionParams[1]);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // A pending capture is read back once this frame is drawn. The flag is cleared first so
        // exactly one capture happens.
        boolean capture = isTakingPicture;
        if (capture) {
            isTakingPicture = false;
        }

        // 初期化
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        // クリア
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);

        // The clear callback draws with depth testing off, then depth testing is restored for the
        // engine's pass; it gets the stored viewport, not the view size.
        if (mClearCallback != null) {
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            mClearCallback.onClear(mViewTop, mViewLeft, mViewportWidth, mViewportHeight);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }

        if ((isInitialized == false) || (isSurfaceChanged == false) || (isRendering == false)) {
            // Even when nothing is drawn beyond the clear, a pending capture is still delivered,
            // so the waiting caller always gets an image of the cleared frame.
            if (capture) {
                deliverPicture(gl);
            }
            return;
        }

        if (targetNum < 0) {
            targetNum = 0;
        }

        // Uses the arrays updatePoses last filled; while updates are stopped the same poses are
        // drawn every frame.
        GamePlayEngine.update(targetNum, trackResult, poseMatrices);

        // トラッキング中フラグがONなら前景を描画する
        if(isDrawForeGround ) {
            // The foreground pass is alpha-blended over the engine output with depth testing off,
            // and runs only when the detector reported foreground drawing.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            if (mClearCallback != null) {
                mClearCallback.onPostUpdete();
            }
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        }

        // Read back after the foreground pass, so the captured image includes everything drawn
        // this frame.
        if (capture) {
            deliverPicture(gl);
        }
    }

    /** 描画済みの画像を渡す */
    private void deliverPicture(GL10 gl) {
        // Without a stored callback the pixels are not read, and the capture is lost because the
        // flag was already cleared.
        if (mTakePictCallback != null){
            mTakePictCallback.onTakePicture(saveOpenGlImage(gl));
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        isSurfaceChanged = true;

        if (keepCamAspectRatio == false) {
            setViewport(0, 0, mViewWidth, mViewHeight);
        } else {
            // The viewport takes a 3:4 shape (portrait) or 4:3 shape (landscape) and grows until
            // it covers the whole view. For 1080x1920: hw 3, vw 4, wscale 360, hscale 480, scale
            // 480, so the viewport is 1440x1920; for 1920x1080 it is 1920x1440.
            float hw = (mViewWidth < mViewHeight ? 3.f : 4.f);
            float vw = (mViewWidth < mViewHeight ? 4.f : 3.f);
            float wscale = mViewWidth / hw;
            float hscale = mViewHeight / vw;
            float scale = (wscale > hscale ? wscale : hscale);
            int vtw = (int) (hw * scale);
            int vth = (int) (vw * scale);
            setViewport(0, 0, vtw, vth);
        }

        if (mGPRenderListener != null) {
            // The listener gets the full surface size, not the viewport size.
            mGPRenderListener.onSurfaceReady(width, height);
        }

        float fovy_aspect[] = { 0f, 0f };
        // Projection source: the fixed Tenorin values once the engine is up, otherwise the clear
        // callback; with neither, fovy and aspect stay 0.
        if (TenorinIF.useTenorin && isInitialized) {
            // Tenorin mode keeps the fixed projection set at initialization.
            fovy_aspect = projectionParams;
        } else if (mClearCallback != null) {
            mClearCallback.getProjectionParams(fovy_aspect);
            Log.d(TAG, "change projection params fovy:"+fovy_aspect[0]+" aspect:"+fovy_aspect[1]);
        }

        // The engine gets both the viewport size and the real surface size, since the two differ
        // when aspect keeping is on.
        GamePlayEngine.setViewSize(mViewportWidth, mViewportHeight, width, height);
        GamePlayEngine.setProjectionParams(fovy_aspect[0], fovy_aspect[1]);
        projectionParams = fovy_aspect;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new GL context (the view was detached and its GL thread ended): what the engine held
        // is gone, so the next loadConfig sets it up again.
        if (isInitialized) {
            GamePlayEngine.release();
            isInitialized = false;
        }
    }

    /** 廃棄処理 */
    public void onDestroy() {
        // Release and the unload callback happen only if the engine was started, but the flags and
        // both callbacks are cleared either way; isSurfaceChanged stays true, so a later
        // loadConfig can start the engine again.
        if (isInitialized) {
            GamePlayEngine.release();
            if (mGPRenderListener != null) {
                mGPRenderListener.onContentUnloaded();
            }
        }

        isInitialized = false;
        isRendering = false;
        isUpdating = false;
        mTakePictCallback = null;
        mClearCallback = null;
    }

    /** 初期化済み判定 */
    public boolean isInitialized() {
        return isInitialized;
    }

    /** レンダリング開始 */
    public void startRender() {
        isRendering = true;

        if (mGPRenderListener != null) {
            mGPRenderListener.onStartContentRender();
        }
    }

    /** 停止 */
    public void stopRender() {
        isRendering = false;

        if (mGPRenderListener != null) {
            mGPRenderListener.onStopContentRender();
        }
    }

    /** 更新開始 */
    public void startUpdate() {
        // The listener hears only the change from stopped to updating; repeated calls are silent.
        if (!isUpdating) {
            isUpdating = true;
            if (mGPRenderListener != null) {
                mGPRenderListener.onStartContentUpdate();
            }
        }
    }
    /** 更新停止 */
    public void stopUpdate(boolean isTakePicture) {
        // The capture flag is set even when updates were already stopped, but the listener is told
        // only on the change from updating to stopped.
        isTakingPicture = isTakePicture;
        if (isUpdating) {
            isUpdating = false;
            if (mGPRenderListener != null) {
                mGPRenderListener.onStopContentUpdate(isTakePicture);
            }
        }
    }

    /** スクリプト呼び出し */
    public boolean enqueueCommand(String command, String[] args) {
    	boolean result = false; 
	    // Commands sent before the engine is up are not queued anywhere; the caller gets false and
	    // a warning is logged.
	    if (isInitialized) {
	    	GamePlayEngine.enqueueCommand(command, args);
	        result = true;
	    } else {
	        Log.w("Not initialized. Enqueued command is dropped.");
	    }
        return result;
    }

    /** スクリプトコールバック登録 */
    public boolean registerCommunicationCallback(String tag, Object callback, String functionName) {
        boolean result = false;
        // Returns false with no log when the engine is not up; the registration is not kept for
        // later.
        if (isInitialized) { 
            GamePlayEngine.registerCommunicationCallback(tag, callback, functionName);
            result = true;
        }
        return result;
    }

    /** コールバック登録 */
    interface GPRenderListener {
        /** コンテンツロード完了コールバック */
        void onContentLoaded();
        /** コンテンツロード進捗コールバック */
        boolean onProgressContentLoading(int progress);
        /** コンテンツアンロード完了コールバック */
        void onContentUnloaded();
        /** スクリプトへ送信コールバック */
        void onContentEvent(String functionName, JSONObject param);
        /** 準備完了コールバック */
        void onSurfaceReady(int width, int height);
        /** 開始コールバック */
        void onStartContentRender();
        /** 停止コールバック */
        void onStopContentRender();
        /** 計算中開始コールバック */
        void onStartContentUpdate();
        /** 計算中終了コールバック */
        void onStopContentUpdate(boolean takePicture);
    }

    /** GamePlay初期化 */
    private boolean gamePlayInitialize(String gameConfigPath) {
        // gameConfigPathの存在チェック
        File file = new File(gameConfigPath);
        // A missing config file throws a RuntimeException out of loadConfig rather than returning
        // false.
        if (!file.exists()) {
            throw new RuntimeException("GameConfig path " + gameConfigPath.toString() + " is invalid.");
        }

        float fovy_aspect[] = { 0f, 0f };
        //GamePlay View設定
        mGPInitHeight = mViewportHeight;
        mGPInitWidth = mViewportWidth;

        //Tenorinの場合追加処理
        if (TenorinIF.useTenorin == true) {
            // Tenorin mode uses a fixed projection of 45 degrees and a 4:3 aspect; otherwise the
            // clear callback supplies it, and with no callback both stay 0.
            if (mClearCallback != null) {
                mClearCallback.initializeNewTenohira();
            }

            /** Tenorin用Projection係数 */
            // 45.0°
            fovy_aspect[0] = 45f;
            //4:3
            fovy_aspect[1] = 1.3333f;
            GLES20.glClearColor(0f, 0f, 0f, 0f);
        } else if (mClearCallback != null) {
            mClearCallback.getProjectionParams(fovy_aspect);
        }

        // GamePlayEngine起動処理
        GamePlayEngine.initialize(mGPInitWidth, mGPInitHeight, fovy_aspect[0], fovy_aspect[1], gameConfigPath);
        GamePlayEngine.setProjectionParams(fovy_aspect[0], fovy_aspect[1]);
        // アスペクト保持
        projectionParams = fovy_aspect;
        // 初期化完了
        isInitialized = true;
        // コンテンツロード完了コールバック
        if (mGPRenderListener != null) {
            mGPRenderListener.onContentLoaded();
        }
        return true;
    }

    /** 画像取得コールバック */
    interface TakeGLPictureCallback {
        /** 画像取得コールバック */
        void onTakePicture(int[] pix);
    }

    /** 画像コールバック */
    private TakeGLPictureCallback mTakePictCallback;

    /** 画像取得 */
    public void takePicture(TakeGLPictureCallback callback) {
        // When the engine or surface is not ready, the callback gets null at once on the calling
        // thread; the callback must not be null.
        if ((isInitialized == false) || (isSurfaceChanged == false)) {
            callback.onTakePicture(null);
            return;
        }
        mTakePictCallback = callback;
        //停止していない場合、更新を停止
        if (!isTakingPicture) {
            stopUpdate(true);
        }
    }

    /** Screenshot */
    private int[] saveOpenGlImage(GL10 gl) {
        int x = (mViewportWidth - mViewWidth) / 2;
        int y = (mViewportHeight - mViewHeight) / 2;

        // Reads a view-sized block from the framebuffer origin as RGBA bytes packed into ints;
        // rows come bottom-up, as glReadPixels returns them.
        int w = mViewWidth;
        int h = mViewHeight;

        int mSizePix[] = new int[w * h];
        IntBuffer ib = IntBuffer.wrap(mSizePix);
        ib.position(0);

        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
        return mSizePix;
    }

    /**
     * Hooks into this renderer's frame: background clear, post-update foreground draw, projection
     * lookup and the Tenorin setup.
     */
    interface GLClearStateCallback {
        void onClear(int viewTop, int viewLeft, int viewWidth, int viewHeight);

        void onPostUpdete();

        void getProjectionParams(float[] fovy_aspect);

        void initializeNewTenohira();
    }

    /** クリーン */
    private GLClearStateCallback mClearCallback;

}
