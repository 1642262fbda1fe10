/*
 * setup builds a MediaPlayer from the config. On the first tracked frame, the GL thread creates an
 * external OES texture, a SurfaceTexture the player renders into, and a shader program. Each
 * update then draws the latest frame as a quad transformed by the projection times the target's
 * pose. play, pause and stop control the player, and terminate releases the player and the
 * SurfaceTexture. Because updates and terminate are synchronized on the same object, a release
 * never overlaps a draw.
 */
package jp.nortara.frite.render;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.lanretix.ar.satch.satchviewer.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.nortara.frite.Log;

import org.json.JSONObject;

/**
 * The tracking movie: a video drawn as a quad at a tracked target's pose. Its config (JSON) names
 * the "movie" file (relative to the config), the "target" index, "loop" and the quad's half "size"
 * in target units. The player runs on the UI side; updateMovieTexture runs on the GL thread.
 */
public class MovieRenderer {

    /**
     * Positions go through the model-view-projection matrix, and texture coordinates pass
     * unchanged to the fragment shader.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMvp;attribute vec4 aPos;attribute vec2 aTex;varying vec2 vTex;"
            + "void main(){gl_Position=uMvp*aPos;vTex=aTex;}";
    /**
     * Samples the external texture that SurfaceTexture fills, which needs the OES extension and
     * the samplerExternalOES type.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;uniform samplerExternalOES uTex;varying vec2 vTex;"
            + "void main(){gl_FragColor=texture2D(uTex,vTex);}";

    private MediaPlayer mPlayer;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Stays 0 until the first tracked frame creates the GL objects; both handles are deleted and
     * rebuilt whenever mSurfaceTexture is recreated.
     */
    private int mTexture;
    private int mProgram;
    /**
     * Four vertices of five floats each: x, y, z, then u, v.
     */
    private FloatBuffer mQuad;
    private int mTarget;
    private float mSize;
    private boolean isInitialized;
    /**
     * Stored by enableTrackingMovie and read back through isEnable.
     */
    private boolean isEnable = true;
    /**
     * Projection defaults of 45 degrees vertical field of view and a 4:3 aspect, used until
     * setProjectionParams replaces them.
     */
    private float mFovy = 45.0f;
    private float mAspect = 4.0f / 3.0f;

    public boolean setup(String configPath) {
        JSONObject config = FileUtil.readJSONFromFile(configPath, null);
        if (config == null) {
            Log.e("Can't read tracking movie config " + configPath);
            return false;
        }
        // The movie path is resolved against the config's directory: a config in /a/b naming
        // "clip.mp4" gives /a/b/clip.mp4.
        File movie = new File(new File(configPath).getParentFile(), config.optString("movie"));
        if (!movie.isFile()) {
            Log.e("Tracking movie not found " + movie);
            return false;
        }
        mTarget = config.optInt("target", 0);
        mSize = (float) config.optDouble("size", 1.0);
        try {
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(movie.getPath());
            mPlayer.setLooping(config.optBoolean("loop", true));
            // prepare is synchronous, so setup blocks until the movie is ready and
            // playTrackingMovie can start at once.
            mPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            mPlayer.release();
            mPlayer = null;
            return false;
        }
        float s = mSize;
        // Corners lie at ±s in the target plane at z 0, so a size of 0.5 gives a one-unit square.
        // The v coordinate is 1 at y = -s and 0 at y = +s.
        float[] quad = { -s, -s, 0, 0, 1,  s, -s, 0, 1, 1,  -s, s, 0, 0, 0,  s, s, 0, 1, 0 };
        mQuad = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinding after put makes later reads start at the first vertex.
        mQuad.put(quad).position(0);
        isInitialized = true;
        return true;
    }

    public boolean playTrackingMovie() {
        if (mPlayer == null) return false;
        mPlayer.start();
        return true;
    }

    public boolean pauseTrackingMovie() {
        if (mPlayer == null || !mPlayer.isPlaying()) return false;
        mPlayer.pause();
        return true;
    }

