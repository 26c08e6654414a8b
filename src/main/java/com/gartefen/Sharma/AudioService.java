package com.gartefen.Sharma;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the items of a playlist, or a single URL, with MediaPlayer. Driven by the
 * com.gartefen.Sharma.audio.action.* intents and by the screens that bind it; it reports its state,
 * position, track and errors by broadcast, and its title and state in a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		AudioManager.OnAudioFocusChangeListener {

	private static final String ACTION = "com.gartefen.Sharma.audio.action.";
	private static final String EXTRA = "com.gartefen.Sharma.extra.";
	private static final String BROADCAST = "com.gartefen.Sharma.broadcast.";

	PlaybackState _playbackState = PlaybackState.Stopped;
	AudioPlayer _audioPlayer;
	FocusState _focusState = FocusState.NoFocus;
	AudioFocus _audioFocus;

	private Playlist playlist;
	/**
	 * The item in the player: one of the playlist, or a URL's.
	 */
	private AudioItem currentItem;
	/**
	 * True while the item plays from its remote uri rather than a local or cached file.
	 */
	private boolean streaming;
	/**
	 * The PLAYER_TYPE last sent to this service; the broadcasts echo it.
	 */
	private int playerType;
	/**
	 * While false (after a URL) a finished item does not move the playlist on.
	 */
	private boolean playlistActive = true;
	/**
	 * While true a regained audio focus does not resume playback by itself.
	 */
	private boolean manualControl;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable positionTask = this::broadcastPosition;

	int getNotificationId() {
		return 2;
	}

	int getServiceType() {
		return playerType;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getSkipAction() {
		return ACTION + "SKIP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getRewindAction() {
		return ACTION + "REWIND";
	}

	/**
	 * Hooks for subclasses: a source started at 0, or at position ms; paused, resumed, stopped,
	 * completed.
	 */
	protected void onSourceChanged(String source) {
	}

	protected void onSourceChangedAtPosition(String source, long position) {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackResumed() {
	}

	protected void onPlaybackStopped() {
	}

	protected void onPlaybackCompleted() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_audioPlayer = new AudioPlayer(this);
		_audioFocus = new AudioFocus(this, this);
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(positionTask);
		_audioPlayer.release();
		_audioFocus.abandonAudioFocus();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (intent != null)
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			final String action = intent.getAction();
			if (getPlayAction().equals(action))
				playFromIntent(intent);
			else if (getPauseAction().equals(action))
				pause(true);
			else if (getSkipAction().equals(action))
				skip();
			else if (getPreviousAction().equals(action))
				previous();
			else if (getStopAction().equals(action))
				stop();
			else if (getRewindAction().equals(action))
				rewind();
			else if ((ACTION + "URL").equals(action))
				playUrl(intent);
			else if ((ACTION + "PAUSE_IF_PLAYING").equals(action))
				pauseIfPlaying();
			else if ((ACTION + "PLAY_IF_PAUSED").equals(action))
				playIfPaused(intent);
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays the TRACK_INDEX item (else the current one) from SEEK_TO ms; the item already in the
	 * player is resumed instead, and so is a paused item (a URL sound too) when no TRACK_INDEX is named.
	 */
	void playFromIntent(Intent intent) {
		if (isPaused() && !intent.hasExtra(EXTRA + "TRACK_INDEX"))
			resume();
		else if (playlist != null) {
			int index = Math.max(0, intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
			if (isPrepared() && AudioItem.isSameItem(playlist.getItemAt(index), currentItem))
				resume();
			else
				playTrack(index, intent.getIntExtra(EXTRA + "SEEK_TO", 0));
		}
	}

	/**
	 * Plays the intent's data uri on its own, outside the playlist.
	 */
	void playUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			playlistActive = false;
			playItem(new AudioItem(url, url, null, url.startsWith("http")
					? AudioItem.SourceType.REMOTE : AudioItem.SourceType.FILE), 0);
		}
	}

	void playIfPaused(Intent intent) {
		if (isPaused())
			playFromIntent(intent);
	}

	void pauseIfPlaying() {
		if (isPlaying())
			pause(true);
	}

	/**
	 * Pauses a started player; a pause by the user (giveUpFocus) also hands the audio focus back.
	 */
	void pause(boolean giveUpFocus) {
		if (_audioPlayer.canPerform(PlayerCommand.PAUSE)) {
			_audioPlayer.pause();
			setPlaybackState(PlaybackState.Paused);
			updateNotification(getCurrentTitle() + " (" + getString(R.string.status_paused) + ")");
			onPlaybackPaused();
		}
		if (giveUpFocus)
			releaseFocus();
	}

	private void resume() {
		requestFocus();
		if (_focusState == FocusState.Focused && _audioPlayer.canPerform(PlayerCommand.START)) {
			_audioPlayer.start();
			setPlaybackState(PlaybackState.Playing);
			updateNotification(getCurrentTitle() + " ("
					+ getString(R.string.audio_notification_playing) + ")");
			onPlaybackResumed();
		}
	}

	void skip() {
		if (playlist != null && playlist.moveToNext(AdvanceMode.MANUAL))
			playTrack(playlist.getCurrentIndex(), 0);
	}

	private void previous() {
		if (playlist != null && playlist.moveToPrevious())
			playTrack(playlist.getCurrentIndex(), 0);
	}

	void rewind() {
		seekTo(0);
	}

	void stop() {
		_audioPlayer.stop();
		releaseFocus();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
		setPlaybackState(PlaybackState.Stopped);
		onPlaybackStopped();
	}

	/**
	 * Empties the player, so that the next PLAY loads its item afresh.
	 */
	public void reset() {
		_audioPlayer.stop();
		if (_playbackState != PlaybackState.Stopped)
			setPlaybackState(PlaybackState.Stopped);
	}

	public void seekTo(int position) {
		_audioPlayer.seekTo(position);
	}

	/**
	 * Makes item index of the playlist current, tells the screens, and plays it from position ms.
	 */
	private void playTrack(int index, int position) {
		AudioItem item = playlist.getItemAt(index);
		if (item != null) {
			boolean changed = !AudioItem.isSameItem(item, currentItem);
			playlist.setCurrentIndex(index);
			playlistActive = true;
			if (changed)
				broadcast(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
			playItem(item, position);
		}
	}

	/**
	 * Prepares the item with the focus held: its cached file when the cache holds one, an asset
	 * from the playlist's folder, else its uri. A source that cannot be opened is an error.
	 */
	private void playItem(AudioItem item, int position) {
		requestFocus();
		if (_focusState != FocusState.Focused)
			return;
		currentItem = item;
		String uri = item.getUri();
		File cached = new File(new AudioCacheMap().getTargetPath(uri));
		streaming = false;
		try {
			if (cached.exists()) {
				_audioPlayer.prepare(cached.getPath(), null, position);
			} else if (item.isAsset()) {
				String folder = playlist != null ? playlist.getFolder() : null;
				String path = folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
				_audioPlayer.prepare(null, getAssets().openFd(path), position);
			} else {
				streaming = item.isRemote();
				_audioPlayer.prepare(uri, null, position);
			}
			setPlaybackState(PlaybackState.Preparing);
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * The player has started: playing state, notification and listeners.
	 */
	@Override
	public void onPrepared(MediaPlayer player) {
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getCurrentTitle() + " ("
				+ getString(R.string.audio_notification_playing) + ")");
		notifyPlaybackStarted();
	}

	/**
	 * Moves on by the playlist's repeat mode (ONE_TRACK replays, ALL_TRACKS wraps), else stops.
	 */
	@Override
	public void onCompletion(MediaPlayer player) {
		onPlaybackCompleted();
		if (playlistActive && playlist != null && playlist.moveToNext(AdvanceMode.AUTOMATIC))
			playTrack(playlist.getCurrentIndex(), 0);
		else
			stop();
	}

	/**
	 * Stops and sends ERROR with a message naming the item.
	 */
	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		stop();
		broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
				getString(R.string.error_unable_to_play, getCurrentTitle())));
		return true;
	}

	/**
	 * A lost focus pauses playback; a regained one resumes it unless the user took manual control.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			_focusState = FocusState.Focused;
			if (isPaused() && !manualControl)
				resume();
		} else {
			_focusState = FocusState.NoFocus;
			if (isPlaying())
				pause(false);
		}
	}

	void requestFocus() {
		if (_audioFocus.requestAudioFocus(AudioManager.STREAM_MUSIC))
			_focusState = FocusState.Focused;
	}

	private void releaseFocus() {
		_audioFocus.abandonAudioFocus();
		_focusState = FocusState.NoFocus;
	}

	/**
	 * Sets and broadcasts the state; positions are broadcast each second while Playing.
	 */
	void setPlaybackState(PlaybackState state) {
		_playbackState = state;
		if (playlist != null)
			playlist.setPlaybackState(state);
		handler.removeCallbacks(positionTask);
		if (state == PlaybackState.Playing)
			handler.postDelayed(positionTask, 1000L);
		broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", getServiceType())
				.putExtra(EXTRA + "CURRENT_ITEM", currentItem));
	}

	private void broadcastPosition() {
		if (currentItem != null)
			broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "FILE", currentItem.getUri())
					.putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition()));
		handler.postDelayed(positionTask, 1000L);
	}

	/**
	 * Tells the subclass which source started and where, and the screens that the text changed.
	 */
	void notifyPlaybackStarted() {
		int position = getCurrentPosition();
		if (position > 0)
			onSourceChangedAtPosition(currentItem.getUri(), position);
		else
			onSourceChanged(currentItem.getUri());
		broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
	}

	void updateNotification(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel("playback",
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, "playback");
		} else {
			builder = new Notification.Builder(this);
		}
		manager.notify(getNotificationId(), builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name)).setContentText(text).build());
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	/**
	 * The item's title, its uri when it has none, or "no track".
	 */
	String getCurrentTitle() {
		AudioItem item = getCurrentItem();
		if (item == null)
			return getString(R.string.no_track);
		String title = item.getTitle();
		return title != null && title.length() > 0 ? title : item.getUri();
	}

	public String getNowPlayingText() {
		return isActive() ? getCurrentTitle() : getString(R.string.no_track);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Gives the playlist the player's state, so its rows show it.
	 */
	public void updatePlaylist() {
		if (playlist != null)
			playlist.setPlaybackState(_playbackState);
	}

	public void setPlaylistActive(boolean active) {
		playlistActive = active;
	}

	public void setManualControl(boolean manual) {
		manualControl = manual;
	}

	public void setRepeatMode(RepeatMode mode) {
		if (playlist != null)
			playlist.setRepeatMode(mode);
	}

	public ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.getShuffleMode() : ShuffleMode.SEQUENTIAL;
	}

	/**
	 * The item in the player, else the playlist's current one.
	 */
	public AudioItem getCurrentItem() {
		if (currentItem != null)
			return currentItem;
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	public int getTrackIndex() {
		return playlist != null ? playlist.getCurrentIndex() : -1;
	}

	public PlaybackState getPlaybackState() {
		return _playbackState;
	}

	public int getCurrentPosition() {
		return _audioPlayer.getCurrentPosition();
	}

	public int getDuration() {
		return _audioPlayer.getDuration();
	}

	public boolean isPlaying() {
		return _playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return _playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return _playbackState == PlaybackState.Stopped;
	}

	public boolean isActive() {
		return _playbackState != PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return _audioPlayer.canPerform(PlayerCommand.SEEK_TO);
	}

	public boolean isStreaming() {
		return isActive() && streaming;
	}

	public boolean isPlayingLocal() {
		return isActive() && !streaming;
	}
}
