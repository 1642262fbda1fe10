/*
 * Builds a horizontally paged row of image buttons, one page per ButtonSettings, with three pages
 * visible across the pager. Each page wraps a square ImageButton in a RelativeLayout that centres
 * it. That wrapper is both the view added to the container and the page key compared in
 * isViewFromObject.
 */
package com.lanretix.ar.satch.satchviewer.top;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanretix.ar.satch.satchviewer.device.DisplayUtils;

public class ButtonPagerAdapter extends PagerAdapter {

    private static final int NUM_OF_COLUMN = 3;

    private Context mContext;
    private ButtonSettings[] mButtonSettingsArray;

    public ButtonPagerAdapter(Context context, ButtonSettings[] buttonSettings) {
        mContext = context;
        mButtonSettingsArray = buttonSettings;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ButtonSettings buttonSettings = mButtonSettingsArray[position];

        ImageButton imageButton = new ImageButton(mContext);
        imageButton.setImageResource(buttonSettings.getImageResourceId());
        imageButton.setBackgroundColor(Color.TRANSPARENT);
        imageButton.setAdjustViewBounds(true);
        imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
        imageButton.setOnClickListener(buttonSettings.getOnClickListener());

        Point screenSize = DisplayUtils.getSize(mContext, false);
        // Side is a third of the width reported by DisplayUtils, e.g. 1080 px gives 360 px
        // squares; integer division drops any remainder.
        int buttonSize = screenSize.x / NUM_OF_COLUMN;

        RelativeLayout buttonContainer = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        buttonContainer.addView(imageButton, layoutParams);

        container.addView(buttonContainer);

        return buttonContainer;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View)view);
    }

    @Override
    public int getCount() {
        return mButtonSettingsArray.length;
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0.equals(arg1);
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes a third of the pager width, matching the button size from
        // instantiateItem so three buttons fill the row.
        return 1f / NUM_OF_COLUMN;
    }

    /**
     * Pairs a drawable resource id with the click handler attached to that button.
     */
    public static class ButtonSettings {
        private int mImageResId;
        private View.OnClickListener mOnClickListener;

        public ButtonSettings(int imageResId, View.OnClickListener onClickListener) {
            mImageResId = imageResId;
            mOnClickListener = onClickListener;
        }

        public int getImageResourceId() {
            return mImageResId;
        }

        public View.OnClickListener getOnClickListener() {
            return mOnClickListener;
        }
    }
}