    public boolean stopTrackingMovie() {
        if (mPlayer == null) return false;
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        }
        // Seeking to 0 makes the next playTrackingMovie start from the beginning, and the player
        // stays prepared.
        mPlayer.seekTo(0);
        return true;
    }

    public boolean enableTrackingMovie(boolean enable) {
        isEnable = enable;
        // Returns whether setup succeeded, not the previous flag.
        return isInitialized;
    }

    public synchronized void terminateTrackingMovie() {
        isInitialized = false;
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            // With the SurfaceTexture cleared, the next update after a fresh setup rebuilds the
            // texture, SurfaceTexture and program.
            mSurfaceTexture = null;
        }
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setProjectionParams(float fovy, float aspect) {
        mFovy = fovy;
        mAspect = aspect;
    }

    /**
     * GL thread: takes the newest video frame and draws it at the pose of the configured target
     * while that target is tracked (track[i] counts the hits of target i; poses hold 16 per target).
     */
    public synchronized void updateMovieTexture(int[] track, double[] poses) {
        // Nothing is drawn before setup, after terminate, when the target index lies outside
        // track, or while the target has no hits.
        if (mPlayer == null || mTarget >= track.length || track[mTarget] == 0) {
            return;
        }
        if (mSurfaceTexture == null) {
            // The old handles are deleted first, so a rebuild replaces the previous texture and
            // program instead of piling up new ones.
            if (mTexture != 0) {
                GLES20.glDeleteTextures(1, new int[] { mTexture }, 0);
            }
            if (mProgram != 0) {
                GLES20.glDeleteProgram(mProgram);
            }
            int[] tex = new int[1];
            GLES20.glGenTextures(1, tex, 0);
            mTexture = tex[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            mSurfaceTexture = new SurfaceTexture(mTexture);
            // The Surface wrapper is only needed to hand the SurfaceTexture to the player.
            Surface surface = new Surface(mSurfaceTexture);
            mPlayer.setSurface(surface);
            surface.release();
            mProgram = GLES20.glCreateProgram();
            int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
            int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
            GLES20.glAttachShader(mProgram, vertexShader);
            GLES20.glAttachShader(mProgram, fragmentShader);
            GLES20.glLinkProgram(mProgram);
            // Shaders can be deleted once linked, because the program keeps them until the program
            // itself is deleted.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
        }
        // Latches the newest decoded frame into mTexture, which requires the GL context that owns
        // the texture to be current on this thread.
        mSurfaceTexture.updateTexImage();

        float[] pose = new float[16];
        for (int i = 0; i < 16; i++) {
            // Example: target 2 reads poses[32] to poses[47], taken as the column-major matrix
            // android.opengl.Matrix expects.
            pose[i] = (float) poses[mTarget * 16 + i];
        }
        float[] projection = new float[16];
        Matrix.perspectiveM(projection, 0, mFovy, mAspect, 0.01f, 1000.0f);
        float[] mvp = new float[16];
        // Projection times pose, so the quad's vertices go from target space straight to clip
        // space.
        Matrix.multiplyMM(mvp, 0, projection, 0, pose, 0);

        GLES20.glUseProgram(mProgram);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uMvp"), 1, false, mvp, 0);
        int pos = GLES20.glGetAttribLocation(mProgram, "aPos");
        int texCoord = GLES20.glGetAttribLocation(mProgram, "aTex");
        mQuad.position(0);
        // The 20-byte stride is one five-float vertex, and the buffer position picks each
        // attribute's first float: 0 for position, 3 for texture coordinates.
        GLES20.glVertexAttribPointer(pos, 3, GLES20.GL_FLOAT, false, 20, mQuad);
        GLES20.glEnableVertexAttribArray(pos);
        mQuad.position(3);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 20, mQuad);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTexture);
        // The four strip vertices form the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * Returns the compiled shader handle; the caller attaches it and deletes it after linking.
     */
    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
