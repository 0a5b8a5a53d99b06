/*
 * Drives one playlist screen by coordinating AudioService, AudioCacheService, a playlist manager
 * service reached through intents and a static hand-off, and three local broadcast receivers.
 * onCreate loads, expands or builds the list; onStart binds both services and registers the
 * receivers; onStop saves, unbinds and unregisters, so connection-driven state is current only
 * between those two calls. The playlist field and the service's list become one shared instance
 * whenever isSameAs matches, and most controls and broadcasts depend on that match. Track info
 * moves from progress dialog 3 to info dialog 2.
 */
package com.dalvodex.TaylorSwitch;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen for one fixed playlist. It plays tracks through AudioService, keeps their cache records
 * in step through AudioCacheService, and loads, expands and saves the list through
 * Audio570366_PlaylistManager. Row context menus set a track as ringtone, notification or alarm
 * sound, share it, download it or show its info.
 */
public class Audio570366 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable passes this activity to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Starts at the same packed color value as textColor. applyToolbarColors replaces both, and
     * only the shuffle and repeat indicators draw with the accent.
     */
    private int accentColor = -536870913;
    /**
     * Null until the first bind completes. onStop unbinds without clearing it, so the last
     * instance stays referenced until onDestroy sets it to null.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects and cleared in onStop. While it is null, the download
     * and delete actions send intents to AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService;
    /**
     * The running sync pass; each cache connection starts a new one, and onStop cancels and drops
     * it.
     */
    private Audio570366.CacheSyncTask cacheTask;
    /**
     * The info* fields hold the text for dialog 2. onPrepareDialog reads them, and
     * onSaveInstanceState keeps them under the TrackInfo keys so the dialog can be rebuilt after
     * recreation.
     */
    String infoAlbum;
    String infoArtist;
    String infoDescription;
    String infoShoutcast;
    String infoTitle;
    /**
     * Vertical offset of the info dialog's ScrollView; new info resets it to 0, and
     * onSaveInstanceState reads it from the live view.
     */
    int infoScrollY;
    protected LinearLayoutManager layoutManager;
    /**
     * The metadata task that is running, if any. It is set when dialog 3 is prepared and cleared
     * when the lookup ends, fails or is cancelled.
     */
    TrackInfoTask infoTask;
    protected RecyclerView recyclerView;
    String infoYear;
    /**
     * Item whose info is being fetched. onPrepareDialog(3) reads it, and it is saved as a
     * Parcelable, so a lookup that was running restarts after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * -1 until onCreate reads the label id from the application info; the share actions use it for
     * the app-name text.
     */
    int appLabelId = -1;
    private AudioServiceReceiver audioReceiver;
    /**
     * Read and then flipped on each blink tick, so successive ticks alternate visible and
     * invisible.
     */
    private boolean blinkVisible;
    private boolean cacheBound;
    private boolean configRetained;
    private int displayRotation = -1;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True from bindService until onStop, so no second bind starts before onServiceConnected.
     */
    private boolean serviceBindRequested;
    private SetRingtoneReceiver ringtoneReceiver;
    private View infoView;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The list the adapter shows. It may be swapped for the service's own instance on connect, or
     * for the manager's list when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    private AudioCacheApi serviceBinding;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * True while dialog 2 should be showing. onPrepareDialog fills the dialog only when it is set,
     * and the dialog's OK button and cancel both clear it.
     */
    boolean showingTrackInfo;
    private boolean notificationEnabled = true;
    /**
     * Last text passed to setTrackTitle. updatePlayerUi and the stop handling compare it with the
     * no_track string to decide whether to replace the title.
     */
    private String statusText;
    private int textColor = -536870913;
    private int toolbarColor;
    /**
     * -1 means no track was requested for auto-play.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand. Such
     * lists are loaded, refreshed on restart and saved through the manager, while other lists are
     * built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Saved across recreation, so a refresh that was running when the activity was rebuilt starts
     * its animation again in the new menu.
     */
    private boolean progressWhenReady;
    /**
     * True from onServiceConnected until onStop or a disconnect; together with
     * serviceBindRequested it decides whether onStop unbinds.
     */
    private boolean serviceBound;
    /**
     * -1 means no sound assignment is pending. Set together with pendingItemIndex before a
     * permission prompt, and both are reset to -1 when the prompt ends.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private MenuItem refreshItem;
    /**
     * Kept so showToast can reuse a single Toast.
     */
    private Toast toast;
    /**
     * The view fields below are looked up lazily and cached. onStop drops titleView and
     * progressBar, and playTrackAt drops titleView, so they are found again in the current layout.
     */
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Also used by onPrepareDialog to post the fallback and failure runnables, so they run after
     * the dialog has been prepared.
     */
    private final Handler handler = new Handler();
    /**
     * A live URL stored here is not queried again; isNewHtml compares against it. It is saved
     * under the LastBad7Html key, and volatile makes a write from the metadata listener visible to
     * the thread that next reads it.
     */
    volatile String lastBadHtml;
    /**
     * Connection to AudioService. On connect, the service and this activity are brought onto one
     * playlist, any pending auto-play is started, and the shuffle and repeat indicators are
     * redrawn from the saved preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // audioService and serviceBound are set before updatePlayerUi so that the UI refresh
            // sees the connected service.
            audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();
            // A paused track keeps its time display steady instead of blinking.
            if (Audio570366.this.audioService != null && Audio570366.this.isPlayingCurrentPlaylist() && audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused)
            {
                if (blinker != null) blinker.stop();
                if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
            }
            // Reconciling the lists waits until this activity has a list; if the playlist
            // broadcast comes later, its handler does the merging instead.
            if (playlist != null && audioService != null)
            {
                // This local shadows the field: below, the plain name is the service's list and
                // Audio570366.this.playlist is the activity's.
                Playlist playlist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's list and
                // starts from the top without auto-play.
                if (playlist == null || playlist.size() == 0)
                {
                    audioService.setPlaylist(Audio570366.this.playlist);
                    // Each time the activity hands the service a list in this class, startIndex is
                    // set to 0 and setAutoStart(false) follows; the same pair appears in
                    // playTrackAt, mergePlaylist and the pause and stop handlers.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // If the service already holds an equivalent list, this activity adopts the
                    // service's instance, so both sides share one current index and state. A list
                    // that does not match is left playing.
                    if (Audio570366.this.playlist.isSameAs(playlist))
                    {
                        Audio570366.this.playlist = playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        // The adapter is pointed at the shared instance, so the rows follow the
                        // index and state the service keeps.
                        if (adapter != null) adapter.setPlaylist(playlist);
                    }
                }
                // An explicit AutoPlayTrack index wins over the generic pending flag. Both are
                // cleared so that a later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (Audio570366.this.autoPlayPending)
                {
                    Audio570366.this.playTrackAt(0);
                    Audio570366.this.autoPlayPending = false;
                }
            }
            // The indicators are drawn from the saved preferences rather than from either list, so
            // a reconnect shows the modes the user last chose.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) { serviceBound = false; }
    };
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // switchFile runs before loadAndMerge, so the merge takes place with audio_cache.dat
            // selected.
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio570366_cache.dat");
            // The sync pass starts only after the cache file is switched and merged, so it checks
            // the merged records.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio570366.this;
            cacheTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) { cacheBound = false; serviceBinding = null; }
    };

    /**
     * Flips the current-time view between visible and invisible on every tick. startBlinking and
     * blinker.stop decide when this runs.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            // Until the time view has been looked up, a tick does nothing and does not flip
            // blinkVisible either.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and reposts itself only while playing, so it stops after a
     * pause or stop. A position of -1 means the service has no position yet and is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    // Reads the service's position on each tick; updatePlayerUi starts the first
                    // tick, and the Playing broadcast starts one through updatePlayerUi.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                    else
                    {
                        // SeekBar clamps the -1 to its minimum, so the bar sits at the start while
                        // the label reads 0:00.
                        progressBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) progressBar.postDelayed(Audio570366.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text of the form "title (album, artist, year)", leaving out the parts that are
     * missing, and adds the URL for remote items. Example: title "Intro" with artist "Band" and no
     * album or year gives "Intro (Band)"; a remote item then adds " " and its URL. Without a
     * title, the URL alone is used, and only once. The result always goes through
     * R.string.listening_to, even when the track text is empty.
     */
    private String buildTrackText(AudioItem audioItem)
    {
        String trackText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                trackText = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean albumIsPresent = album != null && album.length() > 0;
                boolean artistIsPresent = artist != null && artist.length() > 0;
                boolean yearIsPresent = year != null && year.length() > 0;
                // With an album present the order is album, artist, year; without one it is
                // artist, year. Example: artist "Band" and year "Y" with no album give " (Band,
                // Y)".
                if (albumIsPresent || artistIsPresent || yearIsPresent)
                {
                    trackText += " (";
                    if (albumIsPresent)
                    {
                        trackText += album;
                        if (artistIsPresent) trackText += ", " + artist;
                        if (yearIsPresent) trackText += ", " + year;
                    }
                    else if (artistIsPresent)
                    {
                        trackText += artist;
                        if (yearIsPresent) trackText += ", " + year;
                    }
                    else if (yearIsPresent) trackText += year;
                    trackText += ")";
                }
                // On the titled branch only remote items get the URL; the untitled branch below
                // uses the URL whatever the item's type.
                if (audioItem.isRemote())
                {
                    if (trackText.length() > 0) trackText += " ";
                    trackText += audioItem.url;
                }
            }
            else
            {
                String url = audioItem.url;
                if (url != null && url.length() > 0) trackText = audioItem.url;
            }
        }
        // The built text is the single argument of listening_to; a null item formats an empty
        // string into it.
        return getString(R.string.listening_to, trackText);
    }

    /**
     * Sets track itemIndex as ringtone (1), notification sound (2) or alarm (3) once the storage
     * write permission is granted. The same codes serve as context-menu group ids and as the
     * permission request codes that onRequestPermissionsResult switches on. pendingRequestCode and
     * pendingItemIndex carry the choice across the dialog and permission round trip. Every path
     * that ends that round trip resets them to -1.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        // When the permission is missing, this method never sets the sound itself;
        // onRequestPermissionsResult does, using the pending values stored above.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // The rationale dialog's positive button requests the permission again and leaves the
            // pending values in place for the result callback. Negative, neutral and cancel all
            // clear them.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode is sent as the request code, so the result
                                // comes back as 1, 2 or 3 and picks the sound type.
                                ActivityCompat.requestPermissions(Audio570366.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else
            {
                // Without a rationale to show, the system prompt opens directly; requestCode comes
                // back unchanged in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Any other request code sets nothing but still clears the pending values.
            switch (requestCode)
            {
                case 1:
                    setAudioAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(itemIndex, RingtoneManager.TYPE_ALARM);
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to read the saved JSON file; maxAge, in milliseconds, goes along
     * unchanged. The PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that follows is handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadPlaylistIntent = new Intent("com.dalvodex.TaylorSwitch.Audio570366.PlaylistManager.action.LOAD", null, this,
                Audio570366_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME", "Audio570366_playlist.json");
        loadPlaylistIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    /**
     * Background pass over every track in owner.playlist. It brings the cache service's records in
     * line with the files on disk and with what the player is doing. owner must be set before
     * execute, because doInBackground reads it without a null check. The Boolean result tells
     * onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * doInBackground reads all state through this reference on the AsyncTask's worker thread.
         */
        Audio570366 owner;

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean dataChanged = false;
            // Without both a playlist and a bound cache service the pass does nothing and reports
            // no change.
            if (owner.playlist != null && owner.cacheService != null)
            {
                // Both settings are read once per pass, so a change during the pass takes effect
                // on the next connection.
                boolean saveEnabled = CacheSettings.isCachingEnabled();
                boolean queueEnabled = CacheSettings.autoDownload();
                // With a player service, the statuses of the playing, streaming and paused tracks
                // are updated as well. Without one, only the file checks in the else branch run.
                if (owner.audioService != null)
                {
                    // When the service plays another list, currentAudioItem is the empty item, so
                    // no track here counts as current.
                    boolean isPlayingCurrent = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlayingCurrent ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        // Checked for each track so that onStop's cancel(true) ends a long list
                        // early. A cancelled pass also skips the redraw in onPostExecute.
                        if (isCancelled()) break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean isCurrentAudioItem = item.isSameTrack(currentAudioItem);
                            if (owner.cacheService.isTracked(url))
                            {
                                // getItem is called only after isTracked confirmed a record, and
                                // the record is used without a null check.
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                // A pinned record stays in the cache only while auto caching is
                                // enabled and its file exists. A missing path, a missing file or
                                // disabled saving takes it out of the cache.
                                if (cacheItem.inCache)
                                {
                                    boolean isAvailable = false;
                                    if (saveEnabled && owner.cacheService != null)
                                    {
                                        if (cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                        {
                                            // The record's filePath is turned into a full path by
                                            // the cache service before File.exists is asked.
                                            String path = owner.cacheService.getFilePath(cacheItem.filePath);
                                            File file = new File(path);
                                            isAvailable = file.exists();
                                        }
                                    }
                                    if (!isAvailable)
                                    {
                                        owner.cacheService.setInCache(url, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record not yet marked as cached is marked when
                                    // its file exists and reset to NONE when it does not. Example:
                                    // caching disabled leaves hasFile false, so the state becomes
                                    // NONE. Either outcome counts as a change.
                                    boolean hasFile = false;
                                    if (saveEnabled && owner.cacheService != null)
                                    {
                                        if (cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                        {
                                            String path = owner.cacheService.getFilePath(cacheItem.filePath);
                                            File file = new File(path);
                                            hasFile = file.exists();
                                        }
                                    }
                                    if (hasFile)
                                    {
                                        owner.cacheService.setInCache(url, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                // state is read from the record fetched above. Whether the calls
                                // just made changed that record depends on the cache service.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks are sent for download again only when queueing is
                                // enabled and the track is downloadable and not a live source.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        owner.cacheService.download(item.url);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A record still marked PLAYING or STREAMING for a track that
                                    // is not the service's current one, or for a list the service
                                    // is not playing, is set to STOPPED.
                                    if (!isPlayingCurrent || !isCurrentAudioItem)
                                    {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        dataChanged = true;
                                    }
                                }
                            }
                            // The current track's record then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other player state
                            // leaves the record as it is.
                            if (isPlayingCurrent)
                            {
                                if (isCurrentAudioItem)
                                {
                                    if (owner.audioService.isPlaying())
                                    {
                                        if (owner.audioService.isStreaming())
                                        {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        }
                                        else
                                        {
                                            owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        }
                                        dataChanged = true;
                                    }
                                    else if (owner.audioService.isPaused())
                                    {   owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                        dataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player, only the cached and downloaded checks run; queued
                    // downloads are not restarted and no playback status changes.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled()) break;
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            if (owner.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = owner.cacheService.getItem(url);
                                if (cacheItem.inCache)
                                {
                                    boolean isAvailable = false;
                                    if (saveEnabled && owner.cacheService != null)
                                    {
                                        if (cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                        {
                                            String path = owner.cacheService.getFilePath(cacheItem.filePath);
                                            File file = new File(path);
                                            isAvailable = file.exists();
                                        }
                                    }
                                    if (!isAvailable)
                                    {
                                        owner.cacheService.setInCache(url, false);
                                        dataChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean hasFile = false;
                                    if (saveEnabled && owner.cacheService != null)
                                    {
                                        if (cacheItem.filePath != null && cacheItem.filePath.length() > 0)
                                        {
                                            String path = owner.cacheService.getFilePath(cacheItem.filePath);
                                            File file = new File(path);
                                            hasFile = file.exists();
                                        }
                                    }
                                    if (hasFile)
                                    {
                                        owner.cacheService.setInCache(url, true);
                                    }
                                    else
                                    {
                                        owner.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean; onPostExecute casts and unboxes it.
            return dataChanged;
        }

        /**
         * A cancelled pass does no UI work.
         */
        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread. The adapter is refreshed only when the pass was not cancelled
         * and something changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // The cast is needed because the task is a raw AsyncTask whose result arrives as
            // Object.
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled())
            {
                if (dataChanged && owner.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fills the info fields and replaces progress dialog 3 with info dialog 2. The work is posted
     * to handler, created with the activity on the main thread, so the dialog calls run there
     * whichever thread calls the listener. Artist, album and year are always blank on this path.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        // Cleared before posting, so the lookup counts as finished even before the dialog swap
        // runs.
        infoTask = null;
        trackInfoItem = null;
        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                removeDialog(3);
                // The condition below compares info with StreamInfo.empty() by reference; that
                // value is what onPrepareDialog passes for a URL already in lastBadHtml, and it
                // leads to a blank stream section.
                String shoutcastInfo;
                if (info != null && info != StreamInfo.empty())
                {
                    // lineSep is the platform line separator; the stream section has five lines:
                    // status, current and unique listeners, peak, maximum, and bitrate.
                    String lineSep = System.getProperty("line.separator");
                    // A stream title goes below the item title, separated by a blank line.
                    if (info.getSongTitle().length() > 0) infoTitle = item.title + lineSep + lineSep + info.getSongTitle();
                    else infoTitle = item.title;
                    // A non-zero online value shows the online text, 0 shows offline.
                    shoutcastInfo = "" +
                            getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string
                                    .metadata_status_offline) + lineSep +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep +
                            getString(R.string.metadata_bitrate, info.bitrate);
                }
                else
                {
                    infoTitle = item.title;
                    shoutcastInfo = "";
                }
                infoShoutcast = shoutcastInfo;
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
                infoDescription = item.description;
                // New info always opens scrolled to the top.
                infoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                isNewHtml(item.url);
            }
        });
    }

    /**
     * The track-info callbacks (Audio570366_TrackMetadataListener, Audio570366_ShowTrackInfoRunnable)
     * call the next three, in their order. A lookup has ended: no task or item is pending any more.
     */
    void clearTrackInfo()
    {
        infoTask = null;
        trackInfoItem = null;
    }

    /**
     * New info fields are shown from the top of the dialog.
     */
    void updateTrackInfoText()
    {
        infoScrollY = 0;
    }

    /**
     * The lookup shows its progress in dialog 3 only, which the callbacks remove themselves.
     */
    void hideLoadingIndicator()
    {
    }

    /**
     * SHUFFLE is drawn in the text color and SEQUENTIAL in the accent color; unknown modes fall
     * back to the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // Only SEQUENTIAL and the fallback set the shuffle icon; SHUFFLE recolours whatever
        // drawable is already in place.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = textColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this activity's list and to the service's list, redraws the indicator
     * and stores the enum name under PLAYLIST_MODE. message is shown only when non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // shuffle() runs on every switch to SHUFFLE, including one that is already on, so
            // choosing it again gives a new order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
        }
        Playlist servicePlaylist;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        else servicePlaylist = null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled separately only when it is a different object from
            // this activity's list, so a shared instance is not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes before returning, and the next getSavedShuffleMode already reads
                // the new name.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * OFF is drawn in the accent color, ONE_TRACK uses the repeat-one icon in the text color, and
     * ALL_TRACKS uses the text color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = textColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // For ALL_TRACKS, the primary-color filter set here is replaced by the
                    // text-color filter after the switch.
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = textColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service takes the mode through setRepeatMode, while the activity's list gets the field
     * directly. REPEAT_MODE is the key that getSavedRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * One listener serves both OK and Cancel, and callers tell them apart by the which argument;
     * back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    private void updatePlayPauseButtons(boolean play)
    {
        // The pause button shows only while the service plays this list; in every other case the
        // play button shows.
        play = play && isPlayingCurrentPlaylist();
        // Both buttons are looked up lazily; a layout without them leaves the visibility
        // unchanged.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(play ? View.GONE : View.VISIBLE);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(play ? View.VISIBLE : View.GONE);
    }

    /**
     * A null URL counts as not new, so it is never queried. Example: with lastBadHtml "u1", "u1"
     * gives false and "u2" gives true.
     */
    private boolean isNewHtml(final String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow changes to system settings, which must be granted before a sound can
     * be assigned. The settings screen is opened with request code 50. onActivityResult matches
     * that code and resumes with the stored pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The URI names this app's package so the settings screen opens on this
                        // app's entry.
                        intent.setData(Uri.parse("package:com.dalvodex.TaylorSwitch"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the bound service while keeping the track and playback state the
     * service already has. If the service is playing a list that matches neither playlist nor
     * newPlaylist, the method returns early and the service keeps its own list. Without a service
     * or with a null newPlaylist nothing happens.
     */
    private void mergePlaylist(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.init();
                // The current index is carried over only when the service's list differs from
                // playlist but matches newPlaylist.
                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist)) return;
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the track the
                    // service actually holds. Otherwise the track is looked up again in
                    // newPlaylist, first by item and then by URL alone. If both lookups return -1,
                    // isValidIndex fails below and newPlaylist keeps its own index.
                    if (currentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // Look the service's current track up in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                        }
                        else currentIndex = -1;
                    }
                    // Example: the service plays track T while its list's index still says 2;
                    // indexOf finds T at 7 in newPlaylist, so newPlaylist's index becomes 7.
                    if (newPlaylist.isValidIndex(currentIndex)) newPlaylist.setCurrentIndex(currentIndex);
                }
                // Copied before setPlaylist so the list handed over already shows whether the
                // service is playing, paused or stopped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service had no list: newPlaylist then goes over with its own
            // index and playback state.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused, so a new message replaces the one on screen instead of queuing
            // behind it.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means derive the color from the toolbar theme. If the theme attribute is
     * missing, the previous textColor is kept. The accent comes from the theme and the text color,
     * and equals the text color when there is no theme. Shuffle and repeat indicators use the
     * accent; all other controls use the text color.
     */
    private void applyToolbarColors(int textColor)
    {
        if (textColor == -1)
        {
            int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                this.textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, theme));
                textColor = this.textColor;
            }
        }
        else this.textColor = textColor;
        accentColor = this.textColor;
        // The theme is resolved again even when the caller gave a text color, so an explicit text
        // color still gets a themed accent.
        int theme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, theme), this.textColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(this.textColor);
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(this.textColor);
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(this.textColor);
    }

    /**
     * Sends the item, the playlist folder and the sound type to SetRingtoneService. It needs
     * mounted external storage, a valid index and a non-live source. Ringtones also need
     * telephony, while notification and alarm sounds do not. Each refusal shows a long toast.
     */
    private void setAudioAs(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item;
                // An index out of range, such as a pendingItemIndex of -1, yields null and the
                // could-not-get-item toast.
                if (playlist.isValidIndex(index)) item = playlist.getItem(index);
                else item = null;
                if (item != null)
                {
                    if (!item.type.isLive())
                    {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.dalvodex.TaylorSwitch.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.dalvodex.TaylorSwitch.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.dalvodex.TaylorSwitch.SetRingtoneService.RINGTONE_TYPE", type);
                            // The service reports back with RINGTONE_SET or ERROR broadcasts,
                            // which SetRingtoneReceiver is registered for.
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // Callers pass only the three RingtoneManager types that getSoundTypeName
                        // accepts, so its exception does not arise from here.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * Sets the list's index, hands the list to the service and starts the track at position with
     * the play action. The item is read through the adapter, so nothing plays before
     * refreshPlaylistView has attached one or while the service is not connected.
     */
    private void playTrackAt(int position)
    {
        // The list's index moves even when nothing plays, so the row cursor changes anyway.
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) item = adapter.getItem(position);
        else item = null;
        if (item != null && audioService != null)
        {
            // The activity's own list goes to the service before the play intent, so the
            // TRACK_INDEX extra counts positions in this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // The action and class come from the service instance itself, so the intent reaches
            // the service that is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvodex.TaylorSwitch.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so setTrackTitle looks the view up again.
            titleView = null;
            if (!serviceBound)
            {
                // While not bound, the play intent also serves as the bind intent, and
                // onServiceConnected redraws the UI. When already bound, the UI is redrawn here.
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else updatePlayerUi();
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the RingtoneManager ringtone, notification and alarm types; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int id;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null) titleView = findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service and
     * starts the refresh animation. The result arrives as the PLAYLIST_EXPANDED broadcast.
     */
    private void expandPlaylist()
    {
        Intent expandPlaylistIntent = new Intent("com.dalvodex.TaylorSwitch.Audio570366.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio570366_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio570366/playlist_1010295_702461_570366";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.playlistId = getClass().getName();
        // The built playlist goes through the static setter rather than the intent, so it is set
        // before startService.
        Audio570366_PlaylistManager.setCurrentPlaylist(expander.build());
        expandPlaylistIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570366_track_files);
        expandPlaylistIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570366_track_titles);
        expandPlaylistIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio570366_track_descriptions);
        expandPlaylistIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570366_track_types);
        expandPlaylistIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME", "Audio570366_playlist.json");
        expandPlaylistIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        startRefreshAnimation();
    }

    /**
     * Attaches the adapter or gives the existing one the current playlist, scrolls back to the
     * saved row, then runs any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            // This activity is the context and also the click and context-menu listener the
            // adapter calls back.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio570366));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            // The row saved by savePlaylistState, or 0, the top, when nothing was saved.
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only if the service is still preparing, or is paused on a
                // different list, so a track already playing is not interrupted. autoPlayTrack is
                // cleared whether or not playback started.
                if (audioService.isPreparing() || (audioService.isPaused() && !isPlaylistMatch)) playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isPlaylistMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !isPlaylistMatch)) playTrackAt(0);
            }
            else return;
            // Reached only when one of the two auto-play requests was handled.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named preferences file, unlike the per-activity getPreferences file; it holds the
        // shuffle and repeat modes.
        return getSharedPreferences("com.dalvodex.TaylorSwitch.AudioActivity", MODE_PRIVATE);
    }

    /**
     * When preferences exist, the OFF default means the result is never null, and the fallbacks
     * below run only if getPrefs returns null. valueOf throws IllegalArgumentException if the
     * stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode savedRepeatMode;
        if (prefs != null)
        {
            String savedRepeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            savedRepeatMode = Playlist.RepeatMode.valueOf(savedRepeatModeStr);
        }
        else savedRepeatMode = null;
        if (savedRepeatMode == null)
        {
            if (playlist != null) savedRepeatMode = playlist.repeatMode;
            else if (audioService != null) savedRepeatMode = audioService.getRepeatMode();
            else savedRepeatMode = Playlist.RepeatMode.OFF;
        }
        return savedRepeatMode;
    }

    /**
     * Same rules as getSavedRepeatMode, with SEQUENTIAL as the default. An unknown stored name
     * throws.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode savedPlaylistMode;
        if (prefs != null)
        {
            String playlistModeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            savedPlaylistMode = Playlist.ShuffleMode.valueOf(playlistModeStr);
        }
        else savedPlaylistMode = null;
        if (savedPlaylistMode == null)
        {
            if (playlist != null) savedPlaylistMode = playlist.shuffleMode;
            else if (audioService != null) savedPlaylistMode = audioService.getShuffleMode();
            else savedPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return savedPlaylistMode;
    }

    /**
     * Saves to the activity's own preferences, separate from getPrefs: the first fully visible
     * row, the playback state and the current track. A result of -1, meaning no row is fully
     * visible, is stored as 0. Nothing is saved without a layout manager.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        // The playback state is stored by enum name and the index as the list
                        // returns it, -1 included.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its list matches this one. Most controls and all
     * service broadcasts depend on this check.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Before Android 6.0 there is no runtime grant for this, so the answer is always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return Settings.System.canWrite(this);
        else return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE counts as having no
        // phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the options menu exists, refreshItem is null. The request is then kept in
     * progressWhenReady, and onCreateOptionsMenu starts the animation.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            // The refresh icon is replaced by the progress layout; stopRefreshAnimation clears the
            // action view to bring the icon back.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else progressWhenReady = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        progressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and play/pause buttons from the service. The bar is
     * enabled and seeking allowed only while the service plays this list. Otherwise everything
     * resets to 0:00 and the "no track" title, and the time starts blinking.
     */
    private void updatePlayerUi()
    {
        // Looked up again on every call, so the field points at the current view after onStop has
        // cleared it.
        progressBar = findViewById(R.id.seekbar);
        if (progressBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                progressBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The bar's range is the track duration, so positions from getPosition map
                    // straight onto it.
                    progressBar.setMax(audioService.getDuration());
                    // The service's title replaces only a missing or "no track" title, so
                    // now-playing text set by a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String timeStr;
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        timeStr = TimeFormat.format(position);
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTime(timeStr);
                    int duration = audioService.getDuration();
                    if (duration != -1) timeStr = TimeFormat.format(duration);
                    else timeStr = "0:00";
                    setTotalTime(timeStr);
                    // Starts the updater that refreshes the position once a second.
                    if (audioService.isPlaying()) progressBar.postDelayed(progressUpdater, 1000L);
                }
                else progressBar.setProgress(0);
                // A new listener replaces the old one on each redraw; it reads audioService when a
                // change arrives, not when it is set.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // Seeks reach the service only for its current list. The time label
                            // follows the thumb either way.
                            if (isPlayingCurrentPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                // The buttons follow isPlaying here; updatePlayPauseButtons shows the pause button
                // only for this list.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // With the list inactive, the time blinks at 0:00 until a Paused broadcast or a
                // paused reconnect stops the blinker.
                startBlinking();
                // recyclerView must already be set, since it is used here without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Writes the list to the same JSON file that loadPlaylist reads, so the next load returns this
     * list.
     */
    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("com.dalvodex.TaylorSwitch.Audio570366.PlaylistManager.action.SAVE", null, this,
                Audio570366_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME", "Audio570366_playlist.json");
        // As in expandPlaylist, the playlist is set on the manager before the SAVE intent is sent.
        Audio570366_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private void startBlinking()
    {
        // Needs currentTimeView already looked up; until setCurrentTime has run once, blinking
        // does not start.
        if (blinker != null && currentTimeView != null)
        {
            blinker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onPlaylistItemClicked(int position)
    {
        // Negative positions, meaning no row, are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids used here are 6 for track info, 1 ringtone, 2 notification sound, 3 alarm, 4
     * share and 11 to 19 the download and playback entries; the item id is the row index. An
     * invalid index adds no items. Ringtone is offered only when hasTelephony reports a phone.
     */
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index)) return;
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (ringtoneEnabled && hasTelephony()) menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled) menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(4, index, 0, R.string.audio_context_menu_share);
        // The download entries follow the row's state in the cache; the playback entries follow
        // the service while it plays or pauses this playlist.
        if (item != null)
        {
            // Without a bound cache service an empty record is used, so the download entries
            // depend on the item alone.
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.url) : CacheItem.empty();
            boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
            if (item.isDownloadable() && !item.type.isLive() && !cacheItem.inCache && !downloading)
            {
                menu.add(11, index, 0, R.string.audio_context_menu_play_after_download);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
            if (downloading) menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            if (cacheItem.inCache) menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            // Example: the service is paused on row 2 of this list. Row 2 gets Play, Stop and
            // Replay; row 5 gets only Go to, since it is not current.
            boolean listActive = isPlayingCurrentPlaylist() && (audioService.isPlaying() || audioService.isPaused());
            boolean current = listActive && playlist.isCurrentIndex(index);
            if (!listActive || current && audioService.isPaused()) menu.add(14, index, 0, R.string.audio_context_menu_play);
            if (listActive && !current) menu.add(15, index, 0, R.string.audio_context_menu_go_to);
            if (current && audioService.isPlaying()) menu.add(16, index, 0, R.string.audio_context_menu_pause);
            if (current)
            {
                menu.add(17, index, 0, R.string.audio_context_menu_stop);
                menu.add(18, index, 0, R.string.audio_context_menu_replay);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio570366_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent classes come from a string array resource, and getParentIntent tries them in
        // order.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                // The outcome is read from canWriteSettings, not from resultCode.
                if (canWriteSettings())
                {
                    // Write-settings permission is only the first step. setSoundWithPermission may
                    // still ask for the storage permission before the sound is set.
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) setSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
                else
                {
                    // Without the grant, the pending choice is dropped and nothing is set.
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        // Every request code also reaches the superclass, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play always hands over this activity's list first, so it moves the service
                    // off another playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts from the list's current index, or from 0 when there is no playlist.
                    intent.putExtra("com.dalvodex.TaylorSwitch.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    // PLAYER_TYPE 0 matches the value the bind intent in onStart sends.
                    intent.putExtra("com.dalvodex.TaylorSwitch.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                // Pause and stop are sent whatever list the service is playing.
                if (audioService != null) startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (viewId == R.id.prev)
            {
                // When the service is not playing this list, prev and next only move this list's
                // cursor and redraw the rows; nothing starts playing.
                if (isPlayingCurrentPlaylist()) startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist()) startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                // The saved preference decides the toggle, and the indicator is drawn from the
                // same value, so each tap flips what the user sees.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // Each tap advances the mode: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the playlist index and the group id carries the action. A known
     * group whose action is disabled or not possible still reaches the return true at the end and
     * is treated as consumed. Only unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // Ids of -1 carry no row and go to the superclass.
        if (index != -1)
        {
            int group = item.getGroupId();
            switch (group)
            {
                case 1:
                    if (ringtoneEnabled)
                    {
                        // Without write-settings permission, the user is sent to the system screen
                        // first. The group number (1, 2 or 3) goes along as the pending request
                        // code.
                        if (canWriteSettings()) setSoundWithPermission(1, index);
                        else requestWriteSettingsPermission(1, index);
                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings()) setSoundWithPermission(2, index);
                        else requestWriteSettingsPermission(2, index);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings()) setSoundWithPermission(3, index);
                        else requestWriteSettingsPermission(3, index);
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null)
                            {
                                String trackMessage = buildTrackText(selectedItem);
                                if (trackMessage.length() == 0) trackMessage = getString(R.string.listening_to, AppNameProvider.getAppName(this,
                                        appLabelId));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackMessage);
                            }
                            else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            selectedItem.type.isLive();
                            trackInfoItem = selectedItem;
                            // showDialog(3) opens the progress dialog, and onPrepareDialog(3) then
                            // starts the lookup for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive())
                        {
                            // The play and reload PendingIntents get separate request codes. Two
                            // PendingIntents for the same service that differ only in their extras
                            // would otherwise be treated as the same one.
                            int requestCode = RequestCodes.next();
                            String trackTitle = selectedItem.title;
                            // This play intent is fired once the download completes. It carries
                            // the track index, the playlist id, the playlist manager's action
                            // prefix and the track title when there is one.
                            Intent playIntent = new Intent("com.dalvodex.TaylorSwitch.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dalvodex.TaylorSwitch.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.dalvodex.TaylorSwitch.extra.PLAYER_TYPE", 0);
                            if (playlist != null) playIntent.putExtra("com.dalvodex.TaylorSwitch.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.dalvodex.TaylorSwitch.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio570366_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) playIntent.putExtra("com.dalvodex.TaylorSwitch.extra.TITLE", trackTitle);
                            // The load intent for the saved playlist file is put into the play
                            // intent as a PendingIntent extra, under its own request code.
                            Intent reloadIntent = Audio570366_PlaylistManager.createLoadIntent(this, "Audio570366_playlist.json");
                            playIntent.putExtra("com.dalvodex.TaylorSwitch.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), reloadIntent, PendingIntent.FLAG_IMMUTABLE));
                            // FLAG_IMMUTABLE keeps the extras as built here; a null result shows
                            // the service error toast and no download starts.
                            PendingIntent playerIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (playerIntent != null)
                            {
                                // With the cache service bound, the download starts directly.
                                // Otherwise the same request goes out as a DOWNLOAD intent that
                                // carries the autoplay PendingIntent.
                                if (cacheService != null)
                                {
                                    cacheService.startDownload(selectedItem.url, false, true, playerIntent);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.dalvodex.TaylorSwitch.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI", selectedItem.url);
                                    intent.putExtra("com.dalvodex.TaylorSwitch.extra.AUTOPLAY", true);
                                    intent.putExtra("com.dalvodex.TaylorSwitch.extra.AUTOPLAY_INTENT", playerIntent);
                                    startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            }
                            else Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive())
                        {
                            // A plain download without autoplay; the intent path sends AUTOPLAY
                            // false to match.
                            if (cacheService != null) cacheService.download(selectedItem.url);
                            else
                            {
                                Intent intent = new Intent("com.dalvodex.TaylorSwitch.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI", selectedItem.url);
                                intent.putExtra("com.dalvodex.TaylorSwitch.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            cacheService.cancelDownload(selectedItem.url);
                            return true;
                        }
                    }
                    break;
                // Groups 14 and 15 both start the track.
                case 14:
                    // Fall through
                case 15:
                    // Group 15 is offered only for non-current rows of an active list and starts
                    // them the same way as Play.
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause here, and stop in group 17, apply only when the row is the current track
                // of the list the service is playing.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist
                            .isCurrentIndex(index))
                    {
                        // The pause goes out as an intent, while startIndex and autoStart are
                        // reset directly on the bound instance.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist
                            .isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean reset = false;
                        // Sets the saved playback position back to 0. If this row is the track now
                        // playing, the player also seeks to 0. Without a cache service, only that
                        // playing case is reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) cacheService.setProgress(playlist.getUrl(index), 0);
                            reset = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                            reset = true;
                        }
                        if (reset)
                        {
                            // If the adapter is missing, control falls to the break, and the
                            // return true after the switch still consumes the item.
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null)
                        {
                            if (cacheService != null) cacheService.deleteCachedFile(selectedItem.url);
                            else
                            {
                                Intent intent = new Intent("com.dalvodex.TaylorSwitch.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI", selectedItem.url);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    // Groups not listed here, including any the superclass adds, are handled
                    // there.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtained early because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio570366_activity_title);

        // Configure player buttons
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // The stub becomes the music controls, whose buttons are wired to onClick below.
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) viewStub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = findViewById(R.id.play);
        // Buttons missing from the controls layout return null and are skipped.
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // The layout must contain R.id.recycler. recyclerView is used here and in other methods
        // without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean shouldRestorePlaylist = false;
        // Read once per instance; -1 means not read yet.
        if (appLabelId == -1) appLabelId = AppNameProvider.getAppLabelId(this);
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info lookup that was under way means the playlist is reloaded on restore.
            if (trackInfoItem != null) shouldRestorePlaylist = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title goes to the view now; updatePlayerUi later keeps it unless it is
            // the no_track text.
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 means no track was requested. A value of 0 or more is played once both the
            // service and the playlist are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the playlist manager is already loading, no second load starts; its broadcast
        // delivers the playlist.
        if (!Audio570366_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandability is decided from the track types and files arrays; other lists are
            // built in place below.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio570366_track_types, R.array.Audio570366_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Restoring the track info dialog or a pending lookup loads with a maximum age of
                // 0. Otherwise 86400000 ms (24 hours) is passed.
                if (showingTrackInfo || shouldRestorePlaylist) loadPlaylist(0L);
                else loadPlaylist(86400000L);
            }
            else
            {
                // A playlist that is not expandable is built right away from the resource arrays,
                // with no round trip through the service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio570366/playlist_1010295_702461_570366";
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(this, R.array.Audio570366_track_files,
                        R.array.Audio570366_track_titles, R.array.Audio570366_track_descriptions, R.array.Audio570366_track_types);
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.playlistId = this.getClass().getName();
                playlist = resourceExpander.build();
                // audioService is still null at this point, so refreshPlaylistView attaches the
                // adapter but starts no auto-play; onServiceConnected handles autoPlayTrack later.
                refreshPlaylistView();
            }
        }
        else
        {
            // After a restore, these flags come from the saved state. Only a fresh start computes
            // them here.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio570366_track_types,
                        R.array.Audio570366_track_files);
            }
            // During an expansion the spinner is requested again, so the menu created for this
            // instance shows it.
            if (Audio570366_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ads are attached here and again when onDelayedAdLoad runs.
        AdManager.attachTo(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 derives the text color from the toolbar theme; onPostCreate later calls
        // onToolbarSwatchReady, which applies the colors again.
        applyToolbarColors(-1);
    }

    /**
     * removeDialog discards a cached dialog, so the next showDialog builds it again through this
     * method before onPrepareDialog runs.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Dialog ids: 2 is the track info dialog and 3 the indeterminate progress dialog.
        switch (id)
        {
            case 2:
                LayoutInflater infoInflater = LayoutInflater.from(this);
                // infoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // children; each new dialog 2 replaces it.
                infoView = infoInflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnCancelListener infoListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
                };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(infoListener).create();
                break;
            case 3:
                // Indeterminate, because the lookup reports no progress.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling dialog 3 cancels the running lookup. Without a lookup
                        // running, the dialog closes and trackInfoItem is kept.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                dialog = progressDialog;
                break;
            default:
                // Ids other than 2 and 3 go to the framework.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // SHOW_AS_ACTION_ALWAYS keeps share in the toolbar rather than the overflow.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else menu.removeItem(R.id.share);
        // refreshItem is kept only when the refresh action is wanted. With refreshItem null,
        // starting the animation only sets a flag and stopping it only clears that flag.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) startRefreshAnimation();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns the framework's result for menu through the base class overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Runs only when the base class's posted callback finds the activity still open.
        AdManager.attachTo(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The running lookup is cancelled so its listener does not bring up dialogs for a
        // destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        // audioService is set to null only here; onStop unbinds but keeps the reference.
        audioService = null;
        // the blinker's ticks would hold the activity
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean itemHandled = false;
        switch (id)
        {
            case R.id.goto_current_track:
                itemHandled = true;
                // This screen has no jump to the current track, so the entry always shows the
                // toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll row is saved first, so the rebuilt list reopens at the same row.
                savePlaylistState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist and show no toast, because message is null.
                if (playlist != null)
                {
                    itemHandled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    itemHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    itemHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.share:
                String trackMessage = "";
                // Example: a remote track titled "Show" gives listening_to formatted with "Show",
                // then a space and its URL.
                if (audioService != null && audioService.hasTrack())
                {
                    String titleText = audioService.getTrackTitle();
                    if (titleText != null && titleText.length() > 0 && !titleText.equals(getString(R.string.no_track)))
                        trackMessage = getString(R.string.listening_to, titleText);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (trackMessage.length() > 0) trackMessage += " ";
                        trackMessage += audioItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a track in the service, the list's current item is described
                    // instead.
                    AudioItem currentItem = playlist.getCurrentItem();
                    trackMessage = buildTrackText(currentItem);
                }
                // The app name is the last fallback when no track text was built.
                if (trackMessage.length() == 0) trackMessage = getString(R.string.listening_to, AppNameProvider.getAppName(this, appLabelId));
                itemHandled = true;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackMessage);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                // Shuffle entries leave itemHandled false, so the superclass also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                itemHandled = true;
                // Stop is sent whatever list the service is playing.
                if (audioService != null) startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
        }
        if (!itemHandled) return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saved on every pause, so the row and current track survive if the process is ended.
        savePlaylistState();
        configRetained = false;
    }

    /**
     * Runs on every showDialog, a cached dialog included, so each showDialog(3) starts a new
     * lookup and each showDialog(2) refills the fields.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                // Each section's heading, divider and text are shown only when that section's
                // value is non-empty.
                if (!showingTrackInfo || infoView == null) break;
                TextView titleText = infoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // A missing title shows track_has_no_title instead of an empty line.
                    if (infoTitle != null && infoTitle.length() > 0) titleText.setText(infoTitle);
                    else titleText.setText(getString(R.string.track_has_no_title));
                }
                View heading = infoView.findViewById(R.id.artist_heading);
                View line = infoView.findViewById(R.id.artist_line);
                TextView textView = infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                textView = infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                textView = infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                textView = infoView.findViewById(R.id.shoutcast_text);

                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                textView = infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = infoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout. ScrollView clamps scrollTo
                            // to its content size, which is still 0 before the text is measured.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() { scrollView.scrollTo(0, infoScrollY); }
                            });
                        }
                    }
                }
                else
                {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                break;
            // Dialog 3 is the progress dialog shown while metadata loads. Each branch starts a
            // task whose listener swaps dialog 3 for the info dialog 2.
            case 3:
                // Without a pending item the switch falls to the failure runnable below.
                if (trackInfoItem != null)
                {
                    final AudioItem currentItem = trackInfoItem;
                    if (currentItem.type.isLive())
                    {
                        // A live stream whose URL equals lastBadHtml is not queried again and gets
                        // empty stream info instead.
                        if (isNewHtml(currentItem.url))
                        {
                            // trackInfoItem stays set while the task runs, so a recreation
                            // restarts the lookup.
                            trackInfoItem = currentItem;
                            LiveMetadataTask task = new LiveMetadataTask(new Audio570366_TrackDownloadListener(this, currentItem));
                            infoTask = task;
                            task.execute(currentItem.url);
                        }
                        else showTrackInfo(currentItem, StreamInfo.empty());
                        // Both live branches return before the failure runnable; a known-bad URL
                        // gets empty stream info, so only title and description show.
                        return;
                    }
                    else
                    {
                        trackInfoItem = currentItem;
                        MetadataListener listener = new Audio570366_TrackMetadataListener(this, currentItem);
                        if (currentItem.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try
                            {
                                String address = currentItem.url;
                                // After a recreation the list may not be back yet: the manager's copy
                                // has its folder.
                                Playlist source = playlist != null ? playlist : Audio570366_PlaylistManager.getCurrentPlaylist();
                                String folder = source != null ? source.folder : null;
                                String fullAddress;
                                // Assets are opened relative to the playlist folder, and an empty
                                // or null folder uses the bare URL. Example: folder "music" with
                                // URL "a.mp3" opens "music/a.mp3".
                                if (folder == null || "".equals(folder)) fullAddress = address;
                                else fullAddress = folder + '/' + address;
                                // openFd throws for a missing or compressed asset, which lands in
                                // the catch below and shows the item-only info.
                                AssetFileDescriptor afd = getAssets().openFd(fullAddress);
                                task.execute(afd);
                            }
                            catch (IOException ioex)
                            {
                                ioex.printStackTrace();
                                infoTask = null;
                                trackInfoItem = null;
                                // Posted, so the dialog swap runs after onPrepareDialog returns.
                                handler.post(new Audio570366_ShowTrackInfoRunnable(this, currentItem));
                            }
                            return;
                        }
                        // Items that are neither live nor assets are read from their URL by
                        // MetadataTask.
                        MetadataTask task = new MetadataTask(listener);
                        infoTask = task;
                        task.execute(currentItem.url);
                        return;
                    }
                }
                // With no item to look up, the progress dialog is removed again and the failure shown.
                handler.post(new Audio570366_UnableToGetTrackInfoRunnable(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode savedPlaylistMode = getSavedShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int shuffleModeId = savedPlaylistMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(shuffleModeId);
                if (item != null) item.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // OFF is checked unless the saved mode is ONE_TRACK or ALL_TRACKS.
                int repeatModeId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(repeatModeId);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 match those used by setSoundWithPermission. The track comes from
        // pendingItemIndex because the callback does not carry it. An empty grantResults, as from
        // an interrupted request, counts as a refusal.
        switch (requestCode)
        {
            case 1:
                // Example: code 2 with a granted result sets the track at pendingItemIndex as the
                // notification sound.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAudioAs(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including the ones passed to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable list is refreshed here. Status EXPANDED runs the expansion again,
        // SAVED reloads with a maximum age of 86400000 ms, and any other status does nothing.
        if (playlistExpandable)
        {
            // Ad resumption happens only on this expandable path.
            AdManager.resume();
            PlaylistStatus status = Audio570366_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // The LOADED handler then saves the list again.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate. The scroll offset is saved only while
        // the info dialog is showing.
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && infoView != null)
        {
            View view = infoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                // Read from the live ScrollView, so the restored dialog opens at the same offset.
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Read on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bind while the first is still pending. onStop resets
        // both flags after unbinding.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // PLAYER_TYPE 0 is the same value the play button sends.
            Intent intent = new Intent("com.dalvodex.TaylorSwitch.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvodex.TaylorSwitch.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start with no flag, and onStop always unbinds it.
        bindService(new Intent("com.dalvodex.TaylorSwitch.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is registered once with the local broadcast manager and unregistered in
        // onStop.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvodex.TaylorSwitch.broadcast.STATE_CHANGED");
            filter.addAction("com.dalvodex.TaylorSwitch.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dalvodex.TaylorSwitch.broadcast.POSITION_CHANGED");
            filter.addAction("com.dalvodex.TaylorSwitch.broadcast.TRACK_CHANGED");
            filter.addAction("com.dalvodex.TaylorSwitch.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = this.new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvodex.TaylorSwitch.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dalvodex.TaylorSwitch.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = this.new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dalvodex.TaylorSwitch.Audio570366.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dalvodex.TaylorSwitch.Audio570366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dalvodex.TaylorSwitch.Audio570366.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dalvodex.TaylorSwitch.Audio570366.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dalvodex.TaylorSwitch.Audio570366.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = this.new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Drawn now with whatever service state exists; onServiceConnected redraws when the bind
        // completes.
        updatePlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Only an expandable playlist is saved, and only if no save is already running.
        if (playlistExpandable && !Audio570366_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBindRequested)
        {
            // Also unbinds while a bind is only requested, so a bind that has not connected yet is
            // released.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // Unbound unconditionally, matching the unconditional bind in onStart.
        unbindService(cacheConnection);
        cacheService = null;
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after a restart.
        titleView = null;
        progressBar = null;
        // A running spinner is stopped; the flag cleared with it means the next menu starts
        // without it.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int textColor)
    {
        // An rgb of -1 means no swatch color, and the background is left as it is. textColor is
        // passed on as is, where -1 means derive it from the theme.
        if (rgb != -1)
        {
            toolbarColor = rgb;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            // The controls container takes the swatch color, so it matches the toolbar.
            if (musicControls != null) musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // The base onCreate calls this before anything in this class's onCreate runs, so every
        // findViewById there sees this layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for the ringtone service's result broadcasts; both outcomes are matched but
     * neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvodex.TaylorSwitch.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dalvodex.TaylorSwitch.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces playlist, takes
     * the saved modes and is merged into the service. A failed load falls back to expansion, and
     * an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dalvodex.TaylorSwitch.Audio570366.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one. A service without a list counts as using this one.
                boolean serviceUsesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager hands the list over through a static field, not through the
                // broadcast's extras.
                Playlist newPlaylist = Audio570366_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    // The saved modes replace whatever modes the loaded list had.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    // refreshPlaylistView also runs any pending auto-play now that the list
                    // exists.
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Only the load path saves here; expansion already asks the manager to save
                    // with SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (serviceUsesPlaylist)
                    {
                        // When the service used the old list or had none, it gets the new instance
                        // outright, whatever mergePlaylist did.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // As in onServiceConnected, a paused track keeps its time steady instead of
                    // blinking.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState
                            .Paused)
                    {
                        if (blinker != null) blinker.stop();
                        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
                    }
                }
            }
            else if ("com.dalvodex.TaylorSwitch.Audio570366.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the list is built from the resources
                // instead.
                expandPlaylist();
            }
            else if ("com.dalvodex.TaylorSwitch.Audio570366.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceUsesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio570366_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (serviceUsesPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no list to hand over.
                stopRefreshAnimation();
            }
            else if ("com.dalvodex.TaylorSwitch.Audio570366.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvodex.TaylorSwitch.Audio570366.PlaylistManager.broadcast.ERROR".equals(action))
            {
                PlaylistStatus status = null;
                String statusName = intent.getStringExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.STATUS");
                // valueOf throws on a status name it does not know.
                if (statusName != null) status = PlaylistStatus.valueOf(statusName);
                if (status != null)
                {
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Load and save errors leave the screen as it is; only an expansion
                            // error ends the refresh animation.
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                    }
                }
            }
        }
    }

    /**
     * Follows AudioService's local broadcasts for this screen's controls and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's list.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.dalvodex.TaylorSwitch.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.STATE");
                intent.getIntExtra("com.dalvodex.TaylorSwitch.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; a missing or unknown value
                // throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    case Preparing:
                        // Preparing shows the pause button and a blinking 0:00 until Playing
                        // arrives.
                        if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (progressBar != null) progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlayerUi restarts the once-a-second progress updater.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        // Blinking keeps running while playing; only Paused, or a paused
                        // reconnect, stops it.
                        startBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.stop();
                        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
                        break;
                    case Stopped:
                        if (progressBar == null) progressBar = findViewById(R.id.seekbar);
                        if (progressBar != null) progressBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        // Stopping blanks the title unless it already shows "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                }
                // Rows are redrawn after every state change, so the current row's status follows
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.dalvodex.TaylorSwitch.broadcast.POSITION_CHANGED".equals(action))
            {
                if (progressBar != null)
                {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("com.dalvodex.TaylorSwitch.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.dalvodex.TaylorSwitch.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track". While stopped, any other text becomes "" unless the
                // title already shows "no track".
                if (title == null || title.length() == 0) title = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) title = "";
                }
                setTrackTitle(title);
            }
            else if ("com.dalvodex.TaylorSwitch.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.dalvodex.TaylorSwitch.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    // The message becomes statusText, so updatePlayerUi does not overwrite it with
                    // the service's title.
                    setTrackTitle(message);
                }
            }
        }
    }
}
