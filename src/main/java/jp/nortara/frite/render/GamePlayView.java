/*
 * Wraps a game-play OpenGL ES 2 renderer in a transparent GL view and passes work between the UI
 * thread and the GL thread, using queueEvent for anything that touches renderer or detector state.
 * Loading a config is split between loadConfig and the renderer's onSurfaceReady event, so it
 * works whichever of the two comes first. Renderer lifecycle events are forwarded to a
 * RenderStatusListener. Once the renderer is initialized, playContents registers the public lua*
 * methods as callbacks the script can invoke, covering target registration, downloads, unzipping,
 * sensors, user events and touches. A Detector, when set, draws its frames around each renderer
 * clear and update, and takePicture turns the renderer's pixel array into a scaled, flipped
 * Bitmap.
 */
package jp.nortara.frite.render;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.lanretix.ar.satch.satchviewer.task.DownloadAsyncTask;
import com.lanretix.ar.satch.satchviewer.task.UnzipAsyncTask;
import com.lanretix.ar.satch.satchviewer.util.DebugUtils;
import com.lanretix.ar.satch.satchviewer.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import jp.nortara.ar.Detector;
import jp.nortara.frite.FRITE;
import jp.nortara.frite.Log;
import jp.nortara.imagetracker.main.GamePlayEngine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ゲームプレイのためのクラス.
 */
public class GamePlayView extends GLRenderView implements GamePlayRenderer.TakeGLPictureCallback, GamePlayRenderer.GLClearStateCallback {

    /**
     * Requested EGL client version, also reported by getEsVersion and passed to
     * FRITE.initPreviewTexture.
     */
    private static final int GLES = 2;
    /**
     * Name passed to the listener's onSurfaceReady.
     */
    private static final String RENDER_NAME = "gameplay";

    private GamePlayRenderer mRenderer;
    /**
     * Pending capture callback; it holds at most one request, so a second takePicture before the
     * first completes replaces it, and it is cleared only when the capture cannot start.
     */
    private RenderView.TakePictureCallback mCallback;
    /**
     * Set by the renderer's onSurfaceReady and cleared in surfaceDestroyed; decides whether
     * loadConfig loads at once on the GL thread or leaves the path for onSurfaceReady.
     */
    private boolean isSurfaceReady;
    /**
     * Set when loadConfig queues a load or when the renderer reports onContentLoaded;
     * onSurfaceReady skips its own load while it is true, and takePicture refuses to capture while
     * it is false.
     */
    private boolean isContentLoaded;
    /**
     * Last config path that existed on disk, kept so onSurfaceReady can load it later.
     */
    private String mConfigPath;
    /**
     * Requested capture size; -1 in either means the size is derived from the renderer, as worked
     * out in createBitmap.
     */
    private int mPictureWidth;
    private int mPictureHeight;
    private RenderView.RenderStatusListener mListener;
    /**
     * Created by setupTrackingMovie, read by onClear and cleared by terminate.
     */
    private MovieRenderer mMovieRender;
    /**
     * Whether mDetectorConfig has been applied to mDetector; reset by setDetectorAndInfo and
     * surfaceDestroyed so that getProjectionParams applies it again.
     */
    private boolean isConfigLoaded = false;
    private Detector mDetector;
    /**
     * Rotation index handed to the detector in getProjectionParams; recomputed by changeRotation.
     */
    private int mFriteRotation;
    /**
     * Parent directory of the loaded config file; the base for every relative path the script
     * passes to the lua* methods, and the boundary checked by isInContentDir.
     */
    private String mContentDirName;
    /**
     * Config applied to mDetector by getProjectionParams and initializeNewTenohira.
     */
    private JSONObject mDetectorConfig;
    HashMap<String, MediaPlayer> mMediaMap = new HashMap<>();
    
