/*
 * Tests the audio cache end to end against a local HTTP server that answers each of four tracks
 * with the same fixed body: a plain audio download, an HTML answer, a 404, and one that stalls
 * after its first 1000 bytes until a latch is released. Most tests open an episode screen for one
 * track, pick menu items, then call Host.pump so started service intents are delivered and the
 * main looper drains before they check the cache status, the file on disk and the status text. The
 * cancel test instead drives the downloader by hand and polls with waitFor. Other tests reload the
 * saved cache in a simulated new process, mend entries on list start, drop duplicate requests and
 * check that nothing is downloaded offline.
 */
package com.gartefen.Sharma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * The 50000 bytes every 200 answer carries; the download test compares the saved file with it
	 * byte for byte and derives the progress bar's maximum from its length.
	 */
	private static final byte[] BODY = new byte[50000];
	/** Lets the rest of slow.mp3 go out. */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private Application app;
	/** ep.mp3 (audio), page.mp3 (text/html), missing.mp3 (404), slow.mp3 (audio, waits half-way). */
	private String[] uris;

	@Before
	public void setUp() throws IOException {
		// A fixed seed refills the shared array with the same bytes before every test, so any
		// failure repeats exactly.
		new Random(7).nextBytes(BODY);
		// Port 0 lets the system pick a free port, and a backlog of 0 keeps the default queue
		// length.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::serve);
		server.start();
		// The URIs are built from the port actually bound, so tests never collide on a fixed port.
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		uris = new String[] { base + "ep.mp3", base + "page.mp3", base + "missing.mp3", base + "slow.mp3" };
		String[] types = { "REMOTE", "REMOTE", "REMOTE", "REMOTE" };
		// The four-track playlist is installed before any screen is opened, so a track index in an
		// intent maps to uris[index].
		Podcast21042_PlaylistManager.setCurrentPlaylist(new PlaylistExpander("Podcast21042/cache", "cache").addTracks(uris, uris, uris, types).build());
		Host.start();
		app = RuntimeEnvironment.getApplication();
		StartupHelper.init(app);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		// Releasing the latch first lets a handler still blocked on slow.mp3 write its remaining
		// bytes and return, instead of holding its thread for up to 10 seconds after the server
		// stops.
		release.countDown();
		server.stop(0);
	}

	/**
	 * Runs on the server's threads, not the test thread. Answers missing.mp3 with a bodyless 404
	 * and every other path with a 200 that announces the full length. page.mp3 is labelled
	 * text/html and all others audio/mpeg.
	 */
	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith("missing.mp3")) {
			// A length of -1 tells HttpServer that no body follows.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html" : "audio/mpeg");
		// The full length is announced up front, so the client knows the total (50000) even while
		// slow.mp3 has sent only 1000 bytes.
		exchange.sendResponseHeaders(200, BODY.length);
		OutputStream out = exchange.getResponseBody();
		// The first 1000 bytes are flushed before any wait, so a stalled download already has a
		// partial file and a DOWNLOADING status.
		out.write(BODY, 0, 1000);
		out.flush();
		try {
			if (path.endsWith("slow.mp3")) {
				// A timed-out await returns false without throwing, so after 10 seconds the rest
				// is written anyway.
				release.await(10, TimeUnit.SECONDS);
			}
			// Writes the remaining 49000 bytes. A client that has hung up makes this throw an
			// IOException, which is ignored.
			out.write(BODY, 1000, BODY.length - 1000);
		} catch (InterruptedException | IOException e) {
			// the client has gone
		}
		exchange.close();
	}

	/**
	 * An episode opened with no track index must keep an empty status while another track
	 * downloads.
	 */
	@Test
	public void downloadShowsProgressThenDeleteRemovesTheFile() throws IOException {
		Podcast21042_Episode episode = open(0);
		Podcast21042_Episode noTrack = Robolectric.buildActivity(Podcast21042_Episode.class).setup().get();
		episode.onOptionsItemSelected(item(R.id.download));
		Host.pump();
		assertEquals("", status(noTrack));
		String path = episode.audioCache.getFilePath(uris[0]);
		assertTrue(episode.audioCache.isCached(uris[0]));
		assertEquals(CacheStatus.DOWNLOADED, episode.audioCache.getStatus(uris[0]));
		assertEquals(CacheStatus.DOWNLOADED.getLabel(app), status(episode));
		assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
		ProgressBar bar = (ProgressBar) episode.findViewById(R.id.download_progress);
		// The maximum is BODY.length run through TimeFormat.toProgressUnits. A finished download
		// leaves progress equal to that maximum.
		assertEquals(TimeFormat.toProgressUnits(BODY.length), bar.getMax());
		assertEquals(bar.getMax(), bar.getProgress());
		// a cancel that crosses the download's end changes nothing
		app.startService(new Intent("com.gartefen.Sharma.FileDownloader.action.CANCEL", null, app, FileDownloader.class)
				.putExtra("com.gartefen.Sharma.extra.FROM_URI", uris[0]));
		// This cancel arrives only after the file is complete, and the DOWNLOADED status must
		// survive it.
		Host.pump();
		assertEquals(CacheStatus.DOWNLOADED, episode.audioCache.getStatus(uris[0]));

		episode.onOptionsItemSelected(item(R.id.delete));
		Host.pump();
		assertFalse(new File(path).exists());
		assertFalse(episode.audioCache.isCached(uris[0]));
		assertEquals(app.getString(R.string.status_deleted), status(episode));
		assertEquals(app.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
		// The deleted message is expected to be gone from the status line within 4500 ms of
		// main-looper time.
		ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
		assertEquals("", status(episode));
	}

	@Test
	public void cancelStopsTheDownloadAndDropsThePartialFile() throws InterruptedException {
		Podcast21042_Episode episode = open(3);
		episode.onOptionsItemSelected(item(R.id.download));
		// FileDownloader works on its own thread here, as on a device, so that the cancel reaches it.
		Intent download = shadowOf(app).getNextStartedService();
		// The service is built directly rather than through Host.pump. The download's startId is 1
		// and the cancel's is 2.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
		downloader.onStartCommand(download, 0, 1);
		waitFor(() -> episode.audioCache.getStatus(uris[3]) == CacheStatus.DOWNLOADING);
		File file = new File(episode.audioCache.getFilePath(uris[3]));

		// The cancel item only queues an intent, which the next line hands to the same downloader
		// instance.
		episode.onOptionsItemSelected(item(R.id.cancel_download));
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		// its stopSelf
		downloader.onDestroy();
		// The server then sends the rest of the body, yet the download must still end CANCELLED
		// with its partial file deleted.
		release.countDown();
		waitFor(() -> !file.exists() && episode.audioCache.getStatus(uris[3]) == CacheStatus.CANCELLED);
		assertFalse(episode.audioCache.isCached(uris[3]));
		assertEquals(CacheStatus.CANCELLED.getLabel(app), status(episode));
	}

	@Test
	public void htmlAnswerAndNotFoundEndInError() {
		// Track 1 gets the HTML answer and track 2 the 404. Both must leave ERROR, no cached flag
		// and no file at the target path.
		for (int track = 1; track <= 2; track++) {
			Podcast21042_Episode episode = open(track);
			episode.onOptionsItemSelected(item(R.id.download));
			Host.pump();
			assertEquals(CacheStatus.ERROR, episode.audioCache.getStatus(uris[track]));
			assertFalse(episode.audioCache.isCached(uris[track]));
			// The status text starts with the ERROR label, so extra detail may follow it.
			assertTrue(status(episode).startsWith(CacheStatus.ERROR.getLabel(app)));
			assertFalse(new File(new AudioCacheMap().getTargetPath(uris[track])).exists());
		}
	}

	@Test
	public void downloadPlayModeDownloadsThenPlaysTheFile() {
		// With the DOWNLOAD play mode, pressing play must fetch the file first and then play it
		// from disk.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
		String path = new AudioCacheMap().getTargetPath(uris[0]);
		// The shadow player only knows data sources registered in advance, so the local target
		// path is given a 60000 ms length before play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Podcast21042_Episode episode = open(0);
		episode.findViewById(R.id.play).performClick();
		Host.pump();
		AudioService player = Host.service(AudioService.class);
		assertTrue(new File(path).exists());
		assertEquals(uris[0], player.getCurrentItem().getUri());
		assertTrue(player.isPlaying());
		// Not streaming means the player's source is the downloaded file rather than the remote
		// URI.
		assertFalse(player.isStreaming());
	}

	@Test
	public void cacheStateIsSavedOnStopAndLoadedAgain() {
		ActivityController<Podcast21042_Episode> controller = Robolectric.buildActivity(Podcast21042_Episode.class, track(0)).setup();
		Host.pump();
		controller.get().onOptionsItemSelected(item(R.id.download));
		Host.pump();
		// Stopping the screen and destroying the cache service, then pumping, lets any save they
		// trigger be written before the services are rebuilt.
		controller.pause().stop();
		Host.service(AudioCacheService.class).onDestroy();
		Host.pump();
		// a new process
		Host.start();
		Podcast21042_Episode episode = open(0);
		assertTrue(episode.audioCache.isCached(uris[0]));
		assertEquals(CacheStatus.DOWNLOADED, episode.audioCache.getStatus(uris[0]));
		// After the reload the cached path must still equal the target path AudioCacheMap derives
		// from the URI.
		assertEquals(new AudioCacheMap().getTargetPath(uris[0]), episode.audioCache.getFilePath(uris[0]));
	}

	@Test
	public void listStartMendsItemsWhoseFileIsGoneOrThere() throws IOException {
		// These are the resource tracks of the list screen, not the local server's URIs.
		String[] files = app.getResources().getStringArray(R.array.Podcast21042_track_files);
		File there = new File(app.getFilesDir(), "there.mp3");
		// there.mp3 holds real bytes, while gone.mp3 is never created.
		Files.write(there.toPath(), BODY);
		// The first start saves the playlist, so that the next one has it before the cache loads.
		Robolectric.buildActivity(Podcast21042.class).setup();
		Host.pump();
		AudioCacheService cache = Host.service(AudioCacheService.class);
		// Track 0 is flagged as cached but points at a missing file. Track 1 points at a real file
		// without the flag. The state is then saved through onDestroy.
		cache.setItemPath(files[0], new File(app.getFilesDir(), "gone.mp3").getPath());
		cache.setItemFlag(files[0], true);
		cache.setItemPath(files[1], there.getPath());
		cache.onDestroy();
		Host.pump();
		// a new process
		Host.start();
		Podcast21042 list = Robolectric.buildActivity(Podcast21042.class).setup().get();
		Host.pump();
		// TrackInfoTask is expected to have swapped both: the missing file becomes not cached with
		// READY, and the present one becomes cached with DOWNLOADED.
		assertFalse(list.audioCacheService.isCached(files[0]));
		assertEquals(CacheStatus.READY, list.audioCacheService.getStatus(files[0]));
		assertTrue(list.audioCacheService.isCached(files[1]));
		assertEquals(CacheStatus.DOWNLOADED, list.audioCacheService.getStatus(files[1]));
	}

	@Test
	public void duplicateRequestsAreDroppedAndALoadWaitsForTheSave() {
		AudioCacheService cache = Host.service(AudioCacheService.class);
		// Asking twice for the same target must start exactly one AudioCacheLoader.
		cache.setTargetItem("a.dat");
		cache.setTargetItem("a.dat");
		assertStartedOnly(AudioCacheLoader.class);
		cache.setItemStatus(uris[0], CacheStatus.PAUSED);
		// A second target, b.dat, is requested while a.dat is being saved. Only the saver may
		// start; b.dat is held in pendingSaveFile instead of being loaded, and uris[0]'s PAUSED
		// entry is gone afterwards.
		cache.setTargetItem("b.dat");
		cache.saveCache("a.dat");
		assertStartedOnly(AudioCacheSaver.class);
		assertTrue(app.getFileStreamPath("a.dat").exists());
		assertEquals("b.dat", cache.pendingSaveFile);
		assertFalse(cache.hasItem(uris[0]));
	}

	@Test
	public void withoutNetworkNothingIsDownloaded() {
		// A null active network makes the device look offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Podcast21042_Episode episode = open(0);
		episode.onOptionsItemSelected(item(R.id.download));
		// No service start at all is expected, and the status stays NONE.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(CacheStatus.NONE, episode.audioCache.getStatus(uris[0]));
	}

	/** Checks that one request of the class was started, then lets the host deliver it. */
	private void assertStartedOnly(Class<?> c) {
		// getNextStartedService removes the intent from the shadow's queue, which is how the next
		// call can prove no second request was started.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(c.getName(), intent.getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedService());
		// The removed intent is started again so that Host.pump can find and deliver it.
		app.startService(intent);
		Host.pump();
	}

	/**
	 * Pumping after setup lets the screen's binds and started intents settle before a test acts on
	 * it.
	 */
	private Podcast21042_Episode open(int track) {
		Podcast21042_Episode episode = Robolectric.buildActivity(Podcast21042_Episode.class, track(track)).setup().get();
		Host.pump();
		return episode;
	}

	private Intent track(int track) {
		return new Intent(app, Podcast21042_Episode.class).putExtra("TRACK_INDEX", track);
	}

	/**
	 * A bare menu item carrying only the id, passed straight to onOptionsItemSelected.
	 */
	private ActionMenuItem item(int id) {
		return new ActionMenuItem(app, 0, id, 0, 0, "");
	}

	private static String status(Activity activity) {
		return ((TextView) activity.findViewById(R.id.status_text)).getText().toString();
	}

	/**
	 * Polls up to 500 times, idling the main looper and sleeping 20 ms each round, which is about
	 * 10 seconds. The final assert turns a timeout into a test failure.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
