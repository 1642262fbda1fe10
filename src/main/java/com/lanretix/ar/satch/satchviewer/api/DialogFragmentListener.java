/*
 * Callback contract for dialogs reporting a click (tag, bundle, id, multi flag) or cancellation.
 */
package com.lanretix.ar.satch.satchviewer.api;

import android.os.Bundle;

public interface DialogFragmentListener {
    public void onDialogClicked(String tag, Bundle data, int id, boolean isMulti);
    public void onDialogCancelled(String tag, Bundle data);
}
