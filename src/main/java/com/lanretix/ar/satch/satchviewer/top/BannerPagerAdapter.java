/*
 * Supplies the pages of a banner pager, one clickable image per BannerInfo in the given list, with
 * each page's view serving as its own page key. Images load lazily: a page whose BannerInfo has no
 * bitmap starts a GetBitmapAsyncTask, which downloads and decodes the image off the UI thread and
 * stores it back into that BannerInfo for later reuse. Tapping a banner that has a link URL opens
 * SatchMainActivity with that URL as its data when the network is reachable.
 */
package com.lanretix.ar.satch.satchviewer.top;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanretix.ar.satch.satchviewer.SatchMainActivity;
import com.lanretix.ar.satch.satchviewer.util.NetworkUtils;
import com.lanretix.ar.satch.satchviewer.view.CustomImageButton;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class BannerPagerAdapter extends PagerAdapter {

    private Context mContext;
    private ArrayList<BannerInfo> mBannerList;

    public BannerPagerAdapter(Context context, ArrayList<BannerInfo> bannerInfo) {
        mContext = context;
        mBannerList = bannerInfo;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final BannerInfo bindData = mBannerList.get(position);

        CustomImageButton imageview = new CustomImageButton(mContext);
        imageview.setBackgroundColor(Color.TRANSPARENT);
        imageview.setAdjustViewBounds(true);
        imageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Tags are 1-based: the banner at position 0 gets tag 1.
        imageview.setTag(position + 1);
        ViewGroup.LayoutParams imageLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        imageview.setLayoutParams(imageLayoutParams);
        if(bindData.url!=null) {
            imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(NetworkUtils.isConnectedNetwork(mContext)) {
                        Intent intent = new Intent(mContext, SatchMainActivity.class);
                        intent.setData(Uri.parse(bindData.url));
                        // NEW_TASK is needed because the stored Context is not necessarily an
                        // Activity, and starting an Activity from a non-Activity context requires
                        // it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
                }
            });
        }
        // A cached bitmap shows at once; otherwise the download fills it in later, and a failed
        // download leaves BannerInfo.bitmap null so the next instantiation of this page tries
        // again.
        if(bindData.bitmap == null) {
            GetBitmapAsyncTask task = new GetBitmapAsyncTask(imageview, bindData);
            task.execute();
        } else {
            imageview.setImageBitmap(bindData.bitmap);
        }
        container.addView(imageview);
        return imageview;
    }

    @Override
    public int getCount() {
        return mBannerList.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0.equals(arg1);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        // Only the view's reference to the bitmap is dropped; the bitmap stays in BannerInfo for
        // reuse.
        if (view!= null && view instanceof ImageView) {
            ((ImageView)view).setImageDrawable(null);
        }
        container.removeView((View) view);
    }

    private static class GetBitmapAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        private CustomImageButton imageView = null;
        private BannerInfo bannerInfo = null;

        public GetBitmapAsyncTask(CustomImageButton image, BannerInfo banner) {
            imageView = image;
            bannerInfo = banner;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            URL url;
            HttpURLConnection con = null;
            InputStream in = null;
            Bitmap result = null;
            try {
                url = new URL(bannerInfo.imageUrl);
                con = (HttpURLConnection)url.openConnection();
                con.setRequestMethod("GET");
                // Both timeouts are 10 seconds; a timeout surfaces as an IOException and yields a
                // null bitmap.
                con.setReadTimeout(10000);
                con.setConnectTimeout(10000);
                con.connect();
                in = con.getInputStream();
                result = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(con != null) {
                    con.disconnect();
                }
                if(in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread; when decoding gave null, the image is cleared and nothing is
            // cached.
            bannerInfo.bitmap = result;
            imageView.setImageBitmap(result);
        }
    }

    /**
     * Holder for one banner: the link opened on tap (null means not clickable), the image
     * location, and the downloaded bitmap once fetched.
     */
    static public class BannerInfo {
        public String url;
        public String imageUrl;
        public Bitmap bitmap;
    }
}
