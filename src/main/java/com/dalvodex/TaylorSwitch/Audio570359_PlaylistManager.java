/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * The resulting playlist is kept in a static field shared with callers, and each outcome is
 * reported as a local broadcast. Each step records a PlaylistStatus both in a volatile field and
 * in private SharedPreferences, so the static query methods can read progress from other
 * components. EXPAND and SAVE act on currentPlaylist, which a LOAD or setCurrentPlaylist must have
 * filled first, or they report errors. CANCEL is acted on in onStartCommand on the main thread,
 * and onHandleIntent checks the resulting flags after each long step.
 */
package com.dalvodex.TaylorSwitch;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio570359_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistStore		loader;
	private volatile Playlist.PlaylistExpander	expander;
	private volatile boolean					cancelled;
	private volatile PlaylistStatus				status					= PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives each service instance, which stops itself once its queue is
	 * empty, and stays reachable through the accessors below.
	 */
	private static Playlist						currentPlaylist;

	private LocalBroadcastManager				broadcastManager;

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Query static access methods.

	static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
	{
		// UNKNOWN is returned when nothing is stored yet. A stored string that is not a constant
		// name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
			ctxWrapper
				.getSharedPreferences(
					"com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager",
					Context.MODE_PRIVATE);
		if (settings != null)
			if (settings.contains("STATUS"))
				status =
					PlaylistStatus.valueOf(settings.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = readStatus(ctxWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio570359_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Intent STATIC access methods.

	static Intent createLoadIntent(Context ctx, String filename)
	{
		// Max age 0 disables the staleness check in loadPlaylist, so a stored file is accepted
		// whatever its timestamp. Without the extra, the default is 86400000 ms, one day.
		Intent intent = new Intent("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.action.LOAD", null, ctx,
			Audio570359_PlaylistManager.class);
		intent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Service life-cycle overrides.

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish, while pending or running loads and expansions are
		// flagged as cancelled before the service goes away.
		if (status != PlaylistStatus.SAVING)
			if (loader != null)
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		if (expander != null)
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored without any status change or broadcast.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename =
					intent.getStringExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME");
				long maxAge =
					intent.getLongExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A missing or empty filename sets ERROR_LOADING and sends an error broadcast
				// without touching the loader.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel that arrives while loading wins over any result: the playlist is
					// discarded and the status becomes CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// A null playlist leaves whatever status loadPlaylist set (STALE,
						// NOT_FOUND, ERROR_LOADING, or LOADING for a failed store), and the
						// NOT_LOADED broadcast carries it.
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME",
								filename);
							broadcast.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.STATUS",
								status.name());
							broadcast.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcast);
						}
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (loadedPlaylist != null)
				{
					// Captured before expansion so the cancel and error broadcasts below name the
					// playlist that was loaded.
					String id = loadedPlaylist.id;
					// All four extras must be valid string-array resource ids, since each is
					// passed straight to getStringArray.
					int filesResId =
						intent.getIntExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId =
						intent.getIntExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId =
						intent.getIntExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId =
						intent.getIntExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename =
						intent.getStringExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, but savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename)
							&& intent
								.getBooleanExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Published to the field before expand runs, so onStartCommand or
							// onDestroy can cancel it mid-expansion; the local copy keeps one
							// reference for this call.
							expander =
								new Playlist.PlaylistExpander(loadedPlaylist.id,
									loadedPlaylist.name);
							String[] expandFiles = resources.getStringArray(filesResId);
							String[] expandTitles = resources.getStringArray(titlesResId);
							String[] expandDescriptions =
								resources.getStringArray(descriptionsResId);
							String[] expandTrackTypes = resources.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander current = expander;
							// The expanded playlist keeps the loaded playlist's modes.
							current.expansionMode = loadedPlaylist.expansionMode;
							current.shuffleMode = loadedPlaylist.shuffleMode;
							current.repeatMode = loadedPlaylist.repeatMode;
							expandedPlaylist =
								current.expand(expandFiles, expandTitles, expandDescriptions,
									expandTrackTypes).build();
						}
					}
					// Cancellation is checked after expand returns, so a cancelled expansion is
					// reported even if it produced a playlist.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The playback service gets the new playlist before broadcast receivers
						// do.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						Intent broadcast = new Intent();
						broadcast.setAction("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcast.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcast);
						if (saveAfterExpanding)
						{
							// The status moves from EXPANDED to SAVING, then to SAVED or
							// ERROR_SAVING, each sending its own broadcast after
							// PLAYLIST_EXPANDED.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename =
					intent.getStringExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME");
				// A null currentPlaylist or a bad filename ends in ERROR_SAVING through
				// savePlaylist.
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Constructor/creation inits.

	public Audio570359_PlaylistManager()
	{
		// The name is passed to IntentService, which uses it for its worker thread.
		super(Audio570359_PlaylistManager.class.getSimpleName());
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Static service inits.

	public static String getActionPrefix()
	{
		// Shared start of every action and broadcast string used by this service.
		return "com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.";
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Operative methods.

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		// A fresh store per load, kept in the field so a cancel can mark it.
		loader = new Playlist.PlaylistStore();
		try
		{
			// The time is taken before loading, so a slow load does not add to the measured age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed())
			{
				// Example: maxAge 86400000 and a timestamp 25 hours old give age 90000000 >
				// maxAge, so the status is STALE and null is returned. A future timestamp (age <
				// 0) is also stale.
				long age = now - loader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge))
					setStatus(PlaylistStatus.STALE);
				else
				{
					result = loader.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException because FileNotFoundException is its subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING and the
		// error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Set again here because the EXPAND path calls this directly; SAVING also tells
			// onDestroy not to cancel the store.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
				// Returning skips the error reporting that follows the try block.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Reads the status field for the STATUS extra, so callers set the status first; filename and
	 * id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The field serves this instance's broadcasts, while the preference copy serves readStatus in
	 * other components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings =
			getSharedPreferences(
				"com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor prefs = settings.edit();
			if (prefs != null)
			{
				prefs.putString("STATUS",
					status.name());
				// commit writes synchronously, so readStatus sees the new value once this returns.
				prefs.commit();
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////
	// Overrides.

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as soon as the intent arrives, so CANCEL takes effect without
		// waiting behind queued work. super still queues the intent, and onHandleIntent does
		// nothing for it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
