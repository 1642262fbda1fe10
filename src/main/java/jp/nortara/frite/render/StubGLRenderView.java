/*
 * A GLRenderView that does nothing: its renderer draws no frames, and its only action is passing
 * each new surface size to the status listener under the name "stub". Every RenderView query
 * answers false, 0 or null, the control methods are empty, and takePicture immediately reports a
 * null bitmap.
 */
package jp.nortara.frite.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.nortara.ar.Detector;

import org.json.JSONObject;

/**
 * 空実装のスタブ
 */
public class StubGLRenderView extends GLRenderView {
    private static final String RENDER_NAME = "stub";
    /**
     * Set by setRenderStatusListener; onSurfaceChanged calls it directly, so it must be set before
     * the GL surface is first sized.
     */
    private RenderStatusListener mListener;
    private Renderer stubRenderer = new Renderer() {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {

        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // Fires on every surface size change, each time with the full surface width and
            // height.
            mListener.onSurfaceReady(RENDER_NAME, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {

        }
    };

    public StubGLRenderView(Context context) {
        super(context);
        // GLSurfaceView requires setRenderer before setRenderMode; with RENDERMODE_WHEN_DIRTY
        // frames run only on requestRender or a surface change, so the empty renderer costs
        // little.
        setRenderer(stubRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }
    public StubGLRenderView(Context context,AttributeSet attrs) {
        super(context, attrs);
        setRenderer(stubRenderer);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public boolean handleComponentMessage(JSONObject param) {
        return false;
    }
    @Override
    public int getEsVersion() {
        return 0;
    }

    @Override
    public void setRenderStatusListener(RenderStatusListener listener) {
        mListener = listener;
    }

    @Override
    public boolean hintUsingEngine(int usedEngine) {
        return false;
    }

    @Override
    public boolean setDrawMode(DrawMode visMode) {
        return false;
    }

    @Override
    public boolean setupTrackingMovie(String rootName) {
        return false;
    }

    @Override
    public void requestRenderWithDetector(Detector detect) {

    }
    @Override
    public void setDetectorAndInfo(Detector detect, JSONObject config) {
    }

    @Override
    public boolean loadConfig(String gameConfigPath) {
        return false;
    }

    @Override
    public void unloadContent() {

    }

    @Override
    public String getRenderVersion() {
        return null;
    }

    @Override
    public boolean isInitializedRender() {
        return false;
    }

    @Override
    public void stopRender() {
    	
    }

    @Override
    public void startRender() {
    	
    }
    
	public void stopUpdate(boolean isTakePicture) {
	}
	
	public void startUpdate() {
	}

    @Override
    public void terminate() {

    }

    @Override
    public boolean playContents() {
        return false;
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
    public void takePicture(TakePictureCallback callback, int desireWidth, int desireHeight, Bitmap.Config config) {
        // The null bitmap arrives synchronously on the caller's thread; the size and config
        // arguments are ignored, and callback must not be null.
        callback.onTakePicture(null);

    }

    /**
     * Both lifecycle methods go straight to GLSurfaceView, which pauses and resumes its GL thread;
     * owners still need to call them.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
