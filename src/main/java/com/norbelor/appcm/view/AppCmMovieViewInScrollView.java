/*
 * Shows one ad in a FrameLayout: every constructor starts an async ad request, and the reply
 * either sets up a movie surface with a mute toggle or loads a page in a WebView. Movie playback
 * is gated by shared flags: the view must be attached, resumed through onResume, and in display
 * bounds, which only onScroll sets. A created surface and a prepared MediaPlayer are also needed.
 * The player is created, released and re-created as these flags change, and position carries the
 * playback point across players. After the movie completes, an end card image with a reload button
 * replaces it, and duration accumulates played time across saved state.
 */
package com.norbelor.appcm.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.norbelor.appcm.R;
import com.norbelor.appcm.functional.Either;
import com.norbelor.appcm.functional.Func;
import com.norbelor.appcm.model.json.AdData;
import com.norbelor.appcm.model.json.MovieData;
import com.norbelor.appcm.model.json.WebViewData;
import com.norbelor.appcm.network.AdLoader;
import com.norbelor.appcm.util.MetaData;
import com.norbelor.appcm.util.Util;
import android.support.v4.view.ViewCompat;

import java.io.IOException;
import java.lang.ref.WeakReference;

public final class AppCmMovieViewInScrollView extends FrameLayout {

    /**
     * Starts false, so nothing is prepared or played until onScroll first reports the view's
     * center inside the visible rectangle.
     */
    private boolean inDisplayBounds = false;
    private boolean isAttached = false;
    private boolean isResumed = false;
    /**
     * True only from onPrepared until releaseMediaPlayer, so startMovie never starts a player that
     * is still preparing.
     */
    private boolean mediaPlayerPrepared = false;

    private MovieData movieData;
    private MediaPlayer player;

    private MovieSurface movieSurf;
    private SurfaceHolder surfaceHolder;
    /**
     * Only ever 0 or 1; the default 0 means the movie starts muted and the sound checkbox starts
     * unchecked.
     */
    private float volume;
    /**
     * Played milliseconds, increased by the player's position when the surface is destroyed and
     * when the movie completes; it is the only value kept in SavedState.
     */
    private int duration;
    /**
     * Resume point in milliseconds, stored whenever a player is torn down, used by seekTo in
     * startMovie, and set back to 0 after completion.
     */
    private int position;

    private boolean isEndCardShowing;

    private WebViewData webViewData;
    private WebView webView;
    /**
     * Held weakly so this view does not by itself keep the scroll view alive; it is needed to
     * unregister on detach.
     */
    private WeakReference<AppCmScrollView> mScrollView;
    private ProgressBar mProgressBar;

    private String appSecret;

    public AppCmMovieViewInScrollView(Context context) {
        super(context);
        init();
    }

