/*
 * Single callback with no arguments, signalling that a popup has closed.
 */
package com.norbelor.appcm;

public interface OnPopupCloseListener {
    void onClose();
}
