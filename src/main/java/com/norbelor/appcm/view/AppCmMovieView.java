/*
 * A FrameLayout that fetches one ad asynchronously and shows it either as a video or as a web
 * page. Construction calls init, which on API 14+ builds an AdLoader from the metadata secret and
 * requests ad data. The callback stores that data and calls initImpl, which picks an AppCmImpl
 * renderer; the renderers add their own child views to this layout. start and stop record the
 * requested playback in playbackState, so data that arrives later starts playing only if start was
 * called. onMeasure fits the view to a 320:180 box.
 */
package com.norbelor.appcm.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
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

public class AppCmMovieView extends FrameLayout {

	private static final String TAG = AppCmMovieView.class.getName();
	/**
	 * Last ad that loaded successfully. release keeps it, so a start after stop rebuilds the
	 * renderer from it without fetching again.
	 */
	private AdData adData;
	private ProgressBar mProgressBar;
	private AppCmImpl impl = null;
	/**
	 * Load lifecycle. The async callback applies a result only while the state is INITIALIZING, so
	 * a stop during loading discards the response.
	 */
	private State state = State.RELEASED;
	private AdLoader adLoader;
	/**
	 * What the host last asked for. initImpl starts a newly built renderer only when this is
	 * STARTED.
	 */
	private PlaybackState playbackState = PlaybackState.STOPPED;
	/**
	 * Together with targetHeight this gives the 320:180 (16:9) ratio used by onMeasure. It is also
	 * the fallback size when neither dimension is constrained.
	 */
	private int targetWidth = 320;
	private int targetHeight = 180;
	/**
	 * Kept on the outer view rather than in the renderer, so a renderer rebuilt after stop and
	 * start shows the end card again instead of replaying the video.
	 */
	private boolean isEndCardShowing = false;

	public AppCmMovieView(Context context) {
		super(context);
		init(context);
	}

