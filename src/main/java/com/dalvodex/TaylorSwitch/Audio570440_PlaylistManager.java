/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result through LocalBroadcastManager broadcasts. Every step records a
 * PlaylistStatus in shared preferences, so the static isExpanding, isLoadingOrExpanding and
 * isSavingOrExpanding helpers can query progress from any ContextWrapper without a service
 * instance. The static currentPlaylist links the actions: a load or expand replaces it, an expand
 * reads it as its input, and a save writes it out. A cancel intent is caught in onStartCommand on
 * the main thread, which marks the running store or expander and sets a flag that onHandleIntent
 * checks after each load or expansion.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a
 * service on a separate handler thread.
 */
public class Audio570440_PlaylistManager extends IntentService {

    /**
     * Replaced by each load and save; volatile because onStartCommand and onDestroy run on the
     * main thread and mark it cancelled while the worker thread is still using it.
     */
    private volatile Playlist.PlaylistStore playlistFile;
    /**
     * Created per expansion; the main thread may cancel it from onStartCommand or onDestroy while
     * expand() runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name so receivers can tell which failure happened.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent in onStartCommand; load and expand handling check it after their
     * work to report CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives a service instance; set by a successful load or expand and by
     * setCurrentPlaylist, and read as the input for expand and save.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private static final String ACTION_PREFIX = "com.dalvodex.TaylorSwitch.Audio570440.PlaylistManager.";
    /**
     * The action prefix without its trailing dot, used as the shared preferences file name that
     * holds the status.
     */
    static final String PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String STATUS = "STATUS";

    /**
     * onHandleIntent and onStartCommand compare the incoming action against these strings to pick
     * a branch.
     */
    private static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use their own prefix, separate from the action and broadcast names.
     */
    private static final String EXTRA_PREFIX = "com.dalvodex.TaylorSwitch.PlaylistManager.extra.";
    private static final String FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    public Audio570440_PlaylistManager() {
        super("Audio570440_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, because staleness is tested only
     * when the limit is above 0; an intent without this extra gets the 24-hour default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio570440_PlaylistManager.class);
        i.putExtra(FILENAME, filename);
        i.putExtra(MAX_AGE_MILLISECS, 0L);
        return i;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these status queries reads shared preferences, not the field, so they reflect the
     * last status committed by whatever instance ran.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the parsed playlist, or null when the store was cancelled or failed, the file is
     * stale, missing or unreadable. The time is taken before load(), and age is that time minus
     * the stored timestamp: with a limit of 86,400,000 ms (24 h), a file written 25 h earlier
     * gives an age of 90,000,000 and counts as STALE, and so does a negative age from a timestamp
     * in the future. A cancelled or failed store returns without changing the status, which stays
     * LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistStore();
        try {
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isCancelled() || playlistFile.isFailed())
                return playlist;
            long age = now - playlistFile.timestamp;
            if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = playlistFile.read(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told about the playlist before onHandleIntent sends the
            // PLAYLIST_LOADED broadcast.
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after this returns sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences sharedPref = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPref = cw.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(STATUS)) {
                status = PlaylistStatus.valueOf(sharedPref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save is left running, so a destroy during SAVING does not mark the store cancelled; a
        // pending or running load is marked, and so is an active expansion.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast that
     * carries the filename when there is one; a successful save sends PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistStore(playlist);
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Callers set the failure status first, because the status name put into EXTRA_STATUS is read
     * from the field at this point.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, the limit used when the intent has no
                // max-age extra.
                long defaultMaxAgeMillisecs = 1000L * 60 * 60 * 24;
                long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after the load and wins over the result, so a
                    // playlist that loaded fully is still reported as CANCELLED_LOADING; a
                    // cancelled expander left from an earlier expand also counts.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced before the broadcast, so a receiver that
                        // calls getCurrentPlaylist gets the new playlist.
                        currentPlaylist = playlist;
                        i.putExtra(FILENAME, filename);
                        i.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(i);
                    } else {
                        // Reached when loadPlaylist returned null without cancellation; the status
                        // sent is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the store
                        // failed.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four array ids must be supplied: getStringArray throws
                    // Resources.NotFoundException for an id that does not resolve, such as the
                    // default 0.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(FILENAME);
                    // An empty filename turns off saving whatever the flag says; a null filename
                    // passes this check, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes its id and name from the current playlist, and
                            // the next lines copy over its expansion, shuffle and repeat modes.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            expander.expansionMode = playlist.expansionMode;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // A cancel that arrived during expand() wins over any result it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order here: set EXPANDED, notify AudioService, replace currentPlaylist,
                        // broadcast, and only then save, which moves the status on to SAVING and
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent i = new Intent();
                        i.setAction(PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        i.putExtra(PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(i);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again after its checks, or ERROR_SAVING when there is
                // no current playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents for the worker thread in super.onStartCommand, so checking
        // here lets a cancel act at once while a load or expand is still running. The cancel
        // intent is still queued afterwards and reaches onHandleIntent as a no-op.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
