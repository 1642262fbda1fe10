/*
 * Plays a fullscreen video ad described by the MovieData from the launching Intent, then replaces
 * the screen with a clickable image ad and a reload button once playback completes. onCreate
 * builds a FrameLayout holding a SurfaceView, a volume checkbox and a spinner. The surface
 * callback creates and prepares a MediaPlayer when the surface exists, and it releases the player
 * when the surface is destroyed or the activity pauses. Position, volume and completion are kept
 * in fields, saved across recreation, and applied by seekTo once the player is prepared. Tapping
 * the video can show a menu overlay, and a view report is posted at most once, on a click or on
 * stop.
 */
package com.norbelor.appcm;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.norbelor.appcm.model.json.MovieData;
import com.norbelor.appcm.network.AdLoader;
import com.norbelor.appcm.util.Util;
import android.support.v4.view.ViewCompat;

import java.io.IOException;

public final class MoviePlayerActivity extends Activity {
    private static final String TAG = MoviePlayerActivity.class.getSimpleName();

    /**
     * Intent extra keys: the caller must put a serializable MovieData under MOVIE_DATA_KEY,
     * otherwise onCreate finishes the activity.
     */
    static final String MOVIE_DATA_KEY = "MovieData";
    static final String APP_SECRET_KEY = "AppSecret";

    /**
     * Null whenever no player exists; startMovie creates it and releasePlayer releases and nulls
     * it.
     */
    private MediaPlayer player = null;
    private SurfaceView surfaceView;
    private FrameLayout content;
    /**
     * Non-null only while the menu overlay is shown; showRelated checks it so the overlay is never
     * added twice.
     */
    private View related;
    /**
     * Removed from the layout and nulled the first time the player is prepared.
     */
    private View mProgressBar;

    private MovieData movieData;

    /**
     * Milliseconds of completed plays; postView adds the current position, so one 30000 ms play
     * followed by a reload stopped at 5000 ms reports 35000.
     */
    private int duration = 0;
    private int position = 0;
    /**
     * Only ever 0.0 or 1.0, so playback starts muted unless a saved state says otherwise.
     */
    private float volume = 0.0f;
    /**
     * The first onResume skips startMovie because surfaceCreated starts playback once the new
     * SurfaceView gets a surface.
     */
    private boolean isFirstLaunch = true;
    private boolean isMovieCompleted = false;
    private String appSecret;
    /**
     * Makes postView send at most one report per instance; restoring from a saved state sets it,
     * so a recreated activity sends none.
     */
    private boolean saved = false;

