/*
 * Shows a podcast episode list as a ListActivity backed by a Playlist, and lets the user play,
 * download, share and inspect episodes from it. Playback goes through a bound AudioService and
 * downloads through a bound AudioCacheService. Both are bound in onStart, and four broadcast
 * receivers are registered there too; onStop undoes all of it. The playlist is either built
 * directly with PlaylistExpander or loaded, expanded and saved by a PlaylistManager service that
 * is started by intents and answers through broadcasts. The track-info flow sets trackInfoItem,
 * shows a progress dialog whose preparation starts a background task, and hands results back
 * through uiHandler before the info dialog is filled in onPrepareDialog. Scroll position, playback
 * state and dialog text survive restarts through SharedPreferences and the saved-instance Bundle.
 */
package com.gartefen.Sharma;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

/**
 * Button clicks from the playback controls arrive in onClick and are dispatched by view id, so
 * every control that calls setOnClickListener(this) must have a branch there.
 */
public class Podcast21042 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the dialog for each id once, and
	 * onPrepareDialog refills it every time it is shown.
	 */
	private static final int DIALOG_FREE_VERSION_UNUSABLE = 0;
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Holds -1 until onCreate asks ActionBarHelper for the theme; a value already set is kept.
	 */
	int themeId = -1;
	/**
	 * Static and false, so the download and download-and-play context entries are only offered
	 * when this flag is turned on.
	 */
	private static boolean showDownloadOptions = false;
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * Reloaded from PodcastPreferences on every onStart, so any value set here is replaced before
	 * the activity becomes visible.
	 */
	private PlayMode playbackSource = PlayMode.STREAM;
	/**
	 * Created lazily by setRepeatMode and then reused, so each repeat-mode change updates the text
	 * of one Toast instead of building another.
	 */
	private Toast toast = null;

	/**
	 * Null until the player connection provides the service; every use in this class checks it for
	 * null first.
	 */
	AudioService audioService;
	boolean serviceBound = false;
	/**
	 * Set before bindService is called, so onStop unbinds even when the connection callback has
	 * not arrived yet; both flags are cleared together in onStop.
	 */
	private boolean bindRequested = false;

	/**
	 * Null until it is loaded or built; most handlers report error_no_playlist or do nothing while
	 * it is null.
	 */
	Playlist playlist;

	/**
	 * Context-menu group ids; onCreateContextMenu tags each entry with one of these as its group
	 * and the adapter position as its item id, and onContextItemSelected dispatches on the group.
	 */
	private static final int SET_RINGTONE_CONTEXT_MENU_BASE_GROUP_ID = 0;
	private static final int SET_RINGTONE_CONTEXT_MENU_GROUP_ID = SET_RINGTONE_CONTEXT_MENU_BASE_GROUP_ID + 1;
	private static final int SET_NOTIFICATION_CONTEXT_MENU_GROUP_ID = SET_RINGTONE_CONTEXT_MENU_BASE_GROUP_ID + 2;
	private static final int SET_ALARM_CONTEXT_MENU_GROUP_ID = SET_RINGTONE_CONTEXT_MENU_BASE_GROUP_ID + 3;
	private static final int SHARE_CONTEXT_MENU_GROUP_ID = SET_RINGTONE_CONTEXT_MENU_BASE_GROUP_ID + 4;
	private static final int INFO_CONTEXT_MENU_GROUP_ID = SET_RINGTONE_CONTEXT_MENU_BASE_GROUP_ID + 6;
	private static final int CACHE_AND_PLAY_CONTEXT_MENU_GROUP_ID = SET_RINGTONE_CONTEXT_MENU_BASE_GROUP_ID + 11;
	private static final int CACHE_CONTEXT_MENU_GROUP_ID = SET_RINGTONE_CONTEXT_MENU_BASE_GROUP_ID + 12;
	private static final int CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID = SET_RINGTONE_CONTEXT_MENU_BASE_GROUP_ID + 13;
	private static final int STREAM_CONTEXT_MENU_GROUP_ID = SET_RINGTONE_CONTEXT_MENU_BASE_GROUP_ID + 14;
	private static final int PLAY_LOCAL_CONTEXT_MENU_GROUP_ID = SET_RINGTONE_CONTEXT_MENU_BASE_GROUP_ID + 15;
	private static final int PAUSE_CONTEXT_MENU_GROUP_ID = SET_RINGTONE_CONTEXT_MENU_BASE_GROUP_ID + 16;
	private static final int STOP_CONTEXT_MENU_GROUP_ID = SET_RINGTONE_CONTEXT_MENU_BASE_GROUP_ID + 17;
	private static final int REWIND_CONTEXT_MENU_GROUP_ID = SET_RINGTONE_CONTEXT_MENU_BASE_GROUP_ID + 18;
	private static final int DELETE_CONTEXT_MENU_GROUP_ID = SET_RINGTONE_CONTEXT_MENU_BASE_GROUP_ID + 19;

	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog, and read in onSaveInstanceState to
	 * record the scroll offset.
	 */
	private View trackInfoView;

	SeekBar seekBar;
	TextView currentTimeView;

	/**
	 * Cached by setStatusText; it is reset to null in playTrackAt and onStop so the next call
	 * looks the view up again.
	 */
	private ImageView backgroundImage;
	private TextView titleView;

	/**
	 * These flags decide which context entries are added and whether the selected handlers act;
	 * with the values set here, share appears and the ringtone, notification and alarm entries do
	 * nothing.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the action bar.
	 */
	private boolean shareMenuEnabled = false;

	/**
	 * When true, the next refreshListAdapter starts track 0 if the service is idle; onCreate
	 * resets it to false.
	 */
	boolean pendingPlaybackSync;
	boolean autoplayPending = false;

	/**
	 * Kept so that setStatusText can be replayed from the Bundle under "StatusText" after a
	 * restart.
	 */
	private String statusText;

	private Parcelable listState;
	/**
	 * Added to every adapter position before it is used as a playlist index, in the click and
	 * context-menu paths.
	 */
	private int listOffset;

	/**
	 * Records a request to show the refresh spinner that was made before the refresh menu item
	 * existed; onCreateOptionsMenu applies it once the item has been inflated.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	private boolean playlistExpandable;

	private MenuItem refreshMenuItem;

	private MetadataLoader metadataLoader = new MetadataLoader(new MetadataCallback(Podcast21042.this));

	/**
	 * True while the track-info dialog is up; it is saved and restored so onPrepareDialog can
	 * refill the dialog after a rotation.
	 */
	boolean showingTrackInfo;
	/**
	 * URI of the last live stream whose lookup failed; onPrepareDialog skips the network request
	 * for that URI. Because the field is volatile, a read sees the latest write from any thread.
	 */
	volatile String lastFailedStreamUri;
	/**
	 * Bound to the thread that constructs the activity, so the runnables posted here run on that
	 * thread rather than in the background task that produced the result.
	 */
	private final Handler uiHandler = new Handler();
	private int screenRotation = -1;

	private ServiceConnection playerConnection = new PlayerConnection(Podcast21042.this);

	/**
	 * audioCacheBinding is raised before bindService, so a second onStart does not bind twice
	 * while the connection is still pending.
	 */
	boolean audioCacheBound;
	private boolean audioCacheBinding;
	AudioCacheService audioCacheService;
	AudioCacheApi cacheProvider;
	private ServiceConnection cacheConnection = new CacheConnection(Podcast21042.this);

	/**
	 * Each receiver is created and registered in onStart only when its field is null, and is
	 * unregistered and nulled in onStop, so registrations never pile up.
	 */
	private ListAudioCacheServiceReceiver audioCacheReceiver;
	private ListAudioServiceReceiver audioServiceReceiver;
	private ListSetRingtoneReceiver ringtoneReceiver;
	private ListPlaylistManagerReceiver playlistReceiver;

	/**
	 * Set true in onRetainNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingConfig;

	Runnable episodeRunnable = new EpisodeRunnable(Podcast21042.this);

	/**
	 * Cancelled and cleared in onStop.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * A non-null trackInfoItem marks a track-info lookup in progress; it is saved as
	 * "GettingTrackInfo" so the lookup can be noticed again after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The dialog text fields are written by setTrackInfo, shown by onPrepareDialog and stored in
	 * the Bundle under matching "TrackInfo…" keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Background lookup for the track-info dialog; cancelled in onDestroy and cleared by
	 * postTrackInfo when results arrive.
	 */
	MetadataTask loadTask;

	/**
	 * Builds the "listening to" caption used for sharing. With title "Ep 1", album "A", artist "B"
	 * and a year, the inner text is "Ep 1 (A, B, <formatted date>) <uri>". With no title the URI
	 * alone is used, and with a null item the empty string is passed to the listening_to format.
	 */
	private String describeItem(AudioItem item) {
		String text;
		if (item != null) {
			text = item.getTitle();
			// With no title there is nothing to add album or artist to, so the URI stands in for
			// the whole description, or the empty string when the URI is empty too.
			if (text == null || text.length() <= 0) {
				text = item.getUri();
				if (text == null || text.length() <= 0) {
					text = "";
				} else {
					text = item.getUri();
				}
			} else {
				final String album = item.getAlbum();
				final String artist = item.getArtist();
				final String year = item.getYear();
				final boolean albumPresent = album != null && album.length() > 0;
				final boolean artistPresent = artist != null && artist.length() > 0;
				final boolean yearPresent = year != null && year.length() > 0;
				// The parenthesised part is added only when at least one of album, artist or year
				// is present, and a comma is used only between parts that are present.
				if (albumPresent || artistPresent || yearPresent) {
					text = text + " (";
					if (albumPresent) {
						text = text + album;
						if (artistPresent) {
							text = text + ", " + artist;
						}
						if (yearPresent) {
							// The year string is parsed by DateParser and rendered as an
							// abbreviated date in the device's locale, not shown as the raw text.
							final long timeMillis = DateParser.parse(year).getTime();
							text = text + ", " + DateUtils.formatDateTime(this, timeMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (artistPresent) {
						text = text + artist;
						if (yearPresent) {
							final long timeMillis = DateParser.parse(year).getTime();
							text = text + ", " + DateUtils.formatDateTime(this, timeMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else if (yearPresent) {
						final long timeMillis = DateParser.parse(year).getTime();
						text = text + DateUtils.formatDateTime(this, timeMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					text = text + ")";
				}
				// A space separates the description from the URI that follows it.
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + item.getUri();
			}
		} else {
			text = "";
		}
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Clears loadTask and trackInfoItem before posting, so the lookup no longer counts as in
	 * progress by the time the posted TrackInfoRunnable runs on uiHandler's thread.
	 */
	void postTrackInfo(AudioItem trackItem, StreamInfo trackInfo) {
		loadTask = null;
		trackInfoItem = null;
		if (uiHandler != null) {
			uiHandler.post(new TrackInfoRunnable(Podcast21042.this, trackItem, trackInfo));
		}
	}

	/**
	 * Fills the dialog fields from the item and the stream status. With status data, the title
	 * becomes the item title, a blank line, then the current song, and the status block lists
	 * online state, current and unique listeners, peak, maximum and bitrate, one per line.
	 */
	void setTrackInfo(AudioItem trackItem, StreamInfo streamInfo) {
		// The comparison with StreamInfo.empty() is by reference, so only that exact empty object
		// selects the plain-title branch.
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				trackInfoTitle = trackItem.getTitle() + lineSeparator + lineSeparator + streamInfo.getSongTitle();
			} else {
				trackInfoTitle = trackItem.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(streamInfo.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, streamInfo.getBitrate())).toString();
		} else {
			trackInfoTitle = trackItem.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so onPrepareDialog hides those three
		// sections for any result set by this method.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = trackItem.getDescription();
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the file at the
	 * service's path for that URI exists on disk.
	 */
	boolean isCachedFileAvailable(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Sets up the list, the theme and the background, restores dialog and refresh state from the
	 * Bundle, and then either asks the PlaylistManager for the playlist or builds it directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		if (themeId == -1) {
			themeId = ActionBarHelper.getThemeId(this);
		}
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setHomeIcon(actionBar, false, themeHelper.getIcon(Podcast21042.this, "list"));
			ActionBarHelper.applyTheme(this, actionBar, themeId);
		}

		final ListView listView = getListView();
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageUtils.loadImage(backgroundImage, getResources(), R.drawable.podcast21042_background_image);
		}
		final View backgroundFrosting = findViewById(R.id.background_frosting);
		if (backgroundFrosting != null) {
			backgroundFrosting.setBackgroundColor(0x7F333333);
		}

		boolean isShowingTrackItem = false;
		if (savedInstanceState != null) {

			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState, or the restored
			// values come back null or false.
			lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");

			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				isShowingTrackItem = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}
		pendingPlaybackSync = false;
		// When no load is already running: an expandable playlist is requested from the manager
		// service, with the result arriving through playlistReceiver. Otherwise the playlist is
		// built here and shown at once.
		if (!Podcast21042_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				long defaultAgeMaxMillisecs;
				// A maximum age of 0 is passed while a track-info dialog or lookup is being
				// restored; otherwise one day is passed.
				if (showingTrackInfo || isShowingTrackItem) {
					defaultAgeMaxMillisecs = 0;
				} else {
					defaultAgeMaxMillisecs = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(defaultAgeMaxMillisecs);
			} else {
				final PlaylistExpander expander = new PlaylistExpander(Podcast21042.this);
				playlist =  expander.setPath("Podcast21042/podcast_playlist_595315_483435_21042").setContext(this).setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setEpisodeActivity("com.gartefen.Sharma.Podcast21042_Episode").build();
				refreshListAdapter(listView);
			}
		} else {
			// A load is already running. On a fresh start the flags are recomputed; on a restore
			// the values read from the Bundle are kept.
			if (savedInstanceState  == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			// The spinner request is remembered until the refresh menu item exists.
			if (Podcast21042_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.activityCreated(this);
		StartupHelper.init(this);

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}
	}

	/**
	 * Creates the PlaylistAdapter on first use; later calls swap the new playlist into the
	 * existing adapter, and the cache service too when it is bound, so the ListView keeps its
	 * adapter.
	 */
	void refreshListAdapter(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(Podcast21042.this, playlist, audioCacheService));
			} else {
				PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						listAdapter.setAudioCacheService(audioCacheService);
					}
				}
			}

			// Restores the first visible row and its pixel offset that savePlaybackState wrote,
			// with 0 and 0 when nothing was saved.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null ) {
				int index = preferences.getInt(StorageKey.LIST_INDEX, 0);
				int top = preferences.getInt(StorageKey.LIST_TOP, 0);
				getListView().setSelectionFromTop(index, top);
			}

			if (pendingPlaybackSync && playlist != null && audioService != null) {
				boolean theActivePlaylist = playlist.isSameAs(audioService.getPlaylist());

				// Starts at track 0 when the service is stopped, or when it is paused on a
				// different playlist. A service paused on this same playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !theActivePlaylist)) {
					playTrackAt(0);
				}
				pendingPlaybackSync = false;
			}
		}
	}

	/**
	 * Gives the service a new playlist while keeping its current track and playback state. If the
	 * service holds no playlist, the new one is set directly. If the service's list neither
	 * matches the shown playlist nor is the same as the new one, the method returns and the
	 * service keeps its own list.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.resetComparison();
				if (!serviceList.matches(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only while it still points at the
					// service's current item. Otherwise that item is searched in the new list,
					// first as an item and then by URI. For example, if the current item moved
					// from index 3 to index 5, indexOf finds 5.
					int currentIndex = serviceList.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSameItem(serviceList.getItemAt(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}

					// Move to current item
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied whether or not the index was changed.
				newPlaylist.setPlaybackState(audioService.getPlaybackState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.updatePlaylist();
		}
	}

	/**
	 * The local is assigned SEQUENTIAL before the null test, so this method always returns
	 * SEQUENTIAL, and that is the mode passed to PlaylistExpander.
	 */
	final ShuffleMode getShuffleMode() {
		// The shuffle mode is fixed to sequential
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	final RepeatMode getRepeatMode() {
		// Reads the name stored by setRepeatMode, defaulting to OFF. RepeatMode.valueOf throws
		// IllegalArgumentException if the stored text is not a constant name.
		return RepeatMode.valueOf(getSharedPreferences("com.gartefen.Sharma.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * Applies the mode to the service and the playlist, whichever are present, then persists it
	 * with a synchronous commit so getRepeatMode sees it at once. A toast appears only for a
	 * non-empty message, and the options-menu callers pass null.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		final SharedPreferences sharedPreferences = getSharedPreferences("com.gartefen.Sharma.SoundBoardActivity", MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * False for a null URI; true for any non-null URI while no failure has been recorded.
	 */
	boolean differsFromLastFailedStream(String uri) {
		return uri != null && !uri.equals(lastFailedStreamUri);
	}

	/**
	 * Makes position the current index, then starts the service's play action for that track,
	 * passing the saved cached progress as a seek point when it is 0 or more.
	 */
	void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// The item comes from the adapter at the same position, so the adapter and the playlist
		// are assumed to share indexes.
		AudioItem currentItem = (AudioItem) getListAdapter().getItem(position);
		if (currentItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.updatePlaylist();
			audioService.setManualControl(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.gartefen.Sharma.extra.TRACK_INDEX", position);
			if (audioCacheService != null) {
				int seekTo = audioCacheService.getProgress(currentItem.getUri());
				if (seekTo >= 0) {
					intent.putExtra("com.gartefen.Sharma.extra.SEEK_TO", seekTo);
				}
			}
			// The service is started before it is bound, so by Android rules it keeps running
			// after onStop unbinds.
			startService(intent);

			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Only the file name travels in the intent; the playlist itself is handed over through
	 * setCurrentPlaylist before the service starts.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("com.gartefen.Sharma.Podcast21042.PlaylistManager.action.SAVE", null, this, Podcast21042_PlaylistManager.class);
		intent.putExtra("com.gartefen.Sharma.PlaylistManager.extra.FILENAME", "Podcast21042_playlist.json");
		Podcast21042_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * playlistReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.gartefen.Sharma.Podcast21042.PlaylistManager.action.LOAD", null, this, Podcast21042_PlaylistManager.class);
		intent.putExtra("com.gartefen.Sharma.PlaylistManager.extra.FILENAME", "Podcast21042_playlist.json");
		intent.putExtra("com.gartefen.Sharma.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Builds a fresh playlist from its path, publishes it as the manager's current playlist, and
	 * asks the manager to expand it from the track resource arrays and save it afterwards. If the
	 * build returns null, the user is told and the existing list is redisplayed.
	 */
	final void expandPlaylist() {
		// Uses the application context, so the request does not hold a reference to this activity.
		Intent intent = new Intent("com.gartefen.Sharma.Podcast21042.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast21042_PlaylistManager.class);
		final Playlist expanded = new PlaylistExpander(Podcast21042.this).setPath("Podcast21042/podcast_playlist_595315_483435_21042").setExpandMode(ExpandMode.MANUAL).setShuffleMode(getShuffleMode()).setRepeatMode(RepeatMode.OFF).setEpisodeActivity("com.gartefen.Sharma.Podcast21042_Episode").build();
		if (expanded != null) {
			Podcast21042_PlaylistManager.setCurrentPlaylist(expanded);
			intent.putExtra("com.gartefen.Sharma.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast21042_track_files);
			intent.putExtra("com.gartefen.Sharma.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast21042_track_titles);
			intent.putExtra("com.gartefen.Sharma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast21042_track_descriptions);
			intent.putExtra("com.gartefen.Sharma.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast21042_track_types);
			intent.putExtra("com.gartefen.Sharma.PlaylistManager.extra.FILENAME", "Podcast21042_playlist.json");
			intent.putExtra("com.gartefen.Sharma.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshProgress();
		} else {
			Toast.makeText(Podcast21042.this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshListAdapter(getListView());
		}
	}

	/**
	 * Stores the first visible row and its top offset. For example, if row 12 is partly scrolled
	 * off by 30 pixels, 12 and -30 are stored and later restored through setSelectionFromTop. The
	 * playlist's state name and current index are stored when a playlist exists.
	 */
	private void savePlaybackState() {
		int listIndex = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// An empty list has no child view, so 0 is stored as the offset.
		int listTop = (v == null) ? 0 : v.getTop();
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putInt(StorageKey.LIST_INDEX, listIndex);
				editor.putInt(StorageKey.LIST_TOP, listTop);
				if (playlist != null) {
					editor.putString(StorageKey.PLAYER_STATE, playlist.getPlaybackState().name());
					editor.putInt(StorageKey.CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onBackPressed() {
		// The tracker is told before super.onBackPressed, which may finish the activity.
		ActivityTracker.backPressed(Podcast21042.this);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		if (v != null) {

			final int id = v.getId();
			// Play hands the shown playlist to the service and starts at its current index, or at
			// 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.updatePlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int startAt = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.gartefen.Sharma.extra.TRACK_INDEX", startAt);
					intent.putExtra("com.gartefen.Sharma.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

			} else if (id == R.id.prev) {
				// Previous and next go to the service only while it plays this playlist. Otherwise
				// only the playlist's cursor moves and the list is redrawn, and nothing starts
				// playing.
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);

				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveToNext(AdvanceMode.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
					ShuffleMode newMode = ShuffleMode.SHUFFLE;
					String message = getString(R.string.audio_shuffle_is_on);
				} else {
					ShuffleMode newMode = ShuffleMode.SEQUENTIAL;
					String message = getString(R.string.audio_shuffle_is_off);
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode currentRepeatMode = getRepeatMode();
				// Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast naming the new mode.
				switch (currentRepeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); // REPEAT_CURRENT
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); // REPEAT_ALL
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off)); // REPEAT_OFF
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service holds this same
	 * playlist.
	 */
	final boolean isPlayingOurPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Builds a plain-text share intent. While the service is active, the now-playing text is used,
	 * except when it equals no_track, and the current item's URI is appended. Otherwise the
	 * playlist's current item is described. An empty result falls back to the app name.
	 */
	private Intent buildShareIntent() {
		String stringToShare = "";
		if (audioService != null && audioService.isActive()) {
			String text = audioService.getNowPlayingText();
			if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
				stringToShare = getString(R.string.listening_to, text);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (stringToShare.length() > 0) {
					stringToShare = stringToShare + " ";
				}
				stringToShare = stringToShare + item.getUri();
			}
		} else {
			if (playlist == null || playlist.getCurrentIndex() == -1) {
				stringToShare = "";
			} else {
				stringToShare = describeItem(playlist.getCurrentItem());
			}
		}

		if (stringToShare.length() == 0) {
			stringToShare = getString(R.string.listening_to, ActionBarHelper.getAppName(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, stringToShare);
		return intent;
	}

	/**
	 * The menu item id is the adapter position from onCreateContextMenu, and listOffset is added
	 * to turn it into a playlist index. Known groups return true, unknown groups go to the
	 * superclass, and an id of -1 is never treated as a row.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled = false;
		int position = item.getItemId();
		Intent intent = null;

		if (position != -1) {
			position += listOffset;
			switch (item.getGroupId()) {
			case SHARE_CONTEXT_MENU_GROUP_ID:
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItemAt(position);
						if (currentItem != null) {
							String caption = describeItem(currentItem);
							if (caption.length() == 0) {
								caption = getString(R.string.listening_to, ActionBarHelper.getAppName(Podcast21042.this, themeId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, caption);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case SET_RINGTONE_CONTEXT_MENU_GROUP_ID:
				if (ringtoneEnabled) {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_CONTEXT_MENU_GROUP_ID:
				if (notificationEnabled) {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_CONTEXT_MENU_GROUP_ID:
				if (alarmEnabled) {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case INFO_CONTEXT_MENU_GROUP_ID:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItemAt(position);
					if (currentItem != null) {
						currentItem.getSourceType().isLiveStream();
						trackInfoItem = currentItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Only remote, non-live items can be cached. With a bound cache service the download
			// is requested directly; otherwise a DOWNLOAD intent starts the service with AUTOPLAY
			// set to true here and to false in the cache-only case below.
			case CACHE_AND_PLAY_CONTEXT_MENU_GROUP_ID:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItemAt(position);
					if (currentItem != null && currentItem.isRemote()) {
						if (!currentItem.getSourceType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(currentItem.getUri(), false, true);
							} else {
								Intent intent2 = new Intent("com.gartefen.Sharma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.gartefen.Sharma.extra.FROM_URI", currentItem.getUri());
								intent2.putExtra("com.gartefen.Sharma.extra.AUTOPLAY", true);
								startService(intent2);
							}

						}
					}
				}

				break;
			case CACHE_CONTEXT_MENU_GROUP_ID:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItemAt(position);
					if (currentItem != null && currentItem.isRemote()) {
						if (!currentItem.getSourceType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(currentItem.getUri(), false, false);
							} else {
								Intent intent2 = new Intent("com.gartefen.Sharma.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.gartefen.Sharma.extra.FROM_URI", currentItem.getUri());
								intent2.putExtra("com.gartefen.Sharma.extra.AUTOPLAY", false);
								startService(intent2);
							}
						}
					}
				}
				break;
			case CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID:
				if (playlist != null && audioCacheService != null) {
					AudioItem currentItem = playlist.getItemAt(position);
					if (currentItem != null) {
						audioCacheService.cancelDownload(currentItem.getUri());
					}
				}
				break;
			case DELETE_CONTEXT_MENU_GROUP_ID:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItemAt(position);
					if (currentItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(currentItem.getUri());
						} else {
							Intent intent2 = new Intent("com.gartefen.Sharma.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent2.putExtra("com.gartefen.Sharma.extra.FROM_URI", currentItem.getUri());
							startService(intent2);
						}
					}
				}
				break;
			case PLAY_LOCAL_CONTEXT_MENU_GROUP_ID:
				playTrackAt(position);
				break;
			case STREAM_CONTEXT_MENU_GROUP_ID:
				playTrackAt(position);
				break;
			// Pause, stop and rewind act on the service only when this row is the current track of
			// the playlist the service is playing.
			case PAUSE_CONTEXT_MENU_GROUP_ID:
				boolean playedFromThis = false;
				if (audioService != null && playlist != null) {
					playedFromThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				}

				if (playedFromThis) {
					audioService.updatePlaylist();
					audioService.setManualControl(true);
					Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent2);
				}
				break;
			case STOP_CONTEXT_MENU_GROUP_ID:

				playedFromThis = false;
				if (audioService != null && playlist != null) {
					playedFromThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
				}

				if (playedFromThis) {
					audioService.updatePlaylist();
					audioService.setManualControl(true);
					final Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent2);
				}
				break;
			// Rewinding a playing row seeks to 0, and for any row it resets the cached progress to
			// 0 when the cache service is bound. The list is then redrawn so the row shows the
			// reset.
			case REWIND_CONTEXT_MENU_GROUP_ID:
				if (audioService != null && playlist != null) {
					boolean changedRewind = false;
					int newResumePosition = 0;
					playedFromThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (playedFromThis) {
						audioService.updatePlaylist();
						audioService.setManualControl(true);
						audioService.seekTo(newResumePosition);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getItemAt(position).getUri(), 0);
						}
						changedRewind = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getItemAt(position).getUri(), 0);
						changedRewind = true;
					}
					if (changedRewind) {
						BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Builds the long-press menu for a valid playlist row. Cache and playback entries appear only
	 * while the cache service is bound. Each entry carries the raw adapter position, and
	 * onContextItemSelected adds listOffset back.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		final int position = info.position;
		final int listPosition = position + listOffset;
		if (playlist != null && playlist.isValidIndex(listPosition)) {
			AudioItem currentItem = playlist.getItemAt(listPosition);

			// Title
			if (currentItem != null) {
				menu.setHeaderTitle(currentItem.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (audioCacheService != null) {

				// This branch is for remote items that are not local files and not yet cached,
				// which can be downloaded, cancelled or streamed.
				if (currentItem != null && currentItem.isRemote() && !currentItem.isLocalFile() && !audioCacheService.isCached(currentItem.getUri())) {

					// Download options
					if (showDownloadOptions) {
						String downloadUri = currentItem.getUri();

						boolean showCancelDownload = false;
						if (audioCacheService != null) {
							CacheStatus status = audioCacheService.getStatus(downloadUri);
							// Download entries are offered only when the item is not queued,
							// downloading, downloaded or playing. Download-and-play is further
							// withheld while the item is streaming.
							if (!(status == CacheStatus.QUEUED || CacheStatus.DOWNLOADING == status || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING)) {
								showCancelDownload = true;
							}
						}
						if (showCancelDownload) {
							if (audioCacheService.getStatus(currentItem.getUri()) != CacheStatus.STREAMING) {
								menu.add(CACHE_AND_PLAY_CONTEXT_MENU_GROUP_ID, info.position, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							menu.add(CACHE_CONTEXT_MENU_GROUP_ID, info.position, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					// Cancel download
					String cancelUri = currentItem.getUri();
					boolean showCancelDownload = false;
					if (audioCacheService != null) {
						CacheStatus status = audioCacheService.getStatus(cancelUri);
						if (CacheStatus.DOWNLOADING == status) {
							showCancelDownload = true;
						}
					}
					if (showCancelDownload) {
						menu.add(CANCEL_DOWNLOAD_CONTEXT_MENU_GROUP_ID, info.position, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					// Stream option
					{
						String streamUri = currentItem.getUri();
						boolean showStreaming = false;
						if (audioCacheService != null) {
							CacheStatus status = audioCacheService.getStatus(streamUri);
							// Stream is offered unless the item is already streaming, downloading,
							// downloaded or playing.
							if (status != CacheStatus.STREAMING && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING) {

								showStreaming = true;
							}
						}
						if (showStreaming) {
							menu.add(STREAM_CONTEXT_MENU_GROUP_ID, info.position, Menu.NONE, R.string.audio_context_menu_stream);
						}
					}

					// Track control
					boolean isPlaying = false;
					if (audioService != null && playlist != null) {
						isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition);
					}

					if (isPlaying && audioService.isPlaying()) {
						menu.add(PAUSE_CONTEXT_MENU_GROUP_ID, info.position, Menu.NONE, R.string.audio_context_menu_pause);
					}
					// Rewind depends on the service position for the current track, and on saved
					// cache progress for any other row.
					if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(STOP_CONTEXT_MENU_GROUP_ID, info.position, Menu.NONE, R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(REWIND_CONTEXT_MENU_GROUP_ID, info.position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getProgress(currentItem.getUri()) > 0) {
							menu.add(REWIND_CONTEXT_MENU_GROUP_ID, info.position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}

				} else {
					// This branch is for local or cached items. Play is shown unless this row is
					// current and the playlist state is Playing, pause while Playing or Preparing,
					// stop unless Stopped, and delete only for cached items.
					boolean isPlaying = false;
					if (audioService != null && playlist != null) {
						isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition);
					}
					PlaybackState currentState = playlist.getPlaybackState();

					if (!isPlaying || currentState != PlaybackState.Playing) {
						menu.add(PLAY_LOCAL_CONTEXT_MENU_GROUP_ID, info.position, Menu.NONE, R.string.audio_context_menu_play);
					}

					if (isPlaying) {
						if (currentState == PlaybackState.Playing || currentState == PlaybackState.Preparing) {
							menu.add(PAUSE_CONTEXT_MENU_GROUP_ID, info.position, Menu.NONE, R.string.audio_context_menu_pause);
						}
						if (currentState != PlaybackState.Stopped) {
							menu.add(STOP_CONTEXT_MENU_GROUP_ID, info.position, Menu.NONE, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getCurrentPosition() > 0) {
							menu.add(REWIND_CONTEXT_MENU_GROUP_ID, info.position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					} else {
						if (audioCacheService.getProgress(currentItem.getUri()) > 0) {
							menu.add(REWIND_CONTEXT_MENU_GROUP_ID, info.position, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}

					if (currentItem != null) {
						if (audioCacheService.isCached(currentItem.getUri())) {
							menu.add(DELETE_CONTEXT_MENU_GROUP_ID, info.position, Menu.NONE, R.string.audio_context_menu_delete);
						}
					}
				}
			}

			// Share
			if (shareEnabled) {
				menu.add(SHARE_CONTEXT_MENU_GROUP_ID, info.position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Android calls this once per dialog id and then reuses the dialog, so the content that
	 * changes is set in onPrepareDialog, not here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
		case DIALOG_FREE_VERSION_UNUSABLE:
			dialog = DialogFactory.create(this);
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new ProgressCancelListener(Podcast21042.this));
			break;
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// The OK and cancel listeners get this activity so they can act on the track-info
			// state when the dialog closes.
			dialog = new AlertDialog.Builder(Podcast21042.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new OkClickListener(Podcast21042.this)).setOnCancelListener(new CancelListener(Podcast21042.this)).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Maps a RingtoneManager type to its label and throws for any other value; setRingtone passes
	 * only the three types used in the context menu.
	 */
	private String ringtoneTypeLabel(int ringtoneType) {
		String message = "";
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			message = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			message = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			message = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return message;
	}

	/**
	 * Checks that external storage is mounted, that the row is valid and that the item is not a
	 * live stream, then asks SetRingtoneService to install it. The outcome comes back as
	 * RINGTONE_SET or ERROR to ringtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {

		boolean isExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			isExternalStorageAvailable = true;
		}
		if (!isExternalStorageAvailable) {
			Toast.makeText(Podcast21042.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		} else {

			if (playlist != null) {

				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItemAt(trackIndex);
				}
				if (item != null) {
					if (item.getSourceType().isLiveStream()) {
						Toast.makeText(Podcast21042.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();

					} else {
						TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						// A missing TelephonyManager counts as having a phone. Only
						// PHONE_TYPE_NONE blocks the ringtone type, and notification and alarm
						// sounds are still allowed.
						boolean hasPhone = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(Podcast21042.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {

							Intent intent = new Intent(Podcast21042.this, SetRingtoneService.class);
							intent.putExtra("com.gartefen.Sharma.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.gartefen.Sharma.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.gartefen.Sharma.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Podcast21042.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast21042.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		}

	}

	/**
	 * Keeps or removes the share and refresh items according to the flags. A spinner requested
	 * before the menu existed is started here, once refreshMenuItem can hold it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();
				if (actionProvider != null) {
					actionProvider.setShareHistoryFile("share_history.xml");
					actionProvider.chooseIntent(buildShareIntent());
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActionBarHelper.addCommonItems(inflater, menu, true);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Shows the spinner in the refresh item if it exists; otherwise it records the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {

		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears any pending request, so a spinner asked for before the menu existed does not
	 * appear after the work has ended.
	 */
	final void hideRefreshProgress() {

		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Cancels the pending lookup and drops references to the service, the track item and the
	 * background drawables.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.activityDestroyed(Podcast21042.this);
		super.onDestroy();

		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}

		trackInfoItem = null;

		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}

	}

	/**
	 * Opens the episode screen at the playlist index. The playlist is published through
	 * setCurrentPlaylist first, and CLEAR_TOP brings an existing episode activity forward instead
	 * of stacking another one.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int listPosition = position + listOffset;
		if (listPosition >= 0) {
			Intent episodeIntent = new Intent(Podcast21042.this, Podcast21042_Episode.class);
			episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			episodeIntent.putExtra("TRACK_INDEX", listPosition);
			Podcast21042_PlaylistManager.setCurrentPlaylist(playlist);
			ActivityTracker.launch(Podcast21042.this, new LaunchEpisodeRunnable(Podcast21042.this, episodeIntent));
		}
		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Handled items return true. Any item that leaves handled false goes to ActionBarHelper's
	 * common items and then to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		// Handle item selection
		case R.id.goto_current_track:
			// Opens the current track only when the service is playing this playlist and the
			// playlist has a current index; otherwise a no_current_track toast is shown.
			if (playlist != null && audioService != null) {
				boolean theActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				if (theActivePlaylist && trackIndex != -1) {
					Intent episodeIntent = new Intent(Podcast21042.this, Podcast21042_Episode.class);
					episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					episodeIntent.putExtra("TRACK_INDEX", trackIndex);
					Podcast21042_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(episodeIntent);
				} else {
					Toast.makeText(Podcast21042.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast21042.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			ShuffleMode newMode = ShuffleMode.SHUFFLE;
			break;
		case R.id.shuffle_mode_off:
			newMode = ShuffleMode.SEQUENTIAL;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null); // REPEAT_OFF
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null); // REPEAT_CURRENT
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null); // REPEAT_ALL
				handled = true;
			}
			break;
		case R.id.refresh:
			// The scroll position and playback state are saved before expansion replaces the list,
			// so refreshListAdapter can restore them.
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(buildShareIntent());
			handled = true;
			break;
		case R.id.preferences:
			startActivity(new Intent(Podcast21042.this, PodcastPreferences.class));
			handled = true;
			break;
		case R.id.stop:

			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
		if (handled) {

			return true;
		} else if (ActionBarHelper.handleCommonItem(this, item) || super.onOptionsItemSelected(item)) {
			return true;
		}
		return false;
	}

	/**
	 * Only for expandable playlists: an EXPANDED status triggers a new expansion, and a SAVED
	 * status triggers a load of data up to a day old. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.onRestart();

			final PlaylistStatus playlistStatus = Podcast21042_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onPause() {
		ActivityTracker.activityPaused(this);
		super.onPause();
		// Saving here means the scroll row and playback state are stored whenever the activity
		// leaves the foreground.
		savePlaybackState();
		retainingConfig = false;
	}

	/**
	 * For the info dialog, each section's heading, divider and text are shown only when the value
	 * is non-empty and hidden with GONE otherwise. For the progress dialog, the lookup that will
	 * produce those values is started.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {

			if (showingTrackInfo && trackInfoView != null) {

				TextView tv = null;
				View v1 = null;
				View v2 = null;

				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					String title = trackInfoTitle;
					if (title != null && title.length() > 0) {
						tv.setText(title);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				v1 = trackInfoView.findViewById(R.id.artist_heading);
				v2 = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v1 = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v1 = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				v1 = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the ScrollView has laid out the
						// new description text.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new ScrollToBottom(Podcast21042.this, scrollView));
						}
					}
				} else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {

			// The field is copied to a local, so the callbacks and the error path below all refer
			// to the item this lookup started with.
			final AudioItem currentTrackItem = trackInfoItem;
			if (currentTrackItem != null) {

				if (currentTrackItem.getSourceType().isLiveStream()) {
					// A live stream whose status page failed last time is not asked again
					if (differsFromLastFailedStream(currentTrackItem.getUri())) {
						final LoadTrackCallback callback = new LoadTrackCallback(Podcast21042.this, currentTrackItem);
						final LoadTrackTask task = new LoadTrackTask(callback);
						loadTask = task;
						task.execute(currentTrackItem.getUri());
					} else {
						postTrackInfo(currentTrackItem, StreamInfo.empty());
					}
				} else {
					final TrackCallback callback = new TrackCallback(Podcast21042.this, currentTrackItem);
					if (currentTrackItem.isAsset()) {
						final AssetDecodeTask task = new AssetDecodeTask(callback);
						loadTask = task;
						try {
							String trackPath = currentTrackItem.getUri();
							String directoryName = playlist.getFolder();
							// The asset path is the playlist folder joined to the item URI, or the
							// URI alone when the folder is null or empty.
							String assetPath = directoryName != null && !"".equals(directoryName) ? directoryName + "/" + trackPath : trackPath;
							final AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
							task.execute(fileDescriptor);
						} catch (IOException e) {
							e.printStackTrace();
							loadTask = null;
							trackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new TrackErrorRunnable(Podcast21042.this, currentTrackItem));
							}
						}
					} else {
						final StreamDecodeTask task = new StreamDecodeTask(callback);
						loadTask = task;
						task.execute(currentTrackItem.getUri());
					}
				}
			} else {
				// With no item to look up, NoTrackRunnable is posted instead.
				if (uiHandler != null) {
					uiHandler.post(new NoTrackRunnable(Podcast21042.this));
				}
			}
		}
	}

	/**
	 * Shows "go to current track" under the same condition that onOptionsItemSelected checks
	 * before opening it.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.goto_current_track);
		if (menuItem != null) {
			if (playlist != null && audioService != null) {
				boolean theActivePlaylist = playlist.isSameAs(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex();
				menuItem.setVisible(theActivePlaylist && trackIndex != -1);
			} else {
				menuItem.setVisible(false);
			}

		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The list state is only stashed here, because onResume applies it after the list has had a
	 * chance to be refilled.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.activityResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate and onRestoreInstanceState read back. "GettingTrackInfo" is
	 * written only for a pending lookup, so an absent key restores a null trackInfoItem.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Rebinds both services and registers the four receivers. Each step is guarded by its flag or
	 * a null field, so repeated starts do not double-bind or double-register.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.activityStarted(this);
		ActionBarHelper.refreshActionBar(getSupportActionBar(), themeId);
		playbackSource = PodcastPreferences.getDefaultPlayMode(this);
		bindAudioService();
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			bindService(new Intent("com.gartefen.Sharma.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioCacheReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.gartefen.Sharma.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.gartefen.Sharma.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.gartefen.Sharma.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.gartefen.Sharma.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.gartefen.Sharma.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.gartefen.Sharma.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.gartefen.Sharma.AudioCache.broadcast.ERROR");
			// Only broadcasts with the DEFAULT category match these filters.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new ListAudioCacheServiceReceiver(Podcast21042.this);
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, intentFilter);
			}
		}
		if (audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.gartefen.Sharma.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.gartefen.Sharma.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.gartefen.Sharma.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.gartefen.Sharma.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.gartefen.Sharma.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new ListAudioServiceReceiver(Podcast21042.this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.gartefen.Sharma.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.gartefen.Sharma.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new ListSetRingtoneReceiver(Podcast21042.this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.gartefen.Sharma.Podcast21042.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.gartefen.Sharma.Podcast21042.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.gartefen.Sharma.Podcast21042.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.gartefen.Sharma.Podcast21042.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.gartefen.Sharma.Podcast21042.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new ListPlaylistManagerReceiver(Podcast21042.this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless a save is already running. It then cancels work,
	 * unbinds, unregisters the receivers and clears the views and the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast21042_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// The cache service is detached from the adapter before the cache connection is unbound,
		// so the list does not keep using an unbound service.
		PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
		if (listAdapter != null) {
			listAdapter.setAudioCacheService(null);
		}

		if (audioCacheBound || audioCacheBinding) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}

		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;
		hideRefreshProgress();
		ActivityTracker.activityStopped(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Binds only when neither bound nor already requested. The flag is raised first so a second
	 * call made before the connection arrives does nothing.
	 */
	final void bindAudioService() {
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.gartefen.Sharma.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.gartefen.Sharma.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
	}

	/**
	 * Stores the text so it survives recreation through the Bundle, and writes it into the track
	 * title view when that view is present.
	 */
	void setStatusText(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * Preference key names shared by savePlaybackState and refreshListAdapter; renaming one loses
	 * the values already saved under the old name.
	 */
	private static class StorageKey {
		public static final String LIST_INDEX = "listIndex";
		public static final String LIST_TOP = "listTop";
		public static final String PLAYER_STATE = "playerState";
		public static final String CURRENT_TRACK = "currentTrack";

	}

}
