/*
 * Hosts a DemoRenderer on a GL view: it loads content, forwards the renderer's loading, event and
 * surface callbacks to a RenderView.RenderStatusListener, and post-processes captured frames.
 * Loading needs two things, a path from loadConfig and a ready surface from onSurfaceReady. The
 * flags isRequestedLoad, isRenderReady and isLoaded decide when loadContent queues the load. Work
 * that touches the renderer, such as loading, capture and pose updates, goes through queueEvent so
 * it runs on the GL thread. A capture runs in three steps: takePicture stores the request, the
 * renderer calls back onTakePicture, and that method flips, resizes and converts the bitmap for
 * the caller's callback.
 */
package jp.co.belrifen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.lanretix.ar.tenorin.util.Log;

import jp.nortara.ar.Detector;
import jp.nortara.frite.render.GLRenderView;
import jp.nortara.frite.render.RenderView;

import org.json.JSONObject;

/**
 * コンテンツレンダラ
 */
public class MotionPlay extends GLRenderView
implements DemoRenderer.TakeGLPictureCallback, DemoRenderer.DemoRenderListener {
    static {
        // Loading the library when the class initializes binds the native methods declared below
        // before any of them can be called.
        System.loadLibrary("TENORIN_CORE");
    }

    /**
     * Sent to the listener in onSurfaceReady to name this renderer.
     */
    public static final String RENDER_NAME = "mmd";

    private String mVersion = "2.0";
    public DemoRenderer mRenderer;
    public long baseTimeMillis;
    public long currentTimeMillis;
    /**
     * Becomes true only in onSurfaceReady, and loading waits for it.
     */
    private boolean isRenderReady = false;
    /**
     * Once set it is never cleared in this class, so content is loaded at most once for each
     * instance.
     */
    private boolean isLoaded = false;
    private int mUsedEngine; // 使用エンジン
    private String contentPath;
    private boolean isRequestedLoad;
    private RenderView.RenderStatusListener mRenderListener;

    public MotionPlay(Context context) {
        super(context);
        initalize();
    }

    public MotionPlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        initalize();
    }

    private void initalize() {
        mRenderer = new DemoRenderer(getContext());
        baseTimeMillis = System.currentTimeMillis();
        // The translucent format and the 8-bit alpha config chosen below let pixels the renderer
        // leaves transparent show what lies behind the view.
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        // An ES 2 context is requested only when the renderer reports glVersion 2; otherwise the
        // view keeps its default client version.
        if (mRenderer.glVersion == 2) {
            setEGLContextClientVersion(mRenderer.glVersion);
        }
        // Red, green, blue and alpha get 8 bits each, depth gets 16 bits, and there is no stencil
        // buffer.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        setRenderer(mRenderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        // Registering here is what routes onSurfaceReady and the loading callbacks back to this
        // view.
        mRenderer.setDemoRenderListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // 一時停止中は再描画要求時のみ描画する
    public void setPauseFrame(final boolean pause) {
        // The renderer is told first, then the view switches between drawing only on request while
        // paused and drawing every frame.
        mRenderer.setPauseFrame(pause);
        if (pause) {
            setRenderMode(RENDERMODE_WHEN_DIRTY);
        } else {
            setRenderMode(RENDERMODE_CONTINUOUSLY);
        }
    }

    public void mediaPause() {
        mRenderer.mediaPause();
    }

    public void mediaResume() {
        mRenderer.mediaResume();
    }

    public void setRenderListener(RenderView.RenderStatusListener listener) {
        mRenderListener = listener;
    }

    @Override
    public void setRenderStatusListener(RenderView.RenderStatusListener listener) {
        mRenderListener = listener;
    }

    @Override
    public boolean loadConfig(final String filePath) {
        // The path is kept so that a load asked for before the surface is ready can run later from
        // onSurfaceReady; the method returns true whatever the load's outcome.
        contentPath = filePath;
        isRequestedLoad = true;
        loadContent();
        return true;
    }

    private void loadContent() {
        // This runs from both loadConfig and onSurfaceReady, so whichever comes second starts the
        // load. For example, if loadConfig comes first, isRenderReady is false and nothing happens
        // until onSurfaceReady sets it.
        if (isRenderReady && isRequestedLoad && isLoaded == false) {
            // The flag is set before queueing so that a second call cannot queue a duplicate load.
            isLoaded = true;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    Log.e("load on GL Thread.");
                    mRenderer.loadContents(contentPath);
                }
            });
        }
    }

    @Override
    public void unloadContent() {

    }

    @Override
    public boolean isInitializedRender() {
        return isRenderReady;
    }

    @Override
    public int getEsVersion() {
        return mRenderer.glVersion;
    }

    @Override
    public String getRenderVersion() {
        return mVersion;
    }

    @Override
    public boolean setDrawMode(RenderView.DrawMode mode) {
        return false;
    }

    @Override
    public void startRender() {

    }

    @Override
    public void stopRender() {

    }

    @Override
    public void stopUpdate(boolean isTakePicture) {

    }

    @Override
    public void startUpdate() {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Native render memory is released only when the renderer's mContentsState is 0, and the
        // release is queued to the GL thread.
        if (mRenderer.mContentsState == 0) {
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    Preview.releaseRenderMemory();
                }
            });
        }
        super.surfaceDestroyed(holder);
    }

    @Override
    public void terminate() {
        MediaPlayer player = mRenderer.getMediaPlayer();
        // A player is stopped and then released, after which it cannot be used again.
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    @Override
    public boolean playContents() {
        return false;
    }

    @Override
    public boolean hintUsingEngine(int usedEngine) {
        mUsedEngine = usedEngine;
        return true;
    }

    /**
     * These fields hold the latest takePicture request until onTakePicture reads them; a new
     * request overwrites an older one.
     */
    private RenderView.TakePictureCallback mCallback;
    private int mPictWidth;
    private int mPictHeight;
    private Bitmap.Config mPictConfig;
    @Override
    public void takePicture(RenderView.TakePictureCallback callback, int pictWidth, int pictHeight,
            Bitmap.Config config) {
        mCallback = callback;
        mPictWidth = pictWidth;
        mPictHeight = pictHeight;
        mPictConfig = config;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Log.e("");
                // Continuous mode makes sure a frame gets drawn for the capture even after
                // setPauseFrame(true). The mode stays continuous afterwards until setPauseFrame
                // changes it.
                setRenderMode(RENDERMODE_CONTINUOUSLY);
                mRenderer.takePicture(MotionPlay.this);
            }
        });
    }

    @Override
    public synchronized void onTakePicture(Bitmap capturedBmp) {
        // no capture (the renderer had no image) is passed on as null
        if (mCallback != null && capturedBmp == null) {
            mCallback.onTakePicture(null);
        } else if (mCallback != null) {
            final Matrix m = new Matrix();
            // Scaling y by -1 swaps the rows top to bottom, and createBitmap returns a new bitmap
            // with that flip applied.
            m.setScale(1, -1);

            Bitmap correctedBitmap = Bitmap.createBitmap(capturedBmp, 0, 0,
                    capturedBmp.getWidth(), capturedBmp.getHeight(), m, true);
            // A side given as RenderView.PICTURE_FULLSIZE follows the other side's scale.
            int pictWidth = mPictWidth;
            int pictHeight = mPictHeight;
            // The other side is multiplied before the integer division so precision is kept,
            // though the result is truncated. For example, a 1080x1920 capture with a height of
            // 960 gives a width of 1080*960/1920 = 540.
            if (pictWidth == RenderView.PICTURE_FULLSIZE && pictHeight > 0) {
                pictWidth = correctedBitmap.getWidth() * pictHeight / correctedBitmap.getHeight();
            } else if (pictHeight == RenderView.PICTURE_FULLSIZE && pictWidth > 0) {
                pictHeight = correctedBitmap.getHeight() * pictWidth / correctedBitmap.getWidth();
            }
            // The image is resized only when both sides are positive and differ from the flipped
            // bitmap; otherwise it keeps its captured size.
            if (pictWidth > 0 && pictHeight > 0
                    && (correctedBitmap.getWidth() != pictWidth
                    || correctedBitmap.getHeight() != pictHeight)) {
                final Bitmap scaled = Bitmap.createScaledBitmap(correctedBitmap,
                        pictWidth, pictHeight, true);
                // createScaledBitmap can return its input unchanged, so the source is recycled
                // only when a distinct bitmap came back.
                if (scaled != correctedBitmap) {
                    correctedBitmap.recycle();
                }
                correctedBitmap = scaled;
            }
            if (mPictConfig != null && correctedBitmap.getConfig() != mPictConfig) {
                final Bitmap converted = correctedBitmap.copy(mPictConfig, false);
                // copy can return null; in that case the bitmap is passed on in its existing
                // config.
                if (converted != null) {
                    correctedBitmap.recycle();
                    correctedBitmap = converted;
                }
            }

            mCallback.onTakePicture(correctedBitmap);
        }
    }

    @Override
    public void onStartContentLoading() {
        Log.d("");
    }

    @Override
    public boolean onProgressContentLoading(int progressRate) {
        // Progress is forwarded and false is returned whether or not a listener is set.
        if (mRenderListener != null) {
            mRenderListener.onProgressContentLoading(progressRate);
        }
        return false;
    }

    @Override
    public void onFinishContentLoading() {
        // The renderer's finish signal reaches the listener as onContentLoaded.
        if (mRenderListener != null) {
            Log.d("");
            mRenderListener.onContentLoaded();
        }
    }

    @Override
    public void onContentEvent(String eventName, JSONObject param) {
        if (mRenderListener != null) {
            mRenderListener.onContentEvent(eventName, param);
        }
    }

    @Override
    public boolean enqueueCommand(String command, String[] args) {
        return false;
    }

    @Override
    public boolean registerCommunicationCallback(String tag, Object callback, String functionName) {
        return false;
    }

    @Override
    public void onSurfaceReady(int width, int height) {
        // Marking the surface ready before calling loadContent lets a pending loadConfig request
        // start now.
        isRenderReady = true;
        loadContent();
        if (mRenderListener != null) {
            mRenderListener.onSurfaceReady(RENDER_NAME, width, height);
        }
    }

    @Override
    public void requestRenderWithDetector(final Detector detector) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // A null detector is ignored on the GL thread, and nothing is queued for rendering
                // on its behalf.
                if (detector != null) {
                    mRenderer.updatePose(detector);
                }
            }
        });
    }

    @Override
    public boolean setupTrackingMovie(String rootName) {
        return false;
    }

    @Override
    public boolean handleComponentMessage(JSONObject jsonObject) {
        return false;
    }

    @Override
    public void setDetectorAndInfo(Detector detector, JSONObject info) {
        // The detector must be non-null, because the info object is passed straight to its
        // setConfig.
        detector.setConfig(info);
    }

    public native boolean DisplayHumanImageStartJNI();
    public native boolean DisplayHumanImageEndJNI();


    @Override
    public void getProjectionParams(float[] outParams)
    {

    }

    @Override
    public void onClear(int top, int left, int width, int height)
    {

    }

}
