package com.gartefen.Sharma;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One MediaPlayer and the state it is in, so that it is only asked what that state allows. It
 * starts playing as soon as it is prepared, then tells the service.
 */
class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	private enum State {
		Idle, Preparing, Started, Paused, Completed
	}

	private final MediaPlayer player = new MediaPlayer();
	private final AudioService service;
	private State state = State.Idle;
	/**
	 * Where playback starts once prepared, in ms.
	 */
	private int startPosition;

	AudioPlayer(AudioService service) {
		this.service = service;
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
	}

	boolean canPerform(PlayerCommand command) {
		switch (command) {
		case START:
			return state == State.Paused || state == State.Completed;
		case PAUSE:
			return state == State.Started;
		default:
			return state == State.Started || state == State.Paused || state == State.Completed;
		}
	}

	/**
	 * Prepares a path or URL, or the asset afd when it is not null, to play from startAt ms.
	 */
	void prepare(String source, AssetFileDescriptor afd, int startAt) throws IOException {
		stop();
		if (afd != null) {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
		} else {
			player.setDataSource(source);
		}
		startPosition = startAt;
		player.prepareAsync();
		state = State.Preparing;
	}

	void start() {
		player.start();
		state = State.Started;
	}

	void pause() {
		player.pause();
		state = State.Paused;
	}

	/**
	 * Seeks now when prepared, else moves the start point.
	 */
	void seekTo(int position) {
		if (canPerform(PlayerCommand.SEEK_TO))
			player.seekTo(position);
		else
			startPosition = position;
	}

	int getCurrentPosition() {
		return canPerform(PlayerCommand.SEEK_TO) ? player.getCurrentPosition() : 0;
	}

	int getDuration() {
		return canPerform(PlayerCommand.SEEK_TO) ? player.getDuration() : 0;
	}

	/**
	 * Back to idle, from any state.
	 */
	void stop() {
		player.reset();
		state = State.Idle;
	}

	void release() {
		player.release();
		state = State.Idle;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (startPosition > 0)
			player.seekTo(startPosition);
		start();
		service.onPrepared(mp);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		state = State.Completed;
		service.onCompletion(mp);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		stop();
		return service.onError(mp, what, extra);
	}
}
