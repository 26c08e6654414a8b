/*
 * Tests the list screen and Podcast21042_PlaylistManager together. The outcomes are read from
 * three places: the rows the adapter builds, the status extras of broadcasts recorded by the
 * shadow application, and the JSON file the manager saves in the app's files directory. The first
 * start expands the resource arrays and saves them. A fresh file is loaded, while a stale or
 * unreadable one is expanded again. Refresh shows a spinner until expansion ends, and cancellation
 * reports its own statuses. The repeat mode survives a restart, and advancing, wrapping and
 * sharing follow the playlist's rules. setUp clears the in-memory playlist, so each start has to
 * load or expand one.
 */
package com.gartefen.Sharma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Checkable;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The file the manager saves and loads. Tests read it and overwrite it directly to stage
	 * fresh, stale or broken states.
	 */
	private final File file = new File(app.getFilesDir(), "Podcast21042_playlist.json");
	private final String[] titles = app.getResources().getStringArray(R.array.Podcast21042_track_titles);
	private ActivityController<Podcast21042> controller;

	@Before
	public void setUp() {
		Host.start();
		// Without a current playlist held in memory, each start has to go through load or expand.
		Podcast21042_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void firstStartShowsTheArraysEpisodesAndSavesThem() throws Exception {
		Podcast21042 activity = start();
		// With no file yet, the load reports NOT_FOUND and the list falls back to the arrays.
		assertEquals("NOT_FOUND", lastStatus(Podcast21042_PlaylistManager.BROADCAST_NOT_LOADED));
		assertEquals(titles.length, activity.getListAdapter().getCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], row(activity, i, android.R.id.text1));
		assertEquals(CacheStatus.NONE.getLabel(activity), row(activity, 0, android.R.id.text2));
		// The saved JSON keeps each item's title under playlist.items.
		assertEquals(titles[2], saved().getJSONObject("playlist").getJSONArray("items").getJSONObject(2).getString("title"));
	}

	@Test
	public void savedListIsLoadedWhileFreshAndExpandedAgainWhenStale() throws Exception {
		start();
		// Destroying and pumping lets the save finish before the file is edited.
		controller.pause().stop().destroy();
		Host.pump();
		JSONObject root = saved();
		root.getJSONObject("playlist").getJSONArray("items").getJSONObject(0).put("title", "Saved title");
		save(root);
		assertEquals("Saved title", row(start(), 0, android.R.id.text1));

		controller.pause().stop().destroy();
		Host.pump();
		// Two days before now, so savedTime is older than the manager accepts as fresh.
		long old = System.currentTimeMillis() - 2 * 86400000L;
		save(saved().put("savedTime", old));
		Podcast21042 activity = start();
		assertEquals("STALE", lastStatus(Podcast21042_PlaylistManager.BROADCAST_NOT_LOADED));
		assertEquals(titles[0], row(activity, 0, android.R.id.text1));
		// The fallback expansion saves again with a newer savedTime.
		assertTrue(saved().getLong("savedTime") > old);
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerUntilExpanded() {
		Podcast21042 activity = start();
		Menu menu = optionsMenu(activity);
		select(activity, menu, R.id.refresh);
		// While refreshing, the refresh item shows an action view as a spinner. It must be cleared
		// once pumping ends the expansion.
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		Host.pump();
		assertNull(menu.findItem(R.id.refresh).getActionView());
		assertEquals(titles.length, activity.getListAdapter().getCount());
		assertEquals(PlaylistStatus.SAVED, Podcast21042_PlaylistManager.getStatus(activity));
	}

	@Test
	public void unreadableFileIsExpandedAndFailedExpansionStopsTheSpinner() throws Exception {
		Files.write(file.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
		Podcast21042 activity = start();
		// Text that is not JSON gives ERROR_LOADING, but the list is still filled from the arrays.
		assertEquals("ERROR_LOADING", lastStatus(Podcast21042_PlaylistManager.BROADCAST_NOT_LOADED));
		assertEquals(titles[1], row(activity, 1, android.R.id.text1));

		Menu menu = optionsMenu(activity);
		select(activity, menu, R.id.refresh);
		// The current playlist is cleared before the refresh intent is delivered, and that
		// expansion is then expected to fail with ERROR_EXPANDING and clear the spinner.
		Podcast21042_PlaylistManager.setCurrentPlaylist(null);
		Host.pump();
		assertEquals("ERROR_EXPANDING", lastStatus(Podcast21042_PlaylistManager.BROADCAST_ERROR));
		assertNull(menu.findItem(R.id.refresh).getActionView());
	}

	@Test
	public void cancelledManagerReportsCancelledLoadAndExpand() {
		Podcast21042_PlaylistManager manager = Robolectric.buildService(Podcast21042_PlaylistManager.class).create().get();
		// The cancel goes through onStartCommand first, so the later onHandleIntent calls already
		// see it and report CANCELLED_LOADING and CANCELLED_EXPANDING.
		manager.onStartCommand(new Intent(Podcast21042_PlaylistManager.ACTION_CANCEL), 0, 1);
		manager.onHandleIntent(new Intent(Podcast21042_PlaylistManager.ACTION_LOAD)
				.putExtra(Podcast21042_PlaylistManager.EXTRA_FILENAME, file.getName()));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Podcast21042_PlaylistManager.getStatus(manager));
		assertEquals("CANCELLED_LOADING", lastStatus(Podcast21042_PlaylistManager.BROADCAST_ERROR));

		Podcast21042_PlaylistManager.setCurrentPlaylist(new PlaylistExpander("Podcast21042/list", "list").build());
		manager.onHandleIntent(new Intent(Podcast21042_PlaylistManager.ACTION_EXPAND));
		assertEquals("CANCELLED_EXPANDING", lastStatus(Podcast21042_PlaylistManager.BROADCAST_ERROR));
	}

	@Test
	public void repeatModeIsKeptAndGoToCurrentTrackOpensIt() {
		Podcast21042 activity = start();
		View box = activity.findViewById(R.id.indicator_repeat_box);
		// The box is not a Checkable. Two clicks step the repeat mode from its starting value to
		// ALL_TRACKS.
		assertFalse(box instanceof Checkable);
		activity.onClick(box);
		activity.onClick(box);
		assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
		controller.pause().stop().destroy();
		Host.pump();
		activity = start();
		assertEquals(RepeatMode.ALL_TRACKS, activity.playlist.getRepeatMode());
		Menu menu = optionsMenu(activity);
		select(activity, menu, R.id.repeat_mode_off);
		assertEquals(RepeatMode.OFF, activity.playlist.getRepeatMode());

		activity.playlist.setCurrentIndex(2);
		select(activity, menu, R.id.goto_current_track);
		// Going to the current track starts the episode screen with TRACK_INDEX set to the
		// playlist's current index.
		assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
	}

	@Test
	public void advanceFollowsTheRepeatMode() {
		String[] three = { "a", "b", "c" };
		Playlist playlist = new PlaylistExpander("Podcast21042/list", "list")
				.addTracks(three, three, three, new String[] { "REMOTE", "REMOTE", "REMOTE" }).build();
		playlist.setCurrentIndex(2);
		// With repeat off, an automatic advance from the last track fails and keeps index 2.
		assertFalse(playlist.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setRepeatMode(RepeatMode.ONE_TRACK);
		// Single repeat counts as a successful advance but keeps index 2.
		assertTrue(playlist.moveToNext(AdvanceMode.AUTOMATIC));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
		// Repeat all wraps forward from 2 to 0, and back from 0 to 2.
		assertTrue(playlist.moveToNext(AdvanceMode.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.moveToPrevious());
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shareSendsTheRowsText() {
		Podcast21042 activity = start();
		// With item id 1 and group 4, the test expects the text of the item at position 1 to be
		// sent, as its title and URI inside the listening_to string.
		RoboMenuItem share = new RoboMenuItem(1);
		share.setGroupId(4);
		activity.onContextItemSelected(share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		AudioItem item = activity.playlist.getItemAt(1);
		assertEquals(activity.getString(R.string.listening_to, item.getTitle() + " " + item.getUri()),
				sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	private Podcast21042 start() {
		// The controller is kept so tests can pause, stop and destroy this screen later.
		controller = Robolectric.buildActivity(Podcast21042.class).setup();
		Host.pump();
		return controller.get();
	}

	private static String row(Podcast21042 activity, int position, int textId) {
		// Builds a fresh row view from the adapter, so the text reflects the adapter's current
		// data.
		View row = activity.getListAdapter().getView(position, null, activity.getListView());
		return ((TextView) row.findViewById(textId)).getText().toString();
	}

	private static Menu optionsMenu(Podcast21042 activity) {
		// Filling a real MenuBuilder through onCreatePanelMenu gives the screen's own items, whose
		// action views the spinner checks read.
		Menu menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	private static void select(Podcast21042 activity, Menu menu, int id) {
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
	}

	/** The status extras of the broadcasts with this action, in order. */
	private List<String> statuses(String action) {
		List<String> statuses = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(intent.getAction()))
				statuses.add(intent.getStringExtra(Podcast21042_PlaylistManager.EXTRA_STATUS));
		}
		return statuses;
	}

	private String lastStatus(String action) {
		List<String> statuses = statuses(action);
		// Reads the newest status for the action. With no matching broadcast, get(-1) throws.
		return statuses.get(statuses.size() - 1);
	}

	private JSONObject saved() throws Exception {
		// Parses the whole saved file. An unreadable file makes the JSONObject constructor throw.
		return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
	}

	private void save(JSONObject root) throws Exception {
		Files.write(file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
	}
}