    public AppCmMovieViewInScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AppCmMovieViewInScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        duration = 0;
        // The secret must be read before getMovieData, because that method passes it to the
        // AdLoader.
        appSecret = MetaData.getSecret(getContext());
        getMovieData();
    }

    /////////////////////////////////////////////
    // AppCmImpl
    ////////////////////////////////////////////

    private interface AppCmImpl {
        void onAttachedToWindow();
        void onDetachedFromWindow();
        void onResume();
        void onPause();
    }

    /////////////////////////////////////////////
    // AppCmMovieViewImpl
    ////////////////////////////////////////////

    private class AppCmMovieViewImpl {
    }

    @Override
    protected void onAttachedToWindow() {
        Log.d("AppCmMovieView", "onAttachedToWindow");

        isAttached = true;

        // if possible set scroll view handler
        // for play movie on scroll.
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof AppCmScrollView) {
                mScrollView = new WeakReference<>((AppCmScrollView) parent);
                ((AppCmScrollView)parent).addMovieView(AppCmMovieViewInScrollView.this);
                break;
            }
        }

        // initMovie does nothing unless movie data exists and no surface is present, and the
        // child-count check stops a second WebView from being added.
        initMovie();
        if (webViewData != null && getChildCount() == 0) initWebView();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d("AppCmMovieView", "onDetachedFromWindow");

        // Clearing the flag first makes any later prepareVideo or startMovie call a no-op while
        // the view is off the window.
        isAttached = false;
        if (mScrollView != null) {
            AppCmScrollView scrollView = mScrollView.get();
            if (scrollView != null) scrollView.removeMovieView(AppCmMovieViewInScrollView.this);
        }

        release();
        super.onDetachedFromWindow();
    }

    public void onResume() {
        Log.d("AppCmMovieView", "onResume");

        // set flag
        isResumed = true;

        // restart movie
        prepareVideo();
        initMovie();
        if (webViewData != null && getChildCount() == 0) initWebView();
    }

    public void onPause() {
        Log.d("AppCmMovieView", "onPause");

        // set flag
        isResumed = false;

        // release player and surface
        release();
    }

    /**
     * Saves the position before stopping so the next player can seek back to it, and leaves the
     * child views in place, unlike release. The prepared flag is cleared even when there was no
     * player.
     */
    private void releaseMediaPlayer() {
        if (player != null) {
            position = player.getCurrentPosition();
            player.stop();
            player.setDisplay(null);
            player.release();
            player = null;
            System.gc();
        }
        mediaPlayerPrepared = false;
    }

    /**
     * Removes every child, including the checkbox, progress bar and end card, and nulls movieSurf,
     * so that initMovie's guard lets it rebuild the surface later.
     */
    private void release() {
        Log.d("AppCmMovieView", "release");

        // cancel surface, movie, progress bar
        removeAllViews();
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        movieSurf = null;
        mProgressBar = null;

        // release media player
        releaseMediaPlayer();
    }

    private void getMovieData() {
        Log.d("AppCmMovieView", "getMovieData");

        Context context = getContext();
        AdLoader adLoader = new AdLoader(context, appSecret);

        /*
            prepareVideo()でplayer == null のチェックが入っているため
            ネットワーク接続の遅延時に多重再生が起きない。
         */
        adLoader.getAdDataAsync("feed", "other", new Func<Either<Exception, AdData>, Object>() {
            @Override
            public Object apply(Either<Exception, AdData> exceptionAdDataEither) {
                if (exceptionAdDataEither.isRight()) {
                    AdData adData = exceptionAdDataEither.getRight();

                    movieData = adData.movie;
                    if (movieData != null) {
                        // The surface is added right away, but prepareVideo proceeds only if all
                        // its flags already hold; otherwise a later onScroll or onResume starts
                        // it.
                        initMovie();
                        prepareVideo();
                    } else if (adData.webview != null) {
                        webViewData = adData.webview;
                        initWebView();
                    }

                } else {
                    Log.e("AppCmMovieView", "getMovieData", exceptionAdDataEither.getLeft());
                    setVisibility(INVISIBLE);
                }
                return null;
            }
        });
    }

    /**
     * Builds a new WebView on every call and adds it as a child; the attach and resume paths call
     * this only when the layout is empty.
     */
    private void initWebView() {
        webView = new WebView(getContext());
        Util.configWebViewForAd(webView);
        addView(webView);
        webView.loadUrl(webViewData.url);
    }

    private void initMovie() {
        // This guard makes repeated calls harmless while a surface exists, and it skips web view
        // ads, which have no movie data.
        if (movieSurf == null && movieData != null) {
            Log.d("AppCmMovieView", "initMovie");

            movieSurf = new MovieSurface(getContext());
            movieSurf.getHolder().addCallback(surfCallback);

            movieSurf.setBackgroundColor(Color.TRANSPARENT);

            // Devices at API 10 or lower need the push-buffers surface type to display video.
            if (Build.VERSION.SDK_INT <= 10)
                movieSurf.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            addView(movieSurf, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            // add sound checkbox
            CheckBox checkBox = new CheckBox(getContext());
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.leftMargin = Util.dpToPx(4, getContext());
            layoutParams.topMargin = Util.dpToPx(4, getContext());
            checkBox.setLayoutParams(layoutParams);
            // An empty StateListDrawable replaces the default checkbox background, so only the
            // volume drawable is drawn.
            ViewCompat.setBackground(checkBox, new StateListDrawable());
            checkBox.setButtonDrawable(R.drawable.com_norbelor_appcm_checkbox_volume);
            // Checked means sound on.
            checkBox.setChecked(volume != 0 ? true : false);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // The change applies at once to a live player; otherwise prepareVideo applies
                    // the stored volume to the next player.
                    volume = b ? 1f : 0f;
                    if (player != null) player.setVolume(volume, volume);
                }
            });
            addView(checkBox, layoutParams);

            // add progress bar
            showProgressBar();
        }
    }

    /**
     * surfaceCreated stores the holder and tries to start. surfaceDestroyed fully releases the
     * player, so playing again needs a new prepareVideo.
     */
    private SurfaceHolder.Callback surfCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Log.d("AppCmMovieView", "Surface created");

            AppCmMovieViewInScrollView.this.surfaceHolder = surfaceHolder;
            startMovie(player);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            Log.d("AppCmMovieView", String.format("SurfaceChanged %d %d %d", format, width, height));

            AppCmMovieViewInScrollView.this.surfaceHolder = surfaceHolder;
            if (player != null) player.setDisplay(surfaceHolder);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.d("AppCmMovieView", "Surface destroyed");

            AppCmMovieViewInScrollView.this.surfaceHolder = null;
            if (player != null) {
                // Example: if the surface is destroyed at 4000 ms, duration grows by 4000 and
                // position becomes 4000, so the next start seeks to 4 seconds.
                duration += player.getCurrentPosition();
                position = player.getCurrentPosition();

                player.setDisplay(null);
                player.stop();
                player.release();
                player = null;
                System.gc();
            }
        }
    };

    private void startMovie(MediaPlayer mediaPlayer) {
        // Called from both surfaceCreated and onPrepared; only the later of the two finds every
        // condition true. Example: if preparing finishes before the surface exists, the call from
        // onPrepared returns and the one from surfaceCreated starts playback.
        if (inDisplayBounds && movieData != null && isResumed && isAttached &&
                surfaceHolder != null && mediaPlayer != null && mediaPlayerPrepared) {
            Log.d("AppCmMovieView", "startMovie");
            mediaPlayer.setDisplay(surfaceHolder);
            hideProgressBar();
            // Seeks to the saved position, so playback resumes where the last player stopped, or
            // at 0 after a completed play.
            mediaPlayer.seekTo(position);
            mediaPlayer.start();
        }
    }

    private void prepareVideo() {
        // onScroll, onResume, the ad callback and reload all call this, and a player is created
        // only by a call that finds all five conditions true.
        if (inDisplayBounds && movieData != null && isResumed && isAttached && player == null) {
            Log.d("AppCmMovieView", "prepareVideo");

            player = new MediaPlayer();
            // A freshly constructed player is already idle; reset keeps it in the idle state that
            // setDataSource requires.
            player.reset();

            try {
                player.setDataSource(getContext(), Uri.parse(movieData.path));
            } catch (IOException e) {
                e.printStackTrace();
                // On failure the new player is released and cleared, so a later call can retry.
                player.release();
                player = null;
                return;
            }

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayerPrepared = true;
                    startMovie(mediaPlayer);
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e("AppCmMovieView", "Error while loading movie @filename: (" + what + "," + extra + ")");
                    // Tears down every child and the player, leaving an empty frame until a
                    // reattach or onResume rebuilds it.
                    release();
                    return false;
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // At the end of the movie the current position is its full length, so a
                    // complete play adds roughly the movie's length to duration.
                    duration += mediaPlayer.getCurrentPosition();
                    // Released before loadImage removes the surface, so the play is counted once.
                    // The reset to 0 must come after it, so a reload plays from the start.
                    releaseMediaPlayer();
                    loadImage();
                    position = 0;
                }
            });

            // apply current volume
            player.setVolume(volume, volume);

            // set other options
            player.setLooping(false);

            // start async prepare here.
            player.prepareAsync();
        }
    }

    /**
     * Shows the end card in place of the movie: the image is fetched asynchronously into the view,
     * a tap opens the movie's link, and the button restarts playback.
     */
    private void loadImage() {
        // release player and movie surface
        release();

        ImageView imageView = new ImageView(getContext());

        AdLoader adLoader = new AdLoader(getContext(), appSecret);
        // Only onCompletion reaches this point, and a player exists only after prepareVideo
        // checked that movieData is non-null.
        adLoader.getImageAsync(movieData.image, imageView);

        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setAdjustViewBounds(true);

        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        addView(imageView, lp);

        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // movieData is checked again because this click can arrive at any later time.
                if (movieData != null) Util.openBrowser(getContext(), movieData.url);
            }
        });

        ImageButton imageButton = new ImageButton(getContext());
        LayoutParams layoutParamsB = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParamsB.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParamsB.leftMargin = Util.dpToPx(4, getContext());
        layoutParamsB.topMargin = Util.dpToPx(4, getContext());
        imageButton.setLayoutParams(layoutParamsB);

        imageButton.setBackgroundResource(R.drawable.com_norbelor_appcm_button_reload);
        imageButton.setAdjustViewBounds(true);
        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                isEndCardShowing = false;
                reload();
            }
        });

        addView(imageButton);
    }

    /**
     * release already nulled movieSurf, so initMovie builds a new surface. Playback starts only if
     * the view is still in bounds, resumed and attached; otherwise it waits for onScroll or
     * onResume.
     */
    private void reload() {
        removeAllViews();
        initMovie();
        prepareVideo();
    }

    /////////////////////////////////////////////
    // Saved state
    ////////////////////////////////////////////


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Log.d("AppCmMovieView", "onRestoreInstanceState");

        // Only duration is restored; position is not saved, so a restored view plays the movie
        // from the start.
        if (state instanceof SavedState) {
            SavedState savedState = (SavedState) state;
            duration = savedState.duration;
            super.onRestoreInstanceState(savedState.getSuperState());
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Log.d("AppCmMovieView", "onSaveInstanceState");
        Parcelable p = super.onSaveInstanceState();
        SavedState savedState = new SavedState(p);
        savedState.duration = duration;
        return savedState;
    }

    /**
     * duration is written after the superclass state and read back in the same order; both sides
     * must keep that order for the parcel to decode.
     */
    public static class SavedState extends BaseSavedState {

        int duration;

        public SavedState(Parcel source) {
            super(source);
            duration = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dst, int flags) {
            super.writeToParcel(dst, flags);
            dst.writeInt(duration);
        }

        /**
         * Android locates this CREATOR field by name to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR  = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int i) {
                return new SavedState[i];
            }
        };
    }

    /////////////////////////////////////////////
    // Scroll listener
    ////////////////////////////////////////////

    void onScroll(int l, int t, int w, int h) {

        // if at the screen.

        if (isInDisplayBounds(l, t, w, h)) {

            // Acts only on transitions. Entering bounds prepares a player; because the surface
            // still exists, the start comes from onPrepared. Leaving bounds releases only the
            // player and keeps the saved position for re-entry.
            if (inDisplayBounds == false) {
                inDisplayBounds = true;
                prepareVideo();
            }
        } else {

            if (inDisplayBounds == true) {
                inDisplayBounds = false;
                releaseMediaPlayer();
            }
        }
    }

    // true when the view's center lies inside the given visible rectangle
    private boolean isInDisplayBounds(int l, int t, int w, int h) {
        // Measured size and layout position are relative to the parent, so the rectangle passed in
        // must use the parent's coordinates.
        int vw = getMeasuredWidth();
        int vh = getMeasuredHeight();

        int vl = getLeft();
        int vt = getTop();

        // Example: with top 1000 and height 400 the center y is 1200; a rectangle with t 900 and h
        // 800 covers 900 to 1700, so the view counts as visible if its x-center also fits.
        return vw / 2 + vl >= l && vw / 2 + vl <= l + w && vh / 2 + vt >= t && vh / 2 + vt <= t + h;
    }

    /////////////////////////////////////////////
    // AppCmWebViewImpl
    ////////////////////////////////////////////

    private class AppCmWebViewImpl {
    }

    /////////////////////////////////////////////
    // Misc
    ////////////////////////////////////////////

    private void showProgressBar() {
        // Adds at most one bar; it stays centered over the surface until startMovie hides it.
        if (mProgressBar == null) {
            mProgressBar = new ProgressBar(getContext());
            LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            addView(mProgressBar, layoutParams);
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null) {
            // Nulling the field lets showProgressBar add a fresh bar the next time initMovie runs.
            removeView(mProgressBar);
            mProgressBar = null;
        }
    }
}
