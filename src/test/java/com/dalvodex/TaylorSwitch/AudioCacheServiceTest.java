/*
 * Drives AudioCacheService under Robolectric against two local StubServers, with every test
 * binding a fresh instance through bind(), which switches it to a cache file of the test's own.
 * The recorder collects the cache's local broadcasts in broadcasts and, at each download progress
 * broadcast, the notification text of that moment in progressTexts. Tests start work through
 * service intents or direct calls, then block in await() until a matching broadcast has been
 * recorded. The servers are shared by the whole class. After each test, destroy() ends the service
 * and unregisters the recorder, so the next bind starts from nothing.
 */
package com.dalvodex.TaylorSwitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * The prefix every extra key of the cache's intents shares; the tests append names such as
	 * FROM_URI, FILE, STATUS and TO_PATH to it.
	 */
	private static final String X = "com.dalvodex.TaylorSwitch.extra.";
	/**
	 * Both servers are static: started once in startServers and stopped once in stopServers, for
	 * all tests of the class.
	 */
	private static StubServer server;
	private static StubServer slowServer;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept in arrival order; find() returns the first match, so a test that repeats an action on
	 * the same URL must clear this list first, or the old broadcast would satisfy await at once.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/** The download notification's text at each progress broadcast. */
	private final List<CharSequence> progressTexts = new ArrayList<CharSequence>();
	/**
	 * Splits what it hears: progress broadcasts only sample the notification text and are never
	 * stored, so find() can never match them; every other action goes into broadcasts.
	 */
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().endsWith("FileDownloader.broadcast.PROGRESS"))
			{
				// the service's receiver was registered first and has shown the progress by now
				progressTexts.add(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
			} else
			{
				broadcasts.add(intent);
			}
		}
	};
	/**
	 * Replaced on every bind, so a test that binds twice waits on the new instance's host.
	 */
	private ServiceHost host;
	/**
	 * Set in onServiceConnected and null until the bind completes; bind() waits for it.
	 */
	private AudioCacheService service;

	@BeforeClass
	public static void startServers() throws Exception
	{
		// free ports: the cache takes whatever URL it is given
		server = new StubServer(new File("stubs/server/files"), 0, 0);
		// Serves the same files, but its third argument is set to 8000, so its downloads are still
		// running when a test switches files.
		slowServer = new StubServer(new File("stubs/server/files"), 0, 8000);
	}

	@AfterClass
	public static void stopServers()
	{
		server.stop();
		slowServer.stop();
	}

	@After
	public void destroy()
	{
		// Ending the service by hand and unregistering the recorder keeps the
		// LocalBroadcastManager from feeding this test's receiver with the next test's broadcasts.
		service.onDestroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
	}

	@Test
	public void downloadsIntoTheCacheAndPlaysWhenIn() throws Exception
	{
		// Each test uses its own cache file, so one test's saved index can't leak into another.
		bind("download.dat");
		String url = server.url("tracks/tone-330.wav");
		Intent download = new Intent("com.dalvodex.TaylorSwitch.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
		download.putExtra(X + "FROM_URI", url);
		download.putExtra(X + "AUTOPLAY", true);
		// The autoplay target is a plain global broadcast, so its firing shows up in the shadow
		// application's broadcast list, checked below.
		download.putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE));
		app.startService(download);
		// Returns the first DOWNLOADED broadcast whose FROM_URI, FILE or FILENAME extra equals the
		// URL; TO_PATH in it names the cached file.
		Intent downloaded = await("DOWNLOADED", url);

		Path path = Paths.get(downloaded.getStringExtra(X + "TO_PATH"));
		byte[] served = Files.readAllBytes(Paths.get("stubs/server/files/tracks/tone-330.wav"));
		assertArrayEquals(served, Files.readAllBytes(path));
		assertNotNull(find("DOWNLOADING", url));
		List<String> statuses = new ArrayList<String>();
		for (Intent intent : broadcasts)
		{
			// Only STATUS_CHANGE broadcasts carrying this URL in FILE count; the list must be
			// exactly the three states in order, with no repeats.
			if (intent.getAction().endsWith(".STATUS_CHANGE") && url.equals(intent.getStringExtra(X + "FILE")))
			{
				statuses.add(intent.getStringExtra(X + "STATUS"));
			}
		}
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		// The first progress notification shows the bare file name of the target: for TO_PATH
		// ending in a/b/c.wav, the text must be "c.wav".
		assertEquals(path.getFileName().toString(), progressTexts.get(0).toString());
		// getBroadcastIntents lists global broadcasts only, not local ones, so the first entry is
		// the autoplay PendingIntent being sent.
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(service.isCached(url));
		assertNull("the notification goes with the last download", notification());

		// a cached URL is answered at once, with no download and no notification left behind
		assertTrue(service.startDownload(url, false, false, null));
		assertEquals(path.toString(), await("ALREADY_IN_CACHE", url).getStringExtra(X + "TO_PATH"));
		assertNull(notification());

		// with overwrite it is fetched again
		Files.write(path, new byte[] {1});
		// The file was just overwritten with a single byte, so equal content after the re-download
		// proves it was fetched again; the clear keeps the earlier DOWNLOADED from ending the
		// wait.
		broadcasts.clear();
		service.startDownload(url, true, false, null);
		await("DOWNLOADED", url);
		assertArrayEquals(served, Files.readAllBytes(path));
	}

	@Test
	public void refusedTypeAndHttpErrorEndInError()
	{
		bind("errors.dat");
		// One URL the cache must refuse by content type and one the server lacks; each must end in
		// the same ERROR path with no file and no notification left.
		for (String url : new String[] {server.url("pages/not-audio.html"), server.url("tracks/missing.wav")})
		{
			service.download(url);
			Intent error = await("ERROR", url);
			assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").length() > 0);
			assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
			assertFalse(service.isCached(url));
			// getFilePath still yields the path the download would have used, so this checks that
			// no partial file remains.
			assertFalse(new File(service.getFilePath(url)).exists());
			assertNull(notification());
		}
	}

	@Test
	public void cancelsADownloadInProgress()
	{
		bind("cancel.dat");
		// The test relies on this URL still being downloaded after bytes have reached the file, so
		// the cancel comes mid-transfer.
		String url = server.url("live/stream");
		service.download(url);
		await("DOWNLOADING", url);
		// Waiting for bytes on disk makes sure the cancel has a partial file to remove, which is
		// checked below.
		host.await(() -> new File(service.getFilePath(url)).length() > 0);
		service.cancelDownload(url);
		// Cancellation ends asynchronously, so the state is polled rather than read at once.
		host.await(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
		assertFalse(service.isQueued(url));
		assertFalse(new File(service.getFilePath(url)).exists());
		assertNull(notification());
	}

	@Test
	public void deletesACachedFile()
	{
		bind("delete.dat");
		String url = server.url("tracks/tone-392.wav");
		service.download(url);
		String path = await("DOWNLOADED", url).getStringExtra(X + "TO_PATH");
		Intent delete = new Intent("com.dalvodex.TaylorSwitch.AudioCache.action.DELETE", null, app, AudioCacheService.class);
		app.startService(delete.putExtra(X + "FROM_URI", url));
		assertEquals(path, await("DELETED", url).getStringExtra(X + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
		// A deleted file leaves its item tracked, back in READY, rather than removed from the map.
		assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);

		// a delete that ends after a switch to another file is recorded in the file it began in
		broadcasts.clear();
		// The earlier DOWNLOADED and DELETED broadcasts were cleared, so these awaits match only
		// the new round.
		service.download(url);
		await("DOWNLOADED", url);
		assertTrue(service.deleteCachedFile(url));
		service.switchFile("other.dat");
		await("DELETED", url);
		// Switching back reads delete.dat again, where the finished delete must have been
		// recorded.
		service.switchFile("delete.dat");
		assertFalse(service.isCached(url));
	}

	@Test
	public void switchesMergesAndUpdatesCacheFiles() throws Exception
	{
		bind("index.dat");
		String first = server.url("tracks/tone-330.wav");
		String second = slowServer.url("tracks/tone-494.wav");
		service.download(first);
		await("DOWNLOADED", first);
		// The current map is written to its file once the download ends, and SAVED names that
		// file.
		await("SAVED", "index.dat");

		// another file: the current map is saved, the other one loaded (here empty)
		service.switchFile("screen.dat");
		// The map of index.dat is no longer the current one, so the first URL is unknown here.
		assertFalse(service.isTracked(first));
		service.download(second);
		await("DOWNLOADING", second);
		// back before the download is in: it is recorded in screen.dat by the updater
		service.switchFile("index.dat");
		assertTrue(service.isCached(first));
		await("DOWNLOADED", second);
		// The finished download belongs to screen.dat, so it must not appear in the index.dat map
		// now current.
		assertFalse(service.isTracked(second));
		// A separate AudioCacheMap reading screen.dat from disk proves the entry was written to
		// that file and not only kept in memory.
		AudioCacheMap screen = new AudioCacheMap(null);
		screen.read(app, "screen.dat");
		assertTrue(screen.isCached(second));

		// the screen's file merged into the current one
		service.loadAndMerge("screen.dat");
		// The merge runs asynchronously, so the merged entry is polled; the first entry must
		// survive it, and screen.dat is removed afterward.
		host.await(() -> service.isCached(second));
		assertTrue(service.isCached(first));
		host.await(() -> !app.getFileStreamPath("screen.dat").exists());
	}

	@Test
	public void theIndexSurvivesANewInstance()
	{
		bind("kept.dat");
		String url = server.url("tracks/tone-392.wav");
		service.download(url);
		String path = await("DOWNLOADED", url).getStringExtra(X + "TO_PATH");
		await("SAVED", "kept.dat");
		// Registering a null map for the file, as a new process would have, forces the next
		// instance to read kept.dat from disk, which it announces with LOADED.
		service.onDestroy();
		// a new process: no map is registered, so the new instance reads the file
		AudioCacheService.registerCache("kept.dat", null);
		bind("kept.dat");
		await("LOADED", "kept.dat");
		assertTrue(service.isCached(url));
		// The path read back must equal the one the download reported, not a newly derived one.
		assertEquals(path, service.getFilePath(url));
	}

	/** Binds a new instance of the service as a screen does, which then switches to its cache file. */
	private void bind(String fileName)
	{
		// A new host per bind, so host.get returns this bind's instance and not a destroyed one.
		host = new ServiceHost();
		host.bindable(AudioCacheService.class);
		// after the service's own receivers, so that at a progress the service has shown it
		IntentFilter filter = new IntentFilter("com.dalvodex.TaylorSwitch.FileDownloader.broadcast.PROGRESS");
		for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
		{
			filter.addAction("com.dalvodex.TaylorSwitch.AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Unregistering first keeps a second bind in the same test from registering the recorder
		// twice, which would record each broadcast twice.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// START, a no-op for the service: Robolectric also lists a bind among the started services
		app.bindService(new Intent("com.dalvodex.TaylorSwitch.AudioCache.action.START", null, app, AudioCacheService.class), new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				// The service instance is taken from the binder's serviceReference, then switched
				// to the test's file, as a screen does.
				service = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
				service.switchFile(fileName);
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		// Done only when the connection has delivered the instance and it is the same object the
		// host holds.
		host.await(() -> service != null && service == host.get(AudioCacheService.class));
	}

	/** Waits for the cache's broadcast of that action about that URL or file name. */
	private Intent await(String action, String about)
	{
		// Polls find() until a match exists, then calls it once more to return that first match.
		host.await(() -> find(action, about) != null);
		return find(action, about);
	}

	private Intent find(String action, String about)
	{
		for (Intent intent : broadcasts)
		{
			// The dot in front of the action keeps short names from matching longer ones:
			// ".LOADED" does not match an action ending in DOWNLOADED, though "LOADED" would.
			if (intent.getAction().endsWith("." + action) && (about.equals(intent.getStringExtra(X + "FROM_URI"))
				|| about.equals(intent.getStringExtra(X + "FILE")) || about.equals(intent.getStringExtra(X + "FILENAME"))))
			{
				return intent;
			}
		}
		return null;
	}

	private Notification notification()
	{
		// The download notification is looked up by its fixed id; null means none is showing.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
	}
}