    private SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "Surface created");
            // startMovie does nothing if a player already exists, and it attaches the display only
            // to a valid surface, so the display is set again here.
            startMovie();
            if (player != null) {
                player.setDisplay(holder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(TAG, String.format("SurfaceChanged %d %d %d", format, width, height));
            if (player != null) {
                player.setDisplay(holder);
                holder.setSizeFromLayout();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "Surface destroyed");
            // releasePlayer records the current position, so the next startMovie resumes from it.
            releasePlayer();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        if (i == null) {
            Log.e(TAG, "Error: Intent is null");
            finish();
        } else {
            movieData = (MovieData) i.getSerializableExtra(MOVIE_DATA_KEY);
            appSecret = i.getStringExtra(APP_SECRET_KEY);

            // A restored state keeps position, volume and completion; a fresh launch starts at 0,
            // muted and not completed.
            if (savedInstanceState != null) {
                saved = true;
                position = savedInstanceState.getInt("position", 0);
                volume = savedInstanceState.getFloat("volume", 0.0f);
                isMovieCompleted = savedInstanceState.getBoolean("isMovieCompleted", false);
            } else {
                position = 0;
                volume = 0.0f;
                isMovieCompleted = false;
            }

            if (movieData == null) {
                Log.e(TAG, "Error: argument is null.");
                finish();
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Window features must be requested before setContentView, which is called below.
                requestWindowFeature(Window.FEATURE_NO_TITLE);

                content = new FrameLayout(this);
                initMovie();
                setContentView(content);
            }
        }
    }

    private void showRelated() {
        // The menu opens only over a playing video and only when no overlay is already shown.
        if (player != null && player.isPlaying() && related == null) {
            // Requires touch to be "menu" and both button labels to be non-empty; otherwise a tap
            // on the video does nothing.
            if ("menu".equals(movieData.touch) && !movieData.menu_cancel.isEmpty() && !movieData.menu_ok.isEmpty()) {
                // Paused here and restarted by releaseRelated when either button is pressed.
                player.pause();

                View v = LayoutInflater.from(this).inflate(R.layout.com_norbelor_appcm_related, content, false);

                Button buttonOk = (Button) v.findViewById(android.R.id.button1);
                Button buttonCancel = (Button) v.findViewById(android.R.id.button2);

                buttonOk.setText(movieData.menu_ok);
                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.openBrowser(MoviePlayerActivity.this, movieData.url);
                        // releaseRelated also resumes playback, so the video keeps running behind
                        // the browser.
                        releaseRelated();
                        postView("click");
                    }
                });

                buttonCancel.setText(movieData.menu_cancel);
                buttonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        releaseRelated();
                    }
                });

                content.addView(v);
                related = v;
            }
        }
    }

    /**
     * Removes the overlay and restarts the player; calling it with no overlay shown does nothing.
     */
    private void releaseRelated() {
        if (related != null) {
            if (content != null) {
                content.removeView(related);
            }
            related = null;
            if (player != null) {
                player.start();
            }
        }
    }

    /**
     * Called from onCreate and reload; views stack in the order they are added, so the checkbox
     * and spinner draw over the video.
     */
    private void initMovie() {
        Log.d(TAG, "initMovie");
        surfaceView = new SurfaceView(this);
        content.addView(surfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // On API level 10 and below, the holder is set to push buffers so that MediaPlayer can
        // render into it.
        if (Build.VERSION.SDK_INT <= 10 ) {
            surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        surfaceView.getHolder().addCallback(surfaceHolderCallback);
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRelated();
            }
        });

        CheckBox checkBox = new CheckBox(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.leftMargin = Util.dpToPx(16, this);
        layoutParams.topMargin = Util.dpToPx(16, this);
        checkBox.setLayoutParams(layoutParams);
        ViewCompat.setBackground(checkBox, new StateListDrawable());
        checkBox.setButtonDrawable(R.drawable.com_norbelor_appcm_checkbox_volume);
        // Reflects the restored volume: checked means sound on.
        checkBox.setChecked(volume != 0.0f);
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                volume = b ? 1.0f : 0.0f;
                if (player != null) {
                    player.setVolume(volume, volume);
                }
            }
        });
        content.addView(checkBox);

        mProgressBar = new ProgressBar(this);
        content.addView(mProgressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");

        // Pauses and records the position so that the bundle holds where playback stopped.
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
            position = player.getCurrentPosition();
        }
        outState.putInt("position", position);
        outState.putFloat("volume", volume);
        outState.putBoolean("isMovieCompleted", isMovieCompleted);
    }

    private void startMovie() {
        Log.d(TAG, "Start movie");
        // An existing player is left untouched, so repeated calls from surfaceCreated and onResume
        // build only one.
        if (player == null) {
            player = new MediaPlayer();
            if (surfaceView != null) {
                SurfaceHolder holder = surfaceView.getHolder();
                // Attaches only to a valid surface; otherwise surfaceCreated attaches it later.
                if (holder != null && holder.getSurface() != null && holder.getSurface().isValid()) {
                    player.setDisplay(holder);
                }
            }

            player.setVolume(volume, volume);
            player.setLooping(false);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The decor view size at preparation time is the box the video is fitted into.
                    int ww = getWindow().getDecorView().getWidth();
                    int wh = getWindow().getDecorView().getHeight();

                    configureHolderSize(ww, wh);
                    if (mProgressBar != null) {
                        if (content != null) {
                            content.removeView(mProgressBar);
                        }
                        mProgressBar = null;
                    }
                    // Resumes from the saved or released position; this is 0 on a first play or
                    // after completion.
                    mediaPlayer.seekTo(position);
                    mediaPlayer.start();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    Log.e(TAG, "Error while loading movie @uri: " + movieData.path);
                    finish();
                    // Returning true keeps MediaPlayer from also calling the completion listener.
                    return true;
                }
            });
            // If the source cannot be set, the activity finishes and the player is never prepared.
            try {
                player.setDataSource(this, Uri.parse(movieData.path));
            } catch (IOException e) {
                e.printStackTrace();
                finish();
                return;
            }

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    Log.d(TAG, "onCompletion");
                    isMovieCompleted = true;
                    // Adds the full video length, so repeated plays through reload accumulate.
                    duration += mediaPlayer.getDuration();
                    position = 0;

                    // Clears all views, including the SurfaceView, and shows the end screen.
                    startImageViewAd();
                }
            });
            // Preparation is asynchronous; playback begins in onPrepared.
            player.prepareAsync();
        }
    }

    /**
     * Scales the video to the largest size that fits the given box while keeping its aspect ratio.
     * For example, a 1280x720 video in a 1080x1920 box has a ratio of 0.5625, which is below 1.78,
     * so it becomes 1080 wide and 607 high. A 720x1280 video in a 1920x1080 box becomes 1080 high
     * and 607 wide.
     */
    private void configureHolderSize(int ww, int wh) {
        if (player != null) {
            double mh = player.getVideoHeight();
            double mw = player.getVideoWidth();
            // Skips the resize while the video height is still 0, meaning the size is not yet
            // known.
            if (mh > 0.0 && !(mw < 0)) {
                Log.d(TAG, "wh = " + wh + ", ww = " + ww);
                int width, height;

                if (mh / mw > ((double) wh) / ((double) ww)) {
                    // stretch by vertical.
                    height = wh;
                    width = (int) ((double) wh * mw / mh);
                } else {
                    // stretch by horizontal.
                    height = (int) ((double) ww * mh / mw);
                    width = ww;
                }

                Log.d(TAG, "setFixedSize(" + width + ", " + height + ");");
                SurfaceHolder holder = surfaceView.getHolder();
                // The fixed buffer size is set only when the surface is not in the middle of being
                // created.
                if (!holder.isCreating()) {
                    holder.setFixedSize(width, height);
                }
                // Changes the SurfaceView's existing layout params object to the same size.
                ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
                layoutParams.height = height;
                layoutParams.width = width;
            }
        }
    }

    /**
     * End screen: a full-size image ad with a reload button drawn over its top-left corner.
     */
    private void startImageViewAd() {
        Log.d(TAG, "startImageViewAd");

        content.removeAllViews();
        ImageView imageView = new ImageView(this);
        AdLoader adLoader = new AdLoader(this, appSecret);
        // The image is fetched asynchronously into the view that has just been created.
        adLoader.getImageAsync(movieData.image, imageView);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        imageView.setLayoutParams(layoutParams);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click is reported before the URL is opened with ACTION_VIEW.
                postView("click");

                Uri uri = Uri.parse(movieData.url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
            }
        });
        content.addView(imageView);

        ImageButton imageButton = new ImageButton(this);
        FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams1.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams1.leftMargin = Util.dpToPx(16, this);
        layoutParams1.topMargin = Util.dpToPx(16, this);
        imageButton.setLayoutParams(layoutParams1);
        imageButton.setBackgroundResource(R.drawable.com_norbelor_appcm_button_reload);
        imageButton.setAdjustViewBounds(true);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets position and completion so that the rebuilt player starts the video from
                // the beginning.
                position = 0;
                isMovieCompleted = false;
                reload();
            }
        });
        content.addView(imageButton);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    @Override
    protected final void onResume() {
        Log.d(TAG, "onResume");

        super.onResume();
        // A completed video shows the end screen again. Otherwise, every resume after the first
        // rebuilds the player that onPause released.
        if (isMovieCompleted) {
            startImageViewAd();
        } else if (!isFirstLaunch) {
            startMovie();
        }
        isFirstLaunch = false;
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        super.onPause();
        // Releasing here records the position, so playback continues from there on resume.
        releasePlayer();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");

        super.onStop();
        // Reports "close" unless a report has already been posted.
        postView("close");
    }

    private void releasePlayer() {
        if (player != null) {
            // The position is read before release, because a released player cannot be queried.
            position = player.getCurrentPosition();
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
            System.gc();
        }
    }

    /**
     * A new SurfaceView gets a fresh surface, whose surfaceCreated starts playback again.
     */
    private void reload() {
        content.removeAllViews();
        initMovie();
    }

    private void postView(String value) {
        if (!saved) {
            saved = true;
            AdLoader adLoader = new AdLoader(getApplicationContext(), appSecret);
            // Shadows the field: it reads the live position, or 0 once the player has been
            // released.
            int position = 0;
            if (player != null) {
                position = player.getCurrentPosition();
            }
            // Reports total watched milliseconds as completed plays plus the current position.
            adLoader.postMovieEndAsync(value, duration + position, movieData.ad_id, "other", "fullscreen", false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Refits the video to the new display size after a rotation or other configuration change.
        Point point = Util.getDisplaySize(this);
        configureHolderSize(point.x, point.y);
    }
}
