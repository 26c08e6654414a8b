/*
 * Drives the app's list and episode screens under Robolectric and checks what they show and where
 * they lead. startList builds the launcher list activity, openEpisode taps a row and builds the
 * episode activity from the intent that tap recorded, and select hands a menu item straight to a
 * screen's ActionBarSherlock listener. Tests compare text views against the app's own string and
 * array resources, follow the intents that navigation starts, and read the episode's play mode
 * again after the preferences screen changes it. The last two tests call DateParser and TimeFormat
 * directly with fixed inputs.
 */
package com.gartefen.Sharma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.text.format.Formatter;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The episode screen, "go to current track", home and the preferences, from the app's start;
 * then DateParser's and TimeFormat's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Application context, used to resolve expected strings and arrays so that expectations follow
	 * the resources rather than literals.
	 */
	private Context app;

	@Before
	public void setUp() {
		// Runs before every test and before any activity is built.
		Host.start();
		app = RuntimeEnvironment.getApplication();
	}

	static Podcast21042 startList() {
		// setup() takes the activity through create, start and resume, so the list is populated
		// and visible before Host.pump.
		Podcast21042 list = Robolectric.buildActivity(Podcast21042.class).setup().get();
		Host.pump();
		return list;
	}

	/** Taps the row and starts the episode screen that the tap asks for. */
	static ActivityController<Podcast21042_Episode> openEpisode(Podcast21042 list, int row) {
		ListView listView = list.getListView();
		// The view is null but the id comes from the adapter, so the item listener sees the same
		// position and id as a real tap.
		listView.performItemClick(null, row, listView.getItemIdAtPosition(row));
		// getNextStartedActivity takes the intent the click started off the shadow's queue;
		// building from it hands the episode the same extras.
		Intent intent = shadowOf(list).getNextStartedActivity();
		ActivityController<Podcast21042_Episode> episode = Robolectric.buildActivity(Podcast21042_Episode.class, intent).setup();
		Host.pump();
		return episode;
	}

	/** Chooses the options item id (or home) as the user would. */
	private static boolean select(Activity screen, int id) {
		// Throws ClassCastException if the screen does not implement the listener. The
		// ActionMenuItem gets group, category and order 0 and an empty title, so only the id
		// matters. Returns the screen's own handled flag.
		return ((ActionBarSherlock.OnMenuItemSelectedListener) screen).onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
				new ActionMenuItem(screen, 0, id, 0, 0, ""));
	}

	static String text(Activity screen, int id) {
		// Throws if the id is missing or is not a TextView.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String xOfY(int x) {
		// The track text is one-based over the whole titles array, so row 1 is expected as
		// xOfY(2), for example "2 of N".
		return app.getString(R.string.x_of_y, x, app.getResources().getStringArray(R.array.Podcast21042_track_titles).length);
	}

	@Test
	public void episodeScreenShowsTheTappedEpisode() {
		Podcast21042_Episode episode = openEpisode(startList(), 1).get();

		assertEquals(app.getResources().getStringArray(R.array.Podcast21042_track_titles)[1], text(episode, R.id.title_text));
		assertEquals(xOfY(2), text(episode, R.id.track_text));
		// The tapped resource track shows no date, so the date view is GONE rather than empty.
		assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());
		assertEquals(app.getResources().getStringArray(R.array.Podcast21042_track_descriptions)[1], text(episode, R.id.description_text));
		assertEquals(CacheStatus.NONE.getLabel(app), text(episode, R.id.status_text));
		assertEquals("0:00", text(episode, R.id.time_current));
		assertEquals(app.getString(R.string.app_name), episode.getSupportActionBar().getTitle());
	}

	@Test
	public void episodeScreenShowsDateHoursAndNoDescription() {
		List<AudioItem> items = new ArrayList<AudioItem>();
		// The date is in RFC 822 form, the description is null and the last argument is 3725,
		// which is 1 h 2 min 5 s.
		items.add(new AudioItem("http://127.0.0.1/a.mp3", "Dated", null, AudioItem.SourceType.REMOTE,
				"Tue, 01 May 2012 10:00:00 GMT", null, null, null, 3725));
		// Sets the playlist directly so that TRACK_INDEX 0 points at the dated item without any
		// list screen.
		Podcast21042_PlaylistManager.setCurrentPlaylist(new PlaylistExpander("id", "name").setTracks(items).build());
		Intent intent = new Intent(app, Podcast21042_Episode.class).putExtra("TRACK_INDEX", 0);
		Podcast21042_Episode episode = Robolectric.buildActivity(Podcast21042_Episode.class, intent).setup().get();

		assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
		// Only the year is checked, so the test does not depend on the exact displayed date
		// format.
		assertTrue(text(episode, R.id.date_text).contains("2012"));
		assertEquals(app.getString(R.string.no_description), text(episode, R.id.description_text));
		assertEquals("1:02:05", text(episode, R.id.time_total));
	}

	@Test
	public void gotoCurrentTrackAndHomeOnBothScreens() {
		Podcast21042 list = startList();
		Podcast21042_Episode episode = openEpisode(list, 0).get();
		// Attaches the list's playlist to the service and makes index 2, the third track, current.
		list.audioService.setPlaylist(list.playlist);
		list.playlist.setCurrentIndex(2);

		assertTrue(select(episode, R.id.goto_current_track));
		// The episode switches in place to the current track, shown one-based as 3.
		assertEquals(xOfY(3), text(episode, R.id.track_text));
		assertTrue(select(list, R.id.goto_current_track));
		Intent toTrack = shadowOf(list).getNextStartedActivity();
		assertEquals(Podcast21042_Episode.class.getName(), toTrack.getComponent().getClassName());
		assertEquals(2, toTrack.getIntExtra("TRACK_INDEX", -1));

		// Home on either screen must start the list with FLAG_ACTIVITY_CLEAR_TOP.
		for (Activity screen : new Activity[] { episode, list }) {
			assertTrue(select(screen, android.R.id.home));
			Intent home = shadowOf(screen).getNextStartedActivity();
			assertEquals(Podcast21042.class.getName(), home.getComponent().getClassName());
			assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		}
	}

	@Test
	public void preferencesShowThePlayModeAndTheEpisodeUsesItsChange() {
		Podcast21042 list = startList();
		ActivityController<Podcast21042_Episode> episode = openEpisode(list, 0);
		// STREAM is the play mode before any preference change.
		assertEquals(PlayMode.STREAM, episode.get().playMode);
		select(list, R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		select(episode.get(), R.id.preferences);
		Intent intent = shadowOf(episode.get()).getNextStartedActivity();
		assertEquals(PodcastPreferences.class.getName(), intent.getComponent().getClassName());

		PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, intent).setup().get();
		ListPreference playMode = (ListPreference) preferences.findPreference("DEFAULT_PLAY_MODE");
		assertEquals("Stream", playMode.getSummary());
		// The value is the enum's name and the summary follows it, from "Stream" to "Download".
		playMode.setValue(PlayMode.DOWNLOAD.name());
		assertEquals("Download", playMode.getSummary());

		// playMode is checked only after this pause, stop and restart, which is when the episode
		// shows the stored change.
		episode.pause().stop().restart();
		assertEquals(PlayMode.DOWNLOAD, episode.get().playMode);
	}

	@Test
	public void dateParserReadsFeedDatesIsoDatesAndYears() {
		Date date = DateParser.parse("Tue, 01 May 2012 10:00:00 +0000");
		// 1335866400000 ms is 2012-05-01 10:00:00 UTC; the inputs below must give the same
		// instant.
		assertEquals(1335866400000L, date.getTime());
		assertEquals(date, DateParser.parse("01 May 2012 10:00:00 GMT"));
		assertEquals(date, DateParser.parse("Tue, 01 May 2012 10:00 +0000"));
		// 12:00 at +02:00 is 10:00 UTC, so the ISO form with an offset equals the RFC form.
		assertEquals(date, DateParser.parse("2012-05-01T12:00:00+02:00"));
		Calendar year = Calendar.getInstance();
		// A bare year is accepted; only its year field is checked, in the default time zone.
		year.setTime(DateParser.parse("2012"));
		assertEquals(2012, year.get(Calendar.YEAR));

		// Text that is not a date, trailing text after a valid date, an impossible 31 February and
		// null all give null.
		assertNull(DateParser.parse("yesterday"));
		assertNull(DateParser.parse("2012-05-01 and more"));
		assertNull(DateParser.parse("Tue, 31 Feb 2012 10:00:00 +0000"));
		assertNull(DateParser.parse(null));
	}

	@Test
	public void timeFormatShowsMinutesHoursAndSizes() {
		// Under an hour the format is M:SS, so 3599 gives 59:59; from an hour on it is H:MM:SS, so
		// 3725 gives 1:02:05.
		assertEquals("0:00", TimeFormat.formatSeconds(0));
		assertEquals("59:59", TimeFormat.formatSeconds(3599));
		assertEquals("1:02:05", TimeFormat.formatSeconds(3725));
		// 61999 ms drops its fraction of a second, giving 61 s and so "1:01".
		assertEquals("1:01", TimeFormat.formatMillis(61999));

		assertEquals("Downloading " + Formatter.formatFileSize(app, 512) + " of " + Formatter.formatFileSize(app, 2048),
				TimeFormat.formatByteProgress(app, 512, 2048, app.getString(R.string.downloading_x_of_y_bytesize)));
		// 5L << 30 bytes divided by 1024 gives 5 * 1024 * 1024 units, which still fits in an int.
		assertEquals(5 * 1024 * 1024, TimeFormat.toProgressUnits(5L << 30));
	}
}
