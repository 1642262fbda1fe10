/*
 * Receives ad errors as a reason code and a display type code.
 */
package com.norbelor.appcm;

public interface OnErrorListener {
    int TYPE_POPUP = 0;
    int TYPE_FULLSCREEN = 1;

    int REASON_NETWORK_ERROR = 0;
    int REASON_OTHER = 1;

    void onError(int reason, int type);
}
