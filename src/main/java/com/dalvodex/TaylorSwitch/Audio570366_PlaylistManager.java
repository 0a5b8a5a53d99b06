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
 * IntentService that handles one Intent at a time on its worker thread to load, expand or save
 * Playlists. Progress is kept as a PlaylistStatus in SharedPreferences and results go out as Local
 * Broadcasts. ACTION_CANCEL is acted on in onStartCommand() so it can work while another Intent is
 * still running.
 */
public class Audio570366_PlaylistManager extends IntentService
{
	/** Prefix of the actions this service handles and of the Local Broadcasts it sends out. */
    public static String getActionPrefix() { return "com.dalvodex.TaylorSwitch.Audio570366.PlaylistManager."; }
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * Unlike the actions, extra keys lack the Audio570366 part, so build them from these
	 * constants, not from getActionPrefix().
	 */
	private static final String EXTRA_PREFIX = "com.dalvodex.TaylorSwitch.PlaylistManager.extra.";
    /** The name of the file containing the Playlist data to be loaded or saved. */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /** The maximum age of the Playlist to be loaded, in ms. If the Playlist file is older than 
     * MAX_AGE_MILLISECS, then it won't be loaded, and the result will be null. If MAX_AGE_MILLISECS 
     * is 0, then the file can be any age; if it's not specified, one day is used. */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * Resource ids of the string arrays ACTION_EXPAND turns into tracks; a missing extra reads as
	 * id 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * An empty EXTRA_FILENAME turns saving off; a missing one leaves it on, and savePlaylist()
	 * then ends in ERROR_SAVING.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	// These values are used to build Intents and IntentFilters for Broadcasts ================
	/** Broadcast when a Playlist is loaded by ACTION_LOAD. */
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/** Broadcast when a Playlist is expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/** Broadcast when a Playlist is saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Sent when ACTION_LOAD ends without a Playlist; EXTRA_STATUS carries the status at that
	 * moment.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Sent on failures and cancellations with EXTRA_STATUS, plus the filename or playlist id when
	 * known.
	 */
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/** The id of the Playlist a broadcast is about; the Playlist itself is kept in currentPlaylist. */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/** The name of the current PlaylistStatus. */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * volatile because onStartCommand() and onDestroy() read these on the main thread while
	 * onHandleIntent() replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	
	/** The Playlist that was last loaded or expanded. */
	static private Playlist currentPlaylist;

