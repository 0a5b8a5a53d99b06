/*
 * Drives AudioService through the intents its screens send and checks its state, duration,
 * position and local broadcasts, with ServiceHost delivering each started intent and running the
 * main looper. Setup starts the stub server and records every broadcast of five actions. It makes
 * the cache and audio services bindable, binds the audio service to take the instance from its
 * binder, and hands it the seven-track playlist built from resources. Tests then drive it with
 * send, play and playFor, and read the latest broadcast of a kind with last. The server is stopped
 * after each test.
 */
package com.dalvodex.TaylorSwitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService as the screens start and bind it, with Robolectric's MediaPlayer as the decoder. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Every extra the service reads or sends is this prefix plus a name such as TRACK_INDEX or
	 * STATE.
	 */
	private static final String EXTRA = "com.dalvodex.TaylorSwitch.extra.";
	private final Application context = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	/**
	 * Filled by the receiver in arrival order and never cleared, so last searches it from the end.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private StubServer server;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void bind() throws Exception
	{
		server = StubServer.start();
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"})
		{
			filter.addAction("com.dalvodex.TaylorSwitch.broadcast." + name);
		}
		// An IntentFilter matches an intent only if the filter holds every category the intent
		// carries, so the default category is added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		// AudioService is made bindable last because a bind whose action was not registered goes
		// to the service made bindable last, and this bind passes no actions.
		host.bindable(AudioCacheService.class);
		host.bindable(AudioService.class);
		// The connection's callback runs on the main looper, so service is set only once host.run
		// below has idled it; setPlaylist depends on that order.
		context.bindService(new Intent("com.dalvodex.TaylorSwitch.audio.action.START", null, context, AudioService.class)
			.putExtra(EXTRA + "PLAYER_TYPE", 0), new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder)
			{
				service = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
			}
		}, Context.BIND_AUTO_CREATE);
		host.run();
		// the first screen's list: three assets, a remote file, the live stream, two remote tones
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
		expander.cacheKey = "Audio570359/playlist_1010295_702461_570359";
		expander.playlistId = "com.dalvodex.TaylorSwitch.Audio570359";
		playlist = expander.withTracks(context, R.array.Audio570359_track_files, R.array.Audio570359_track_titles,
			R.array.Audio570359_track_descriptions, R.array.Audio570359_track_types).build();
		service.setPlaylist(playlist);
	}

	@After
	public void stopServer()
	{
		server.stop();
	}

	/**
	 * A negative index sends the bare action, as pause, next, previous and stop need; otherwise
	 * TRACK_INDEX and PLAYER_TYPE 0 are added. host.run then delivers the intent.
	 */
	private void send(String action, int index)
	{
		Intent intent = new Intent(action, null, context, AudioService.class);
		context.startService(index < 0 ? intent : intent.putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYER_TYPE", 0));
		host.run();
	}

	private void play(int index)
	{
		send(service.getPlayAction(), index);
		// Compares the item by reference, so the wait ends only when that exact playlist entry
		// plays; it fails after ten seconds.
		host.await(() -> service.isPlaying() && service.getCurrentItem() == playlist.getItem(index));
	}

	/**
	 * Matches on the action's suffix, so "ERROR" finds the newest broadcast ending in ERROR; null
	 * when none arrived.
	 */
	private Intent last(String name)
	{
		for (int i = broadcasts.size() - 1; i >= 0; i--)
		{
			if (broadcasts.get(i).getAction().endsWith(name))
			{
				return broadcasts.get(i);
			}
		}
		return null;
	}

	private void playFor(long millis)
	{
		// Moves the paused main looper's clock forward, firing the media player events due in that
		// time, such as a track's end; host.run then delivers any service starts those events
		// caused.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		host.run();
	}

	@Test
	public void playsAnAssetAUrlAndTheLiveStream()
	{
		// Track 0 is an asset whose WAV header gives 2000 ms, played from the package rather than
		// streamed.
		play(0);
		assertEquals(2000, service.getDuration());
		assertFalse(service.isStreaming());
		assertEquals("Packaged Tone C", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		assertEquals("Playing", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

		// Track 3 is a remote file that is not cached, so it streams.
		play(3);
		assertTrue(service.isStreaming());
		assertEquals(2000, service.getDuration());
		play(5);
		assertEquals("http://localhost:8765/tracks/tone-392.wav", service.getCurrentItem().url);

		// The live stream's header reports no data size, so its duration is -1 and its media info
		// schedules no end; a minute later it still plays.
		play(4);
		assertEquals(-1, service.getDuration());
		playFor(60000);
		assertTrue(service.isPlaying());
	}

	@Test
	public void playsACachedTrackFromTheCache()
	{
		// The track is downloaded first and the test waits until it is cached, so the service
		// plays track 3 from the cache rather than streaming it.
		AudioCacheService cache = host.get(AudioCacheService.class);
		String url = playlist.getUrl(3);
		cache.startDownload(url, false, false, null);
		host.await(() -> cache.isCached(url));
		play(3);
		assertFalse(service.isStreaming());
		assertEquals(2000, service.getDuration());
	}

	@Test
	public void pausesResumesSeeksStepsAndStops()
	{
		play(1);
		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		// Five seconds pass while paused, and the assertions below show no position was gained in
		// that time.
		playFor(5000);
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		service.seekTo(1500);
		host.run();
		assertEquals(1500, last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
		playFor(100);
		// The seek sets 1500 and 100 ms of playing adds 100, giving 1600.
		assertEquals(1600, service.getPosition());

		// Next from track 1 goes to 2; two previous steps then go 2 to 1 to 0, whose title is
		// Packaged Tone C.
		send(service.getNextAction(), -1);
		host.await(() -> service.isPlaying());
		assertEquals(2, playlist.getCurrentIndex());
		send(service.getPreviousAction(), -1);
		send(service.getPreviousAction(), -1);
		host.await(() -> service.isPlaying());
		assertEquals("Packaged Tone C", service.getTrackTitle());
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		// A stopped service reports position -1.
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void movesOnAtTheEndOfATrackAsTheRepeatModeSays()
	{
		// With ONE_TRACK, reaching the end of track 6 restarts the same index.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(6);
		playFor(2100);
		assertEquals(6, playlist.getCurrentIndex());
		host.await(() -> service.isPlaying());

		// ALL_TRACKS wraps from the last index, 6, to 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playFor(2100);
		host.await(() -> service.isPlaying());
		assertEquals(0, playlist.getCurrentIndex());

		// With OFF, the end of the last track stops playback and broadcasts the Stopped state.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		play(6);
		playFor(2100);
		assertTrue(service.isStopped());
		assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
	}

	@Test
	public void playsOnInTheShuffledOrder()
	{
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(2);
		AudioItem current = service.getCurrentItem();
		// Shuffling keeps the current item current; the next action must then pick the item after
		// it in the shuffled order, wrapping with the modulo (index 6 of 7 goes to 0).
		playlist.shuffle();
		assertEquals(current, playlist.getCurrentItem());
		AudioItem next = playlist.getItem((playlist.getCurrentIndex() + 1) % playlist.size());
		send(service.getNextAction(), -1);
		assertEquals(next, service.getCurrentItem());
	}

	@Test
	public void reportsATrackItCannotOpen()
	{
		// With a folder that holds no assets, track 0 cannot be opened: the service stops and
		// broadcasts "Unable to play" followed by the track's title.
		playlist.folder = "missing";
		send(service.getPlayAction(), 0);
		assertTrue(service.isStopped());
		assertEquals("Unable to play Packaged Tone C", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}

	@Test
	public void reloadsThePlaylistOfAPlayWithoutTheScreen() throws Exception
	{
		// The loaded copy is held statically, so it outlives a single test.
		AudioService.onPlaylistLoaded(null); // no copy loaded in an earlier test
		// Saved under the filename the load intent names, then cleared from the service, so a play
		// must reload it through the manager.
		new Playlist.PlaylistStore(playlist).save(context, "Audio570359_playlist.json");
		service.setPlaylist(null);
		// The play intent carries the playlist id, the manager's action prefix and a PendingIntent
		// that asks that manager to load the file, and it is delivered through a PendingIntent of
		// its own.
		Intent playIntent = new Intent("com.dalvodex.TaylorSwitch.audio.action.PLAY", null, context, AudioService.class)
			.putExtra(EXTRA + "TRACK_INDEX", 3).putExtra(EXTRA + "PLAYER_TYPE", 0)
			.putExtra(EXTRA + "PLAYLIST_ID", playlist.id)
			.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio570359_PlaylistManager.getActionPrefix())
			.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
				Audio570359_PlaylistManager.createLoadIntent(context, "Audio570359_playlist.json"), PendingIntent.FLAG_IMMUTABLE));
		PendingIntent.getService(context, 2, playIntent, PendingIntent.FLAG_IMMUTABLE).send();
		host.await(() -> service.isPlaying());
		Playlist reloaded = service.getPlaylist();
		// The reloaded list is the same playlist by isSameAs but a different object read from the
		// file; index 3 gives Remote Tone E.
		assertTrue(reloaded.isSameAs(playlist));
		assertNotEquals(playlist, reloaded);
		assertEquals("Remote Tone E", service.getTrackTitle());

		// the copy loaded is used again; then neither it nor the file is left
		service.setPlaylist(null);
		PendingIntent.getService(context, 2, playIntent, PendingIntent.FLAG_IMMUTABLE).send();
		// The second play reuses the copy loaded before, shown by the reference comparison.
		host.await(() -> service.getPlaylist() == reloaded && service.isPlaying());
		// With neither the loaded copy nor the file left, the play ends in an ERROR broadcast
		// carrying the no-playlist message.
		AudioService.onPlaylistLoaded(null);
		context.deleteFile("Audio570359_playlist.json");
		service.setPlaylist(null);
		PendingIntent.getService(context, 2, playIntent, PendingIntent.FLAG_IMMUTABLE).send();
		host.await(() -> last("ERROR") != null);
		assertEquals(context.getString(R.string.error_no_playlist), last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
	}
}
