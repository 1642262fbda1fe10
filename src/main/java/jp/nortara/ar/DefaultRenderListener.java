/*
 * Gives every ArComponent.RenderListener callback an empty body, covering surface, loading
 * progress, content lifecycle, update pause and resume, events and errors. A subclass overrides
 * only the render events it cares about, and the rest are ignored.
 */
package jp.nortara.ar;

import org.json.JSONObject;

public class DefaultRenderListener implements ArComponent.RenderListener {

    @Override
    public void onSurfaceReady(String name, int width, int height) {

    }

    @Override
    public void onProgressLoading(int percentage) {

    }

    @Override
    public void onContentLoaded() {

    }

    @Override
    public void onContentStarted() {

    }

    @Override
    public void onUpdatePaused() {

    }

    @Override
    public void onUpdateResumed() {

    }

    @Override
    public void onContentStopped() {

    }

    @Override
    public void onContentUnloaded() {

    }

    @Override
    public void onSurfaceDestroy() {

    }

    @Override
    public void onEvent(String name, JSONObject jsonobj) {

    }

    @Override
    public void onError(int errorcode) {

    }

}
