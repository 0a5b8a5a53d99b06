/*
 * Runs each test once for each of the five playlist manager services, parameterized by class. The
 * constructor derives the manager's action prefix from its class name, and setup records five
 * broadcast kinds and saves a track-less playlist as stored.json. run starts an action and waits
 * until the status kept in shared preferences has settled and a final broadcast has come. It
 * returns that status followed by each broadcast's name and chosen extras, a string the tests
 * compare whole.
 */
package com.dalvodex.TaylorSwitch;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubs.StubServer;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** The five playlist managers, copies in different hands, through their intents and broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Extras share one prefix across managers, while actions and broadcasts use each manager's own
	 * prefix.
	 */
	private static final String EXTRA = "com.dalvodex.TaylorSwitch.PlaylistManager.extra.";
	/**
	 * Every manager gets the same stored playlist, so this id is expected in all their broadcasts.
	 */
	private static final String ID = "com.dalvodex.TaylorSwitch.Audio570359";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> managers()
	{
		return Arrays.asList(new Object[][] {{Audio570359_PlaylistManager.class}, {Audio570364_PlaylistManager.class},
			{Audio570366_PlaylistManager.class}, {Audio570440_PlaylistManager.class}, {Audio570443_PlaylistManager.class}});
	}

	private final Class<? extends Service> manager;
	private final String prefix;
	private final Application context = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	public PlaylistManagerTest(Class<? extends Service> manager)
	{
		this.manager = manager;
		// Example: Audio570359_PlaylistManager gives
		// "com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.".
		prefix = "com.dalvodex.TaylorSwitch." + manager.getSimpleName().split("_")[0] + ".PlaylistManager.";
	}

	@Before
	public void listen() throws Exception
	{
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
		{
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		// the placeholder that a screen hands its manager before an expansion
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.cacheKey = "Audio570359/playlist_1010295_702461_570359";
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expander.playlistId = ID;
		// Only the cache key, repeat mode and id are set, so the stored list has no tracks until
		// it is expanded.
		new Playlist.PlaylistStore(expander.build()).save(context, "stored.json");
	}

	/** Runs the action with the filename to its end; returns the status and the broadcasts sent. */
	private String run(String action, String filename, Intent intent)
	{
		// Cleared first so the result holds only this action's broadcasts.
		broadcasts.clear();
		// The filename extra is put even when null, as CANCEL passes.
		context.startService(intent.setAction(prefix + "action." + action).setClass(context, manager)
			.putExtra(EXTRA + "FILENAME", filename));
		// an expansion goes on to save after its broadcast
		host.await(() -> !Arrays.asList("LOADING", "EXPANDING", "SAVING").contains(status()) && !broadcasts.isEmpty()
			&& !broadcasts.get(broadcasts.size() - 1).getAction().endsWith("EXPANDED"));
		StringBuilder sent = new StringBuilder(status());
		for (Intent broadcast : broadcasts)
		{
			// Drops the prefix and the ten characters of "broadcast.", leaving names such as
			// PLAYLIST_LOADED.
			sent.append(' ').append(broadcast.getAction().substring(prefix.length() + 10));
			// Only these three extras are shown, always in this order, which the expected strings
			// follow.
			for (String extra : new String[] {"STATUS", "FILENAME", "PLAYLIST_ID"})
			{
				if (broadcast.hasExtra(EXTRA + extra))
				{
					sent.append(' ').append(extra).append('=').append(broadcast.getStringExtra(EXTRA + extra));
				}
			}
		}
		return sent.toString();
	}

	private String status()
	{
		// The preferences are named after the prefix without its final dot; "UNKNOWN" stands for a
		// status that was never written.
		return context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", "UNKNOWN");
	}

	private Intent expand()
	{
		// Every manager is handed the first screen's four resource arrays and told to save once it
		// has expanded.
		return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio570359_track_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio570359_track_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio570359_track_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio570359_track_types)
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private static Intent maxAge(long millis)
	{
		return new Intent().putExtra(EXTRA + "MAX_AGE_MILLISECS", millis);
	}

	@Test
	public void loads() throws Exception
	{
		// A missing file gives NOT_FOUND and a file that does not parse gives ERROR_LOADING; both
		// send PLAYLIST_NOT_LOADED with status and filename.
		assertEquals("NOT_FOUND PLAYLIST_NOT_LOADED STATUS=NOT_FOUND FILENAME=missing.json", run("LOAD", "missing.json", maxAge(0)));
		try (OutputStream out = context.openFileOutput("broken.json", 0))
		{
			out.write("not a playlist".getBytes("UTF-8"));
		}
		assertEquals("ERROR_LOADING PLAYLIST_NOT_LOADED STATUS=ERROR_LOADING FILENAME=broken.json",
			run("LOAD", "broken.json", maxAge(0)));
		// 86400000 ms is one day, so the file is dated two days back; with no age extra it loads
		// as STALE, and with three days allowed as FRESH.
		new File(context.getFilesDir(), "stored.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		assertEquals("STALE PLAYLIST_NOT_LOADED STATUS=STALE FILENAME=stored.json", run("LOAD", "stored.json", new Intent()));
		assertEquals("FRESH PLAYLIST_LOADED FILENAME=stored.json PLAYLIST_ID=" + ID, run("LOAD", "stored.json", maxAge(3 * 86400000L)));
	}

	@Test
	public void expandsAndSaves() throws Exception
	{
		// Loading first gives the manager the playlist to expand.
		run("LOAD", "stored.json", maxAge(0));
		StubServer server = StubServer.start();
		try
		{
			// Expansion broadcasts EXPANDED with the id, then saves and broadcasts SAVED with the
			// filename, so the status ends as SAVED.
			assertEquals("SAVED PLAYLIST_EXPANDED PLAYLIST_ID=" + ID + " PLAYLIST_SAVED FILENAME=expanded.json",
				run("EXPAND", "expanded.json", expand()));
		} finally
		{
			server.stop();
		}
		// the player is handed the expanded list
		assertEquals(7, ((Playlist) ReflectionHelpers.getStaticField(AudioService.class, "loadedPlaylist")).size());
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.load(context, "expanded.json");
		Playlist expanded = store.read(context);
		assertEquals(7, expanded.size());
		assertEquals("Audio570359", expanded.folder);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
		AudioItem remote = expanded.getItem(6);
		assertEquals("Remote Tone B by Stub Ensemble from http://localhost:8765/tracks/tone-494.wav, REMOTE",
			remote.title + " by " + remote.artist + " from " + remote.url + ", " + remote.type);

		// without the server the remote playlist cannot be had
		assertEquals("ERROR_EXPANDING ERROR STATUS=ERROR_EXPANDING PLAYLIST_ID=" + ID, run("EXPAND", "expanded.json", expand()));
	}

	@Test
	public void saves() throws Exception
	{
		run("LOAD", "stored.json", maxAge(0));
		assertEquals("SAVED PLAYLIST_SAVED FILENAME=copy.json", run("SAVE", "copy.json", new Intent()));
		// A directory under the filename makes the save fail with ERROR_SAVING.
		new File(context.getFilesDir(), "folder.json").mkdirs();
		assertEquals("ERROR_SAVING ERROR STATUS=ERROR_SAVING FILENAME=folder.json", run("SAVE", "folder.json", new Intent()));
	}

	@Test
	public void cancelsAnExpansionUnderWay() throws Exception
	{
		run("LOAD", "stored.json", maxAge(0));
		// a slow link: the remote playlist takes a second and a half to come
		StubServer server = new StubServer(new File("stubs/server/files"), StubServer.PORT, 100);
		try
		{
			broadcasts.clear();
			context.startService(expand().setAction(prefix + "action.EXPAND").setClass(context, manager));
			// Waits until the manager exists and its expander is running, so that CANCEL arrives
			// while the expansion is under way.
			host.await(() -> host.get(manager) != null && ReflectionHelpers.getField(host.get(manager), "expander") != null
				&& ((Playlist.PlaylistExpander) ReflectionHelpers.getField(host.get(manager), "expander")).isRunning());
			assertEquals("CANCELLED_EXPANDING ERROR STATUS=CANCELLED_EXPANDING PLAYLIST_ID=" + ID,
				run("CANCEL", null, new Intent()));
		} finally
		{
			server.stop();
		}
	}
}
