/*
 * Runs every audio screen through the same jobs, once per screen given by screens(): opening,
 * playing, track info, setting sounds, sharing, downloads, refreshing and rotation. Each run
 * clears the cache registration, starts a StubServer, opens the launcher and then the screen by
 * its title through Launch, with the app's services run by a ServiceHost. Helpers scroll and lay
 * out rows, open context menus, press dialog buttons and either wait through host.await or idle
 * the main looper. The screen, controller and list fields are replaced whenever a test reopens or
 * rotates the screen, and closeTheScreen takes down whatever screen is current and stops the
 * current server.
 */
package com.dalvodex.TaylorSwitch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * The jobs of the audio screens, each through the screen as the launcher opens it, with the app's
 * services run by a ServiceHost and the remote hosts stood in for by the StubServer. A screen is
 * its launcher title, its class and the prefix of its resources.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest
{
	/**
	 * The name pattern puts each screen's launcher title into the test names.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		// Each row gives the launcher title, the class that must open and the prefix used to find
		// the screen's arrays and assets.
		return Arrays.asList(new Object[][] {{"Sample Tones", Audio570359.class, "Audio570359"},
			{"Chimes", Audio570364.class, "Audio570364"},
			{"Bells", Audio570366.class, "Audio570366"},
			{"Scales", Audio570440.class, "Audio570440"},
			{"Drones", Audio570443.class, "Audio570443"}});
	}

	private final String title;
	private final Class<? extends Activity> type;
	private final String prefix;
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * One host per test run; player() and cache() read the services from it.
	 */
	private final ServiceHost host = new ServiceHost();
	/**
	 * Some tests stop this server and start another, so it always holds the one closeTheScreen
	 * must stop.
	 */
	private StubServer server;
	private Activity launcher;
	private ActivityController<? extends Activity> controller;
	private Activity screen;
	private RecyclerView list;

	public AudioScreenTest(String title, Class<? extends Activity> type, String prefix)
	{
		this.title = title;
		this.type = type;
		this.prefix = prefix;
	}

	@Before
	public void openTheScreen() throws Exception
	{
		// as in a new process, whose cache service has not read its index yet
		AudioCacheService.registerCache("audio_cache.dat", null);
		server = StubServer.start();
		// The launcher is kept so open() can start the screen again after a test destroys it.
		launcher = Launch.launcher(host);
		open();
	}

	@After
	public void closeTheScreen()
	{
		// its receivers leave the LocalBroadcastManager, which outlives the test
		if (!screen.isDestroyed())
		{
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	// Opening and leaving

	@Test
	public void opensWithItsTitleAndTracksAndGoesUpToTheLauncher()
	{
		assertEquals(type, screen.getClass());
		assertEquals(title, screen.getTitle().toString());
		// the tracks of its arrays, a remote playlist among them expanded into its own tracks
		Playlist expected = new Playlist.PlaylistExpander(context).withTracks(context, array("track_files"),
			array("track_titles"), array("track_descriptions"), array("track_types")).build();
		assertEquals(expected.size(), list.getAdapter().getItemCount());
		for (int i = 0; i < expected.size(); i++)
		{
			// Each row must read its title, then its description, as Launch.texts joins them.
			assertEquals(expected.getItem(i).title + " | " + expected.getItem(i).description, Launch.texts(row(i)));
		}

		ActionBar bar = ((AppCompatActivity) screen).getSupportActionBar();
		// The up arrow must be shown; pressing home must start MainActivity and finish the screen.
		assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	// Playing

	@Test
	public void playsATappedRowAndTheControlsFollowTheService()
	{
		int track = first(item -> item.isAsset());
		row(track).performClick();
		host.await(() -> player().isPlaying());
		assertEquals(item(track).title, text(R.id.track_title));
		// The asset track lasts 2000 ms, the seek bar's maximum below, shown in whole seconds as
		// 0:02; the seek to 1500 ms then shows 0:01.
		assertEquals("0:02", text(R.id.time_total));
		assertPlaying(true);
		assertEquals(View.VISIBLE, row(track).findViewById(R.id.row_current).getVisibility());

		// where the time blinks while playing, the pause comes while it is hidden
		View time = screen.findViewById(R.id.time_current);
		// Looks for up to 1000 ms, in 100 ms steps, for the blinking time to be hidden; the result
		// is ignored, since a steady time never hides.
		idleUntil(() -> time.getVisibility() != View.VISIBLE, 1000);
		click(R.id.pause);
		assertTrue(player().isPaused());
		assertPlaying(false);
		// and shows it again, steady or blinking
		assertTrue(idleUntil(() -> time.getVisibility() == View.VISIBLE, 1000));
		click(R.id.play);
		host.await(() -> player().isPlaying());
		assertPlaying(true);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(2000, seekBar.getMax());
		// A user drag to 1500 is simulated through the seek bar's listener; host.run then lets the
		// service seek.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		host.run();
		assertEquals(1500, player().getPosition());
		assertEquals("0:01", text(R.id.time_current));

		click(R.id.next);
		host.await(() -> player().isPlaying() && player().getCurrentItem() == item(track + 1));
		assertEquals(item(track + 1).title, text(R.id.track_title));
		// The row_current marker must move from the old row to the new one.
		assertEquals(View.INVISIBLE, row(track).findViewById(R.id.row_current).getVisibility());
		assertEquals(View.VISIBLE, row(track + 1).findViewById(R.id.row_current).getVisibility());
		click(R.id.prev);
		host.await(() -> player().isPlaying() && player().getCurrentItem() == item(track));
		assertEquals(item(track).title, text(R.id.track_title));

		// With the server down the remote track cannot play, and the title line must say so with
		// that track's title.
		server.stop();
		int remote = first(item -> item.isDownloadable());
		row(remote).performClick();
		String unable = context.getString(R.string.unable_to_play, item(remote).title);
		host.await(() -> unable.equals(text(R.id.track_title)));
		assertPlaying(false);
	}

	@Test
	public void shuffleAndRepeatByButtonAndMenuAreKeptForTheNextStart() throws Exception
	{
		click(R.id.indicator_shuffle);
		// item(i) reads the adapter, so after shuffling, the rows are compared with the list in
		// the order that plays.
		assertEquals(context.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// the rows show the order that plays
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
		{
			assertEquals(item(i).title + " | " + item(i).description, Launch.texts(row(i)));
		}
		row(0).performClick();
		host.await(() -> player().isPlaying());
		assertSame(item(0), player().getCurrentItem());
		// Off then on, so the menu ends with shuffle on.
		menu(R.id.shuffle_mode_off);
		menu(R.id.shuffle_mode_on);
		click(R.id.indicator_repeat);
		// The first press on the repeat indicator repeats the current song; the menu then switches
		// to repeating all tracks.
		assertEquals(context.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);

		// The screen is destroyed and opened anew; the menu and the player must come back with
		// both modes.
		controller.pause().stop().destroy();
		open();
		Menu menu = shadowOf(screen).getOptionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		row(0).performClick();
		host.await(() -> player().isPlaying());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
	}

	// Track info

	@Test
	public void showsTheTrackInfoOfAnAssetAUrlAndALiveStream()
	{
		int asset = first(item -> item.isAsset());
		choose(asset, R.string.audio_context_menu_track_info);
		// The progress dialog is shown first; trackInfo waits for the info dialog, which replaces
		// it.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		assertEquals(context.getString(R.string.getting_track_info), ((ShadowProgressDialog) shadowOf(progress)).getMessage());
		assertEquals(item(asset).title + " | Artist | Stub Ensemble | Album | Packaged Tones | Year | 2024 | Description | "
			+ item(asset).description, trackInfo());
		assertFalse(progress.isShowing());
		confirm();

		int remote = first(item -> item.isDownloadable());
		choose(remote, R.string.audio_context_menu_track_info);
		assertEquals(item(remote).title + " | Artist | Stub Ensemble | Album | Remote Tones | Year | 2024 | Description | "
			+ item(remote).description, trackInfo());
		confirm();

		int live = first(item -> item.type.isLive());
		choose(live, R.string.audio_context_menu_track_info);
		String info = trackInfo();
		// Listener counts vary, so they are matched by digits, while the title, the description
		// and the stream's fixed figures are matched as given.
		assertTrue(info, info.matches(Pattern.quote(item(live).title) + "\\s+Stub tone \\d+ Hz \\| Stream \\| The stream is on air"
			+ "\\s+Listeners: \\d+ \\(\\d+ unique\\)\\s+Peak listeners: \\d+\\s+Most listeners allowed: 32\\s+Bitrate: 64 kbit/s"
			+ " \\| Description \\| " + Pattern.quote(item(live).description)));
	}

	@Test
	public void aLiveStreamWithoutStatusShowsItsItemAndALostLookupEndsInAToast() throws Exception
	{
		// With the server down the live stream's status can't be read, so its info holds only
		// title and description; the finally starts a server again for closeTheScreen to stop.
		server.stop();
		try
		{
			int live = first(item -> item.type.isLive());
			choose(live, R.string.audio_context_menu_track_info);
			assertEquals(item(live).title + " | Description | " + item(live).description, trackInfo());
			confirm();

			// the stream is known to have no status now: the info is ready at once, and a rotation
			// before it is shown brings back the progress dialog without a track to look up
			choose(live, R.string.audio_context_menu_track_info);
			rotate();
			host.run();
			// The lookup, repeated after the rotation, finds no track, so it must end in the same
			// toast TrackInfoNoItemRunnable shows.
			assertEquals(context.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		} finally
		{
			server = StubServer.start();
		}
	}

	// Setting a sound

	@Test
	public void setsATrackAsRingtoneAndAlarmThroughTheWriteSettingsAndStorageSteps() throws Exception
	{
		// Storage is mounted and writing settings is denied at first, so the screen must take both
		// steps.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ERRORED);
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		Uri media = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "1");
		// The copy of the first sound is expected at media id 1 and the second at id 2; the
		// registered streams capture what is written there.
		shadowOf(context.getContentResolver()).registerOutputStream(media, copy);
		int asset = first(item -> item.isAsset());
		choose(asset, R.string.audio_context_menu_ringtone);

		// write settings: asked, then granted on the system screen
		confirm();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// The grant is set before the result returns, so the screen finds write settings allowed
		// and moves on to storage.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// storage: requested, then granted
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
		shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});

		final String ringtoneSet = context.getString(R.string.sound_set, item(asset).title, context.getString(R.string.ringtone));
		host.await(() -> ringtoneSet.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(media, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
		// The copy must equal the asset file under the screen's prefix byte for byte.
		try (InputStream file = context.getAssets().open(prefix + "/" + item(asset).url))
		{
			assertArrayEquals(readAll(file), copy.toByteArray());
		}

		// with both grants held, the sound is set at once; a remote track is fetched
		ByteArrayOutputStream remoteCopy = new ByteArrayOutputStream();
		Uri remoteMedia = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "2");
		shadowOf(context.getContentResolver()).registerOutputStream(remoteMedia, remoteCopy);
		int remote = first(item -> item.isDownloadable());
		choose(remote, R.string.audio_context_menu_alarm_sound);
		final String alarmSet = context.getString(R.string.sound_set, item(remote).title, context.getString(R.string.alarm_sound));
		host.await(() -> alarmSet.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(remoteMedia, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
		// The remote copy is compared with the bytes the server sends for the same URL.
		try (InputStream file = new URL(item(remote).url).openStream())
		{
			assertArrayEquals(readAll(file), remoteCopy.toByteArray());
		}
	}

	// Sharing, stop and go to

	@Test
	public void sharesATrackAndWhatIsPlayingAndStopsAndGoesToTheCurrentTrackFromTheMenu()
	{
		// Only a track with an artist is shared as title, artist in brackets, then URL.
		int tagged = first(item -> item.artist != null);
		AudioItem item = item(tagged);
		choose(tagged, R.string.audio_context_menu_share);
		assertEquals(context.getString(R.string.listening_to, item.title + " (" + item.artist + ") " + item.url), shared());

		int track = first(it -> it.isAsset());
		row(track).performClick();
		host.await(() -> player().isPlaying());
		menu(R.id.share);
		// While playing, the menu shares only the current track's title.
		assertEquals(context.getString(R.string.listening_to, item(track).title), shared());

		menu(R.id.stop);
		assertTrue(player().isStopped());
		assertPlaying(false);
		menu(R.id.goto_current_track);
		// After a stop, there is no current track to go to, so a toast says so.
		assertEquals(context.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	// Downloads

	@Test
	public void downloadsCancelsDeletesAndPlaysAfterDownloadFromTheContextMenu() throws Exception
	{
		int remote = first(item -> item.isDownloadable());
		final String url = item(remote).url;
		// A remote track that isn't cached offers the three entries after Share.
		assertEquals(Arrays.asList("Play after download", "Download", "Play"), offered(remote));
		// a slow link, to cancel a download on its way
		server.stop();
		// The slow server takes the same port, so the tracks' URLs still reach it.
		server = new StubServer(new File("stubs/server/files"), StubServer.PORT, 8000);

		choose(remote, R.string.audio_context_menu_download);
		host.await(() -> cache().getItem(url).state == CacheItem.CacheState.DOWNLOADING);
		// While downloading, only cancelling is offered next to Play.
		assertEquals(Arrays.asList("Cancel download", "Play"), offered(remote));
		choose(remote, R.string.audio_context_menu_cancel_download);
		host.await(() -> cache().getItem(url).state == CacheItem.CacheState.CANCELLED);
		assertFalse(cache().isCached(url));

		choose(remote, R.string.audio_context_menu_download);
		host.await(() -> cache().isCached(url));
		String file = cache().getFilePath(url);
		assertTrue(new File(file).exists());
		assertEquals(Arrays.asList("Delete download", "Play"), offered(remote));
		choose(remote, R.string.audio_context_menu_delete_download);
		host.await(() -> !cache().isCached(url));
		assertFalse(new File(file).exists());

		// Play after download must start from the cached file, so the player is not streaming.
		choose(remote, R.string.audio_context_menu_play_after_download);
		host.await(() -> player().isPlaying() && url.equals(player().getCurrentItem().url));
		assertTrue(cache().isCached(url));
		assertFalse(player().isStreaming());
	}

	@Test
	public void aDownloadWhoseFileIsGoneIsOfferedAgainWhenTheScreenComesBack()
	{
		int remote = first(item -> item.isDownloadable());
		final String url = item(remote).url;
		choose(remote, R.string.audio_context_menu_download);
		host.await(() -> cache().isCached(url));
		// The file is removed behind the cache's back; the cache still lists it until the screen
		// checks.
		assertTrue(new File(cache().getFilePath(url)).delete());

		// the screen checks the cache against the files as the cache service connects
		controller.pause().stop().restart().resume();
		host.await(() -> !cache().isCached(url));
		assertEquals(Arrays.asList("Play after download", "Download", "Play"), offered(remote));
	}

	// Refreshing

	@Test
	public void refreshesTheExpandablePlaylistWithTheProgressShownWhileItExpands()
	{
		int track = first(item -> item.isAsset());
		row(track).performClick();
		host.await(() -> player().isPlaying());
		AudioItem before = item(0);
		Menu menu = shadowOf(screen).getOptionsMenu();
		menu.performIdentifierAction(R.id.refresh, 0);
		// The refresh item shows an action view while the playlist expands and loses it when done.
		assertNotNull(menu.findItem(R.id.refresh).getActionView());
		host.await(() -> menu.findItem(R.id.refresh).getActionView() == null);
		// the list expanded anew
		assertNotSame(before, item(0));
		assertEquals(before.title + " | " + before.description, Launch.texts(row(0)));
		// the track playing is the current one of the new list too
		assertEquals(track, player().getPlaylist().getCurrentIndex());
		assertEquals(View.VISIBLE, row(track).findViewById(R.id.row_current).getVisibility());
	}

	// Rotation

	@Test
	public void keepsTheTrackInfoAndTheListPositionAcrossARotation()
	{
		choose(first(item -> item.isAsset()), R.string.audio_context_menu_track_info);
		String info = trackInfo();
		// Scrolling to the last row moves the top away from row 0, which the next assert proves.
		row(list.getAdapter().getItemCount() - 1);
		int top = firstShown();
		assertTrue(top > 0);

		rotate();
		list = Launch.rowsShown(host, screen);
		// After the rotation, the list must come back to the same first row and the info dialog
		// with the same texts.
		host.await(() -> firstShown() == top);
		assertEquals(info, trackInfo());

		// a rotation while the info is fetched fetches it again, before the list is loaded
		confirm();
		PausedExecutorService tasks = new PausedExecutorService();
		// AsyncTasks wait in this executor until runAll, so the rotation happens while the info is
		// still being fetched.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		choose(first(item -> item.isAsset()), R.string.audio_context_menu_track_info);
		rotate();
		tasks.runAll();
		assertEquals(info, trackInfo());
		// The refetched info must be shown by the new screen, not by the one the rotation
		// destroyed.
		assertSame(screen, ShadowDialog.getLatestDialog().getOwnerActivity());
	}

	// Helpers

	private void open() throws Exception
	{
		controller = Launch.screen(launcher, title);
		screen = controller.get();
		// Waits through the host until the screen shows its rows, then keeps its list.
		list = Launch.rowsShown(host, screen);
	}

	/** Turns the device: the screen is made anew. */
	private void rotate()
	{
		Configuration turned = new Configuration(screen.getResources().getConfiguration());
		// Flips between landscape and portrait, so the change always differs from the current
		// configuration.
		turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT
			: Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(turned);
		// Robolectric leaves the new screen's window unattached
		screen = controller.visible().get();
	}

	private int array(String name)
	{
		// getIdentifier returns 0 when the screen has no such array.
		return context.getResources().getIdentifier(prefix + "_" + name, "array", context.getPackageName());
	}

	private AudioService player()
	{
		return host.get(AudioService.class);
	}

	private AudioCacheService cache()
	{
		return host.get(AudioCacheService.class);
	}

	private AudioItem item(int index)
	{
		// Reads from the adapter, so the order is the one the rows show.
		return ((PlaylistAdapter) list.getAdapter()).getItem(index);
	}

	/** The index of the first track that matches. */
	private int first(Predicate<AudioItem> matches)
	{
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
		{
			if (matches.test(item(i)))
			{
				return i;
			}
		}
		// A screen without such a track fails the test rather than using a wrong row.
		throw new AssertionError("no such track");
	}

	/** The row of the track at index, scrolled into view. */
	private View row(int index)
	{
		list.scrollToPosition(index);
		// Without a layout after scrolling, the view holder for the index could be missing and
		// findViewHolderForAdapterPosition would return null.
		layOut();
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	/** The first row shown whole. */
	private int firstShown()
	{
		layOut();
		// Returns RecyclerView.NO_POSITION when no row is shown whole.
		return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
	}

	/** Lays the list out now, as the next frame would. */
	private void layOut()
	{
		// Measures at the list's present size, so the layout fills the same area the screen gave
		// it.
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
	}

	private String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		screen.findViewById(id).performClick();
		// Lets the services act on the click before the test checks them.
		host.run();
	}

	private void menu(int id)
	{
		shadowOf(screen).getOptionsMenu().performIdentifierAction(id, 0);
		host.run();
	}

	/** Runs the main looper on until the condition holds, for that time at most; whether it holds. */
	private static boolean idleUntil(BooleanSupplier condition, long millis)
	{
		// Advances the looper 100 ms at a time, checking before each step; with 1000 ms it takes
		// at most 10 steps.
		for (long t = 0; !condition.getAsBoolean() && t < millis; t += 100)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		return condition.getAsBoolean();
	}

	private void assertPlaying(boolean playing)
	{
		// Play and pause trade places: playing hides play and shows pause, and stopped or paused
		// does the reverse.
		assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	/**
	 * Long-presses the row and returns the entries of its context menu that follow Share: the
	 * download and playback entries. The menu is closed again.
	 */
	private List<String> offered(int index)
	{
		ListView entries = contextMenu(index);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < entries.getAdapter().getCount(); i++)
		{
			titles.add(entries.getAdapter().getItem(i).toString());
		}
		// Dismissing the menu lets the next contextMenu call find a fresh dialog.
		ShadowDialog.getLatestDialog().dismiss();
		// For a menu reading Share, Play after download, Download, Play, the result is the last
		// three.
		return titles.subList(titles.indexOf(context.getString(R.string.audio_context_menu_share)) + 1, titles.size());
	}

	/** Chooses the entry of the row's context menu; the services are left to run. */
	private void choose(int index, int entry)
	{
		ListView entries = contextMenu(index);
		for (int i = 0; i < entries.getAdapter().getCount(); i++)
		{
			if (entries.getAdapter().getItem(i).toString().equals(context.getString(entry)))
			{
				// The click goes through the list, so the menu's own listener runs as on a tap.
				entries.performItemClick(entries.getChildAt(i), i, i);
				return;
			}
		}
		throw new AssertionError("no entry " + context.getString(entry) + " for row " + index);
	}

	private ListView contextMenu(int index)
	{
		// The long click must be handled; idling the looper shows the context menu dialog.
		assertTrue(row(index).performLongClick());
		shadowOf(Looper.getMainLooper()).idle();
		// The context menu is a framework AlertDialog, while confirm and trackInfo deal with the
		// support one.
		return ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	/** Presses the positive button of the dialog shown last. */
	private void confirm()
	{
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the track-info dialog and returns the texts it shows. */
	private String trackInfo()
	{
		// The progress dialog is not a support AlertDialog, so the wait ends only when the info
		// dialog is showing.
		host.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
			&& ShadowDialog.getLatestDialog().isShowing());
		return Launch.texts(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview));
	}

	private String shared()
	{
		// The share must be the next activity started and an ACTION_SEND.
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static byte[] readAll(InputStream in) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Copies 8192 bytes at a time until read reports no more.
		for (int n; (n = in.read(buffer)) > 0; )
		{
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
