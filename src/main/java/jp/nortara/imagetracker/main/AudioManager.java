/*
 * Drives Android MediaPlayer instances for the native engine. initialzie registers each handler
 * under a callback id and creates the player list, so it must run before any handler. create
 * prepares and stores a named player from a file under the resource path, and the other handlers
 * find players by name, change them and report the new state through changeStatus.
 */
package jp.nortara.imagetracker.main;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.Vector;

public class AudioManager {
	/**
	 * Holds the players added by create. Names are not checked for duplicates, so every handler
	 * acts on all players that share a name.
	 */
	private Vector<AudioPlayer> mAudioPlayers;

	void initialzie() {
		GamePlayEngine.registerCommunicationCallback("luaAudioPlayerCreate", this, "create");
		GamePlayEngine.registerCommunicationCallback("luaAudioPlayerPlay", this, "play");
		GamePlayEngine.registerCommunicationCallback("luaAudioPlayerPause", this, "pause");
		GamePlayEngine.registerCommunicationCallback("luaAudioPlayerStop", this, "stop");
		GamePlayEngine.registerCommunicationCallback("luaAudioPlayerReset", this, "reset");
		GamePlayEngine.registerCommunicationCallback("luaAudioPlayerSetLooping", this, "setLooping");

		mAudioPlayers = new Vector<AudioPlayer>();
	}

	class AudioPlayer {
		String mName;
		MediaPlayer mPlayer;
		String mPath;
	}

	void create(String args[]) {
		String url = args[0];
		String name = args[1];
		AudioPlayer player = new AudioPlayer();
		player.mPlayer = new MediaPlayer();
		player.mName = new String();

		// The player is kept only if prepare succeeds. Any listed exception leaves it out of the
		// list, and the finally block then releases it.
		try {
			String fullPath = GamePlayEngine.getResourcePath();
			fullPath += "/" + url;
			player.mPlayer.setDataSource(fullPath);
			player.mPath = fullPath;
			player.mPlayer.prepare();
			player.mName = name;
			mAudioPlayers.addElement(player);
			GamePlayEngine.addAudioPlayerInfo(name);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (!mAudioPlayers.contains(player)) {
				player.mPlayer.release();
			}
		}
	}

	void play(String args[]) {
		String name = args[0];
		for (int i = 0; i < mAudioPlayers.size(); i++) {
			if (mAudioPlayers.elementAt(i).mName.equals(name)) {
				MediaPlayer player = mAudioPlayers.elementAt(i).mPlayer;
				// A player that is already playing restarts from the beginning instead of calling
				// start again.
				if (player.isPlaying()) {
					player.seekTo(0);
				} else {
					player.start();
				}
				boolean isLooping = player.isLooping();
				changeStatus(name, 0x01, isLooping);
			}
		}
	}

	void pause(String args[]) {
		String name = args[0];
		for (int i = 0; i < mAudioPlayers.size(); i++) {
			if (mAudioPlayers.elementAt(i).mName.equals(name)) {
				mAudioPlayers.elementAt(i).mPlayer.pause();
				boolean isLooping = mAudioPlayers.elementAt(i).mPlayer
						.isLooping();
				changeStatus(name, 0x02, isLooping);
			}
		}
	}

	void stop(String args[]) {
		String name = args[0];
		for (int i = 0; i < mAudioPlayers.size(); i++) {
			if (mAudioPlayers.elementAt(i).mName.equals(name)) {
				mAudioPlayers.elementAt(i).mPlayer.stop();
				// A stopped MediaPlayer must be prepared again before it can start. The data
				// source is still set, so only prepare runs.
				prepareAgain(mAudioPlayers.elementAt(i), false);
				boolean isLooping = mAudioPlayers.elementAt(i).mPlayer
						.isLooping();
				changeStatus(name, 0x04, isLooping);
			}
		}
	}

	void reset(String args[]) {
		String name = args[0];
		for (int i = 0; i < mAudioPlayers.size(); i++) {
			if (mAudioPlayers.elementAt(i).mName.equals(name)) {
				mAudioPlayers.elementAt(i).mPlayer.reset();
				// reset returns the player to the idle state, which drops its data source, so the
				// stored path is set again before prepare.
				prepareAgain(mAudioPlayers.elementAt(i), true);
				// Looping is reported as off here, whatever the player's setting.
				changeStatus(name, 0x08, false);
			}
		}
	}

	void setLooping(String args[]) {
		String name = args[0];
		// Boolean.valueOf yields true only for "true" in any letter case. Any other text, such as
		// "1", turns looping off.
		boolean isLooping = Boolean.valueOf(args[1]);
		for (int i = 0; i < mAudioPlayers.size(); i++) {
			if (mAudioPlayers.elementAt(i).mName.equals(name)) {
				mAudioPlayers.elementAt(i).mPlayer.setLooping(isLooping);
				// Status -1 reports a looping change without a playback state.
				changeStatus(name, -1, isLooping);
			}
		}
	}

	private void prepareAgain(AudioPlayer player, boolean setSource) {
		try {
			if (setSource) {
				player.mPlayer.setDataSource(player.mPath);
			}
			player.mPlayer.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The status codes sent are 0x01 for play, 0x02 for pause, 0x04 for stop, 0x08 for reset and
	 * -1 for a looping change. The looping flag is sent as 1 or 0.
	 */
	void changeStatus(String name, int status, boolean isLooping) {
		if (isLooping) {
			GamePlayEngine.changeAudioPlayerInfo(name, status, 1);
		} else {
			GamePlayEngine.changeAudioPlayerInfo(name, status, 0);
		}
	}

}
