/*
 * Plays a video ad on a surface inside a frame layout, with a volume checkbox and a loading
 * spinner on top. Once playback ends or the source cannot be set, it swaps to a clickable still
 * image with a reload button. The MediaPlayer lives and dies with the surface: creating the
 * surface builds and prepares a player, and destroying it or calling onStop releases the player.
 * Each of those releases first adds the played position to a running millisecond total. The host
 * forwards pause, resume, stop and state saving, and hears about taps and errors through the
 * ad-click listener.
 */
package com.norbelor.appcm.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.norbelor.appcm.R;
import com.norbelor.appcm.model.json.MovieData;
import com.norbelor.appcm.network.AdLoader;
import com.norbelor.appcm.util.Util;

import java.io.IOException;

public class MovieThymeView extends FrameLayout {
	private static final String TAG = MovieThymeView.class.getSimpleName();
	public interface OnAdClickListener {
		/**
		 * Receives "click" when the ad target is opened from the image or the menu, and "close"
		 * when the player reports an error.
		 */
		void OnAdClick(String action);
	}

	private final String appSecret;
	private final String timing;
	private final MovieData movieData;
	private OnAdClickListener onAdClickListener;
	private MovieSurface movieSurf;
	private View mProgressBar;
	private MediaPlayer player;
	/**
	 * Volume for both channels, set to 0 or 1 by the checkbox; it starts at 0 (muted) unless a
	 * saved state supplies a value.
	 */
	private float volume;
	/**
	 * Milliseconds played by players already released. The live player's position is added only on
	 * release or completion.
	 */
	private int duration = 0;
	/**
	 * Set when playback finished or the data source failed, so onResume does not restart the
	 * movie; prepareVideo clears it for each new player.
	 */
	private boolean isMovieCompleted = false;
	/**
	 * The menu overlay over a paused movie, or null; while it is non-null, showRelated adds no
	 * second overlay.
	 */
	private View related;

	/**
	 * Reads "volume" and "duration", the keys onSaveInstanceState writes, so a saved total of 5000
	 * ms keeps counting from 5000.
	 */
	public MovieThymeView(Activity activity, Bundle savedInstanceState, String appSecret, MovieData movieData, String timing) {
		super(activity);
		this.appSecret = appSecret;
		this.timing = timing;
		this.movieData = movieData;
		if (savedInstanceState != null) {
			volume = savedInstanceState.getFloat("volume");
			duration = savedInstanceState.getInt("duration");
		}
		initMovie();
	}

