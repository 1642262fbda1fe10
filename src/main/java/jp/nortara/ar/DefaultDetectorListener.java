/*
 * Implements each ArComponent.DetectorListener callback as an empty body, letting subclasses
 * override only the detector events they handle and ignore the rest.
 */
package jp.nortara.ar;

import org.json.JSONObject;

public class DefaultDetectorListener implements ArComponent.DetectorListener {

    @Override
    public void onDetectorReady(String name) {

    }

    @Override
    public void onStartDetect() {

    }

    @Override
    public void onStopDetect() {

    }

    @Override
    public void onDetectorReset() {

    }

    @Override
    public void onError(int errorcode) {

    }

    @Override
    public void onEvent(String name, JSONObject jsonobj) {

    }

}
