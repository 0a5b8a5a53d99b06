/*
 * Runs playlist loading, expansion and saving as queued background requests. Callers send LOAD,
 * EXPAND or SAVE intents, onHandleIntent processes them one at a time on the worker thread, and
 * each outcome goes out as a local broadcast carrying the filename, playlist id or status. The
 * active playlist sits in a static field that LOAD and EXPAND replace and EXPAND and SAVE read, so
 * expand and save work on whatever a load, expand or setCurrentPlaylist left there. Every status
 * change is kept in a field and also committed to shared preferences, which lets the static is…
 * helpers report progress without a service instance. A CANCEL intent is caught in onStartCommand
 * on the main thread, where it flags and cancels the running store or expander and stops the
 * service.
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
 * An {@link IntentService} subclass for managing particular playlists.
 */
public class Audio570443_PlaylistManager extends IntentService 
{
	/**
	 * Request actions matched in onHandleIntent; CANCEL is also matched earlier, in
	 * onStartCommand.
	 */
	private static final	String		ACTION_LOAD								= "com.dalvodex.TaylorSwitch.Audio570443.PlaylistManager.action.LOAD";
	private static final	String		ACTION_EXPAND							= "com.dalvodex.TaylorSwitch.Audio570443.PlaylistManager.action.EXPAND";
	private static final	String		ACTION_SAVE								= "com.dalvodex.TaylorSwitch.Audio570443.PlaylistManager.action.SAVE";
	private static final	String		ACTION_CANCEL							= "com.dalvodex.TaylorSwitch.Audio570443.PlaylistManager.action.CANCEL";
	/**
	 * Result actions sent through the local broadcaster; receivers need CATEGORY_DEFAULT in their
	 * filter because every broadcast adds it.
	 */
	private static final	String		ACTION_BROADCAST_PLAYLIST_LOADED		= "com.dalvodex.TaylorSwitch.Audio570443.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final	String		ACTION_BROADCAST_PLAYLIST_NOT_LOADED	= "com.dalvodex.TaylorSwitch.Audio570443.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final	String		ACTION_BROADCAST_PLAYLIST_EXPANDED		= "com.dalvodex.TaylorSwitch.Audio570443.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final	String		ACTION_BROADCAST_PLAYLIST_SAVED			= "com.dalvodex.TaylorSwitch.Audio570443.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final	String		ACTION_BROADCAST_ERROR					= "com.dalvodex.TaylorSwitch.Audio570443.PlaylistManager.broadcast.ERROR";
	/**
	 * Extra keys use a shorter prefix than the action and broadcast names, so getActionPrefix
	 * matches only the latter.
	 */
	private static final	String		EXTRA_FILENAME							= "com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME";
	private static final	String		EXTRA_MAX_AGE_MILLISECS					= "com.dalvodex.TaylorSwitch.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final	String		EXTRA_STATUS							= "com.dalvodex.TaylorSwitch.PlaylistManager.extra.STATUS";
	private static final	String		EXTRA_PLAYLIST_ID						= "com.dalvodex.TaylorSwitch.PlaylistManager.extra.PLAYLIST_ID";
	private static final	String		EXTRA_FILES_RES_ID						= "com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILES_RES_ID";
	private static final	String		EXTRA_TITLES_RES_ID						= "com.dalvodex.TaylorSwitch.PlaylistManager.extra.TITLES_RES_ID";
	private static final	String		EXTRA_DESCRIPTIONS_RES_ID				= "com.dalvodex.TaylorSwitch.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final	String		EXTRA_TRACK_TYPES_RES_ID				= "com.dalvodex.TaylorSwitch.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final	String		EXTRA_SAVE_AFTER_EXPANDING				= "com.dalvodex.TaylorSwitch.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so the playlist outlives each service instance between requests; written on the
	 * worker thread and read through getCurrentPlaylist.
	 */
	private static 			Playlist		   							currentPlaylist;	  // the single active playlist
		
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
	 * creates and uses these objects.
	 */
	private volatile		Playlist.PlaylistExpander					expander;
	private volatile 		Playlist.PlaylistStore     					store;
	/**
	 * Only ever set to true, so once a cancel arrives it stays set for the rest of this service
	 * instance.
	 */
	private volatile 		boolean		 								cancelRequested;
    private 				LocalBroadcastManager                       broadcaster;
    /**
     * In-memory copy of the status last committed by updateStatus; broadcastError and the
     * NOT_LOADED broadcast read this copy.
     */
    private volatile 		PlaylistStatus 								status = PlaylistStatus.UNKNOWN;	