	// To track whether we're finished, or canceled this object's execution ===================
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL and never cleared, so it holds for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	/** Creates an Intent that loads the Playlist in the given file, whatever its age. */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio570366_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check in loadPlaylist() off.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// The status is kept in SharedPreferences, so it can be looked up from outside the service.
	//
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Same preferences file and key that setStatus() writes; change both together.
		SharedPreferences storage = context.getSharedPreferences("com.dalvodex.TaylorSwitch.Audio570366.PlaylistManager", Context.MODE_PRIVATE);
		// A stored name that isn't a PlaylistStatus constant makes valueOf() throw
		// IllegalArgumentException.
		if (storage != null && storage.contains("STATUS"))
			result = PlaylistStatus.valueOf(storage.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	// This needs to return the data we parsed as a playlist
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		// Null means cancelled, failed, missing or too old. A cancel or loader error leaves the
		// status as it was; the other cases set it.
		Playlist result = null;
		loader = new Playlist.PlaylistStore();
		try
		{	long start = System.currentTimeMillis();
			// start is taken before loading, so time spent reading doesn't count toward the
			// age.
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed())
				return result;
			
			// Example: a file saved 90,000,000 ms before start is older than the one-day
			// default of 86,400,000 ms, so it is STALE. A negative age (timestamp in the
			// future) is rejected too.
			long age = start - loader.timestamp;
			if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds))
			{	setStatus(PlaylistStatus.STALE);
				return null;
			}
			
			// Create a Playlist that we will return, and that our caller will use.
			result = loader.read(this);

			setStatus(PlaylistStatus.FRESH);

			// Let the AudioService know about the loaded Playlist.
			AudioService.onPlaylistLoaded(result);
		}
		catch (FileNotFoundException e)	{	setStatus(PlaylistStatus.NOT_FOUND);	}
		catch (IOException e)	{	e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING);  }
		
		return result;
	}

	/**
	 * Shared by all instances and threads without locking; replaced after each successful load or
	 * expand.
	 */
	static Playlist getCurrentPlaylist() { return Audio570366_PlaylistManager.currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio570366_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * A null Playlist or an empty filename ends like an IOException: ERROR_SAVING plus
	 * BROADCAST_ERROR.
	 */
	private void savePlaylist(Playlist newPlaylist, String filename)
	{
		// Don't try to save it if the file or the Playlist isn't specified.
		if ( newPlaylist != null && filename != null && !"".equals(filename) )
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Create a Loader we can use to save it
			loader = new Playlist.PlaylistStore(newPlaylist);
			try	
			{	
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// BROADCAST_PLAYLIST_SAVED is sent only after save() returns without an exception.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				// Skips the error path below.
				return;
			}
			catch (IOException e) {	e.printStackTrace();	}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so readStatus() called right afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		this.status = newStatus;
		
		// Persist it so that readStatus() can find it
		SharedPreferences storage = getSharedPreferences("com.dalvodex.TaylorSwitch.Audio570366.PlaylistManager", Context.MODE_PRIVATE);
		if (storage != null)
		{
			SharedPreferences.Editor editor = storage.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts BROADCAST_ERROR along with the current status.
	 * 
	 * @param filename An optional filename we can include with the broadcast; this is not 
	 * needed when we're expanding Playlists, but is useful when we're loading or saving 
	 * them, to indicate which one it is. Pass a null if you don't want it to be included.
	 * @param playlistId An optional playlistId we can include with the broadcast; this is 
	 * not needed when we're loading or saving Playlists, but is useful when we're expanding 
	 * the default PlaylistManager.getCurrentPlaylist(), to indicate which one it is. Pass a 
	 * null if you don't want it to be included.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status of this instance, which is the last one set here.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper context) 
	{	return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True while loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio570366_PlaylistManager() 
	{	super("Audio570366_PlaylistManager");   }

	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
		// A running save is left to finish; only loads and expansions are cancelled here.
		if (status != PlaylistStatus.SAVING)
		{
			// Cancel a load that is still pending or running
			if (loader != null && (loader.isPending() || loader.isRunning()) )
			{
				loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		if (expander != null && ( expander.isPending() || expander.isRunning() ) )
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) 
		{

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. createLoadIntent()
				// passes 0 instead.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (playlistFileName == null || "".equals(playlistFileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
				else
				{
					final Playlist newPlaylist = loadPlaylist(playlistFileName, maxAgeMilliseconds);
					// A cancel that arrives during loading overrides the result, even a successful
					// one.
					if ((!cancelled) 
							&& (this.loader == null || (!this.loader.isCancelled()) ) 
								&& (this.expander == null || (!this.expander.isCancelled()) ) )
					{
						if (newPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers can fetch it with
							// getCurrentPlaylist().
							Audio570366_PlaylistManager.currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, playlistFileName);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					}
				}
			} 

			else if (ACTION_EXPAND.equals(action))	
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the currentPlaylist Playlist into newPlaylist, which may or may not be saved 
				// to a File with the name EXTRA_FILENAME, depending on EXTRA_SAVE_AFTER_EXPANDING.
				final Playlist oldPlaylist = Audio570366_PlaylistManager.currentPlaylist;
				String playlistId = null;
				Playlist newPlaylist = null;
				// Expanding starts from currentPlaylist; without one the result is ERROR_EXPANDING.
				if (oldPlaylist != null)
				{	playlistId = oldPlaylist.id;
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = 
						!"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else
					{
						Resources res = getResources();
						if (res != null)
						{
							// Read the track arrays from the resource ids passed in the Intent.
							this.expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							// A missing extra gives id 0, which getStringArray() rejects with
							// Resources.NotFoundException.
							String[] files = res.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
							String[] titles = res.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
							String[] descriptions = res.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
							String[] trackTypes = res.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
							
							// The modes come from the old Playlist; the tracks come
							// only from the resource arrays.
							this.expander.expansionMode = oldPlaylist.expansionMode;
							this.expander.shuffleMode = oldPlaylist.shuffleMode;
							this.expander.repeatMode = oldPlaylist.repeatMode;

							newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
					
					// When it's done, if we cancelled it, set status and return now.

					if (expander == null || (!expander.isCancelled()) )
					{
						if (newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							// Let the AudioService know about the expanded Playlist.
							AudioService.onPlaylistExpanded(newPlaylist);
							

							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers reading
							// currentPlaylist get the expanded Playlist.
							Audio570366_PlaylistManager.currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
							
							// Runs after the EXPANDED broadcast; savePlaylist() then moves the
							// status to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								this.savePlaylist(newPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds right now; null ends in ERROR_SAVING.
				savePlaylist(Audio570366_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) 
			{	// Cancelling is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Handled here on the main thread, because onHandleIntent() would reach it only after
			// the queued work is done.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				// Stopping leads to onDestroy(), which cancels the loader again unless the status
				// is SAVING.
				stopSelf();
			}
		}
		
		// The cancel Intent is still queued; onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
