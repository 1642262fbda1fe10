/*
 * Shows a centered searching animation on a transparent background. It inflates a layout holding
 * four images and sizes each one from the display width. Two of the images spin forever in
 * opposite directions. The rotations are started again on every layout pass.
 */
package com.lanretix.ar.satch.satchviewer.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanretix.ar.satch.satchviewer.R;
import com.lanretix.ar.satch.satchviewer.device.DisplayUtils;

public class SireSearchingAnimView extends RelativeLayout {
    /**
     * Read once in init and used only for sizing; later changes to the display are not picked up.
     */
    private Point    mDisplaySize;
    private ImageView mImageCcw;
    private ImageView mImageCw;
    private ImageView mImageFixed;
    private ImageView mImageString;

    public SireSearchingAnimView(Context context) {
        super(context);
        init(context);
    }

    public SireSearchingAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mDisplaySize = DisplayUtils.getSize(getContext(), false);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sire_searching_anim, this);

        mImageCcw = findViewById(R.id.image_searching_ccw);
        fitToDisplayWidth(mImageCcw);
        mImageCw = findViewById(R.id.image_searching_cw);
        fitToDisplayWidth(mImageCw);
        mImageFixed = findViewById(R.id.image_searching_fixed);
        fitToDisplayWidth(mImageFixed);
        mImageString = findViewById(R.id.image_searching_string);
        fitToDisplayWidth(mImageString);

        setBackgroundColor(Color.TRANSPARENT);
    }

    // Scales the image to a fraction of the display width, keeping its aspect ratio, centered.
    private void fitToDisplayWidth(ImageView image) {
        Point size = new Point();
        Drawable drawable = image.getDrawable();

        // For a 1080-pixel-wide display, the string image gets 270 pixels (0.25) and the others
        // get 918 pixels (0.85).
        size.x = (int)((float)mDisplaySize.x * getResizeRatio(image.getId()));
        // Multiplying before dividing keeps integer precision. For example, a 400×200 drawable at
        // width 918 gets height 459. The drawable must be non-null with a nonzero intrinsic width,
        // or this line throws.
        size.y = size.x *
                drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.x, size.y);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        image.setLayoutParams(params);
    }

    private float getResizeRatio(int viewId) {
        float ratio;

        // Only the string image is drawn small. Every other id falls through to 0.85.
        if (viewId == R.id.image_searching_string) {
            ratio = 0.25f;
        } else {
            ratio = 0.85f;
        }
        return ratio;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Started here so the rotation pivot uses the laid-out image sizes
        startSearchingAnimation();
    }

    private void startSearchingAnimation() {
        // The counter-clockwise ring turns once every 2 seconds and the clockwise ring once every
        // 3 seconds.
        setRotateAnimation(mImageCcw, 2000, false);
        setRotateAnimation(mImageCw, 3000, true);
    }

    private void setRotateAnimation(ImageView image, int duration, boolean isClockwise) {
        float toDegrees;
        if (isClockwise) toDegrees = 360;
        else             toDegrees = -360;

        // The pivot is in pixels relative to the image, so it needs the laid-out width and height.
        // With a size of 0, the image would spin around its top-left corner.
        RotateAnimation rotate = new RotateAnimation(0, toDegrees,
                image.getWidth() / 2, image.getHeight() / 2);
        rotate.setDuration(duration);
        // Infinite repeats with a linear interpolator keep the speed constant, with no easing at
        // each wrap.
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        image.startAnimation(rotate);
    }

    public void separateFromParent() {
        // Does nothing when the view is not attached.
        ViewGroup parent = (ViewGroup)getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }
}
