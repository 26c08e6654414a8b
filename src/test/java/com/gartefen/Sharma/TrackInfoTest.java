/*
 * Checks the list screen's track-info dialog against a local HttpServer, and SetRingtoneService's
 * result broadcasts. Each test gets a fresh server on an OS-chosen port, which is stopped
 * afterwards. showInfo replaces the playlist with one live stream on that server, sends a context
 * item, and polls the main looper until the info dialog shows. The first test serves a status
 * page, while the second serves none. setRingtone starts the service with its three extras and
 * returns every broadcast recorded; the tests check the last one.
 */
package com.gartefen.Sharma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	private HttpServer server;
	private Podcast21042 activity;

	@Before
	public void setUp() throws Exception {
		Host.start();
		// Port 0 lets the OS pick a free port, read back later through getAddress. A backlog of 0
		// means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	}

	@After
	public void tearDown() {
		// Stops with no delay, closing open exchanges.
		server.stop(0);
	}

	@Test
	public void infoOfLiveStreamShowsSongListenersAndBitrate() throws Exception {
		server.createContext("/7.html", exchange -> {
			// The comma fields give 12 listeners, 9 unique and 128 kbps. The song is everything
			// after the sixth comma, so its own comma survives as "Band - Song, live".
			byte[] page = "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>".getBytes(StandardCharsets.UTF_8);
			// A known length is sent, so the body is not chunked.
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		View info = showInfo();
		assertEquals("Radio\n\nBand - Song, live", text(info, R.id.title_text));
		assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
		assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
	}

	@Test
	public void infoWithoutStatusPageShowsTitleAndDescriptionAndRemembersIt() throws Exception {
		View info = showInfo();
		assertEquals("Radio", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("A live show", text(info, R.id.description_text));
		// Without a status page, no shoutcast text is shown, and the stream's uri is stored as the
		// last failed stream.
		assertEquals(activity.playlist.getItemAt(0).getUri(), activity.lastFailedStreamUri);
	}

	@Test
	public void setRingtoneCopiesDownloadedItemAndBroadcastsSet() throws Exception {
		String uri = "http://127.0.0.1/episode1.mp3";
		// Writes three bytes where AudioCacheMap maps the uri, so the service finds the item
		// already downloaded.
		File cached = new File(new AudioCacheMap().getTargetPath(uri));
		cached.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(cached);
		out.write(new byte[] { 1, 2, 3 });
		out.close();

		List<Intent> broadcasts = setRingtone(new AudioItem(uri, "Episode 1", "", AudioItem.SourceType.REMOTE));
		assertEquals("com.gartefen.Sharma.SetRingtoneService.RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// The RINGTONE setting holds a content uri. Reading three bytes from it shows the file was
		// copied.
		InputStream in = resolver.openInputStream(Uri.parse(Settings.System.getString(resolver, Settings.System.RINGTONE)));
		assertEquals(3, in.read(new byte[8]));
		in.close();
	}

	@Test
	public void setRingtoneOfMissingFileBroadcastsError() {
		// No cached file exists for this uri, so the last broadcast is ERROR.
		List<Intent> broadcasts = setRingtone(new AudioItem("http://127.0.0.1/missing.mp3", "Missing", "", AudioItem.SourceType.REMOTE));
		assertEquals("com.gartefen.Sharma.SetRingtoneService.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
	}

	/** Asks the list screen for the info of a live stream on the test's server; returns the dialog's view. */
	private View showInfo() throws Exception {
		// Started only here, after the test has registered its handlers.
		server.start();
		activity = Robolectric.buildActivity(Podcast21042.class).setup().get();
		Host.pump();
		String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		// Parallel arrays of uri, title, description and source type for one LIVE_STREAM track.
		activity.playlist = new PlaylistExpander("Podcast21042/live", "live").addTracks(new String[] { stream },
				new String[] { "Radio" }, new String[] { "A live show" }, new String[] { "LIVE_STREAM" }).build();
		RoboMenuItem item = new RoboMenuItem(0);
		// Item id 0 with group 6, as onContextItemSelected receives them.
		item.setGroupId(6);
		activity.onContextItemSelected(item);
		// Each pass runs the main looper's pending work, then checks the latest dialog; up to 400
		// passes of 25 ms allow about 10 s. ProgressDialog extends AlertDialog, so it is excluded
		// explicitly.
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				return dialog.findViewById(R.id.scrollview);
			}
			Thread.sleep(25);
		}
		fail("no track info dialog");
		// fail throws, so null is never returned.
		return null;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static List<Intent> setRingtone(AudioItem item) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
		intent.putExtra("com.gartefen.Sharma.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.gartefen.Sharma.SetRingtoneService.AUDIO_FOLDER", "Podcast21042");
		intent.putExtra("com.gartefen.Sharma.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		Application application = RuntimeEnvironment.getApplication();
		application.startService(intent);
		// Broadcasts are read only after Host.pump returns.
		Host.pump();
		return shadowOf(application).getBroadcastIntents();
	}
}
