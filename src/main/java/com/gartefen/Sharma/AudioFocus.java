package com.gartefen.Sharma;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks AudioManager for the audio focus on behalf of one listener, which hears of later changes.
 */
class AudioFocus {

	private final AudioManager audioManager;
	private final AudioManager.OnAudioFocusChangeListener listener;

	AudioFocus(Context context, AudioManager.OnAudioFocusChangeListener listener) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		this.listener = listener;
	}

	/**
	 * True when the focus for streamType is granted.
	 */
	boolean requestAudioFocus(int streamType) {
		return audioManager.requestAudioFocus(listener, streamType,
				AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	void abandonAudioFocus() {
		audioManager.abandonAudioFocus(listener);
	}
}
