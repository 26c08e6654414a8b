/*
 * Tests playback through the real screens and services, with Robolectric's shadow media player
 * standing in for audio. Every track file and one HTTP URL are registered with a 60000 ms length,
 * so moving looper time forward moves playback and can run a track to completion. The click, send
 * and advance helpers all end in Host.pump, so intents started by the screens reach AudioService
 * or SoundboardService before anything is checked. The tests cover the episode buttons, seeking on
 * a track that is not playing, next and previous, the repeat modes at completion, audio focus,
 * error display and the soundboard intent actions.
 */
package com.gartefen.Sharma;

import static com.gartefen.Sharma.ScreensTest.openEpisode;
import static com.gartefen.Sharma.ScreensTest.startList;
import static com.gartefen.Sharma.ScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	/**
	 * Track length in milliseconds; advancing 61 seconds always passes the end of a track.
	 */
	private static final int LENGTH = 60000;
	private Application app;
	private String[] files;
	private AudioService service;

	@Before
	public void setUp() {
		Host.start();
		app = RuntimeEnvironment.getApplication();
		files = app.getResources().getStringArray(R.array.Podcast21042_track_files);
		for (String file : files)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/url.mp3"), new ShadowMediaPlayer.MediaInfo(LENGTH, 0));
		// The same AudioService instance that Host registered for binding, so the screens and the
		// test share it.
		service = Host.service(AudioService.class);
	}

	@Test
	public void episodeButtonsPlayPauseSeekRewindAndStop() {
		Podcast21042_Episode episode = openEpisode(startList(), 1).get();
		click(episode, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(files[1], service.getCurrentItem().getUri());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());

		SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
		// Three seconds of looper time is expected to give at least 2000 ms of progress, which
		// leaves slack for start-up.
		advance(3);
		assertTrue(bar.getProgress() >= 2000);
		assertEquals(TimeFormat.formatMillis(bar.getProgress()), text(episode, R.id.time_current));

		// fromUser true makes this count as the user dragging the bar to 30000 ms, which must seek
		// the player.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		advance(1);
		assertTrue(service.getCurrentPosition() >= 30000);
		assertTrue(bar.getProgress() >= 30000);

		click(episode, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
		assertEquals(app.getString(R.string.status_paused), text(episode, R.id.status_text));
		// After 600 ms paused, the current-time text is expected to be INVISIBLE, and stopping
		// makes it VISIBLE again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, episode.findViewById(R.id.time_current).getVisibility());

		episode.onOptionsItemSelected(item(R.id.rewind));
		Host.pump();
		assertEquals(0, service.getCurrentPosition());
		assertEquals("0:00", text(episode, R.id.time_current));

		episode.onOptionsItemSelected(item(R.id.stop));
		Host.pump();
		assertTrue(service.isStopped());
		assertEquals(0, bar.getProgress());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.time_current).getVisibility());
	}

	@Test
	public void seekOfAnotherTrackIsStoredInTheCache() {
		Podcast21042 list = startList();
		click(list, R.id.play);
		Podcast21042_Episode episode = openEpisode(list, 2).get();
		SeekBar bar = (SeekBar) episode.findViewById(R.id.seekbar);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20000, true);
		assertEquals(20000, episode.audioCache.getProgress(files[2]));
		assertEquals(files[0], service.getCurrentItem().getUri());
		assertTrue(service.getCurrentPosition() < 20000);
	}

	@Test
	public void listBarNextAndPreviousChangeTheTrack() {
		Podcast21042 list = startList();
		click(list, R.id.play);
		assertTrue(service.isPlaying());
		click(list, R.id.next);
		assertEquals(1, list.playlist.getCurrentIndex());
		assertEquals(files[1], service.getCurrentItem().getUri());
		assertTrue(service.isPlaying());
		click(list, R.id.prev);
		assertEquals(files[0], service.getCurrentItem().getUri());
		assertTrue(service.isPlaying());
	}

	@Test
	public void repeatSingleFromTheMenuReplaysOnCompletion() {
		Podcast21042 list = startList();
		list.onOptionsItemSelected(item(R.id.repeat_mode_single));
		click(list, R.id.play);
		// 61 seconds passes the 60000 ms end. With single repeat the same track restarts, so the
		// position is back under 2000 ms.
		advance(61);
		assertEquals(files[0], service.getCurrentItem().getUri());
		assertTrue(service.isPlaying());
		assertTrue(service.getCurrentPosition() < 2000);
	}

	@Test
	public void completionWrapsWithRepeatAllAndStopsAtTheEndWithRepeatOff() {
		Podcast21042 list = startList();
		list.onOptionsItemSelected(item(R.id.repeat_mode_all));
		// Starting at the last of three tracks: repeat all must wrap to index 0, and repeat off
		// must stop with the index still at 2.
		list.playTrackAt(2);
		Host.pump();
		advance(61);
		assertEquals(files[0], service.getCurrentItem().getUri());
		assertTrue(service.isPlaying());

		list.onOptionsItemSelected(item(R.id.repeat_mode_off));
		list.playTrackAt(2);
		Host.pump();
		advance(61);
		assertTrue(service.isStopped());
		assertEquals(2, list.playlist.getCurrentIndex());
	}

	@Test
	public void playNeedsFocusAndFocusLossPausesUntilRegained() {
		Podcast21042 list = startList();
		ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
		// A refused focus request must keep the player stopped.
		audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		click(list, R.id.play);
		assertTrue(service.isStopped());

		audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		click(list, R.id.play);
		AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
		// A transient loss pauses and a gain resumes, as long as playback was started from the
		// play button.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());

		// Under the list's manual control (a context-menu play) only the user resumes.
		list.playTrackAt(0);
		Host.pump();
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());

		// A user's pause hands the focus back.
		click(list, R.id.play);
		click(list, R.id.pause);
		// Pausing by hand must abandon focus with the same listener that was granted.
		assertEquals(focus, audio.getLastAbandonedAudioFocusListener());
	}

	@Test
	public void unplayableUriBroadcastsErrorShownOnBothScreens() {
		Podcast21042 list = startList();
		Podcast21042_Episode episode = openEpisode(list, 0).get();
		// Registering an exception for files[0] makes the shadow player fail when preparing it, so
		// play ends stopped.
		ShadowMediaPlayer.addException(DataSource.toDataSource(files[0]), new java.io.IOException("unplayable"));
		click(episode, R.id.play);
		assertTrue(service.isStopped());
		String message = app.getString(R.string.error_unable_to_play, list.playlist.getItemAt(0).getTitle());
		// The list shows the error message in its title line, and the episode shows the ERROR
		// label.
		assertEquals(message, text(list, R.id.track_title));
		assertEquals(CacheStatus.ERROR.getLabel(app), text(episode, R.id.status_text));
	}

	@Test
	public void soundboardActionsDoWhatTheyAreNamed() {
		Podcast21042 list = startList();
		// The first intent gets a SoundboardService created and recorded by Host, so the test can
		// fetch it and hand it the list's playlist.
		send("STOP");
		SoundboardService board = Host.service(SoundboardService.class);
		board.setPlaylist(list.playlist);
		send("PLAY");
		assertTrue(board.isPlaying());
		advance(5);
		// A second PLAY while already playing is expected to restart, bringing the position from
		// about 5000 ms back under 1000.
		send("PLAY");
		assertTrue(board.getCurrentPosition() < 1000);
		send("PAUSE");
		assertTrue(board.isPaused());
		// PAUSE_IF_PLAYING on an already paused board must leave it paused.
		send("PAUSE_IF_PLAYING");
		assertTrue(board.isPaused());
		send("PLAY_IF_PAUSED");
		assertTrue(board.isPlaying());
		advance(5);
		send("REWIND");
		assertEquals(0, board.getCurrentPosition());
		send("PAUSE_IF_PLAYING");
		assertTrue(board.isPaused());
		send("SKIP");
		assertEquals(files[1], board.getCurrentItem().getUri());
		assertTrue(board.isPlaying());
		// The URL action plays the intent's data URI in place of the playlist track.
		app.startService(new Intent("com.gartefen.Sharma.soundboard.action.URL", Uri.parse("http://127.0.0.1/url.mp3"), app, SoundboardService.class));
		Host.pump();
		assertEquals("http://127.0.0.1/url.mp3", board.getCurrentItem().getUri());
		assertTrue(board.isPlaying());
		// After a pause, both resume actions must go back to the URL item rather than to a
		// playlist track.
		for (String resume : new String[] { "PLAY_IF_PAUSED", "PLAY" }) {
			send("PAUSE");
			send(resume);
			assertEquals("http://127.0.0.1/url.mp3", board.getCurrentItem().getUri());
			assertTrue(board.isPlaying());
		}
		send("STOP");
		assertTrue(board.isStopped());
	}

	/**
	 * Every soundboard action is built as the common prefix plus its name.
	 */
	private void send(String action) {
		app.startService(new Intent("com.gartefen.Sharma.soundboard.action." + action, null, app, SoundboardService.class));
		Host.pump();
	}

	private static void click(android.app.Activity activity, int id) {
		activity.findViewById(id).performClick();
		Host.pump();
	}

	/**
	 * Moves main-looper time forward so the shadow player and any timers progress, then delivers
	 * whatever that started.
	 */
	private static void advance(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		Host.pump();
	}

	private ActionMenuItem item(int id) {
		return new ActionMenuItem(app, 0, id, 0, 0, "");
	}
}