    private ScaleGestureDetector gesDetect = null;
    /**
     * Forwards pinch gestures to the engine only after the renderer is initialized.
     */
    public final ScaleGestureDetector.SimpleOnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return super.onScaleBegin(detector);
        }
        
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if( mRenderer.isInitialized() ) {
                GamePlayEngine.pinch( (int)detector.getFocusX(), (int)detector.getFocusY(), detector.getScaleFactor() );
            }
            // Returning false tells ScaleGestureDetector the event was not handled, so it keeps
            // accumulating and getScaleFactor stays relative to the span at the start of the
            // gesture rather than to the previous event.
            return false;
        }
        
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }
    };
    
    public GamePlayView(Context context) {
        super( context );
        
        // Both EGL settings must come before setRenderer, as GLSurfaceView requires.
        setEGLContextClientVersion( GLES );
        // RGBA with 8 bits per channel, a 16-bit depth buffer, which the mask drawing in onClear
        // tests against, and no stencil buffer.
        setEGLConfigChooser( 8, 8, 8, 8, 16, 0 );
        mRenderer = new GamePlayRenderer();
        mRenderer.setRenderListener( mGpRenderListener );
        setRenderer( mRenderer );
        
        // Drawn above the window with a transparent pixel format, so whatever lies behind the view
        // shows through wherever the renderer leaves alpha at zero.
        setZOrderOnTop( true );
        getHolder().setFormat( PixelFormat.TRANSPARENT );
        
        setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
        
        // On API levels below 11, frames are drawn only when requested, for example by
        // requestRenderWithDetector.
        if( Build.VERSION.SDK_INT < 11 ) {
            setRenderMode( GLSurfaceView.RENDERMODE_WHEN_DIRTY );
        }
        
        //ピンチイン・ピンチアウト検出用
        gesDetect = new ScaleGestureDetector( context, onScaleGestureListener );
        
        // Starting rotation index, used until changeRotation reports the real orientation.
        mFriteRotation = 2;
    }
    
    /**
     * Returns false only when the file is missing, keeping any earlier path. If the surface is
     * already up, the load is queued to the GL thread and isContentLoaded is set now, so
     * onSurfaceReady won't load it a second time; otherwise the path waits for onSurfaceReady. The
     * content directory is recorded in both cases once the file exists.
     */
    @Override
    public boolean loadConfig(String gameConfigPath) {
        boolean result = true;
        File f =  new File( gameConfigPath );
        
        if( f.exists() == false ) {
            result = false; 
        } else {
            mConfigPath = gameConfigPath;
            
            if( isSurfaceReady == true ) {
                isContentLoaded = true;
                queueEvent( new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.loadConfig( mConfigPath );
                    }
                } );
            }
            
            mContentDirName = f.getParent();
        }
        return result;
    }

    @Override
    public void unloadContent() {
    }

    /**
     * Touches reach the engine and the pinch detector only after the renderer is initialized.
     * Returning false before then means, under Android's touch rules, that the view gets no
     * further events of a gesture whose ACTION_DOWN it refused. Only the first pointer's
     * coordinates go to touch, with 0 as the last argument, so further fingers reach the engine
     * only through pinch.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        
        if( mRenderer.isInitialized() ) {
            GamePlayEngine.touch( event.getAction(), (int)event.getX(), (int)event.getY(), 0 );
            if( gesDetect != null ) {
                gesDetect.onTouchEvent( event );
            }
            ret = true;
        }
        
        return ret;
    }
    
    @Override
    public void setKeepAspect(boolean isEnable) {
        if( mRenderer != null ) {
            mRenderer.keepAspectRatio( isEnable );
        }
    }

    /**
     * Each call builds a new MovieRenderer, replacing any earlier one. Below API 11 none is
     * created, so the trackMovie messages in handleTrackMovieMessage return false.
     */
    @Override
    public boolean setupTrackingMovie(String configPath) {
        boolean ret = false;
        if( Build.VERSION.SDK_INT >= 11 ) {
            mMovieRender = new MovieRenderer();
            ret = mMovieRender.setup( configPath );
        } else {
            Log.e( "Tracking movie isn't available older sdk version 11." );
        }
        return ret;
    }
    
    @Override
    public void startRender() {
        mRenderer.startRender();
    }

    @Override
    public boolean isInitializedRender() {
        return mRenderer.isInitialized();
    }

    /**
     * Commands are queued to the GL thread only while the renderer is initialized; otherwise they
     * are dropped, false is returned and nothing is kept for later.
     */
    @Override
    public boolean enqueueCommand(final String commandName, final String[] args) {
        boolean ret = false;
        if( mRenderer.isInitialized() ) {
            queueEvent( new Runnable() {
                @Override
                public void run() {
                    mRenderer.enqueueCommand( commandName, args );
                }
            });
            ret = true;
        } else {
            Log.w( "Not initialized. Enqueued command is dropped." );
        }
        return ret;
    }

    /**
     * Only messages whose "name" is "trackMovie" are handled; a missing name becomes the empty
     * string and, like any other name, yields false.
     */
    @Override
    public boolean handleComponentMessage(JSONObject param) {
        boolean ret = false;
        String compName = param.optString( "name", "" );
        if( "trackMovie".equals(compName) ) {
            ret = handleTrackMovieMessage( param);
        }
        return ret;
    }
    
    /**
     * Stores the detector and its config without touching GL; clearing isConfigLoaded makes the
     * next getProjectionParams call apply the config.
     */
    @Override
    public void setDetectorAndInfo(final Detector detector, final JSONObject detectorConfig) {
        mDetector = detector;
        mDetectorConfig = detectorConfig;
        // a new detector is configured when the engine is set up next
        isConfigLoaded = false;
    }
    
    /**
     * Dispatches on the "method" field. Without a MovieRenderer from setupTrackingMovie, every
     * method returns false. "enable" needs a "param" object and takes its "enable" flag as true
     * when the flag is absent; "status" and unknown methods return false.
     */
    private boolean handleTrackMovieMessage(JSONObject param) {
        boolean ret = false;
        if( mMovieRender == null ) {
            return false;
        }
        
        String method = param.optString("method", "");
        JSONObject castParam = param.optJSONObject("param");
        
        if( "play".equals( method ) ) {
            ret = mMovieRender.playTrackingMovie();
        } else if( "pause".equals(method) ) {
            ret = mMovieRender.pauseTrackingMovie();
        } else if( "stop".equals(method) ) {
            ret = mMovieRender.stopTrackingMovie();
        } else if( "enable".equals(method) ) {
            if( castParam == null ) {
                return false;
            }
            boolean enable = castParam.optBoolean("enable", true);
            ret = mMovieRender.enableTrackingMovie( enable );
        } else if( "status".equals(method) ) {
        } else {
            Log.w( "Unknown method " + method);
        }
        
        return ret;
    }

    /**
     * Returns true once the registration is queued on the GL thread, not once it has run; nothing
     * is queued before the renderer is initialized.
     */
    @Override
    public boolean registerCommunicationCallback(final String methodName, final Object object, final String name) {
        boolean isSuccess = false;
        if( mRenderer.isInitialized() == true ) {
            queueEvent( new Runnable() {
                @Override
                public void run() {
                    mRenderer.registerCommunicationCallback(methodName, object, name);
                }
            });
            isSuccess = true;
        }
        return isSuccess;
    }
    
    /**
     * Registers each public lua* method of this view under its own name, each registration queued
     * to the GL thread, and then starts the script directly on the calling thread. Returns false
     * and registers nothing when the renderer isn't initialized.
     */
    @Override
    public boolean playContents() {
        boolean isSuccess = false;
        if( mRenderer.isInitialized() ) {
            registerCommunicationCallback( "luaRequestRegisterTargets", this, "luaRequestRegisterTargets" );
            registerCommunicationCallback( "luaRequestDownload", this, "luaRequestDownload" );
            registerCommunicationCallback( "luaRequestUnzip", this, "luaRequestUnzip" );
            registerCommunicationCallback( "luaEventCallback", this, "luaEventCallback" );
            registerCommunicationCallback( "luaSensorRequestCallback", this, "luaSensorRequestCallback" );
            registerCommunicationCallback( "luaTouchCallback", this, "luaTouchCallback" );
            registerCommunicationCallback( "luaRequestTrackingVideo", this, "luaRequestTrackingVideo" );
            
            mRenderer.playScript();
            isSuccess = true;
        }
        return isSuccess;
    }
    
    @Override
    public void stopRender() {
        mRenderer.stopRender();
    }

    @Override
    public void startUpdate() {
        mRenderer.startUpdate();
    }

    @Override
    public void stopUpdate(boolean isTakePicture) {
        mRenderer.stopUpdate( isTakePicture );
    }

    @Override
    public int getEsVersion() {
        return GLES;
    }

    @Override
    public String getRenderVersion() {
        return "1.0";
    }

    /**
     * Drops the listener and the pinch detector and shuts down the tracking movie; GL resources
     * are released separately in surfaceDestroyed. With gesDetect null, onTouchEvent no longer
     * feeds pinches.
     */
    @Override
    public void terminate() {
        mListener = null;
        gesDetect = null;
        if( mMovieRender != null ) {
            mMovieRender.terminateTrackingMovie();
            mMovieRender = null;
        }
    }
    
    @Override
    public boolean hintUsingEngine(int engine) {
        return false;
    }

    @Override
    public boolean setDrawMode(RenderView.DrawMode mode) {
        return true;
    }

    @Override
    public void setRenderStatusListener(RenderView.RenderStatusListener listener) {
        mListener = listener;
    }

    /**
     * A capture needs loaded content and an initialized renderer; otherwise the callback gets null
     * at once and is cleared. When it can start, the renderer is handed this view and answers
     * through onTakePicture. The config argument is not stored, and createBitmap is always given
     * ARGB_8888.
     */
    @Override
    public void takePicture(RenderView.TakePictureCallback callback, int width, int height, Bitmap.Config config) {
        mCallback = callback;
        mPictureWidth = width;
        mPictureHeight = height;
        
        if( isContentLoaded == true && mRenderer.isInitialized() ) {
            setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            mRenderer.takePicture( this );
        } else {
            mCallback.onTakePicture( null );
            mCallback = null;
        }
    }

    /**
     * Runs on the GL thread. The detector replaces mDetector even when it is null, which stops
     * onClear and onPostUpdete from drawing detector frames. A render is requested in both cases,
     * so the when-dirty mode on old API levels still draws.
     */
    @Override
    public void requestRenderWithDetector(final Detector detector) {
        queueEvent( new Runnable() {
            @Override
            public void run() {
                mDetector = detector;
                if( detector != null ) {
                    mRenderer.updatePoses( detector );
                } else {
                    Log.w( "detector is null." );
                }
                requestRender();
            }
        });
    }
    
    /**
     * Stops the tracking movie before the GL view pauses.
     */
    @Override
    public void onPause() {
        if( mMovieRender != null ) {
            mMovieRender.stopTrackingMovie();
        }
        super.onPause();
    }

    /**
     * Called through the GLClearStateCallback attached in surfaceCreated, and does work only on
     * API levels above 8 with a detector set. Detect runs first. Then the depth buffer is cleared
     * and depth testing is enabled only while the mask is drawn, so the mask is tested against a
     * fresh buffer and the processed frame drawn after it is not depth-tested.
     */
    @Override
    public void onClear(int offsetX, int offsetY, int width, int height) {
        if( Build.VERSION.SDK_INT > 8 ) {
            if( mDetector != null ) {
                mDetector.detect( null, 0, 0 );
                GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT);
                GLES20.glEnable( GLES20.GL_DEPTH_TEST );
                mDetector.drawMask();
                GLES20.glDisable( GLES20.GL_DEPTH_TEST );
                mDetector.drawProcFrame( 0 );
                
                // Read once into a local so that the null check and the calls below use the same
                // object, even if terminate clears the field from another thread meanwhile.
                MovieRenderer movieRender = mMovieRender;
                if( movieRender != null && movieRender.isInitialized() && movieRender.isEnable() ) {
                    // The movie texture uses the renderer's first two projection parameters and
                    // its latest tracking result and pose matrices, so it is placed with the same
                    // pose data the renderer holds.
                    movieRender.setProjectionParams( mRenderer.projectionParams[0], mRenderer.projectionParams[1] );
                    movieRender.updateMovieTexture( mRenderer.trackResult, mRenderer.poseMatrices );
                }
            }
        }
    }

    /**
     * Applies the detector config lazily, on the first call after it was set or after the surface
     * was lost. A failed setConfig leaves isConfigLoaded false, so the next call tries again. The
     * projection parameters are then written into the caller's array for the current rotation
     * index, and the preview texture is initialized on every call. With no detector, the array is
     * left as it is.
     */
    @Override
    public void getProjectionParams(float[] projectionParams) {
        if( mDetector != null ) {
            if( isConfigLoaded == false ) {
                boolean result =mDetector.setConfig( mDetectorConfig );
                if( result == false ) {
                    Log.e( "detector set config failed" );
                } else {
                    isConfigLoaded = true;
                }
            }
            
            mDetector.getProjectionParamsWithRotation( projectionParams, mFriteRotation );
            FRITE.initPreviewTexture( GLES );
        }
    }

    /**
     * Reapplies the config unconditionally; a failure here is only logged and does not change
     * isConfigLoaded.
     */
    @Override
    public void initializeNewTenohira() {
        if( mDetector != null ) {
            boolean result = mDetector.setConfig( mDetectorConfig );
            if( result == false ) {
                Log.e( "detector set config failed" );
            }
        }
    }

    /**
     * After each update, draws the detector's foreground frame, on API levels above 8 only.
     */
    @Override
    public void onPostUpdete() {
        if( Build.VERSION.SDK_INT > 8 ) {
            if( mDetector != null ) {
                mDetector.drawForeGroundFrame();
            }
        }
    }

    /**
     * Completes a capture started by takePicture. The pixel array becomes a Bitmap sized from
     * mPictureWidth and mPictureHeight, the Bitmap is passed to DebugUtils.fileOutput under a name
     * holding the current millisecond time, and then to the callback; null data yields a null
     * Bitmap. The render mode is set back to continuous even when no callback is pending.
     */
    @Override
    public void onTakePicture(int[] data) {
        if( mCallback != null ) {
            if( data != null ) {
                Bitmap capture = createBitmap( data, mPictureWidth, mPictureHeight, Bitmap.Config.ARGB_8888 );
                long curDate = System.currentTimeMillis();
                DebugUtils.fileOutput( "satch_render_" + curDate + ".jpg", capture );
                
                mCallback.onTakePicture( capture );
            } else {
                Log.e( "capture is null" );
                mCallback.onTakePicture( null );
            }
        }

        setRenderMode( GLSurfaceView.RENDERMODE_CONTINUOUSLY );
    }
    
    /**
     * Expects data to hold the renderer's full frame of getWidth by getHeight pixels. A size of -1
     * takes its scale from the other side to keep the aspect ratio, both -1 use the renderer size,
     * and two explicit sizes scale each axis separately. Example with a 1080x1920 renderer: (540,
     * -1) gives scale 0.5 on both axes and a 540x960 Bitmap; (540, 540) gives scales 0.5 and
     * 0.28125.
     */
    private Bitmap createBitmap(int[] data, int exportWidth, int exportHeight, Bitmap.Config config) {
        //RとBを入れ替える
        final ColorMatrix colorMatrix_Inversion = new ColorMatrix(new float[]{
                0, 0, 1, 0, 0,  
                0, 1, 0, 0, 0,  
                1, 0, 0, 0, 0,  
                0, 0, 0, 1, 0,  
        });
        
        final ColorMatrixColorFilter colorFilter = 
                new ColorMatrixColorFilter( colorMatrix_Inversion );
        // Bitmap filtering smooths the scaled draw.
        Paint paint = new Paint( Paint.FILTER_BITMAP_FLAG );
        paint.setColorFilter( colorFilter );
        
        
        // Provisional size and scale; every branch below sets them again.
        int width = exportWidth;
        if( exportWidth == -1 ) {
            width = mRenderer.getWidth(); 
        }

        int height = exportHeight;
        if( exportHeight == -1 ) {
            height = mRenderer.getHeight(); 
        }

        float scaleX = (float)width / (float)mRenderer.getWidth();
        float scaleY = (float)height / (float)mRenderer.getHeight();
        
        if( exportWidth == -1 ) {
            if( exportHeight == -1 ) {
                width = mRenderer.getWidth();
                height = mRenderer.getHeight();
                scaleX = (float)width / (float)mRenderer.getWidth();
                scaleY = (float)height / (float)mRenderer.getHeight();
                
            } else {
                height = exportHeight;
                scaleY = (float)height / (float)mRenderer.getHeight();
                scaleX = scaleY;
                width = (int)((float)mRenderer.getWidth() * scaleX);
            }
            
        } else {
            if( exportHeight == -1 ) {
                width = exportWidth;
                scaleX = (float)width / (float)mRenderer.getWidth();
                scaleY = scaleX;
                height = (int)((float)mRenderer.getHeight() * scaleY);
            } else {
                width = exportWidth;
                height = exportHeight;
                scaleX = (float)width / (float)mRenderer.getWidth();
                scaleY = (float)height / (float)mRenderer.getHeight();
            }
        }

        Bitmap captureWithoutRotate = Bitmap.createBitmap( width, height, config );
        Canvas canvas = new Canvas( captureWithoutRotate );

        //上下反転して拡縮する
        Matrix screenMatrix = new Matrix();
        // The negative y scale mirrors rows top to bottom, and the translation by the output
        // height moves the mirrored image back into the canvas: a source row at y lands at height
        // minus y times scaleY, so row 0 ends up at the bottom.
        screenMatrix.postScale( scaleX, -1.0f*scaleY );
        screenMatrix.postTranslate( 0, height );

        int frameBufferWidth = mRenderer.getWidth();
        int frameBufferHeight = mRenderer.getHeight();
        
        Bitmap bmp = Bitmap.createBitmap( frameBufferWidth, frameBufferHeight, Bitmap.Config.ARGB_8888 );
        // The stride equals the frame width, so data must hold at least width times height values,
        // row by row.
        bmp.setPixels( data, 0, frameBufferWidth, 0, 0, frameBufferWidth, frameBufferHeight );
        canvas.drawBitmap( bmp, screenMatrix, paint );

        return captureWithoutRotate;
    }


    /**
     * Turns the three orientations into a rotation index from 0 to 3. Landscape gives 0 for
     * ROTATION_0 and 90, and 3 for 180 and 270; portrait gives 2 for ROTATION_0 and 270, and 1 for
     * 90 and 180. A sensor mounted at 270, or a front camera at 0, mirrors the index to 3 minus
     * it: portrait ROTATION_90 gives 1, or 2 with a 270 sensor. An unknown deviceOrientation
     * returns after the base class call, leaving the index unchanged; an unknown viewOrientation
     * yields 0.
     */
    @Override
    public void changeRotation(int deviceOrientation, int viewOrientation, int cameraSensorOrientation, boolean isFront) {
        super.changeRotation( deviceOrientation, viewOrientation, cameraSensorOrientation, isFront );
        
        //viewOrientationは画面の回転(Surface.ROTATION_*)
        //deviceOrientationはポートレートモード・ランドスケープモード
        //cameraSensorOrientationはカメラ向きを表している(0/90/180/270)
        int rotationNum = 0;
        
        if( Configuration.ORIENTATION_LANDSCAPE == deviceOrientation ) {
            if( Surface.ROTATION_0 == viewOrientation ) {
                rotationNum = 0;
            } else if( Surface.ROTATION_90 == viewOrientation ) {
                rotationNum = 0;
            } else if( Surface.ROTATION_180 == viewOrientation ) {
                rotationNum = 3;
            } else if( Surface.ROTATION_270 == viewOrientation ) {
                rotationNum = 3;
            }
        } else if( Configuration.ORIENTATION_PORTRAIT == deviceOrientation ) {
            if( Surface.ROTATION_0 == viewOrientation ) {
                rotationNum = 2;
            } else if( Surface.ROTATION_90 == viewOrientation ) {
                rotationNum = 1;
            } else if( Surface.ROTATION_180 == viewOrientation ) {
                rotationNum = 1;
            } else if( Surface.ROTATION_270 == viewOrientation ) {
                rotationNum = 2;
            }
        } else {
            return;
        }
        
        //カメラセンサーの回転角も加味する
        if( 270 == cameraSensorOrientation ) {
            rotationNum = 3 - rotationNum;
        } else if( (0 == cameraSensorOrientation) && isFront ) {
            rotationNum = 3 - rotationNum;
        }

        // Stored for the next getProjectionParams, and sent to FRITE on the GL thread only if
        // FRITE has a config loaded; otherwise it reaches only the detector, through
        // getProjectionParams.
        mFriteRotation = rotationNum;

        final int rotationIndexF = rotationNum;
        queueEvent( new Runnable() {
            @Override
            public void run() {
                if( FRITE.isConfigLoaded() ) {
                    FRITE.changeRotation( rotationIndexF );
                }
            }
        });
    }
    
    /**
     * Relays renderer events to mListener, tagging onSurfaceReady with RENDER_NAME; each relay is
     * skipped while no listener is set.
     */
    private GamePlayRenderer.GPRenderListener mGpRenderListener = new GamePlayRenderer.GPRenderListener() {

        @Override
        public void onSurfaceReady(int width, int height) {
            isSurfaceReady = true;
            if( mListener != null ) {
                mListener.onSurfaceReady( RENDER_NAME, width, height );
            }
            
            // Deferred half of loadConfig: a path saved before the surface was ready is loaded
            // here, unless isContentLoaded shows that a load already happened or was queued.
            if( mConfigPath != null && isContentLoaded == false ) {
                mRenderer.loadConfig( mConfigPath );
            }
        }

        @Override
        public void onContentLoaded() {
            isContentLoaded = true;
            if( mListener != null ) {
                mListener.onContentLoaded();
            }
        }

        @Override
        public void onStartContentRender() {
            if( mListener != null ) {
                mListener.onStartContentRender();
            }
        }

        @Override
        public void onStartContentUpdate() {
            if( mListener != null ) {
                mListener.onStartContentUpdate();
            }
        }

        @Override
        public void onStopContentUpdate(boolean isTakePict) {
            if( mListener != null ) {
                mListener.onStopContentUpdate( isTakePict );
            }
        }

        @Override
        public void onStopContentRender() {
            if( mListener != null ) {
                mListener.onStopContentRender();
            }
        }

        @Override
        public void onContentUnloaded() {
            if( mListener != null ) {
                mListener.onContentUnloaded();
            }
        }

        @Override
        public boolean onProgressContentLoading(int percentage) {
           // Without a listener, reports false to the renderer.
           return mListener != null ? mListener.onProgressContentLoading( percentage ) : false;
        }

        @Override
        public void onContentEvent(String eventName, JSONObject param) {
            if( mListener != null ) {
                mListener.onContentEvent( eventName, param );
            }
        }
        
    };

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
    }

    /**
     * Attaches the clear callback before the base class handles the new surface, so the renderer
     * can reach onClear on this view.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mRenderer.setGlClearStateCallback(this);
        super.surfaceCreated(holder);
    }

    /**
     * GL cleanup is queued to the GL thread: the preview texture and the renderer are released,
     * the detector's targets are cleared and the detector is dropped, and isConfigLoaded is reset
     * so that a detector set later is configured again. On the calling thread, sensors registered
     * by luaSensorRequestCallback are unregistered and isSurfaceReady is cleared, so loadConfig
     * defers loading until the next onSurfaceReady.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
       
        queueEvent( new Runnable() {
            @Override
            public void run() {
                FRITE.clearPreviewTexture();
                mRenderer.onDestroy();
                isConfigLoaded = false;
                if( mDetector != null ) {
                    mDetector.clearTarget();
                }
                mDetector = null;
            }
        });
        
        SensorManager sensorManager = (SensorManager)getContext().getSystemService( Context.SENSOR_SERVICE );
        sensorManager.unregisterListener( mSensorEventListener );

        isSurfaceReady = false;
        if( mListener != null ) {
            mListener.onSurfaceDestroy();
        }
        super.surfaceDestroyed(holder);
    }

    /**
     * Handles the script's tracking-video requests, with params[1] as the command; only "create"
     * does work, and it reads params[3] as the source. A source not starting with "http" is opened
     * as a local file and passed by file descriptor. The stream and the player are released in
     * finally on every path, and exceptions are printed, not passed on.
     */
    public void luaRequestTrackingVideo(String[] params) {
        String cmd = params[1];
        MediaPlayer mp = new MediaPlayer();
        FileInputStream file = null;
        
        try {
            if (cmd.equals("create")) {
                String url = params[3];
                // URLでない場合はローカルファイルのパスとして扱う
                if (!url.startsWith("http")) {
                    file = new FileInputStream(url);
                    mp.setDataSource(file.getFD());
                } else {
                    mp.setDataSource(url);
                }
                
            } else if (cmd.equals("update")) {
            } else if (cmd.equals("delete")) {
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            if(null != file){
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mp.release();
        }
    }
    
    /**
     * params[0] is a config path and the optional params[1] a target directory, both relative to
     * the content directory; they are resolved against it and sent to the listener as a
     * "RequestRegisterTarget" event. An empty array does nothing.
     */
    public void luaRequestRegisterTargets(String[] params) {
        if( params.length >= 1 ) {
            String configPath = params[0];

            JSONObject param = new JSONObject();
            try {
                param.put( "configPath", mContentDirName + File.separator + configPath );
                if( params.length > 1 ) {
                    String targetDir = params[1];
                    param.put( "targetDirPath", mContentDirName + File.separator + targetDir );
                }

                if( mListener != null ) {
                    mListener.onContentEvent( "RequestRegisterTarget", param );
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Expects exactly five params: request id, URL, directory and file name relative to the
     * content directory, and "true" to enable caching, any other value disabling it. Paths leaving
     * the content directory are refused. Start, progress, failure, completion and cancellation are
     * reported to the engine under the request id, each only while the renderer is initialized.
     */
    public void luaRequestDownload(String[] params) {
        if( params.length != 5 ) {
            Log.e( "luaRequestDownload need 5 params." );
        } else {
            final String dlId = params[0];
            final String url = params[1];
            final String dirname = params[2];
            final String filename = params[3];
            final boolean isCache = params[4].equals( "true" ) ? true : false;
            
            File dir = new File( mContentDirName, dirname );
            File exportFile = new File( dir, filename );
            // Both the directory and the file are checked, since either name alone could lead out
            // through "..".
            if( !isInContentDir( dir ) || !isInContentDir( exportFile ) ) {
                Log.e( "Invalid download path " + dirname + File.separator + filename );
                return;
            }
            // A plain file standing where the directory should be is replaced by an empty
            // directory, and an earlier download at the target path is deleted first so the new
            // one starts fresh.
            if( dir.exists() ) {
                if( dir.isFile() ) {
                    dir.delete();
                    dir.mkdir();
                }
            } else {
                dir.mkdir();
            }
            
            if( exportFile.exists() ) {
                exportFile.delete();
                Log.e( "Delete file " + exportFile.getPath() );
            }
            
            DownloadAsyncTask task = new DownloadAsyncTask(url, dir, filename, new DownloadAsyncTask.DownloadListener() {
                @Override
                public boolean onUpdateReadSize(int requestId, int rate) {
                   // Returns true, as isAbort, once the renderer is no longer initialized, since
                   // engine notifications can no longer be sent.
                   boolean isAbort = false;
    
                   if( mRenderer.isInitialized() ) {
                       GamePlayEngine.changeDownloadState(dlId, rate, GamePlayEngine.NotificationType.TYPE_PROGRESS);
                   } else {
                       isAbort = true;
                   }
                   return isAbort;
                }
    
                @Override
                public void onPrepared(int requestId, int totalSize) {
                    if( mRenderer.isInitialized() ) {
                        GamePlayEngine.changeDownloadState(dlId, 0, GamePlayEngine.NotificationType.TYPE_START);
                    }
                }
    
                @Override
                public void onError(int requestId, int errorCode) {
                    Log.e( dlId + " code:" + errorCode );
                    
                    if( mRenderer.isInitialized() ) {
                        GamePlayEngine.changeDownloadState(dlId, -1, GamePlayEngine.NotificationType.TYPE_FAIL);
                    }
                }
    
                @Override
                public void onCompleted(int requestId, String filePath) {
                    if( mRenderer.isInitialized() ) {
                        GamePlayEngine.changeDownloadState(dlId, 100, GamePlayEngine.NotificationType.TYPE_FINISH );
                    }
                }
    
                @Override
                public void onCanceled(int requestId) {
                    if( mRenderer.isInitialized() ) {
                        GamePlayEngine.changeDownloadState(dlId, -1, GamePlayEngine.NotificationType.TYPE_FINISH );
                    }
                }
            });
            
            task.enableCache( isCache );
            // Every task uses request id 0; downloads are told apart by the dlId captured in the
            // listener.
            task.setRequestId( 0 );
            task.execute( (Void)null );
        }
    }
  
    /**
     * Takes an id, a zip path and an output directory relative to the content directory, a cache
     * flag and an optional overwrite flag that defaults to true; flags are on only for the exact
     * string "true". Nothing happens without a content directory, or when either path leaves it.
     * Engine notifications follow the same pattern as luaRequestDownload, sent only while the
     * renderer is initialized.
     */
    public void luaRequestUnzip(String[] params) {
        if( params.length < 4 ) {
            Log.e( "luaRequestUnzip need 4 or 5 params." );
        } else {
        
            final String unzipId = params[0];
            String zipPath = params[1];
            String unzipPath = params[2];
            final boolean isCache = "true".equals( params[3] ) ? true : false;
            final boolean isOverwrite = params.length == 5 ? ("true".equals( params[4] ) ? true : false ) : true;
            
        
            if( mContentDirName == null ) {
                Log.e( "Content directory name is invalid." );
            } else {
                zipPath = mContentDirName + File.separator + zipPath;

                File exportDir = new File( mContentDirName, unzipPath );
                if( !isInContentDir( new File( zipPath ) ) || !isInContentDir( exportDir ) ) {
                    Log.e( "Invalid unzip path " + params[1] + ", " + unzipPath );
                    return;
                }
                // With overwrite on, an existing output, file or directory, is removed and
                // recreated empty; otherwise mkdir is only attempted, which leaves an existing
                // directory and its contents in place.
                if( exportDir.exists() && isOverwrite ) {
                   if( exportDir.isFile() ) {
                       exportDir.delete();
                       exportDir.mkdir();
                   } else {
                       FileUtil.deleteDirectory( exportDir );
                       exportDir.mkdir();
                   }
                } else {
                    exportDir.mkdir();
                }
                
                UnzipAsyncTask task = new UnzipAsyncTask(zipPath, exportDir, new UnzipAsyncTask.UnzipListener() {
                    @Override
                    public boolean onUnzipUpdate(int requestId, int progress) {
                        boolean isAbort = false;
       
                        if( mRenderer.isInitialized() ) {
                            GamePlayEngine.changeUnzipState(unzipId, progress, GamePlayEngine.NotificationType.TYPE_PROGRESS);
                        } else {
                            isAbort = true;
                        }
                        return isAbort;
                    }
       
                    @Override
                    public void onUnzipPrepared(int requestId, int fileCount) {
                        if( mRenderer.isInitialized() ) {
                            GamePlayEngine.changeUnzipState(unzipId, 0, GamePlayEngine.NotificationType.TYPE_START);
                        }
                    }
       
                    @Override
                    public void onUnzipError(int requestId) {
                        if( mRenderer.isInitialized() ) {
                            GamePlayEngine.changeUnzipState(unzipId, -1, GamePlayEngine.NotificationType.TYPE_FAIL);
                        }
                    }
       
                    @Override
                    public void onUnzipCompleted(int requestId, String filePath) {
                        if( mRenderer.isInitialized() ) {
                            GamePlayEngine.changeUnzipState(unzipId, 100, GamePlayEngine.NotificationType.TYPE_FINISH );
                        }
                    }
       
                    @Override
                    public void onUnzipCanceled(int requestId) {
                        if( mRenderer.isInitialized() ) {
                            GamePlayEngine.changeUnzipState(unzipId, -1, GamePlayEngine.NotificationType.TYPE_CANCEL );
                        }
                    }

                    @Override
                    public boolean onUnzipCacheHit(int requestId, String filePath) {
                        Log.w( filePath );
                        return false;
                    }
                });
                
                task.enableCache( isCache );
                task.enableOverwrite( isOverwrite );
                task.setRequestId( 0 );
                task.execute( (Void)null );
            }
        }
    }
    
    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * The base gets a trailing separator, so a sibling such as content2 does not pass for content.
     * Example with base /data/c: "/data/c/x/../y" passes as /data/c/y, while "/data/c/../d"
     * becomes /data/d and fails. A null content directory makes the base the current working
     * directory, and an IOException counts as outside.
     */
    private boolean isInContentDir(File file) {
        try {
            String base = new File( mContentDirName == null ? "" : mContentDirName ).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith( File.separator ) ? base : base + File.separator;
            return target.equals( base ) || target.startsWith( prefix );
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Forwards accelerometer, magnetic field and gyroscope readings, three axes each, to the
     * engine; readings arriving before the engine is initialized are only logged.
     */
    private SensorEventListener mSensorEventListener =  new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            if( GamePlayEngine.isInitialized() == false ) {
                Log.e( "Gameplay is not initialized.");
            } else {
                int type = event.sensor.getType();
                if( type == Sensor.TYPE_ACCELEROMETER ) {
                    GamePlayEngine.setAccelerometerValues( event.values[0], event.values[1], event.values[2] );
                } else if( type == Sensor.TYPE_MAGNETIC_FIELD ) {
                    GamePlayEngine.setMagneticFieldValues( event.values[0], event.values[1], event.values[2] );
                } else if (type == Sensor.TYPE_GYROSCOPE) {
                    // ジャイロセンサーの値を取得
                    GamePlayEngine.setGyroscopeValues(event.values[0], event.values[1], event.values[2]);
                }
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    
    /**
     * Expects a sensor name (ACCELEROMETER, MAGNETIC or GYROSCOPE) and a delay (FASTEST, GAME,
     * NORMAL or UI), both matched without regard to case. An unknown delay falls back to NORMAL,
     * while an unknown sensor, or a device without one, registers nothing. The first sensor of the
     * type is registered; calling again for another type adds that sensor to the same listener,
     * and all of them are unregistered when the surface is destroyed.
     */
    public void luaSensorRequestCallback(String[] params) {
        SensorManager sensorManager = (SensorManager)getContext().getSystemService( Context.SENSOR_SERVICE );
        List<Sensor> sensorList = null;
        if(params.length != 2) {
            Log.e( "Parameters length must be 2." );
        } else {
            String sensor = params[0];
            if( sensor.toUpperCase().equals( "ACCELEROMETER" ) ) {
                //加速度センサ
                sensorList = sensorManager.getSensorList( Sensor.TYPE_ACCELEROMETER );
            } else if( sensor.toUpperCase().equals( "MAGNETIC" ) ) {
                //地磁気センサ
                sensorList = sensorManager.getSensorList( Sensor.TYPE_MAGNETIC_FIELD );
            } else if (sensor.toUpperCase().equals("GYROSCOPE")) {
                // 角速度センサ
                sensorList = sensorManager.getSensorList( Sensor.TYPE_GYROSCOPE );
            } else {
                Log.e( "Invalid sensor type " + sensor );
                return;
            }
            if( sensorList.size() <= 0 ) {
                Log.e( "No sensor " +  sensor );
                return;
            }
            
            String rateStr = params[1];
            int rate;
            if( rateStr.toUpperCase().equals( "FASTEST" ) ) {
                rate = SensorManager.SENSOR_DELAY_FASTEST;
            } else if( rateStr.toUpperCase().equals( "GAME" ) ) {
                rate = SensorManager.SENSOR_DELAY_GAME;
            } else if( rateStr.toUpperCase().equals( "NORMAL" ) ) {
                rate = SensorManager.SENSOR_DELAY_NORMAL;
            } else if( rateStr.toUpperCase().equals( "UI" ) ) {
                rate = SensorManager.SENSOR_DELAY_UI;
            } else {
                Log.w( "Invalid delay. set normal mode." );
                rate = SensorManager.SENSOR_DELAY_NORMAL;
            }
            
            Sensor s = sensorList.get( 0 );
            sensorManager.registerListener(mSensorEventListener, s, rate);
        }
    }
    
    /**
     * Needs six params, and sends nothing without a listener or when reqCode or code is not an
     * integer. The tag SYSTEM, in any case, with code 1 becomes "onSvViewStart" with type
     * "vision"; other SYSTEM codes are dropped, and every other tag goes out as "onSvUserEvent"
     * carrying all six values.
     */
    public void luaEventCallback(String[] params) {
        // params: apiVer, reqCode, tag, code, msg, msgArgs
        if( params.length == 6 ) {
            String apiVer = params[0];
            int reqCode;
            int code;
            String tag;
            String msg;
            String msgArgs;
            try {
                reqCode = Integer.parseInt( params[1] );
                tag = params[2];
                code = Integer.parseInt( params[3] );
                msg = params[4];
                msgArgs = params[5];
                
                if( mListener != null ) {
                    JSONObject obj  = new JSONObject();
                    obj.put( "ver", apiVer );
                    obj.put( "tag", tag );
                    obj.put( "reqCode", reqCode );
                    obj.put( "code", code );
                    obj.put( "message", msg );
                    obj.put( "args", msgArgs );
                    
                    if( tag.equalsIgnoreCase( "SYSTEM" )  == true ) {
                        switch( code ) {
                        case 1: // VIEW_START
                            obj.put( "type", "vision" );
                            mListener.onContentEvent( "onSvViewStart", obj );
                            break;
                        default:
                            break;
                        }
                    } else {
                        mListener.onContentEvent( "onSvUserEvent", obj );
                    }

                }
                
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Parses the target and keyframe indices, tap count and touch coordinates as integers, and
     * sends them with the version and target id as an "onSvTouch" event. A wrong count is logged,
     * and a non-integer field drops the event with only a printed stack trace.
     */
    public void luaTouchCallback(String[] params) {
        // params: apiVer, targetIndex, keyframeIndex, targetId, taps, touchX, touchY
        if( params.length != 7 ) {
            Log.e( "invalid args." );
        } else {
            String apiVer = params[0];
            int targetIndex;
            int keyframeIndex;
            String targetId;
            int taps;
            int touchX;
            int touchY;
            try {
                targetIndex = Integer.parseInt( params[1] );
                keyframeIndex = Integer.parseInt( params[2] );
                targetId = params[3];
                taps = Integer.parseInt( params[4] );
                touchX = Integer.parseInt( params[5] );
                touchY = Integer.parseInt( params[6] );

                JSONObject obj  = new JSONObject();
                obj.put( "ver", apiVer );
                obj.put( "target", targetIndex );
                obj.put( "keyframe", keyframeIndex );
                obj.put( "id", targetId );
                obj.put( "taps", taps );
                obj.put( "x", touchX );
                obj.put( "y", touchY );
                if( mListener != null ) {
                    mListener.onContentEvent( "onSvTouch", obj );
                }

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }
}
