/*
 * Stand-in for the ADG ad SDK's banner view (com.socdm.d.adgeneration.ADG): a blank view of the
 * banner's frame size. It requests and shows no ad.
 */
package com.socdm.d.adgeneration;

import android.content.Context;
import android.widget.FrameLayout;

public class ADG extends FrameLayout {

    /** Banner frames in dp: SP 320x50, LARGE 320x100. */
    public enum AdFrameSize {
        SP(320, 50), LARGE(320, 100);

        private final int width;
        private final int height;

        AdFrameSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public ADG(Context context) {
        super(context);
    }

    /** The ad spot; no ad is requested for it here. */
    public void setLocationId(String locationId) {
    }

    public void setAdFrameSize(AdFrameSize size) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * density));
        setMinimumHeight((int) (size.height * density));
    }
}
