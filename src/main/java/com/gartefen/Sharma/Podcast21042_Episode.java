/*
 * Shows one episode of the shared playlist and lets the user play, pause, stream, download, cancel
 * or delete it. onStart loads the playlist, renders the track through showTrack, binds the audio
 * and cache services and registers three broadcast receivers. onStop saves the cache, unbinds,
 * sets audioService and audioCache back to null and unregisters the receivers, so most methods
 * test both service fields before use. Service broadcasts feed onPlaybackStateChanged and the seek
 * bar, while menu and button actions go through startPlayback or service intents.
 */
package com.gartefen.Sharma;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.Date;

public class Podcast21042_Episode extends SherlockActivity {

	/**
	 * While false, the two download entries stay out of the context menu. onPrepareOptionsMenu
	 * also hides the download, cancel and delete options, even after updateMenuItems has shown
	 * them.
	 */
	private static boolean downloadEnabled;
	private static ThemeHelper helper;

	static {
		downloadEnabled = false;
		helper = new ThemeHelper();
	}

	/**
	 * Null until the cache service is bound and again after onStop, so every use has a fallback or
	 * a null check.
	 */
	AudioCacheService audioCache;
	/**
	 * Taken from Podcast21042_PlaylistManager in onStart or onNewIntent; currentTrack indexes into
	 * it.
	 */
	Playlist playlist;
	private EpisodeAudioServiceReceiver audioServiceReceiver;
	private EpisodeFileDownloaderReceiver fileDownloaderReceiver;
	private EpisodeAudioCacheServiceReceiver cacheReceiver;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	ProgressBar downloadProgress;
	SeekBar seekBar;
	TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	boolean cacheBound;
	/**
	 * Set when bindService is issued, so onStart does not bind a second time before the connection
	 * arrives. onStop unbinds when either this flag or cacheBound is set.
	 */
	private boolean cacheConnecting;
	AudioService audioService;
	boolean serviceBound;
	private boolean serviceConnecting;
	int feedIndex;
	/**
	 * -1 means no track is shown. It is saved under "Track" and read back in onCreate.
	 */
	int currentTrack;
	boolean loaded;
	private boolean hasShareMenu;
	/**
	 * Starts as STREAM and is replaced from the preferences on every onStart. The play entry of
	 * the context menu uses it.
	 */
	PlayMode playMode;
	/**
	 * The no-argument Handler attaches to the looper of the thread that constructs the activity.
	 */
	final Handler handler;
	private PlayClickListener playClick;
	private PauseClickListener pauseClick;
	private ServiceConnection audioConnection;
	private ServiceConnection cacheConnection;
	private ProgressTimer progressTimer;
	/**
	 * Posted on the seek bar one second after refreshPlaybackUi finds the current track playing.
	 */
	Runnable progressUpdater;

	public Podcast21042_Episode() {
		feedIndex = -1;
		currentTrack = -1;
		hasShareMenu = false;
		playMode = PlayMode.STREAM;
		handler = new Handler();
		playClick = new PlayClickListener(this);
		pauseClick = new PauseClickListener(this);
		audioConnection = new AudioServiceConnection(this);
		cacheConnection = new CacheServiceConnection(this);
		progressTimer = new ProgressTimer(new TimerCallback(this));
		progressUpdater = new ProgressRunnable(this);
	}