    //------------------------------------------------------------------------------------------------
    public Audio570443_PlaylistManager() 
    { super("Audio570443_PlaylistManager"); } 
    
    //------------------------------------------------------------------------------------------------
    static Intent createLoadIntent(Context ctx, String filename)
	{
		// Explicit component intent, so only this service receives it.
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio570443_PlaylistManager.class); 		
		intent.putExtra(Audio570443_PlaylistManager.EXTRA_FILENAME, filename); 
		// With zero the stale check in loadPlaylist is skipped, so any saved playlist counts as
		// fresh.
		intent.putExtra(Audio570443_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);  // zero means - don't check age
		return intent;
	}
    
    //------------------------------------------------------------------------------------------------
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	// Stays null on every path except a successful read, which is how onHandleIntent tells
    	// success from failure.
    	Playlist playlist = null;
    	// Stored in the field before loading so a CANCEL arriving on the main thread can mark this
    	// store cancelled mid-load.
    	this.store = new Playlist.PlaylistStore();
		try 
		{	long now = System.currentTimeMillis();
			this.store.load(this, filename);  
			// A cancelled or failed store updates no status here, so the status stays as the
			// caller set it and the method returns null.
			if (!this.store.isCancelled() &&
				!this.store.isFailed())    
			{	// check if stale
				// Example: max age 86,400,000 ms and a timestamp two days old gives 172,800,000
				// ms, which is too old; a timestamp in the future gives a negative age and also
				// counts as stale.
				long ageMillisecs = now - store.timestamp;
				if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
				{	// too old
					// The playlist is left null, so the caller broadcasts NOT_LOADED with status
					// STALE.
					updateStatus(PlaylistStatus.STALE); 
				} 
				else
				{	playlist = this.store.read(this);
					updateStatus(PlaylistStatus.FRESH);
					// The audio service is handed the playlist here, before onHandleIntent makes
					// it the current one and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}     		
		catch (FileNotFoundException fnf) 
		{ updateStatus(PlaylistStatus.NOT_FOUND);
		} 
		catch (IOException e) {
			e.printStackTrace();
			updateStatus(PlaylistStatus.ERROR_LOADING); 
		} 
    	return playlist;
    }
    
    //------------------------------------------------------------------------------------------------
    static PlaylistStatus readStatus(ContextWrapper ctx)
	{
		// Returned when no status has ever been committed.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences name and the STATUS key must match those written in updateStatus.
		SharedPreferences prefs = ctx.getSharedPreferences("com.dalvodex.TaylorSwitch.Audio570443.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
		{	String strStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// A stored name that matches no PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(strStatus);
		} 
		return result;
	}
    
    //------------------------------------------------------------------------------------------------
    public static String getActionPrefix()
    { return "com.dalvodex.TaylorSwitch.Audio570443.PlaylistManager."; }
    
    /**
     * Package-visible, so other classes can replace the playlist that EXPAND and SAVE will read.
     */
    static void setCurrentPlaylist(Playlist newPlaylist)
    {
    	Audio570443_PlaylistManager.currentPlaylist = newPlaylist; 
    }	
    
    //------------------------------------------------------------------------------------------------
    private void savePlaylist(Playlist playlist, String filename)
    {
    	// A null playlist or a null or empty filename skips saving and falls through to the
    	// ERROR_SAVING path below.
    	if (playlist != null && 
    	    filename != null && !"".equals(filename))
    	{   
	    	updateStatus(PlaylistStatus.SAVING);
			// Kept in the field like a load store, but onDestroy leaves it alone while the status
			// is SAVING.
			this.store = new Playlist.PlaylistStore(playlist);
			try 
			{ 	this.store.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(broadcast);
	    		// Returning here skips the shared failure handling below, which both the
	    		// precondition and the IOException paths reach.
	    		return;   // successful return here
			} 
			catch (IOException e) { 
				e.printStackTrace();
			}
    	}  
    	// failed
    	updateStatus(PlaylistStatus.ERROR_SAVING);
		// The filename goes into the error broadcast only when it is non-null.
		broadcastError(filename, null);
    }
    
    /**
     * The field is set before the commit so a broadcast built right after uses the same value.
     */
    private void updateStatus(PlaylistStatus status)
	{  
		this.status = status;
    	SharedPreferences prefs = getSharedPreferences("com.dalvodex.TaylorSwitch.Audio570443.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null)
    	{	SharedPreferences.Editor editor = prefs.edit();	
    		if (editor != null)
    		{ 	editor.putString("STATUS", status.name());
    			// commit writes synchronously, so once this returns readStatus in another
    			// component sees the new status.
    			editor.commit(); 
    		}
    	}
	}
    
    private void broadcastError(String filename, String playlistId)
    {
    	Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field rather than taking a parameter, so callers must call updateStatus first.
		broadcast.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)				
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcaster.sendBroadcast(broadcast);
    }
    
	//------------------------------------------------------------------------------------------------
	// getters & helpers

	static Playlist getCurrentPlaylist()
	{ return Audio570443_PlaylistManager.currentPlaylist; }

	/**
	 * All three checks read the persisted status, so they work from any component while this
	 * service runs elsewhere.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING ||  status == PlaylistStatus.EXPANDING);
	}
	
	//------------------------------------------------------------------------------------------------
	
	@Override
	public void onCreate() 
	{
		super.onCreate(); 
		// The broadcaster must exist before any intent is handled, since every request path sends
		// through it.
		this.broadcaster = LocalBroadcastManager.getInstance(this); 
	}
	
	/**
	 * Marks unfinished store or expander work cancelled when the service ends, including after
	 * stopSelf from a CANCEL; a store used while the status is SAVING is not marked cancelled.
	 */
	@Override
	public void onDestroy()
	{	
		if (this.status != PlaylistStatus.SAVING &&
			this.store != null &&
			(this.store.isPending() ||
			 this.store.isRunning()))
		{   // cancel the unfinished store work
			this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (this.expander != null &&
			(this.expander.isPending() ||
			 this.expander.isRunning()))
		{   // cancel the unfinished expansion
			this.expander.cancel();
		}
		super.onDestroy();
	}

	//------------------------------------------------------------------------------------------------
	// intent handler
	
	/**
     * This method is invoked on the worker thread with a request to process.
     * Intents are handled one at a time, so it is safe to perform the
     * deserialization, processing, and serialization without worrying about
     * concurrency.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) 
    {   
    	// Gets data from the incoming Intent and does the work
    	if (workIntent != null)
    	{   final String action = workIntent.getAction();
            // Status becomes LOADING before the filename is checked, so even a bad request passes
            // briefly through LOADING.
            if (ACTION_LOAD.equals(action)) // case 1 
            {   
            	updateStatus(PlaylistStatus.LOADING);

            	String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            	// The one-day default (86,400,000 ms) applies only to intents that omit this
            	// extra; createLoadIntent always supplies zero.
            	long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // default is one day
            	
            	if (filename != null && !"".equals(filename))
            	{   
            		// got a good filename to try to load
                	Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                	
                	// A cancel counts when flagged on the service, on this load's store, or on an
                	// expander left from an earlier expand.
                	if (this.cancelRequested || 
                		(this.store != null && this.store.isCancelled()) ||
                		(this.expander != null && this.expander.isCancelled()))
                	{
                		updateStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                	}
                	else	
                	{	
                		// If the store failed without throwing, loadPlaylist set no status, so the
                		// NOT_LOADED broadcast carries LOADING.
                		if (playlist != null)
		                {   // successfully loaded
		                	// broadcast success
		                	Intent broadcast = new Intent();
		                	broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
		                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		                	// Set before the broadcast so receivers that call getCurrentPlaylist
		                	// get the new playlist.
		                	setCurrentPlaylist(playlist); 
		                	broadcast.putExtra(EXTRA_FILENAME, filename);
		                	broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		                	this.broadcaster.sendBroadcast(broadcast);
		                }
		                else
		                {
		                	// failed! broadcast the failure!
		                	Intent broadcast = new Intent();
	    					broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	    					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    					broadcast.putExtra(EXTRA_STATUS, this.status.name());	    					
	    					broadcast.putExtra(EXTRA_FILENAME, filename);
	    					this.broadcaster.sendBroadcast(broadcast);  
		                }
                    }
            	}
            	else
            	{ 	updateStatus(PlaylistStatus.ERROR_LOADING); 
            		broadcastError(filename, null);  
            	}
            } 
            else if (ACTION_EXPAND.equals(action))  // case 2
            {	
            	// Status becomes EXPANDING before the source check, so isExpanding reports true
            	// even for a request that fails at once.
            	updateStatus(PlaylistStatus.EXPANDING);

            	Playlist sourcePlaylist = Audio570443_PlaylistManager.getCurrentPlaylist();            	
            	if (sourcePlaylist != null) 
            	{   final String playlistId = sourcePlaylist.id; 
            		// A missing resource id defaults to zero, which getStringArray rejects with
            		// Resources.NotFoundException.
            		int resId_FILES = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int resId_TITLES = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int resId_DESCRIPTIONS = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int resId_TRACKTYPES = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = workIntent.getStringExtra(EXTRA_FILENAME);
	            	boolean autoSave = workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
	            	// "".equals(null) is false, so a null filename keeps autoSave on and
	            	// savePlaylist then reports ERROR_SAVING.
	            	autoSave = (autoSave && !"".equals(filename));
	            	
	            	Playlist targetPlaylist = null;
	            	
	            	// Checked before any resources are read, so a cancel that arrived earlier
	            	// skips the expansion entirely.
	            	if (this.cancelRequested)
	            	{
	            		updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, sourcePlaylist.id);
	            		return;
	            	}
	            	else
	            	{
		            	Resources resources = this.getResources();
		            	if (resources != null)
		    	    	{
		            		// Stored in the field before expanding so a CANCEL or onDestroy on the
		            		// main thread can cancel it mid-expansion.
		            		this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
		            		String[] new_files = resources.getStringArray(resId_FILES);	
		        	    	String[] new_titles = resources.getStringArray(resId_TITLES);
		        	    	String[] new_desc = resources.getStringArray(resId_DESCRIPTIONS);
		        	    	String[] new_tracktypes = resources.getStringArray(resId_TRACKTYPES);
		        	    	
		        	    	// The playback settings are copied so the expanded playlist keeps
		        	    	// the source's mode, repeat and shuffle.
		        	    	this.expander.expansionMode = sourcePlaylist.expansionMode;
		        	    	this.expander.repeatMode = sourcePlaylist.repeatMode;
		        	    	this.expander.shuffleMode = sourcePlaylist.shuffleMode;
		        	    	
		        	    	targetPlaylist = this.expander.expand(new_files, new_titles, new_desc, new_tracktypes).build();
		            	}
	            	}
	            	
	            	// A cancel during expansion wins over any result, so a built target is dropped
	            	// rather than made current.
	            	if (this.expander != null &&
	                	this.expander.isCancelled())  
	            	{   
        				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
	            	}
	            	else if (targetPlaylist != null)	
	            	{	
	            		// successfully expanded
	            		updateStatus(PlaylistStatus.EXPANDED);
	            		// The target is passed here before it replaces currentPlaylist.
	            		AudioService.onPlaylistExpanded(targetPlaylist);  

	            		// broadcast success
	            		Intent broadcast = new Intent();
	            		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            		// Made current before the broadcast, so receivers that call
	            		// getCurrentPlaylist see the expanded playlist.
	            		setCurrentPlaylist(targetPlaylist); 
	            		broadcast.putExtra(EXTRA_PLAYLIST_ID, targetPlaylist.id);
	            		this.broadcaster.sendBroadcast(broadcast);  
	            		
	            		if (autoSave)
	    	        	{   // successfully expanded and saving after expanding was requested
	            			// The EXPANDED broadcast is already out, so a failed save here sends a
	            			// separate error after it.
	            			savePlaylist(targetPlaylist, filename);
	            			// NOTE: savePlaylist internally handles status
	            		}				
	            	}
	            	else 
	        		{   
	            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);  
	        		}
	            }
            	else
            	{ 	// failed to retrieve the source playlist
            		updateStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);   
            	}
            }    
            else if (ACTION_SAVE.equals(action))  // case 3
            {
        		// SAVING is committed before the playlist and filename are checked; savePlaylist
        		// then replaces it with SAVED or ERROR_SAVING.
        		updateStatus(PlaylistStatus.SAVING);
        		Playlist sourcePlaylist = Audio570443_PlaylistManager.getCurrentPlaylist();
            	String	filename = workIntent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(sourcePlaylist, filename);   
                // NOTE: savePlaylist internally handles status    	
            }
            else if (ACTION_CANCEL.equals(action))
            {   
            	// nothing to do here; cancelling is handled in onStartCommand()
            }
    	}
    }
   
    
    //------------------------------------------------------------------------------------------------
    // onStartCommand() to catch the CANCEL action
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {	
    	// A null intent, which Android sends when restarting a sticky service, skips the cancel
    	// check and goes straight to the superclass.
    	if (intent != null)
    	{	
    		String action = intent.getAction(); 
    		if (ACTION_CANCEL.equals(action))
            {   
				// Runs on the main thread, so these flags reach the worker thread through the
				// volatile fields while it is still loading or expanding.
				this.cancelRequested = true;  
				if (this.store != null)
		    	{   this.store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		    	}
				if (this.expander != null)
				{   
					this.expander.cancel();  	
				}
				// Without a start id this ends the service, leading to onDestroy, which cancels
				// any remaining store or expander work.
				stopSelf();
            }
    	}
		// The superclass queues every intent, CANCEL included, which is why onHandleIntent has an
		// empty CANCEL branch.
		return super.onStartCommand(intent, flags, startId);
    }
    
}
