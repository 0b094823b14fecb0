/*
 * Shares one MediaPlayer created lazily on the first getInstance call; playTrack resets it to the
 * idle state.
 */
package com.calmemex.toymail.controller;

import android.media.MediaPlayer;

public class ToyMailMediaPlayer extends MediaPlayer {

	private static ToyMailMediaPlayer instance = null;

	public static ToyMailMediaPlayer getInstance() {

		if (instance == null) {
			instance = new ToyMailMediaPlayer();
		}
		return instance;
	}

	public void playTrack(String track) {

		reset();
	}
}