	/**
	 * Looks up the view once and caches it. onStop clears the cache, so the view is found again
	 * after a restart.
	 */
	final SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		return seekBar;
	}

	/**
	 * The cache's status wins unless it is NONE or the cache is unbound. For example, a DOWNLOADED
	 * item with fallback PLAYING yields DOWNLOADED, while an unknown item yields PLAYING.
	 */
	final CacheStatus resolveStatus(String uri, CacheStatus fallback) {
		CacheStatus status = audioCache != null ? audioCache
				.getStatus(uri) : CacheStatus.NONE;
		if (status == CacheStatus.NONE)
			status = fallback;
		return status;
	}

	/**
	 * Renders item i. Text views, status, saved position, duration and menus are filled first,
	 * then the buttons and status are synced with the service's state. If the playlist is missing
	 * or has no item at i, nothing changes, not even currentTrack.
	 */
	void showTrack(int i) {
		AudioItem audioItem;
		if ((playlist != null) && ((audioItem = playlist.getItemAt(i)) != null)) {
			currentTrack = i;
			String title = audioItem.getTitle();
			String description = audioItem.getDescription();

			String dateText;
			if (audioItem.getDate() != null && audioItem.getDate().length() > 0) {

				Date date = DateParser.parse(audioItem.getDate());
				Date now = new Date();

				// Shows a relative span at minute resolution, such as "5 min. ago". A date that
				// DateParser cannot read is shown as its raw text.
				if (date != null)
					dateText = DateUtils
							.getRelativeTimeSpanString(date.getTime(),
									now.getTime(), 60 * 1000L,
									DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
							.toString();
				else
					dateText = audioItem.getDate();
			} else
				dateText = "";
			TextView titleView = (TextView) findViewById(R.id.title_text);
			if (titleView != null)
				titleView.setText(title);
			TextView trackTitleView = (TextView) findViewById(R.id.track_text);
			String trackText;
			if (currentTrack != -1 && playlist != null) {
				// Passes a one-based position. Index 2 in a five-item playlist gives the arguments
				// 3 and 5.
				trackText = getString(R.string.x_of_y, Integer.valueOf(currentTrack + 1),
						Integer.valueOf(playlist.size()));
				if (trackTitleView != null) {
					trackTitleView.setText(trackText);
					trackTitleView.setVisibility(View.VISIBLE);
				}
			} else if (trackTitleView != null)
				trackTitleView.setVisibility(View.GONE);
			TextView tv = (TextView) findViewById(R.id.date_text);
			if (dateText != null && dateText.length() > 0) {
				if (tv != null) {
					tv.setText(dateText);
					tv.setVisibility(View.VISIBLE);
				}
			} else if (tv != null)
				tv.setVisibility(View.GONE);
			TextView descView = (TextView) findViewById(R.id.description_text);
			if (descView != null) {
				if (description != null)
					descView.setText(description);
				else
					descView.setText(getString(R.string.no_description));
			}
			TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
			View divider = findViewById(R.id.artist_line);
			TextView artistText = (TextView) findViewById(R.id.artist_text);
			if ("".length() > 0) {
				if (artistLabel != null)
					artistLabel.setVisibility(View.VISIBLE);
				if (divider != null)
					divider.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText("");
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistLabel != null)
					artistLabel.setVisibility(View.GONE);
				if (divider != null)
					divider.setVisibility(View.GONE);
				if (artistText != null)
					artistText.setVisibility(View.GONE);
			}
			updateStatusFor(audioItem.getUri());
			updateProgressFor(audioItem.getUri());
			// The duration is in seconds and the seek bar works in milliseconds, so 90 gives a max
			// of 90000. A zero or negative duration leaves the previous max and total time in
			// place.
			if (audioItem.getDuration() > 0) {
				setTotalTime(TimeFormat.formatSeconds(audioItem.getDuration()));
				if (getSeekBar() != null)
					seekBar.setMax(1000 * audioItem.getDuration());
			}
			updateGotoTrackMenu();
			updateMenuItems();
			// This is the same per-state handling as onPlaybackStateChanged, applied to the
			// service's present state. Keep the two in step when changing either.
			if (audioService != null) {
				setPlayButtonsVisible(audioService.isPlaying());
				PlaybackState playbackstate = audioService.getPlaybackState();
				if (playbackstate == PlaybackState.Playing) {
					refreshPlaybackUi();
					stopTimer();
					setStatusText(resolveStatus(getCurrentUri(),
							CacheStatus.PLAYING));
				} else if (playbackstate == PlaybackState.Paused) {
					startTimer();
					setStatusText(CacheStatus.PAUSED);
				} else if (playbackstate == PlaybackState.Stopped) {
					resetSeekBar();
					stopTimer();
					setStatusText(resolveStatus(getCurrentUri(),
							CacheStatus.STOPPED));
				} else if (playbackstate == PlaybackState.Preparing) {
					stopTimer();
					if (playlist != null) {
						AudioItem audioitem = playlist.getItemAt(currentTrack);
						if (audioitem != null && audioitem.isRemote()
								&& (audioCache == null || !audioCache.isCached(audioitem.getUri())))
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Starting the service keeps it running apart from this activity's binding. It binds only when
	 * not yet bound; when already bound, the screen is refreshed at once.
	 */
	void launchService(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceConnecting = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Skips ids that are already present, so repeated calls never add duplicate entries.
	 */
	private static void addMenuItem(ContextMenu contextmenu, int i, int j) {
		if (contextmenu.findItem(i) == null)
			contextmenu.add(0, i, 0, j);
	}

	// Shows the download progress bar while the download is incomplete.
	final void setDownloadProgress(int progress, int max) {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// For example, 40 of 100 shows the bar, while 100 of 100 hides it.
			downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Playing pulls position and duration from the service, and stopTimer also forces the
	 * current-time text visible. Paused starts the timer. Stopped zeroes the seek bar. Preparing
	 * shows "buffering" only for a remote item that the cache does not hold.
	 */
	final void onPlaybackStateChanged(PlaybackState playbackstate) {
		setPlayButtonsVisible(playbackstate == PlaybackState.Playing);
		if (playbackstate == PlaybackState.Playing) {
			refreshPlaybackUi();
			stopTimer();
			setStatusText(resolveStatus(getCurrentUri(), CacheStatus.PLAYING));
		} else if (playbackstate == PlaybackState.Paused) {
			startTimer();
			setStatusText(CacheStatus.PAUSED);
		} else if (playbackstate == PlaybackState.Stopped) {
			resetSeekBar();
			stopTimer();
			setStatusText(resolveStatus(getCurrentUri(), CacheStatus.STOPPED));
		} else if (playbackstate == PlaybackState.Preparing) {
			stopTimer();
			if (playlist != null) {
				AudioItem audioitem = playlist.getItemAt(currentTrack);
				if (audioitem != null && audioitem.isRemote()
						&& (audioCache == null || !audioCache.isCached(audioitem.getUri())))
					setStatusMessage(getString(R.string.buffering));
			}
		}
	}

	// Records the cache status of the item, with the playback position when one is known.
	final void storeStatus(String s, CacheStatus cachestatus) {
		if (s != null && audioCache != null && playlist != null) {
			int i;
			if (audioService != null)
				i = audioService.getCurrentPosition();
			else
				i = -1;
			// An unbound service gives -1, meaning no position is known. The status is then stored
			// without one.
			if (i != -1)
				audioCache.setItemStatusWithSize(s, i, cachestatus);
			else
				audioCache.setItemStatus(s, cachestatus);
		}
	}

	/**
	 * STOPPED and READY clear the text; every other status shows its own label.
	 */
	void setStatusText(CacheStatus cachestatus) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
			if (cachestatus == CacheStatus.STOPPED
					|| cachestatus == CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(cachestatus.getLabel(this));
	}

	/**
	 * Does nothing without a valid current index. A bound service gets this playlist and a reset
	 * before any PLAY intent. Local files and resources play directly. Remote items play from the
	 * cache when cached, stream in STREAM mode, and are otherwise queued for download. Live
	 * streams and items that are neither local nor remote are ignored.
	 */
	void startPlayback(PlayMode playmode) {
		if (playlist != null && playlist.isValidIndex(currentTrack)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.reset();
				audioService.setPlaylistActive(true);
			}
			AudioItem audioItem = playlist.getItemAt(currentTrack);
			if (audioItem != null) {
				Intent intent;
				if (audioItem.isLocalFile() || audioItem.isResource()) {
					intent = new Intent(
							"com.gartefen.Sharma.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.gartefen.Sharma.extra.TRACK_INDEX",
							currentTrack);
					intent.putExtra(
							"com.gartefen.Sharma.extra.PLAYER_TYPE", 2);
					// The seek bar position in milliseconds becomes the start point. It is also
					// stored in the cache, so the position survives for the next visit.
					int i = getSeekProgress();
					intent.putExtra("com.gartefen.Sharma.extra.SEEK_TO", i);
					if (audioCache != null)
						audioCache.setItemSize(audioItem.getUri(), i);
					setStatusText(CacheStatus.PLAYING);
					launchService(intent);
					return;
				}
				if (audioItem.isLiveStream() || !audioItem.isRemote()) {
					return;
				} else if (audioCache == null) {
					// Remote playback needs the cache to decide between cached and streamed, so
					// without the cache only a toast is shown.
					Toast.makeText(this, R.string.error_unable_to_access_cache,
							Toast.LENGTH_LONG).show();
					return;
				} else if (audioCache.isCached(audioItem.getUri())) {
					intent = new Intent(
							"com.gartefen.Sharma.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.gartefen.Sharma.extra.TRACK_INDEX",
							currentTrack);
					intent.putExtra(
							"com.gartefen.Sharma.extra.PLAYER_TYPE", 2);
					int j = getSeekProgress();
					intent.putExtra("com.gartefen.Sharma.extra.SEEK_TO", j);
					audioCache.setItemSize(audioItem.getUri(), j);
					// STREAMING is shown only when the service is already streaming this same URI;
					// otherwise the cached copy plays as PLAYING.
					if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
						setStatusText(CacheStatus.STREAMING);
					else
						setStatusText(CacheStatus.PLAYING);
					launchService(intent);
					return;
				} else {
					if (playmode == PlayMode.STREAM) {
						intent = new Intent(
								"com.gartefen.Sharma.audio.action.PLAY",
								null, getApplicationContext(),
								AudioService.class);
						intent.putExtra(
								"com.gartefen.Sharma.extra.TRACK_INDEX",
								currentTrack);
						intent.putExtra(
								"com.gartefen.Sharma.extra.PLAYER_TYPE", 2);
						int k = getSeekProgress();
						intent.putExtra("com.gartefen.Sharma.extra.SEEK_TO",
								k);
						audioCache.setItemSize(audioItem.getUri(), k);
						if (audioService != null && isCurrentUri(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal())
							setStatusText(CacheStatus.PLAYING);
						else
							setStatusText(CacheStatus.STREAMING);
						launchService(intent);
						return;
					}
					// Items already queued, downloading, downloaded or playing are not requested
					// again.
					if (!isDownloadable(audioItem.getUri())) {
						return;
					}
					String s = audioItem.getUri();
					if (s == null || s.length() <= 0) {
						return;
					}
					if (NetworkChecker.isStorageAvailable()) {
						audioCache.setItemSize(audioItem.getUri(), getSeekProgress());
						// This is the same call as the download-and-play menu entry. A refused
						// request shows a toast.
						if (!audioCache.download(s, false, true))
							Toast.makeText(
									this,
									R.string.error_unable_to_start_download,
									Toast.LENGTH_LONG)
									.show();
						else
							return;
					} else {
						Toast.makeText(
								this,
								R.string.error_external_storage_not_available,
								Toast.LENGTH_LONG).show();
						return;
					}
				}
			}

		}
	}

	/**
	 * true means playing. The pause button shows, the play button hides, and a click on the button
	 * area pauses; false does the reverse.
	 */
	void setPlayButtonsVisible(boolean flag) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			buttonsView.setOnClickListener(flag ? pauseClick : playClick);
		if (playButton != null)
			playButton.setVisibility(flag ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(flag ? View.VISIBLE : View.GONE);
	}

	/**
	 * False while the cache is unbound, and for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. Any
	 * other status, such as NONE, PAUSED or ERROR, allows a download.
	 */
	private boolean isDownloadable(String s) {
		boolean flag = false;
		if (audioCache != null) {
			CacheStatus cachestatus = audioCache.getStatus(s);
			if (cachestatus != CacheStatus.QUEUED
					&& cachestatus != CacheStatus.DOWNLOADING
					&& cachestatus != CacheStatus.DOWNLOADED
					&& cachestatus != CacheStatus.PLAYING)
				flag = true;
		}
		return flag;
	}

	/**
	 * Compares playlists only. It is true even when the service sits on another track or is
	 * paused.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean isQueuedOrDownloading(String s) {
		boolean flag = false;
		if (audioCache != null) {
			CacheStatus cachestatus = audioCache.getStatus(s);
			if (cachestatus == CacheStatus.QUEUED
					|| cachestatus == CacheStatus.DOWNLOADING)
				flag = true;
		}
		return flag;
	}

	final void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * Unlike isPlaylistPlaying, the service must also be on the track this screen shows.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrack;
	}

	/**
	 * Null and empty strings never match, so when no track is shown (current URI "") nothing
	 * counts as current.
	 */
	final boolean isCurrentUri(String s) {
		return s != null && s.length() > 0 && s.equals(getCurrentUri());
	}

	/**
	 * Uses the same test as isCurrentTrackActive. The cache is marked PAUSED before the PAUSE
	 * intent goes out, whether or not audio is playing.
	 */
	final void pauseIfPlaying() {
		boolean flag;
		if (audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrack)
			flag = true;
		else
			flag = false;
		if (flag) {
			if (audioCache != null)
				audioCache.setItemStatus(getCurrentUri(), CacheStatus.PAUSED);
			startService(new Intent(
					"com.gartefen.Sharma.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class));
		}
	}

	final void setStatusMessage(String s) {
		if (statusText == null)
			statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null){
			statusText.setText(s);
		}
	}

	/**
	 * 0 when the seek bar view is missing, so playback then starts from the beginning.
	 */
	private int getSeekProgress() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	final void updateStatusFor(String s) {
		if (audioCache != null)
			setStatusText(audioCache.getStatus(s));
	}

	/**
	 * Empty string when no playlist is loaded or no track is shown.
	 */
	final String getCurrentUri() {
		AudioItem audioItem = playlist != null ? playlist.getItemAt(currentTrack) : null;
		return audioItem != null ? audioItem.getUri() : "";
	}

	/**
	 * Only a positive saved position is applied; 0 leaves the seek bar as it was.
	 */
	final void updateProgressFor(String s) {
		if (audioCache != null) {
			int i = audioCache.getProgress(s);
			if (i > 0 && getSeekBar() != null) {
				seekBar.setProgress(i);
				setCurrentTime(TimeFormat.formatMillis(i));
			}
		}
	}

	/**
	 * Visible only when the service is bound and playing this playlist, a track is shown, and the
	 * playlist's current index differs from it. The menu is invalidated only on a real change.
	 */
	final void updateGotoTrackMenu() {
		if (gotoTrackItem != null) {
			boolean wasVisible = gotoTrackItem.isVisible();
			boolean visible = false;
			if (audioService != null && currentTrack != -1
					&& isPlaylistPlaying()) {
				boolean showsCurrent;
				if (playlist != null && playlist.getCurrentIndex() == currentTrack)
					showsCurrent = true;
				else
					showsCurrent = false;
				if (!showsCurrent)
					visible = true;
			}
			if (wasVisible != visible) {
				gotoTrackItem.setVisible(visible);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String s) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(s);
	}

	/**
	 * flag means remote and not cached. Download needs isDownloadable as well, and cancel needs
	 * DOWNLOADING. Each item is set only when its visibility differs. The menu is invalidated once
	 * at the end, if anything changed.
	 */
	final void updateMenuItems() {
		boolean flag;
		boolean changed;
		if (audioCache != null && playlist != null) {
			String s = getCurrentUri();
			AudioItem audioitem = playlist.getItemAt(currentTrack);
			if (audioitem != null && audioitem.isRemote() && !audioCache.isCached(s))
				flag = true;
			else
				flag = false;
			changed = false;
			if (downloadItem != null) {
				boolean wasVisible = downloadItem.isVisible();
				boolean visible;
				if (flag && isDownloadable(s)) {
					visible = true;
				} else {
					visible = false;
				}
				if (wasVisible != visible) {
					downloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean wasVisible = cancelDownloadItem.isVisible();
				boolean visible;
				// Only DOWNLOADING counts here, while onPrepareOptionsMenu also counts QUEUED.
				if (flag
						&& audioCache != null
						&& audioCache.getStatus(s) == CacheStatus.DOWNLOADING)
					visible = true;
				else
					visible = false;
				if (wasVisible != visible) {
					cancelDownloadItem.setVisible(visible);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean wasVisible = deleteItem.isVisible();
				boolean visible = false;
				if (flag && audioCache.isCached(getCurrentUri()))
					visible = true;
				if (wasVisible != visible) {
					deleteItem.setVisible(visible);
					changed = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				flag = true;
			} else {
				flag = false;
			}
			changed = flag;
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		if (changed)
			invalidateOptionsMenu();
	}

	final void setCurrentTime(String s) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(s);
	}

	/**
	 * Reuses the cached view when present and resets the time text even if no seek bar exists.
	 */
	final void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Always looks the seek bar up again instead of using getSeekBar. When the service is prepared
	 * on this track, max, position and total come from the service in milliseconds. Otherwise the
	 * position comes from the cache's saved progress. Each call attaches a new SeekListener and
	 * sets the buttons to playing only for this track.
	 */
	final void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean flag;
			if ((playlist != null && playlist.isSameAs(audioService.getPlaylist())) && audioService.getTrackIndex() == currentTrack)
				flag = true;
			else
				flag = false;
			if (audioService.isPrepared() && flag) {
				seekBar.setMax(audioService.getDuration());
				int i = audioService.getCurrentPosition();
				if (i > 0) {
					seekBar.setProgress(i);
					setCurrentTime(TimeFormat.formatMillis(i));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int j = audioService.getDuration();
				if (j > 0)
					setTotalTime(TimeFormat.formatMillis(j));
				else
					setTotalTime("0:00");
				// The updater is scheduled only while audio plays, one second later.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
			} else {
				AudioItem audioItem;
				if (playlist != null)
					audioItem = playlist.getItemAt(currentTrack);
				else
					audioItem = null;
				if (audioCache != null && audioItem != null) {
					int k = audioCache.getProgress(audioItem.getUri());
					if (k > 0) {
						seekBar.setProgress(k);
						setCurrentTime(TimeFormat.formatMillis(k));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}
			seekBar.setOnSeekBarChangeListener(new SeekListener(this));
			setPlayButtonsVisible(audioService.isPlaying() && flag);
		}
	}

	/**
	 * The running flag keeps a second call from posting the task twice.
	 */
	final void startTimer() {
		if (progressTimer != null) {
			ProgressTimer timer = progressTimer;
			if (!timer.running) {
				timer.handler.postDelayed(timer.task, timer.delay);
				timer.running = true;
			}
		}
	}

	/**
	 * Acts only once currentTimeText has been looked up. It removes the pending task, clears the
	 * flag and leaves the time text visible.
	 */
	final void stopTimer() {
		if (progressTimer != null && currentTimeText != null) {
			ProgressTimer timer = progressTimer;
			timer.handler.removeCallbacks(timer.task);
			timer.running = false;
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.backPressed(this);
		finish();
	}

	/**
	 * Ids 11 to 19 are the entries added in onCreateContextMenu. 11 and 12 download with and
	 * without autoplay, 13 cancels, 14 streams, 15 plays in the preferred mode, 16 pauses, 17
	 * stops, 18 rewinds and 19 deletes. Without the cache, downloads and deletes go to the cache
	 * service as intents.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuitem) {
		boolean flag = true;
		switch (menuitem.getItemId()) {
		default:
			flag = super.onContextItemSelected(menuitem);
			break;
		case 11:
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, true);
			} else {
				Intent intent = new Intent(
						"com.gartefen.Sharma.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.gartefen.Sharma.extra.FROM_URI",
						getCurrentUri());
				intent.putExtra("com.gartefen.Sharma.extra.AUTOPLAY", true);
				startService(intent);
			}
			break;

		case 12:
			if (audioCache != null) {
				audioCache.download(getCurrentUri(), false, false);
			} else {
				Intent intent = new Intent(
						"com.gartefen.Sharma.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.gartefen.Sharma.extra.FROM_URI",
						getCurrentUri());
				intent.putExtra("com.gartefen.Sharma.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;

		case 13:
			if (audioCache != null)
				audioCache.cancelDownload(getCurrentUri());
			break;

		case 14:
			startPlayback(PlayMode.STREAM);
			break;

		case 15:
			startPlayback(playMode);
			break;

		case 16:
			if (isCurrentTrackActive())
				pauseIfPlaying();
			break;

		case 17:
			if (isPlaylistPlaying())
				startService(new Intent(
						"com.gartefen.Sharma.audio.action.STOP", null,
						getApplicationContext(), AudioService.class));
			break;

		case 18:
			// Rewinds the service and zeroes the saved position of the playlist's current item.
			// The seek bar is zeroed only when that item is the shown track.
			if (isPlaylistPlaying()) {
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem audioitem = playlist.getCurrentItem();
					if (audioitem != null)
						audioCache.setItemSize(audioitem.getUri(), 0);
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;

		case 19:
			if (audioCache != null) {
				audioCache.deleteItem(getCurrentUri());
			} else {
				Intent intent = new Intent(
						"com.gartefen.Sharma.AudioCache.action.DELETE",
						null, getApplicationContext(),
						AudioCacheService.class);
				intent.putExtra("com.gartefen.Sharma.extra.FROM_URI",
						getCurrentUri());
				startService(intent);
			}
			break;

		}
		return flag;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.podcast_episode_podcast21042);
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
			try {
				String s = "#bebebe";
				if (s.charAt(0) == '#') {
					// Short colour forms (#rgb, #argb) are expanded to the long form.
					switch (s.length()) {
					default:
						break;

					case 4:
					case 5:
						StringBuilder stringbuilder = new StringBuilder("#");
						// Each digit is doubled, so "#abc" becomes "#aabbcc"; the seven-character
						// value here passes unchanged.
						for (int i = 1; i < s.length(); i++) {
							char c = s.charAt(i);
							stringbuilder.append(c);
							stringbuilder.append(c);
						}

						s = stringbuilder.toString();
						break;
					}
					statusTextView.setTextColor(Color.parseColor(s));
				}
			}

			catch (IllegalArgumentException e) {
				// Unparsable colour: the default text colour is kept.
			}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClick);
			registerForContextMenu(playButton);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClick);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
			registerForContextMenu(buttonsView);
		// -1 means the feed index has not been resolved yet. A negative result from the lookup
		// falls back to the app name as the title.
		if (feedIndex == -1)
			feedIndex = ActionBarHelper
					.getFeedIndex(this, "com.gartefen.Sharma.Podcast21042");
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			ActionBarHelper.setHomeIcon(actionbar, true, helper.getIcon(this, "list"));
			if (feedIndex >= 0)
				ActionBarHelper.setTitle(actionbar,
						ActionBarHelper.getFeedTitle(this, feedIndex));
			else
				ActionBarHelper.setTitle(actionbar, getString(R.string.app_name));
		}
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageUtils.loadImage(backgroundImage, getResources(),
					R.drawable.podcast21042_background_image);
		View view = findViewById(R.id.background_frosting);
		if (view != null)
			view.setBackgroundColor(0x7f333333);
		// Restores the shown track index after recreation; onStart renders it once the playlist is
		// loaded.
		if (bundle != null) {
			currentTrack = bundle.getInt("Track");
			if (playlist != null && currentTrack != -1)
				showTrack(currentTrack);
		}
		if (playlist != null && currentTrack == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int i = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast21042_PlaylistManager.getCurrentPlaylist();
				showTrack(i);
			}
		}
		ActivityTracker.activityCreated(this);
		// The volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextmenu, View view,
			android.view.ContextMenu.ContextMenuInfo contextmenuinfo) {
		super.onCreateContextMenu(contextmenu, view, contextmenuinfo);
		if (contextmenu != null) {
			contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
			// Nothing but the header is added unless both the cache and the playlist are present.
			// Remote items not yet cached get the download, cancel and stream entries. Other items
			// get play instead of stream.
			if (audioCache != null && playlist != null) {
				AudioItem audioitem = playlist.getItemAt(currentTrack);
				if (audioitem != null && audioitem.isRemote()
						&& !audioCache.isCached(getCurrentUri())) {
					if (downloadEnabled && isDownloadable(getCurrentUri())) {
						addMenuItem(contextmenu, 11,
								R.string.audio_context_menu_download_and_play);
						addMenuItem(contextmenu, 12,
								R.string.audio_context_menu_download);
					}
					if (isQueuedOrDownloading(getCurrentUri()))
						addMenuItem(contextmenu, 13,
								R.string.audio_context_menu_cancel_download);
					String s = getCurrentUri();
					boolean flag;
					if (audioCache != null) {
						CacheStatus cachestatus = audioCache.getStatus(s);
						// Stream is offered only when the item is not already streaming,
						// downloading, downloaded, playing or paused.
						if (cachestatus != CacheStatus.STREAMING
								&& cachestatus != CacheStatus.DOWNLOADING
								&& cachestatus != CacheStatus.DOWNLOADED
								&& cachestatus != CacheStatus.PLAYING
								&& cachestatus != CacheStatus.PAUSED)
							flag = true;
						else
							flag = false;
					} else {
						flag = false;
					}
					if (flag)
						addMenuItem(contextmenu, 14,
								R.string.audio_context_menu_stream);
					if (isCurrentTrackActive() && audioService.isPlaying())
						addMenuItem(contextmenu, 16,
								R.string.audio_context_menu_pause);
					if (isCurrentTrackActive()
							&& (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(contextmenu, 17,
								R.string.audio_context_menu_stop);
				} else if (audioService != null) {
					if (!isCurrentTrackActive() || !audioService.isPlaying())
						addMenuItem(contextmenu, 15,
								R.string.audio_context_menu_play);
					if (isCurrentTrackActive() && audioService.isPlaying())
						addMenuItem(contextmenu, 16,
								R.string.audio_context_menu_pause);
					if (isCurrentTrackActive()
							&& (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(contextmenu, 17,
								R.string.audio_context_menu_stop);
				} else if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(contextmenu, 15,
							R.string.audio_context_menu_play);
				}
				// Rewind is offered only when the seek bar has moved; delete only when the item is
				// in the cache.
				if (seekBar != null && seekBar.getProgress() > 0)
					addMenuItem(contextmenu, 18,
							R.string.audio_context_menu_rewind);
				if (audioCache.isCached(getCurrentUri()))
					addMenuItem(contextmenu, 19,
							R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int i) {
		Dialog dialog;
		switch (i) {
		default:
			dialog = super.onCreateDialog(i);
			break;

		case 0:
			// Dialog id 0 is the only one built here; other ids go to the superclass.
			dialog = DialogFactory.create(this);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// These items are cached for updateMenuItems, updateGotoTrackMenu and onPrepareOptionsMenu
		// to toggle later.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if (hasShareMenu) {
			MenuItem menuitem = menu.findItem(R.id.share);
			if (menuitem != null) {
				ShareActionProvider actionprovider = (ShareActionProvider) menuitem
						.getActionProvider();
				if (actionprovider != null) {
					actionprovider.setShareHistoryFile("share_history.xml");
					String shareText = "";
					String title = getTitle().toString();
					if (playlist != null) {
						AudioItem audioitem = playlist.getItemAt(currentTrack);
						if (audioitem != null) {
							String itemTitle = audioitem.getTitle();
							String artist = audioitem.getArtist();
							String album = audioitem.getAlbum();
							String date = audioitem.getDate();
							boolean hasArtist;
							if (artist != null && artist.length() > 0)
								hasArtist = true;
							else
								hasArtist = false;
							boolean hasAlbum;
							if (album != null && album.length() > 0)
								hasAlbum = true;
							else
								hasAlbum = false;
							boolean hasDate;
							if (date != null && date.length() > 0)
								hasDate = true;
							else
								hasDate = false;
							// Builds "title (artist, album, date)" from whichever parts exist. For
							// example, title "Ep 5" with only a parsable date gives "Ep 5 (date)".
							// Only an unparsable date gives "Ep 5 ()".
							if (hasArtist || hasAlbum || hasDate) {
								String withDetails = itemTitle + " (";
								if (hasArtist) {
									withDetails = withDetails + artist;
									if (hasAlbum)
										withDetails = withDetails + ", " + album;
									if (hasDate) {
										Date parsedDate = DateParser.parse(date);
										if (parsedDate != null)
											withDetails = withDetails
													+ ", "
													+ DateUtils
															.formatDateTime(
																	this,
																	parsedDate.getTime(),
																	DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								} else if (hasAlbum) {
									withDetails = withDetails + album;
									if (hasDate) {
										Date parsedDate = DateParser.parse(date);
										if (parsedDate != null)
											withDetails = withDetails
													+ ", "
													+ DateUtils
															.formatDateTime(
																	this,
																	parsedDate.getTime(),
																	DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								} else if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null)
										withDetails = withDetails
												+ DateUtils
														.formatDateTime(
																this,
																parsedDate.getTime(),
																DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
								itemTitle = withDetails + ")";
							}
							shareText = itemTitle + " " + audioitem.getUri();
						}
					} else {
						// Without a playlist, the activity title is shared instead of an item.
						shareText = title;
					}
					Intent intent = new Intent("android.intent.action.SEND");
					intent.setType("text/plain");
					intent.putExtra("android.intent.extra.TEXT",
							getString(R.string.listening_to, new Object[] { shareText }));
					actionprovider.chooseIntent(intent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		ActionBarHelper.addCommonItems(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.activityDestroyed(this);
		super.onDestroy();
		// Drops the background image's drawables and the field reference once the activity is
		// destroyed.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// Keeps the current playlist if the manager has none. A missing TRACK_INDEX extra (-1)
			// leaves the shown track unchanged.
			setIntent(intent);
			Playlist currentPlaylist = Podcast21042_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				playlist = currentPlaylist;
			int i = intent.getIntExtra("TRACK_INDEX", -1);
			if (i != -1)
				showTrack(i);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean flag = true;
		switch (menuitem.getItemId()) {
		case R.id.stop:
			if (isPlaylistPlaying())
				startService(new Intent("com.gartefen.Sharma.audio.action.STOP", null, getApplicationContext(), AudioService.class));
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		// Downloads without autoplay, the same as context entry 12.
		case R.id.download:
			if (audioCache != null)
			{
				audioCache.download(getCurrentUri(), false, false);
			} else
			{
				Intent intent = new Intent("com.gartefen.Sharma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.gartefen.Sharma.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.gartefen.Sharma.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case R.id.cancel_download:
			if (audioCache != null)
				audioCache.cancelDownload(getCurrentUri());
			break;
		case R.id.goto_current_track:
			if (playlist != null)
			{
				int j = playlist.getCurrentIndex();
				// -1 means the playlist has no current track, and a toast says so.
				if (j != -1)
					showTrack(j);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rewind:
			if (isPlaylistPlaying())
			{
				audioService.seekTo(0);
				if (audioCache != null && playlist != null)
				{
					AudioItem audioitem = playlist.getCurrentItem();
					if (audioitem != null)
						audioCache.setItemSize(audioitem.getUri(), 0);
				}
				if (getSeekBar() != null && isCurrentTrackActive())
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;
		case R.id.delete:
			if (audioCache != null)
			{
				audioCache.deleteItem(getCurrentUri());
			} else
			{
				Intent intent = new Intent("com.gartefen.Sharma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.gartefen.Sharma.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			break;
		default:
			// Common action-bar items are tried first, then the superclass. false is returned only
			// if neither handles the item.
			if (!ActionBarHelper.handleCommonItem(this, menuitem) && !super.onOptionsItemSelected(menuitem))
				flag = false;
			break;
		}
		return flag;
	}

	@Override
	protected void onPause() {
		ActivityTracker.activityPaused(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int i, Dialog dialog) {
		super.onPrepareDialog(i, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Recomputed each time the menu is prepared: the playlist must match the service's, its
		// current index must be set, and that index must differ from the shown track.
		if (gotoTrackItem != null)
			if (playlist != null && audioService != null) {
				boolean flag = playlist.isSameAs(audioService.getPlaylist());
				int i = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(flag && i != -1
						&& i != currentTrack);
			} else {
				gotoTrackItem.setVisible(false);
			}
		// Download, cancel and delete items stay hidden unless downloads are enabled and both the
		// cache and the playlist exist. Cancel counts both QUEUED and DOWNLOADING here.
		if (downloadEnabled && audioCache != null && playlist != null) {
			String s = getCurrentUri();
			AudioItem audioitem = playlist.getItemAt(currentTrack);
			boolean remoteUncached;
			if (audioitem != null && audioitem.isRemote() && !audioCache.isCached(s))
				remoteUncached = true;
			else
				remoteUncached = false;
			if (downloadItem != null) {
				boolean visible;
				if (remoteUncached && isDownloadable(s))
					visible = true;
				else
					visible = false;
				downloadItem.setVisible(visible);
			}
			if (cancelDownloadItem != null) {
				boolean visible;
				if (remoteUncached && isQueuedOrDownloading(s))
					visible = true;
				else
					visible = false;
				cancelDownloadItem.setVisible(visible);
			}
			if (deleteItem != null) {
				boolean visible;
				if (remoteUncached && audioCache.isCached(getCurrentUri()))
					visible = true;
				else
					visible = false;
				deleteItem.setVisible(visible);
			}
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityTracker.activityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// Read back in onCreate under the same key.
		bundle.putInt("Track", currentTrack);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.activityStarted(this);
		// The ordering matters: the playlist must be loaded before showTrack can render, and a
		// track already chosen takes priority over the launch intent's TRACK_INDEX.
		if (playlist == null) {
			playlist = Podcast21042_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (currentTrack != -1) {
				showTrack(currentTrack);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int i = intent.getIntExtra("TRACK_INDEX", -1);
					if (i != -1)
						showTrack(i);
				}
			}
		}
		playMode = PodcastPreferences.getDefaultPlayMode(this);
		Intent serviceIntent;
		// The connecting flags keep repeated starts from binding twice before the connections
		// arrive. onStop clears them.
		if (!serviceBound && !serviceConnecting) {
			serviceConnecting = true;
			serviceIntent = new Intent("com.gartefen.Sharma.audio.action.START",
					null, getApplicationContext(), AudioService.class);
			// Player type 2 matches the only type EpisodeAudioServiceReceiver acts on.
			serviceIntent.putExtra("com.gartefen.Sharma.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheConnecting) {
			cacheConnecting = true;
			serviceIntent = new Intent(
					"com.gartefen.Sharma.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(serviceIntent, cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null; onStop unregisters it and sets
		// the field back to null.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter(
					"com.gartefen.Sharma.broadcast.STATE_CHANGED");
			audioServiceFilter
					.addAction("com.gartefen.Sharma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter
					.addAction("com.gartefen.Sharma.broadcast.POSITION_CHANGED");
			audioServiceFilter
					.addAction("com.gartefen.Sharma.broadcast.TRACK_CHANGED");
			audioServiceFilter
					.addAction("com.gartefen.Sharma.broadcast.ERROR");
			audioServiceFilter
					.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new EpisodeAudioServiceReceiver(this);
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, audioServiceFilter);
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter(
					"com.gartefen.Sharma.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter
					.addAction("com.gartefen.Sharma.FileDownloader.broadcast.PROGRESS");
			fileDownloaderFilter
					.addAction("com.gartefen.Sharma.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter
					.addAction("com.gartefen.Sharma.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter
					.addCategory("android.intent.category.DEFAULT");
			fileDownloaderReceiver = new EpisodeFileDownloaderReceiver(this);
			if (fileDownloaderReceiver != null)
				registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
		}
		if (cacheReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter(
					"com.gartefen.Sharma.AudioCache.broadcast.DOWNLOADED");
			cacheFilter
					.addAction("com.gartefen.Sharma.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter
					.addAction("com.gartefen.Sharma.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter
					.addAction("com.gartefen.Sharma.AudioCache.broadcast.DELETED");
			cacheFilter
					.addAction("com.gartefen.Sharma.AudioCache.broadcast.CANCELLED");
			cacheFilter
					.addAction("com.gartefen.Sharma.AudioCache.broadcast.ERROR");
			cacheFilter
					.addCategory("android.intent.category.DEFAULT");
			cacheReceiver = new EpisodeAudioCacheServiceReceiver(this);
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, cacheFilter);
		}
		// Does nothing until audioService is set, so an unbound start leaves the seek bar as
		// showTrack set it.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (audioCache != null) {
			// Without a bound cache, the save is requested through a SAVE_CACHE intent with the
			// same file name.
			audioCache.saveCache("Podcast21042_cache.dat");
		} else {
			Intent intent = new Intent(
					"com.gartefen.Sharma.AudioCache.action.SAVE_CACHE",
					null, getApplicationContext(),
					AudioCacheService.class);
			intent.putExtra("com.gartefen.Sharma.extra.FILENAME",
					"Podcast21042_cache.dat");
			startService(intent);
		}
		// audioService and audioCache become null after unbinding, so code run while stopped sees
		// both services as unbound.
		if (serviceBound || serviceConnecting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceConnecting = false;
			audioService = null;
		}
		if (cacheBound || cacheConnecting) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheConnecting = false;
			audioCache = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// These cached views are found again on next use, through the lazy lookups.
		statusText = null;
		seekBar = null;
		ActivityTracker.activityStopped(this);
	}
}