	public AppCmMovieView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AppCmMovieView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// Below API 14 nothing is loaded, and start and stop are also no-ops, so the view stays
		// empty.
		if (Build.VERSION.SDK_INT >= 14) {
			if (state != State.RELEASED) return;
			state = State.INITIALIZING;
			// ロード
			String secret = MetaData.getSecret(getContext());
			adLoader = new AdLoader(context, secret);
			getAdData();
		}
	}

	/**
	 * adData is deliberately not cleared, so only the renderer and its views are discarded here.
	 */
	private void release(){
		state = State.RELEASED;
		if (impl != null) impl.release();
		impl = null;
	}

	public void start(){
		if (Build.VERSION.SDK_INT >= 14) {
			playbackState = PlaybackState.STARTED;
			// A new fetch happens only when no load is in flight and nothing is cached, for
			// example after a failed load or after stop interrupted one. If a load is still
			// pending, initImpl finds no data and does nothing; the callback will start playback
			// later because playbackState is now STARTED.
			if (state != State.INITIALIZING && adData == null) {
				//広告ロード関連の情報が存在しない場合
				state = State.INITIALIZING;
				getAdData();
			} else {
				if (impl != null) impl.start();
				else initImpl();
			}
		}
	}

	public void stop(){
		if (Build.VERSION.SDK_INT >= 14) {
		playbackState = PlaybackState.STOPPED;
			// For the video renderer, stop only resets its flag; release then posts a close event
			// and frees the player and views.
			if (impl != null) impl.stop();
			release();
		}
	}
	
	private void initImpl(){
		// A movie takes precedence when both movie and webview are present. An ad with neither
		// leaves impl null and the view empty.
		if (adData != null) {
			if (adData.movie != null) {
				if (Build.VERSION.SDK_INT >= 14) {
					this.impl = new AppCmMovieViewImpl(adData.movie);
				}
			} else if (adData.webview != null) {
				this.impl = new AppCmWebViewImpl(adData.webview);
			}
			if (impl != null) {
				impl.init();
				if (playbackState == PlaybackState.STARTED) {
					impl.start();
				}
			}
		}
	}

	/**
	 * 広告データの取得 
	 */
	private void getAdData() {
		final AppCmMovieView self = this;
		//データ取得
		adLoader.getAdDataAsync("feed", "other", new Func<Either<Exception, AdData>, Object>() {
			@Override
			public Object apply(Either<Exception, AdData> exAdData) {
				// 非同期処理なので初期化中のときだけ結果を反映
				if (state == State.INITIALIZING){
					//取得成功
					if (exAdData.isRight()) {
						adData = exAdData.getRight();
						self.setVisibility(View.VISIBLE);
						initImpl();
					} else {
						Log.e("AppCmMovieView", "getMovieData", exAdData.getLeft());
						// INVISIBLE hides a failed ad but keeps its measured space in the layout.
						self.setVisibility(View.INVISIBLE);
					}
					// Set even on failure. adData then stays null, so a later start triggers a new
					// fetch.
					state = State.INITIALIZED;
				}
				return null;
			}
		});
	}
	private void showProgressBar() {
		// Adds at most one centered spinner. The video renderer removes it once playback starts or
		// when the data source fails.
		if (mProgressBar == null) {
			mProgressBar = new ProgressBar(getContext());
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			addView(mProgressBar, lp);
		}
	}

	private void hideProgressBar() {
		if (mProgressBar != null) {
			removeView(mProgressBar);
			mProgressBar = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Fits a 320:180 box into the parent's limits using integer division. With width AT_MOST
		// 1080 and height AT_MOST 1920, nh = 180*1080/320 = 607, which is below 1920, so the
		// result is 1080x607. With width EXACTLY 720 and height UNSPECIFIED, the height becomes
		// 405.
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int wm = MeasureSpec.getMode(widthMeasureSpec);
		int hm = MeasureSpec.getMode(heightMeasureSpec);
		int realWidth = w;
		int realHeight = h;
		switch (wm) {
			case MeasureSpec.AT_MOST:
				switch (hm) {
					case MeasureSpec.EXACTLY: {
						// Height-driven case: with height EXACTLY 300, nw = 320*300/180 = 533, and
						// the width is reduced only if 533 is below the allowed width.
						int nw = (targetWidth * h) / targetHeight;
						if (nw < w) {
							realWidth = nw;
						}
						break;
					}
					case MeasureSpec.AT_MOST: {
						int nh = (targetHeight * w) / targetWidth;
						if (nh < h) {
							realHeight = nh;
						} else {
							// The ratio height would overflow, so the width is derived from the
							// height instead. With 1080 by 400 both AT_MOST, the width becomes
							// 320*400/180 = 711 and the height stays 400.
							realWidth = (targetWidth * h) / targetHeight;
						}
						break;
					}
					case MeasureSpec.UNSPECIFIED:
						realHeight = (targetHeight * w) / targetWidth;
						break;
				}
				break;
			case MeasureSpec.EXACTLY:
				switch (hm) {
					// When both sizes are exact, the parent's size is used unchanged and the ratio
					// is not enforced.
					case MeasureSpec.EXACTLY:
						break;
					case MeasureSpec.UNSPECIFIED: {
						int nh = (targetHeight * w) / targetWidth;
						realHeight = nh;
						break;
					}
					case MeasureSpec.AT_MOST: {
						int nh = (targetHeight * w) / targetWidth;
						if (nh < h) {
							realHeight = nh;
						}
						break;
					}
				}
				break;
			case MeasureSpec.UNSPECIFIED:
				switch (hm) {
					case MeasureSpec.EXACTLY:
					case MeasureSpec.AT_MOST:
						realWidth = (targetWidth * h) / targetHeight;
						break;
					case MeasureSpec.UNSPECIFIED:
						realWidth = targetWidth;
						realHeight = targetHeight;
						break;
				}
				break;
		}
		// Both results are passed on as AT_MOST upper bounds, and FrameLayout sizes itself from
		// its children within them.
		super.onMeasure(
				MeasureSpec.makeMeasureSpec(realWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(realHeight, MeasureSpec.AT_MOST)
		);
	}
	
	/**
	 * Plays a movie ad in a TextureView, with a volume checkbox, an optional tap menu and, after
	 * completion, an end card with a reload button. init builds the views and start prepares a
	 * MediaPlayer asynchronously. onPrepared starts playback, and completion adds the time watched
	 * to duration before showing the end card. Every report sent through adLoader carries duration
	 * plus the current position as the time watched.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private class AppCmMovieViewImpl implements AppCmImpl {
		private final String TAG = getClass().getName();
		private final MovieData data;
		private boolean mediaPlayerPrepared = false;
		private MediaPlayer mediaPlayer;
		/**
		 * Milliseconds played in completed passes. A replay after the end card therefore reports
		 * both passes.
		 */
		private int duration;
		private View relatedOverlay;
		private TextureView textureView;
		/**
		 * Latest texture from the TextureView. If the player becomes prepared after the texture is
		 * available, startMovie attaches this texture to it.
		 */
		private SurfaceTexture surfaceTexture;
		private EndCard endCard;
		private State innerState = State.RELEASED;
		private PlaybackState innerPlaybackState = PlaybackState.STOPPED;
		/**
		 * Starts at 0, so videos begin muted with the checkbox unchecked; checking the box sets
		 * full volume.
		 */
		private float volume;

		AppCmMovieViewImpl(MovieData data) {
			this.data = data;
		}

		@Override
		public void init() {
			// Returns early when the views already exist, so a repeated init adds no duplicate
			// views.
			if (innerState != State.RELEASED || textureView != null){
				return;
			}
			Log.d(TAG, "init");

			textureView = new TextureView(getContext());
			textureView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showRelated();
				}
			});
			textureView.setSurfaceTextureListener(
					new TextureView.SurfaceTextureListener() {
						@Override
						public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
							// Handles the texture appearing after the player was created; the
							// reverse order is handled in startMovie.
							AppCmMovieViewImpl.this.surfaceTexture = surfaceTexture;
							if (mediaPlayer != null) {
								mediaPlayer.setSurface(new Surface(surfaceTexture));
							}
						}

						@Override
						public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
							AppCmMovieViewImpl.this.surfaceTexture = surfaceTexture;
							if (mediaPlayer != null) {
								mediaPlayer.setSurface(new Surface(surfaceTexture));
							}
						}

						@Override
						public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
							AppCmMovieViewImpl.this.surfaceTexture = null;
							if (mediaPlayer != null) {
								mediaPlayer.setSurface(null);
							}
							// true lets TextureView release the SurfaceTexture.
							return true;
						}

						@Override
						public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
							AppCmMovieViewImpl.this.surfaceTexture = surfaceTexture;
							if (mediaPlayer != null) {
								mediaPlayer.setSurface(new Surface(surfaceTexture));
							}
						}
					}
			);
			// FrameLayout draws later children on top, so the checkbox added next sits above the
			// video.
			AppCmMovieView.this.addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			CheckBox checkBox = new CheckBox(AppCmMovieView.this.getContext());
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.LEFT|Gravity.TOP;
			lp.leftMargin = Util.dpToPx(4, AppCmMovieView.this.getContext());
			lp.topMargin = Util.dpToPx(4, AppCmMovieView.this.getContext());
			checkBox.setLayoutParams(lp);
			ViewCompat.setBackground(checkBox, new StateListDrawable());
			checkBox.setButtonDrawable(R.drawable.com_norbelor_appcm_checkbox_volume);
			checkBox.setChecked(volume != 0);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					volume = checked ? 1f : 0f;
					if (mediaPlayer != null) {
						mediaPlayer.setVolume(volume, volume);
					}
				}
			});
			AppCmMovieView.this.addView(checkBox, lp);

			// The spinner stays until startMovie runs or the data source fails.
			AppCmMovieView.this.showProgressBar();
		}
		
		@Override
		public void start() {
			// Ignored while already STARTED; stop clears the flag so the next start takes effect.
			// prepareVideo does nothing if a player already exists.
			if (innerPlaybackState != PlaybackState.STARTED) {
				innerPlaybackState = PlaybackState.STARTED;
				if (isEndCardShowing) {
					showEndCard();
				} else {
					prepareVideo();
				}
			}
		}

		@Override
		public void stop() {
			// Only the flag changes here; the outer stop calls release right after.
			innerPlaybackState = PlaybackState.STOPPED;
		}

		/**
		 * Shows the CTA (Call to Action) menu.
		 */
		private void showRelated() {
			// The menu opens only while the video is playing, no menu is already open, the touch
			// mode is "menu" and both button labels are non-empty. Any other tap does nothing.
			if (mediaPlayer != null && mediaPlayer.isPlaying() && relatedOverlay == null && "menu".equals(data.touch) && !data.menu_cancel.isEmpty() && !data.menu_ok.isEmpty()) {
				mediaPlayer.pause();

				LayoutInflater inflator = LayoutInflater.from(AppCmMovieView.this.getContext());
				View v = inflator.inflate(R.layout.com_norbelor_appcm_related, AppCmMovieView.this, false);
				Button buttonOk = (Button) v.findViewById(android.R.id.button1);
				Button buttonCancel = (Button) v.findViewById(android.R.id.button2);
				buttonOk.setText(data.menu_ok);
				buttonOk.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Browser
						Util.openBrowser(AppCmMovieView.this.getContext(), data.url);

						// The position is read before releaseRelated resumes playback, so the
						// click report holds the position at the moment of the tap.
						int currentPosition = 0;
						if (mediaPlayer != null){
							currentPosition = mediaPlayer.getCurrentPosition();
						}
						releaseRelated();
						adLoader.postMovieEndAsync("click", duration + currentPosition, data.ad_id, "other", "feed");
					}
				});
				buttonCancel.setText(data.menu_cancel);
				buttonCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						releaseRelated();
					}
				});
				AppCmMovieView.this.addView(v);
				relatedOverlay = v;
			}
		}

		/**
		 * Resumes playback only if an overlay was shown, because opening the menu paused the
		 * player.
		 */
		private void releaseRelated() {
			if (relatedOverlay != null) {
				AppCmMovieView.this.removeView(relatedOverlay);
				relatedOverlay = null;
				if (mediaPlayer != null) {
					mediaPlayer.start();
				}
			}
		}

		/**
		 * Release end-card.
		 */
		private void releaseEndCard() {
			if (endCard != null) {
				AppCmMovieView.this.removeView(endCard.imageButton);
				AppCmMovieView.this.removeView(endCard.imageView);
				endCard = null;
			}
		}
		
		private void prepareVideo() {
			// Does nothing when a player already exists, so the reload button and repeated starts
			// reuse the prepared player.
			if (mediaPlayer == null) {
				Log.d("AppCmMovieView", "prepareVideo");
				mediaPlayer = new MediaPlayer();
				mediaPlayer.reset();
				try {
					mediaPlayer.setDataSource(AppCmMovieView.this.getContext(), Uri.parse(data.path)); // 動画をセット
				} catch (IOException e) {
					e.printStackTrace();
					// On a bad source the player is freed and the spinner removed, which leaves
					// the view without video.
					mediaPlayer.release();
					mediaPlayer = null;
					AppCmMovieView.this.hideProgressBar();
					return;
				}

				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
					public void onPrepared(MediaPlayer mediaPlayer) {
						mediaPlayerPrepared = true;
						startMovie(mediaPlayer);
					}
				});
				
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener(){
					public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
						// 動画再生時のエラー
						Log.e("AppCmMovieView", "Error while loading movie @filename: (" + what + "," + extra + ")");
						// This resolves to this renderer's release, which posts a close event,
						// removes every child view and frees the player.
						release();
						return false;
					}
				});
				
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					public void onCompletion(MediaPlayer mediaPlayer) {
						// The finished pass is added before the end card appears, so later click
						// or close reports include it.
						duration += mediaPlayer.getCurrentPosition();
						showEndCard();
					}
				});
			
				// Applies the checkbox volume, which is 0 until the user unmutes.
				mediaPlayer.setVolume(volume, volume);
				mediaPlayer.setLooping(false);
				mediaPlayer.prepareAsync(); // prepare async to not block main thread
			}
		}

		@Override
		public void release() {
			innerState = State.RELEASED;
			Log.d("AppCmMovieView", "release");

			int currentPosition = 0;
			if (mediaPlayer != null) currentPosition = mediaPlayer.getCurrentPosition();
			// The close report is sent before the player is freed, while its position can still be
			// read.
			adLoader.postMovieEndAsync("close", duration + currentPosition, data.ad_id, "other", "feed");

			AppCmMovieView.this.removeAllViews();
			// removeAllViews already detached the spinner; clearing the field lets showProgressBar
			// add a fresh one later.
			AppCmMovieView.this.mProgressBar = null;
			textureView = null;
			releaseMediaPlayer();
			releaseEndCard();
			// This runs after releaseMediaPlayer, so removing a leftover menu does not restart
			// playback.
			releaseRelated();
		}

		private void releaseMediaPlayer() {
			innerPlaybackState = PlaybackState.STOPPED;
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.setDisplay(null);
				mediaPlayer.release();
				mediaPlayer = null;
			}
			mediaPlayerPrepared = false;
		}

		private void startMovie(MediaPlayer mediaPlayer) {
			// Called both by onPrepared and by the reload button. After completion the player
			// stays prepared, so a reload restarts it here from the beginning.
			if (mediaPlayer != null && mediaPlayerPrepared){
				Log.d(TAG, "startMovie");
				if (this.surfaceTexture != null) {
					mediaPlayer.setSurface(new Surface(surfaceTexture));
				}
				AppCmMovieView.this.hideProgressBar();
				mediaPlayer.start();
			}
		}
		
		private void showEndCard() {
			// The endCard guard stops completion and start from stacking two cards.
			if (endCard == null) {
				isEndCardShowing = true;
				//画像
				ImageView imageView = new ImageView(AppCmMovieView.this.getContext());
				adLoader.getImageAsync(data.image, imageView);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
				AppCmMovieView.this.addView(imageView, lp);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Util.openBrowser(AppCmMovieView.this.getContext(), data.url);
						// The click is reported with duration alone, since the movie has already
						// finished.
						adLoader.postMovieEndAsync("click", duration, data.ad_id, "other", "feed");
					}
				});

				// Reload button
				ImageButton reloadButton = new ImageButton(AppCmMovieView.this.getContext());
				FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				lp2.gravity = Gravity.LEFT|Gravity.TOP;
				lp2.leftMargin = Util.dpToPx(4, AppCmMovieView.this.getContext());
				lp2.topMargin = Util.dpToPx(4, AppCmMovieView.this.getContext());
				reloadButton.setLayoutParams(lp2);
				reloadButton.setBackgroundResource(R.drawable.com_norbelor_appcm_button_reload);
				reloadButton.setAdjustViewBounds(true);
				reloadButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Clears the flag and removes the card first, so the next completion can
						// show a new card.
						isEndCardShowing = false;
						releaseEndCard();
						prepareVideo();
						startMovie(mediaPlayer);
					}
				});
				// Added after the image so the button is drawn above it.
				AppCmMovieView.this.addView(reloadButton);

				endCard = new EndCard(imageView, reloadButton);
			}
		}

		/**
		 * Pairs the two end-card views so that releaseEndCard can remove both.
		 */
		private class EndCard {
			final ImageView imageView;
			final ImageButton imageButton;

			EndCard(ImageView imageView, ImageButton imageButton) {
				this.imageView = imageView;
				this.imageButton = imageButton;
			}
		}
		
	}

	/**
	 * Shows the ad as a web page loaded from its URL. start and stop have no effect, and release
	 * removes and destroys the WebView.
	 */
	private class AppCmWebViewImpl implements AppCmImpl {
		private final WebViewData loadData;
		private WebView webView;
		
		AppCmWebViewImpl(WebViewData loadData) {
			this.loadData = loadData;
		}

		@Override
		public void init() {
			webView = new WebView(getContext());
			Util.configWebViewForAd(webView);
			addView(webView);
			webView.loadUrl(loadData.url);
		}

		@Override
		public void start() {
			//なにもしない
		}

		@Override
		public void stop() {
			//なにもしない
		}

		@Override
		public void release() {
			if (webView != null) {
				removeView(webView);
				webView.destroy();
				webView = null;
			}
		}
	}
	/**
	 * INITIALIZING while an ad request is pending, INITIALIZED once its result has been applied
	 * (success or failure), RELEASED before the first load and after stop.
	 */
	private enum State {
		INITIALIZING,
		INITIALIZED,
		RELEASED
	}
	
	private enum PlaybackState {
		STARTED,
		STOPPED
	}
	
	/**
	 * initImpl calls init and then start; the outer stop calls stop and then release.
	 */
	private interface AppCmImpl {
		void init();
		void start();
		void stop();
		void release();
	}
}