	/**
	 * Adds the surface, then the checkbox, then the spinner, so the later views draw on top. No
	 * player is made here, because the surface callback creates one once the surface exists.
	 */
	void initMovie() {
		movieSurf = new MovieSurface(getContext());
		movieSurf.getHolder().addCallback(surfCallback);
		movieSurf.setZOrderMediaOverlay(true);
		// On API level 10 and below the holder needs push buffers to show video.
		if (Build.VERSION.SDK_INT <= 10) {
			movieSurf.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		this.addView(movieSurf, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		movieSurf.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showRelated();
			}
		});
		CheckBox checkBox = new CheckBox(getContext());
		LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.leftMargin = Util.dpToPx(4, getContext());
		layoutParams.topMargin = Util.dpToPx(4, getContext());
		checkBox.setLayoutParams(layoutParams);
		// An empty StateListDrawable replaces the default checkbox background so only the volume
		// drawable shows; setBackground exists only from Jelly Bean.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			checkBox.setBackground(new StateListDrawable());
		} else {
			checkBox.setBackgroundDrawable(new StateListDrawable());
		}
		checkBox.setButtonDrawable(R.drawable.com_norbelor_appcm_checkbox_volume);
		// Checked means sound on, so the default volume of 0 shows unchecked.
		checkBox.setChecked(volume == 0 ? false : true);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				volume = isChecked ? 1f : 0;
				if (player != null) {
					player.setVolume(volume, volume);
				}
			}
		});
		this.addView(checkBox, layoutParams);
		mProgressBar = new ProgressBar(getContext());
		this.addView(mProgressBar, new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	private final SurfaceHolder.Callback surfCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.d("MovieThymeView", "Surface created");
			// create & setup player
			if (player == null) {
				prepareVideo();
			}
			// prepareVideo leaves player null after a data-source failure, so the display is bound
			// only when a player exists.
			if (player != null) {
				player.setDisplay(holder);
			}
		}
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			Log.d("MovieThymeView", String.format("SurfaceChanged %d %d %d", format, width, height));
			if (player != null) {
				player.setDisplay(holder);
			}
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.d("MovieThymeView", "Surface destroyed");
			if (player != null) {
				// The position is added before release discards the player; if onStop already
				// released it, player is null and nothing is added twice.
				duration += player.getCurrentPosition();
				release();
			}
		}
	};

	/**
	 * Builds a fresh player for movieData.path and starts async preparation; the prepared callback
	 * removes the spinner and starts playback. If setDataSource throws, it goes straight to the
	 * image view with the movie marked completed.
	 */
	private void prepareVideo() {
		isMovieCompleted = false;
		player = new MediaPlayer();
		player.reset();
		try {
			player.setDataSource(getContext(), Uri.parse(movieData.path));
		} catch (IOException e) {
			e.printStackTrace();
			release();
			isMovieCompleted = true;
			loadImage();
			return;
		}
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mProgressBar != null) {
					removeView(mProgressBar);
					mProgressBar = null;
				}
				mp.start();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "Error while loading movie @filename: (" + what + "," + extra + ")");
				if (onAdClickListener != null) {
					onAdClickListener.OnAdClick("close");
				}
				// Returning false makes MediaPlayer go on to call the completion listener, so an
				// error also ends in the image view after "close" is reported.
				return false;
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The position must be read from mp before release() frees the player.
				isMovieCompleted = true;
				duration += mp.getCurrentPosition();
				release();
				loadImage();
			}
		});
		// A new player would otherwise play at its default volume rather than the checkbox state.
		player.setVolume(volume, volume);
		player.setLooping(false);
		player.prepareAsync();
	}

	/**
	 * Replaces every child, including the surface, checkbox, spinner and any menu overlay, with
	 * the ad image that AdLoader fetches asynchronously from movieData.image. Tapping the image
	 * opens movieData.url through a view intent and reports "click".
	 */
	private void loadImage() {
		Log.d(TAG,"loadImage");		
		removeAllViews();
		ImageView imageView = new ImageView(getContext());
		AdLoader adLoader = new AdLoader(getContext(), appSecret);
        adLoader.getImageAsync(movieData.image, imageView);
        imageView.setScaleType(ScaleType.CENTER_CROP);
        imageView.setAdjustViewBounds(true);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
        this.addView(imageView, lp);
        imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse(movieData.url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				getContext().startActivity(i);
				if (onAdClickListener != null) {
					onAdClickListener.OnAdClick("click");
				}
			}
		});
        ImageButton imageButton = new ImageButton(getContext());
        LayoutParams layoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		layoutParams.leftMargin = Util.dpToPx(4, getContext());
		layoutParams.topMargin = Util.dpToPx(4, getContext());
		// The reload button sits top-left with the same 4 dp margins as the volume checkbox.
		imageButton.setLayoutParams(layoutParams);
		imageButton.setBackgroundResource(R.drawable.com_norbelor_appcm_button_reload);
		imageButton.setAdjustViewBounds(true);
		imageButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				reload();
			}
		});
        this.addView(imageButton);
	}

	/** ムービーの再読み込み */
	private void reload() {
		// With movieSurf cleared, initMovie attaches a new surface, and its creation callback
		// prepares a new player with isMovieCompleted reset.
		movieSurf = null;
		removeAllViews();
		initMovie();
	}

	@Override
	protected void onAttachedToWindow() {
		Log.d(TAG, "Attached to window");
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		Log.d(TAG, "Detached from window");
		super.onDetachedFromWindow();
		// Releases the player without adding its current position to duration.
		release();
	}
	
	public void onExit() {
	}
	
	public void setOnAdClickListener(OnAdClickListener onAdClickListener) {
		this.onAdClickListener = onAdClickListener;
	}
	
	public void onSaveInstanceState(Bundle outState) {
		// Stores the running total plus the live position without changing duration itself; 5000
		// ms counted plus a player at 3000 ms saves 8000.
		int total = duration;
		if (player != null) {
			int position = player.getCurrentPosition();
			total += position;
		}
		outState.putFloat("volume", volume);
		outState.putInt("duration", total);
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	public void onResume() {
		// With no player and the movie unfinished, it either rebuilds the views or prepares a
		// player for the kept surface. The player is bound only if the surface is still valid;
		// otherwise surfaceCreated binds it later.
		if (player == null) {
			if (!isMovieCompleted) {
				if (movieSurf == null) {
					initMovie();
				} else {
					prepareVideo();
					SurfaceHolder holder = movieSurf.getHolder();
					if (holder != null) {
						Surface surface = holder.getSurface();
						if (player != null && surface != null && surface.isValid()){
							player.setDisplay(holder);
						}
					}
				}
			}
		} else {
			// An existing player was only paused, so the spinner is dropped and playback resumes
			// unless the movie already ended.
			if (mProgressBar != null) {
				removeView(mProgressBar);
				mProgressBar = null;
			}
			if (!isMovieCompleted) {
				player.start();
			}
		}
	}

	/** @see android.app.Activity#onStop() */
	public void onStop() {
		if (player != null) {
			// The position is added before release so getDuration keeps the time played.
			duration += player.getCurrentPosition();
		}
		release();
	}

	/** release media player */
	private void release() {
		// Stops only a playing player, then releases it and nulls the field, which every other
		// method checks before using the player.
		if (player != null) {
			if (player.isPlaying()) {
				player.stop();
			}
			player.release();
			player = null;
			System.gc();
		}
	}
	
	public void onPause() {
		// Only pauses; the player and surface are kept so onResume can call start.
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}
	
	/** @return 再生位置 (ミリ秒) */
	public int getDuration() {
		// Total milliseconds played across all players so far, including the live one.
		return player != null ? (duration + player.getCurrentPosition())
				: duration;
	}
	
	/**
	 * Acts only while the movie is playing, no overlay is shown, touch is "menu" and both labels
	 * are non-empty. It then pauses the movie and adds an OK/cancel layout: OK opens movieData.url
	 * and reports "click", and cancel resumes playback.
	 */
	private void showRelated() {
		if (player != null && player.isPlaying()) {
			if (related == null &&
					"menu".equals(movieData.touch) &&
					!movieData.menu_cancel.isEmpty() &&
					!movieData.menu_ok.isEmpty()) {
				player.pause();
				View v = LayoutInflater.from(getContext()).inflate(R.layout.com_norbelor_appcm_related, this, false);
				Button buttonOk = (Button) v.findViewById(android.R.id.button1);
				Button buttonCancel = (Button) v.findViewById(android.R.id.button2);
				buttonOk.setText(movieData.menu_ok);
				buttonOk.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Util.openBrowser(getContext(), movieData.url);
						releaseRelated();
						if (onAdClickListener != null) {
							onAdClickListener.OnAdClick("click");
						}
					}
				});
				buttonCancel.setText(movieData.menu_cancel);
				buttonCancel.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						releaseRelated();
						if (player != null) {
							player.start();
						}
					}
				});
				addView(v);
				related = v;
			}
		}
	}
	
	private void releaseRelated() {
		if (related != null) {
			removeView(related);
			related = null;
		}
	}
}
