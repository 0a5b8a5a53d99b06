/*
 * Runs playlist load, expand and save requests one at a time as an Android IntentService, and
 * reports each outcome through local broadcasts whose actions start with getActionPrefix(). Every
 * step goes through setStatus, which keeps the current PlaylistStatus both in a volatile field and
 * in private SharedPreferences, so the static readStatus and is… helpers can query progress from
 * any context without the service instance. The loaded or expanded playlist is kept in a static
 * field that load and expand replace, and that expand and save read. Cancel requests act on the
 * main thread in onStartCommand by flagging the running loader or expander, and the worker thread
 * checks those flags after each step.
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

public class Audio570364_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and the static accessors: LOAD replaces it on success, EXPAND reads
     * it and replaces it with the expanded result, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set once a CANCEL intent arrives and never cleared, so later work on this instance reports a
     * cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * which is why these fields are volatile.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, because only a positive
     * value enables it; omitting the extra instead yields the 86400000 default read in
     * onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dalvodex.TaylorSwitch.Audio570364.PlaylistManager.action.LOAD", null, context, Audio570364_PlaylistManager.class);
        intent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the read playlist only on FRESH; a cancelled or failed loader returns null without
     * touching status, so it stays LOADING unless onHandleIntent then sees the cancel flag.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistStore();
        PlaylistStatus playlistStatus;
        try {
            // Taken before load, so age counts from the start of loading; with maxAgeMillis 1000
            // and a timestamp 1500 ms before now, age is 1500 and the playlist is STALE.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if (this.loader.isCancelled() || this.loader.isFailed()) {
                return playlist;
            }
            // A positive maximum age rejects stored playlists that are too old or dated in the future
            long age = now - this.loader.timestamp;
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // AudioService is told about the playlist before onHandleIntent sets currentPlaylist
            // and broadcasts PLAYLIST_LOADED.
            playlist = this.loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            playlistStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            playlistStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(playlistStatus);
        return playlist;
    }

    /**
     * Falls back to UNKNOWN when no status has been stored yet; otherwise the stored name goes
     * through valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.dalvodex.TaylorSwitch.Audio570364.PlaylistManager", Context.MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Null or empty input is rejected before any store is created; both that path and an
     * IOException end as ERROR_SAVING plus an error broadcast, and only a completed save sends
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onDestroy and a cancel request now see the save store.
        this.loader = new Playlist.PlaylistStore(playlist);
        try {
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The broadcast carries this.status, so each caller must call setStatus before this to report
     * the right failure.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any ContextWrapper
     * and reflect the last setStatus made by any instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public Audio570364_PlaylistManager() {
        super("Audio570364_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.dalvodex.TaylorSwitch.Audio570364.PlaylistManager.";
    }

    /**
     * The field is set first, then written with commit, which is synchronous, so a following
     * readStatus call sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences("com.dalvodex.TaylorSwitch.Audio570364.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast; every send path uses this manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is running or pending is marked CANCELLED unless the status is SAVING, so
        // an in-progress save is left unmarked when the service is destroyed.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running loader or expander at once instead of waiting behind the current request.
        if (intent != null && "com.dalvodex.TaylorSwitch.Audio570364.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, but onHandleIntent has no branch for
        // its action, so it does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dalvodex.TaylorSwitch.Audio570364.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the file name is checked, so the status readers see
                // loading even for a request that fails at once.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME");
                long maxAgeMillis = intent.getLongExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after loading whatever loadPlaylist returned, so a
                // playlist read just before a cancel is dropped and currentPlaylist keeps its old
                // value.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    loadedIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME", fileName);
                    loadedIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                    return;
                }
                // Reached when loadPlaylist returns null without a cancel; the STATUS extra then
                // holds STALE, NOT_FOUND, ERROR_LOADING, or LOADING if the loader failed silently.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if ("com.dalvodex.TaylorSwitch.Audio570364.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy, so a later change to the static field does not affect
                // this expansion.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                boolean saveAfterExpanding = false;
                int filesResId = intent.getIntExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME");
                // A null file name passes this test because "".equals(null) is false; savePlaylist
                // then rejects it with ERROR_SAVING after the expansion has been broadcast.
                if (!"".equals(fileName) && intent.getBooleanExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    saveAfterExpanding = true;
                }
                Playlist expanded;
                // A cancel that arrived before this point skips building an expander; expanded is
                // left null, but the later branch then also runs and sends a second error with
                // ERROR_EXPANDING.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // A fresh expander per request carries the source playlist's id and name,
                        // and its expansion, shuffle and repeat modes are copied over before
                        // expand runs.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        // The four arrays come from the resource ids in the intent, each of which
                        // defaults to 0 when the extra is absent.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = this.expander;
                        playlistExpander.expansionMode = playlist.expansionMode;
                        playlistExpander.shuffleMode = playlist.shuffleMode;
                        playlistExpander.repeatMode = playlist.repeatMode;
                        expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        expanded = null;
                    }
                }
                // An expander cancelled during expand or build reports CANCELLED_EXPANDING, and
                // any result is discarded.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    // On success the order is status, AudioService notice, static replacement,
                    // then broadcast, and only after that the optional save, which sends its own
                    // SAVED or error broadcast.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    expandedIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            if ("com.dalvodex.TaylorSwitch.Audio570364.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING, so this first
                // call only matters to readers between the two calls.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME"));
            }
            // Cancel requests are handled in onStartCommand
        }
    }
}
