/*
 * Plays the video at the intent's data URI in a VideoView filling a FrameLayout, with a
 * MediaController for the playback controls. Playback starts on each resume and pauses on each
 * pause. Completion without looping, any player error and the back key all end in
 * finishWithResult, which stops playback and returns RESULT_OK carrying the caller's "after" and
 * "external" extras.
 */
package com.lanretix.ar.satch.satchviewer;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * 動画(mp4)を全画面で再生する
 * extra: loop(繰り返し再生), after(再生後に開くURL), external(afterを外部ブラウザで開く)
 * 再生が終わるか戻るキーで、after と external を結果に入れて終了する。
 */
public class SatchVideoActivity extends Activity
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	private VideoView mVideoView;
	/**
	 * Read once in onCreate, applied to the player in onPrepared and checked again in
	 * onCompletion.
	 */
	private boolean isLoop;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		isLoop = getIntent().getBooleanExtra("loop", false);

		FrameLayout layout = new FrameLayout(this);
		mVideoView = new VideoView(this);
		layout.addView(mVideoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		setContentView(layout);

		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setOnPreparedListener(this);
		mVideoView.setOnCompletionListener(this);
		mVideoView.setOnErrorListener(this);
		mVideoView.setVideoURI(getIntent().getData());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mVideoView.start();
	}

	@Override
	protected void onPause()
	{
		mVideoView.pause();
		super.onPause();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Looping is set on the MediaPlayer that VideoView passes in once the video is prepared.
		mp.setLooping(isLoop);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		if (!isLoop) {
			finishWithResult();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		Toast.makeText(this, R.string.main_error_movie_player, Toast.LENGTH_LONG).show();
		finishWithResult();
		// Returning true marks the error as handled, so the player does not also call onCompletion
		// and finishWithResult does not run a second time.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finishWithResult();
			// The key is consumed, so the default back handling cannot finish the activity without
			// setting the result.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void finishWithResult()
	{
		mVideoView.stopPlayback();
		Intent result = new Intent();
		result.putExtra("after", getIntent().getStringExtra("after"));
		result.putExtra("external", getIntent().getBooleanExtra("external", false));
		setResult(RESULT_OK, result);
		finish();
	}
}
