/*
 * Abstract GLSurfaceView base for the RenderView implementations; both constructors go straight to
 * GLSurfaceView.
 */
package jp.nortara.frite.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public abstract class GLRenderView extends GLSurfaceView implements RenderView {

    public GLRenderView(Context context) {
        super(context);
    }

    public GLRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both methods here are no-ops, so subclasses that do not override them ignore aspect and
     * rotation requests.
     */
    public void setKeepAspect(boolean isKeepAspect) {
    }

    public void changeRotation(int screenRotation, int targetRotation, int cameraOrientation , boolean isFrontCamera) {
    }
}
