/*
 * Shows a playlist with music controls and plays it through a bound AudioService, while an
 * AudioCacheService tracks downloads by track URL. onCreate builds the playlist from resource
 * arrays, or for expandable lists asks Audio570359_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver then adopts the manager's copy and shares it with the service. onStart
 * binds both services and registers three local receivers, and onStop undoes this, so the service
 * fields are live only in between. Service broadcasts drive the title, seek bar and buttons, and
 * CacheSyncTask reconciles cache states on each cache connection. Row context menus offer info,
 * ringtone, share, download and playback actions.
 */
package com.dalvodex.TaylorSwitch;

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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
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
 * An {@link AndromoActivity} that displays a playlist with music
 * controls, and plays it using {@link AudioService}.
 */
public class Audio570359
    extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.PlaylistItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /**
     * The default value for the ringtone, notification, alarm and
     * share options of this activity.
     */
    private static boolean defaultEnabled = true;

    /**
     * Preference key of the first completely visible list position.
     */
    static final String LIST_INDEX_PREF_KEY = "listIndex";

    /**
     * Set once in onCreate. playTrack, the broadcast receivers, setShuffleMode and the context
     * menu handlers call getAdapter on it without a null check, so those paths rely on onCreate
     * having run first. The adapter itself is created lazily by refreshPlaylistAdapter.
     */
    protected RecyclerView recyclerView;
    /**
     * savePlaylistState reads the first fully visible row from it, and refreshPlaylistAdapter
     * scrolls back to that stored row, so the list position survives leaving and reopening the
     * activity.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it and resumes the pending ringtone request. It differs from the
     * values 1 to 3 below, which go to the runtime permission callback instead.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * These three values do double duty: setRingtoneWithPermission takes one as the kind of sound
     * to set and also passes it as the storage permission request code, so
     * onRequestPermissionsResult maps the code straight back to RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Ids for the managed dialogs. DIALOG_PROGRESS does more than show a spinner: its
     * onPrepareDialog branch starts the metadata fetch for pendingItem, and the fetch callbacks
     * then replace it with DIALOG_TRACK_INFO.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     * STATE_GETTING_TRACK_INFO holds the parcelled pendingItem, so a fetch interrupted by
     * recreation starts again when the progress dialog is prepared anew; STATE_TRACK_INFO_SCROLL_Y
     * is written only while the info dialog is showing.
     */
    private static final String STATE_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    int appLabelId = -1;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether a real title is already shown before
     * overwriting or clearing it; it is saved and restored with the instance state.
     */
    private String statusText;

    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy. The methods here
     * treat null as no player available and then update only the local playlist or do nothing.
     */
    private AudioService audioService;
    /**
     * A pending ringtone request, with -1 meaning none. Both are set together before any
     * permission prompt and reset to -1 together when the prompt is declined, cancelled or
     * answered, so a later callback does not act on a stale row.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance reused by showToast, so a new feedback message updates the toast already
     * on screen instead of creating a second one.
     */
    private Toast toast = null;
    /**
     * Colours for the control bar. textColor tints play, pause, previous, next and the time and
     * title texts; iconTint is used for the shuffle and repeat indicators in their off state.
     * applyThemeColors recomputes both, and the indicator update methods read them.
     */
    private int toolbarColor;
    private int textColor = 0xDFFFFFFF;
    private int iconTint = 0xDFFFFFFF;

    /**
     * serviceBinding is set when bindService is called so onStart does not bind twice;
     * serviceBound turns true once the connection arrives. serviceBinding is not cleared on
     * connection; onStop unbinds when either is true and then resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Each receiver is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so each is registered at most once per start/stop cycle.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Feature switches copied from defaultEnabled. The three sound flags and shareAllowed decide
     * both which context menu entries appear and whether their handlers act; shareVisible controls
     * the toolbar share action.
     */
    private boolean ringtoneAllowed = defaultEnabled;
    private boolean notificationAllowed = defaultEnabled;
    private boolean alarmAllowed = defaultEnabled;
    private boolean shareAllowed = defaultEnabled;
    private boolean shareVisible = defaultEnabled;

    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager. It
     * selects between loading through the manager and building the list directly, and governs the
     * save in onStop and the reload in onRestart; it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true and no specific track was requested, the service connection or the next adapter
     * refresh starts track 0; each of those paths clears it after acting.
     */
    private boolean autoPlayFirst;
    private boolean configChanging;
    /**
     * Set when the refresh progress should show but the options menu item does not exist yet;
     * onCreateOptionsMenu applies the spinner once the item is inflated, and hideRefreshItem
     * clears the flag.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it from playlistExpandable,
     * and it is restored from the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Content of the track info dialog, kept in fields so onPrepareDialog can draw it each time
     * the dialog is shown and onSaveInstanceState can carry it across recreation. showingTrackInfo
     * turns false when the dialog is closed with OK or cancelled.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * hasNewHtml returns false for a URL equal to this value, and a live item with such a URL gets
     * empty stream info at once instead of a network fetch. volatile makes a write on one thread
     * visible to reads on another; the value is restored from the saved state.
     */
    volatile String lastBadHtml;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the one
     * the service holds, serves any pending auto-play request and refreshes the controls and
     * indicators; on disconnect it only marks the binding as lost.
     */
    private final ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            AudioServiceBinder binder = (AudioServiceBinder)service;

            // serviceReference.get() may return null. Every later use below checks audioService first.
            audioService = (AudioService)binder.serviceReference.get();

            // refreshPlayerUi runs before the playlist hand-over below, so it draws against the
            // list the service held at connect time.
            serviceBound = true;
            refreshPlayerUi();
            isPositionTraceEnabled();

            // A paused service playing this list gets a blinking time here, the same look the
            // Paused state broadcast produces.
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Three outcomes: the service holds a non-empty list that isSameAs ours, so the
            // activity adopts the service's instance; the service holds nothing or an empty list,
            // so it receives ours; or it holds a different non-empty list, which is left
            // untouched. For example, returning to a list that is already playing takes the first
            // branch and keeps the service's current index.
            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0)
                {
                    if (playlist.isSameAs(p))
                    {
                        // After adopting p, setCurrentIndex calls from playTrack and the
                        // previous/next buttons act on the very object the service plays from, and
                        // the adapter is pointed at it too.
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(isCacheTraceEnabled());
                        isCacheTraceEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheTraceEnabled());
                }
                isCacheTraceEnabled();

                // autoPlayTrack comes from the start intent's AutoPlayTrack extra. Here it plays
                // whatever state the service is in, unlike refreshPlaylistAdapter, which checks
                // the state first; both reset it to -1 so the request is served once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Both getters read the stored preference first, so the indicators reflect the saved
            // modes rather than the service's.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        // Only serviceBound is cleared; audioService keeps its reference until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private boolean cacheBound;

    /**
     * Connection to AudioCacheService. On connect it selects the cache file, merges the entries
     * stored under this activity's file name and starts a fresh CacheSyncTask to match cache
     * states against the playlist; onStop cancels that task and unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            AudioServiceBinder binder = (AudioServiceBinder)service;

            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.switchFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio570359_cache.dat");
            isCacheTraceEnabled();
            // A new task per connection, because an AsyncTask instance can execute only once. The
            // task reads activity fields from its worker thread through the activity reference set
            // next, so that field must be set before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio570359.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            pendingRequest = null;
            isCacheTraceEnabled();
        }
    };

    private boolean blinkVisible = false;

    /**
     * The runnable alternates currentTimeView's visibility on each call: the first hides it, the
     * next shows it, and so on. While currentTimeView is null a call does nothing and blinkVisible
     * does not flip; stopBlinking forces the view visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created while the activity is constructed on the main thread, so runnables posted through
     * it, such as those from onTrackInfoLoaded and onPrepareDialog, touch views on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Set in cacheConnection and nulled in onStop. While it is null, the download and delete
     * actions fall back to starting AudioCacheService with an intent, while cancel and the
     * progress reset of Replay are skipped.
     */
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private int rotation = -1;

    /**
     * Row to play once the service is available, or -1 for none; read from the AutoPlayTrack
     * intent extra in onCreate.
     */
    private int autoPlayTrack = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Swaps the two buttons: pause is visible only when isPlaying is true and the service is
     * playing this activity's list, otherwise play is. For example, with another list playing,
     * isPlaying true still shows play here. Both views are looked up lazily and either may be
     * missing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean show = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Lazily found views. onStop nulls trackTitleView and seekBar so they are looked up again
     * after the next start, and refreshPlayerUi re-finds seekBar on every call.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    private Playlist playlist;
    /**
     * pendingItem is the row whose info is being fetched and pendingTask the task doing it; both
     * are cleared when the result arrives or the progress dialog is cancelled, and onDestroy
     * cancels a task still running.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    private AudioCacheApi pendingRequest;

    /**
     * Refresh action found in onCreateOptionsMenu, or null when the menu has none; showRefreshItem
     * and hideRefreshItem swap its action view for a progress layout and back.
     */
    private MenuItem refreshItem;

    private static AndromoActivity.ParentChecker parentResolver =
        new AndromoActivity.ParentChecker();

    /**
     * Second stage of a ringtone request, after the write-settings check: stores the pending pair,
     * then either asks for WRITE_EXTERNAL_STORAGE or, if it is already granted, sets the sound at
     * once. With the permission missing, the answer arrives later in onRequestPermissionsResult
     * under request code type.
     */
    private void setRingtoneWithPermission(int type, int index)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Explain first if the user has declined before
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // A rationale dialog comes first when the user has declined before. OK requests
                // the permission using pendingRingtoneType as the code; Cancel or dismissing the
                // dialog drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            switch (whichButton)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio570359.this,
                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                    );
            }
            else
            {
                // First request: the system shows its own prompt, and onRequestPermissionsResult
                // continues with pendingTrackIndex.
                ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        }
        else
        {
            // Permission has already been granted
            switch (type)
            {
            // Maps the request code to the RingtoneManager type. An unknown type sets nothing, but
            // the pending pair is still cleared below.
            case REQUEST_RINGTONE_PERMISSION:
                setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_PERMISSION:
                setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index names an
     * item, the item is not a live stream and, for TYPE_RINGTONE only, that the device has phone
     * service; each failure shows a toast and stops. On success the item, the playlist folder and
     * the type go to SetRingtoneService, whose outcome is broadcast back to SetRingtoneReceiver.
     * For example, without phone service a notification sound is still set, but a ringtone is
     * refused.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index))
            item = playlist.getItem(index);
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                .show();
            return;
        }
        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.dalvodex.TaylorSwitch.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.dalvodex.TaylorSwitch.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.dalvodex.TaylorSwitch.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Gives the localized name of one of the three RingtoneManager types for the failure toasts;
     * any other value throws IllegalArgumentException. setAsRingtone is the only caller and passes
     * only those three types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Asks the playlist manager to load the stored playlist file; onCreate and onRestart call it.
     * The answer reaches PlaylistManagerReceiver as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which makes the receiver start a fresh expansion.
     */
    private void startPlaylistLoad(long maxIntervalMillisecs)
    {
        Intent intent = new Intent("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.action.LOAD", null, this, Audio570359_PlaylistManager.class);
        intent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME", "Audio570359_playlist.json");
        intent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.MAX_AGE_MILLISECS", maxIntervalMillisecs);
        startService(intent);
    }

    /**
     * Receives the result for a live item; onPrepareDialog also calls it directly with
     * StreamInfo.empty() when no fetch is made. It clears the pending fetch at once, then posts
     * the UI work to handler: close the progress dialog, fill the info fields and show
     * DIALOG_TRACK_INFO.
     */
    void onTrackInfoLoaded(final AudioItem item, final StreamInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS);
                    String shout;
                    // Null or empty info gives only the item title and an empty stream block, so
                    // onPrepareDialog hides the stream section.
                    if (info == null || info == StreamInfo.empty())
                    {
                        shout = "";
                        trackInfoTitle = item.title;
                    }
                    else
                    {
                        // With info, the song title is added after a blank line: a station titled
                        // R playing S gives R, two line separators, then S. The stream block lists
                        // status, current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0
                            ? item.title + nl + nl + info.getSongTitle()
                            : item.title;
                        StringBuilder sb = new StringBuilder();
                        sb.append(getString(info.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        sb.append(nl);
                        sb.append(getString(R.string.metadata_bitrate, info.bitrate));
                        shout = sb.toString();
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for live items; the description comes from the playlist item and the scroll
                    // position starts at the top.
                    trackInfoShoutcast = shout;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.url);
                }
            });
        }
    }

    /**
     * The track-info callbacks (Audio570359_TrackMetadataListener and
     * Audio570359_ShowTrackInfoRunnable) call these three as they show the info:
     * the fetch is over, the new info shows from its top, and the refresh progress, which belongs
     * to the playlist manager, is left as it is.
     */
    void clearTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }

    void updateTrackInfoText()
    {
        trackInfoScrollY = 0;
    }

    void hideLoadingIndicator()
    {
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it with iconTint; SHUFFLE keeps the current
     * drawable and tints it with textColor, so the two states differ by colour. Any other mode
     * gets the iconTint look and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int color;
            switch (mode)
            {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = iconTint;
                break;
            case SHUFFLE:
                color = textColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both copies of the list and persists it. The activity's list is
     * reshuffled and redrawn first; the service's list is then shuffled only when needed. The mode
     * is stored under PLAYLIST_MODE_PREF_KEY, which getShuffleMode reads back, and a non-empty
     * feedback string is toasted.
     */
    private void setShuffleMode(
        Playlist.ShuffleMode mode,
        String feedback
        )
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        Playlist p = null;
        if (audioService != null)
            p = audioService.getPlaylist();

        if (p != null)
        {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // p is shuffled only when there is no activity list or hasSameOrder reports a
                // different order, so a service list that already matches the freshly shuffled
                // activity list, such as the same adopted instance, is not reordered a second
                // time.
                if (playlist == null || !p.hasSameOrder(playlist))
                    p.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_PREF_KEY, mode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0)
        {
            showToast(feedback);
        }
    }

    /**
     * Sets the repeat indicator's drawable and final colour: OFF uses the plain repeat icon in
     * iconTint, ONE_TRACK the repeat-one icon in textColor and ALL_TRACKS the plain icon in
     * textColor; any other mode gets the OFF look and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int color;
            switch (mode)
            {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = iconTint;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = textColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = textColor;
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, so playback follows the new mode even when the activity has no
     * playlist; then the local list, the indicator and the REPEAT_MODE_PREF_KEY preference follow,
     * and a non-empty feedback string is toasted.
     */
    private void setRepeatMode(
        Playlist.RepeatMode mode,
        String feedback
        )
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_PREF_KEY, mode.name());
                editor.commit();
            }
        }
        if (feedback != null && feedback.length() > 0)
        {
            showToast(feedback);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio570359_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Both buttons share one click handler, which tells them apart by whichButton; the cancel
     * handler covers dismissal by back or by touching outside, so callers clear their pending
     * state in both.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener buttonHandler, DialogInterface.OnCancelListener cancelHandler)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(android.R.string.ok, buttonHandler)
            .setNegativeButton(android.R.string.cancel, buttonHandler)
            .setOnCancelListener(cancelHandler)
            .create()
            .show();
    }

    /**
     * The item id carries the playlist index and the group id the action, as set up in
     * onCreatePlaylistContextMenu. NO_POSITION goes to the superclass. Every handled group returns
     * true, even when its conditions were not met.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == RecyclerView.NO_POSITION)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
        // A ringtone request first needs the system write-settings permission; without it,
        // requestWriteSettingsPermission keeps the request pending and the chain continues in
        // onActivityResult, then through the storage permission in setRingtoneWithPermission.
        case CONTEXT_MENU_GROUP_ID_SET_RINGTONE:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
                    }
                }

                break;
            }
        case CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
                    }
                }

                break;
            }
        case CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(REQUEST_ALARM_PERMISSION, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
                    }
                }

                break;
            }
        // Shares the row's now-playing text as plain text; a missing playlist or item is reported
        // by toast instead.
        case CONTEXT_MENU_GROUP_ID_SHARE:
            {
                if (shareAllowed)
                {
                    int err = 0;
                    Intent i = null;
                    if (playlist != null)
                    {
                        AudioItem pi = playlist.getItem(index);
                        if (pi != null)
                        {
                            String shareStatus = buildNowPlayingText(pi);

                            if (shareStatus.length() == 0)
                                shareStatus = getString(R.string.listening_to, AppNameProvider.getAppName(this, appLabelId));

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, shareStatus);
                        }
                        else
                            err = R.string.error_could_not_get_selected_item;
                    }
                    else
                        err = R.string.error_no_playlist;
                    if (err != 0)
                        Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                    if (i != null)
                    {
                        startActivity(i);
                    }
                }

                break;
            }
        // Only records the row and shows the progress dialog; onPrepareDialog starts the actual
        // fetch from pendingItem.
        case CONTEXT_MENU_GROUP_ID_STATUS:
            {
                if (playlist != null)
                {
                    AudioItem pi = playlist.getItem(index);
                    if (pi != null)
                    {
                        pi.type.isLive();
                        pendingItem = pi;

                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
        // Builds a PendingIntent that tells AudioService to play this row, carrying the playlist
        // id, the manager's action prefix, the title if any and a nested PendingIntent that loads
        // the playlist file, and passes it with the download request. Each PendingIntent gets its
        // own RequestCodes.next() code, so it stays distinct from others built from otherwise
        // equal intents.
        case CONTEXT_MENU_GROUP_ID_PLAY_AFTER_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem pi = playlist.getItem(index);
                    if (pi != null && pi.isDownloadable() && !pi.type.isLive())
                    {
                        int requestCode = RequestCodes.next();

                        Playlist p = playlist;

                        String title = pi.title;
                        Intent playIntent = new Intent("com.dalvodex.TaylorSwitch.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dalvodex.TaylorSwitch.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dalvodex.TaylorSwitch.extra.PLAYER_TYPE", 0);
                        if (p != null)
                            playIntent.putExtra("com.dalvodex.TaylorSwitch.extra.PLAYLIST_ID", p.id);
                        playIntent.putExtra("com.dalvodex.TaylorSwitch.extra.PLAYLIST_MANAGER_PREFIX", Audio570359_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.dalvodex.TaylorSwitch.extra.TITLE", title);

                        Intent loadIntent = Audio570359_PlaylistManager.createLoadIntent(
                            this,
                            "Audio570359_playlist.json"
                            );
                        playIntent.putExtra(
                            "com.dalvodex.TaylorSwitch.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this,
                                RequestCodes.next(),
                                loadIntent,
                                PendingIntent.FLAG_IMMUTABLE
                                )
                            );

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                        // A null result ends the action with an error toast; true is still
                        // returned because the menu item was handled.
                        if (pendingPlayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service takes the request directly; otherwise
                        // AudioCacheService is started with a DOWNLOAD intent carrying the same
                        // URL and PendingIntent, through the application context.
                        if (cacheService != null)
                        {
                            cacheService.startDownload(pi.url, false, true, pendingPlayIntent);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvodex.TaylorSwitch.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI", pi.url);
                            intent.putExtra("com.dalvodex.TaylorSwitch.extra.AUTOPLAY", true);
                            intent.putExtra("com.dalvodex.TaylorSwitch.extra.AUTOPLAY_INTENT", pendingPlayIntent);

                            startService(intent);
                        }

                        String trackType = getAnalyticsEventName();
                        String activityType = getActivityTitleForAnalytics();
                    }
                }
                break;
            }
        case CONTEXT_MENU_GROUP_ID_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem pi = playlist.getItem(index);
                    if (pi != null && pi.isDownloadable() && !pi.type.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(pi.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvodex.TaylorSwitch.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI", pi.url);
                            intent.putExtra("com.dalvodex.TaylorSwitch.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                    }
                }
                break;
            }
        case CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem pi = playlist.getItem(index);
                    if (pi != null)
                    {
                        cacheService.cancelDownload(pi.url);
                    }
                }
                break;
            }
        case CONTEXT_MENU_GROUP_ID_PLAY:
            // intentional fall thru
        case CONTEXT_MENU_GROUP_ID_GO_TO:
            {
                playTrack(index);
                String trackType = getAnalyticsEventName();
                String activityType = getActivityTitleForAnalytics();
                break;
            }
        // Pause and Stop act only when the row is the current track of the list the service is
        // playing, and both turn auto-start off before sending the action intent.
        case CONTEXT_MENU_GROUP_ID_PAUSE:
            {
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
        case CONTEXT_MENU_GROUP_ID_STOP:
            {
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
        // For the current track, playback seeks to 0 and the cached progress is reset; for any
        // other row only the cache service's stored progress is reset, and nothing happens there
        // without a bound cache service. Rows are redrawn when either reset was made.
        case CONTEXT_MENU_GROUP_ID_REPLAY_FROM_BEGINNING:
            {
                if (audioService != null && playlist != null)
                {
                    boolean result = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUrl(index), 0);
                        }
                        result = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUrl(index), 0);
                        result = true;
                    }
                    if (result)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
        // Deletes the cached file through the bound service, or by starting AudioCacheService with
        // a DELETE intent when unbound.
        case CONTEXT_MENU_GROUP_ID_DELETE_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem pi = playlist.getItem(index);
                    if (pi != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(pi.url);
                        }
                        else
                        {
                            Intent intent = new Intent("com.dalvodex.TaylorSwitch.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI", pi.url);

                            startService(intent);
                        }
                    }
                }
                break;
            }

        default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Sets up the control bar and list, restores the saved dialog and title state, then gets a
     * playlist one of three ways: waits for a load or expansion the manager already has running,
     * starts a load of the stored file for an expandable list, or builds the list directly from
     * resource arrays. Playback waits for the service connection made in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio570359_activity_title);

        // Inflates the music controls into the stub; setInflatedId(View.NO_ID) lets the inflated
        // root keep the id from its own layout, and a null result hides the stub.
        final ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View controls = viewStub.inflate();
            if (controls == null)
                viewStub.setVisibility(View.GONE);
        }

        // The activity is the click listener for the play, pause, previous, next, shuffle and
        // repeat controls, and onClick dispatches on the view id; any control missing from the
        // layout is skipped.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);
        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // appLabelId holds the result of getAppLabelId, which is later handed to getAppName. -1
        // means it has not been read yet.
        if (appLabelId == -1)
        {
            appLabelId = AppNameProvider.getAppLabelId(this);
        }

        // Restores the dialog fields, the pending fetch item, the title and the refresh flags; the
        // title is drawn at once so the control bar shows it before any service broadcast arrives.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_TRACK_INFO);

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);

            pendingItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        // AutoPlayTrack, when present, is played once the service connects or the adapter is next
        // refreshed; -1 means none.
        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the manager is already loading or expanding, no new request is made: a fresh start
        // only works out whether the list is expandable, a restored start keeps its saved flags,
        // and an expansion in progress shows the refresh spinner. The result arrives later through
        // PlaylistManagerReceiver.
        boolean loadingOrExpanding = Audio570359_PlaylistManager.isLoadingOrExpanding(this);
        if (loadingOrExpanding)
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio570359_track_types,
                    R.array.Audio570359_track_files
                    );
                // The refresh action is offered exactly when the list is expandable.
                needRefreshAction = playlistExpandable;
            }
            if (Audio570359_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio570359_track_types,
                R.array.Audio570359_track_files
                );

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // load the stored playlist regardless of its age while
                // track info is shown or being fetched
                long maxIntervalMillisecs = showingTrackInfo || pendingItem != null
                    ? 0L
                    : DateUtils.DAY_IN_MILLIS;
                // The extra sets the largest accepted age of the stored file. 0 lifts the limit.
                startPlaylistLoad(maxIntervalMillisecs);
            }
            else
            {
                // A non-expandable list is built here from the files, titles, descriptions and
                // types arrays, with the stored shuffle and repeat modes. The adapter is set up at
                // once; audioService is still null in a new instance, so auto-play waits for the
                // connection.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.cacheKey = "Audio570359/playlist_1010295_702461_570359";
                pe = pe.withTracks(
                    this,
                    R.array.Audio570359_track_files,
                    R.array.Audio570359_track_titles,
                    R.array.Audio570359_track_descriptions,
                    R.array.Audio570359_track_types
                    );

                pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                pe.shuffleMode = shuffleMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                pe.repeatMode = repeatMode;

                // The class name serves as playlist id; startPlaylistExpand sets the same id on
                // the lists it builds.
                pe.playlistId = getClass().getName();

                playlist = pe.build();
                refreshPlaylistAdapter();
            }
        }

        // Lets the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.attachTo(this, adLayout);

        // Records the display rotation; it stays -1 if no display is returned.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null)
        {
            rotation = d.getRotation();
        }

        // -1 means no foreground colour is known yet, so applyThemeColors derives the colours from
        // the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once; the framework keeps it and calls onPrepareDialog before
     * each showing, so per-show content belongs there. removeDialog discards a dialog so the next
     * showDialog builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog d;
        switch (id)
        {
        case DIALOG_TRACK_INFO:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater
                    .from(this)
                    .inflate(R.layout.audio_track_info, null);
                d = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(
                            DialogInterface dialog,
                            int which
                            )
                        {
                            showingTrackInfo = false;
                        }
                    }
                    )
                    .setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }
                    )
                    .create();
            }
            break;
        case DIALOG_PROGRESS:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch, forgets the item and removes
                // the dialog, so a later Track info request builds a fresh one. Without a running
                // task, cancelling only dismisses it.
                dialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            if (pendingTask != null)
                            {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;

                                removeDialog(DIALOG_PROGRESS);
                            }
                        }
                    }
                    );
                d = dialog;
            }
            break;
        default:
            d = super.onCreateDialog(id);
            break;
        }
        return d;
    }

    /**
     * Inflates the menu, then pins or removes the share action and keeps the refresh action only
     * when needRefreshAction is set. When showRefreshItem ran before this menu existed,
     * progressWhenReady carries its request and the spinner is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareVisible pins the share action to the toolbar with its icon; otherwise it is removed
        // from the menu.
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.attachTo(this, adLayout);
    }

    /**
     * Cancels an info fetch still running and drops the service reference; the binding itself is
     * released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // the blinker's ticks would hold the activity
        if (blinkController != null)
            blinkController.stop();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // remember the list position and the playback state
        savePlaylistState();

        // configChanging is set in onRetainCustomNonConfigurationInstance and cleared here.
        configChanging = false;
    }

    /**
     * Called before each showing of a managed dialog. For the info dialog it fills the title and
     * shows or hides five sections with their headings and dividers; for the progress dialog it
     * starts fetching info for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A null or empty title falls back to the track_has_no_title text. Each of
                        // the five sections below follows one rule: heading, divider and text are
                        // shown together only when the value is non-empty, and all three are set
                        // to GONE otherwise.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null
                        && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted rather than applied at once, so it runs after
                            // the pending layout pass has measured the new description; the saved
                            // offset is reapplied on each showing.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                }
                                );
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
            }
            break;
        case DIALOG_PROGRESS:
            {
                // Three fetch paths: live streams use LiveMetadataTask unless their URL matches
                // lastBadHtml, assets are read through an AssetFileDescriptor with AssetInfoTask,
                // and any other item is read by URL with MetadataTask. With no pendingItem, a
                // failure runnable is posted instead.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        // A URL matching lastBadHtml skips the network and shows the dialog with
                        // empty info right away; break leaves the switch before the file paths
                        // below.
                        if (hasNewHtml(item.url))
                        {
                            pendingItem = item;
                            LiveMetadataTask task = new LiveMetadataTask(new Audio570359_TrackDownloadListener(this, item));
                            pendingTask = task;
                            task.execute(item.url);
                        }
                        else
                            onTrackInfoLoaded(item, StreamInfo.empty());
                        break;
                    }

                    // Files and URLs go through tasks that report their album, artist and year,
                    // shown under the item's own title.
                    pendingItem = item;
                    MetadataListener listener = new Audio570359_TrackMetadataListener(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingTask = task;
                        try
                        {
                            String fileName = item.url;
                            // After a recreation the list may not be back yet: the manager's copy
                            // has its folder.
                            Playlist source = playlist != null ? playlist : Audio570359_PlaylistManager.getCurrentPlaylist();
                            String folder = source != null ? source.folder : null;
                            // The asset path joins the playlist folder and the item URL with a
                            // slash; a null or empty folder uses the URL alone. For example,
                            // folder music and URL a.mp3 open music/a.mp3.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the fetch is abandoned and
                            // Audio570359_ShowTrackInfoRunnable is posted with the item instead of
                            // reading its metadata.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio570359_ShowTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        MetadataTask task = new MetadataTask(listener);
                        pendingTask = task;
                        task.execute(item.url);
                    }
                }
                else
                {
                    if (handler != null)
                    {
                        handler.post(new Audio570359_UnableToGetTrackInfoRunnable(this));
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Handles the return from the system write-settings screen. With the permission now granted
     * and a request pending, the chain moves on to the storage permission step; otherwise the
     * pending request is dropped. Every result is still passed to the superclass.
     */
    @Override
    protected void onActivityResult(
        int requestCode,
        int resultCode,
        Intent data
        )
    {
        switch (requestCode)
        {
        case REQUEST_WRITE_SETTINGS_PERMISSION:
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes control clicks by view id. Previous and next move the service when it plays this
     * list; otherwise they only move the list's own cursor and redraw the rows, so the next Play
     * starts from the chosen row.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play hands the activity's list to the service and starts its current index, or 0
            // without a list; nothing happens before the service connects.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dalvodex.TaylorSwitch.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dalvodex.TaylorSwitch.extra.PLAYER_TYPE", 0);
                startService(intent);
                String trackType = getAnalyticsEventName();
                String activityType = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (id == R.id.prev)
        {
            // isPlayingCurrentPlaylist is true only with a non-null audioService, so the service
            // call here has a service to use.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL switches to SEQUENTIAL, so the button toggles between
            // the two.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting the new mode each time.
            switch (getRepeatMode())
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
            default:
                break;
            }
        }
    }

    /**
     * Returns true for items handled here or by the superclass; items not handled here are offered
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        final int id = item.getItemId();
        switch (id)
        {
        case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        // Always reports that there is no current track, whatever the service state.
        case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        // While the service has a track, the text is listening_to with its title, unless that
        // title is the no_track text, followed by the URL for a remote item; otherwise the list's
        // current row is described by buildNowPlayingText. An empty result falls back to the app
        // name.
        case R.id.share:
            {
                String shareStatus = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null
                        && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track))
                        )
                    {
                        shareStatus = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (shareStatus.length() > 0)
                            shareStatus += " ";
                        shareStatus += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareStatus = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (shareStatus.length() == 0)
                    shareStatus = getString(R.string.listening_to, AppNameProvider.getAppName(this, appLabelId));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareStatus);
                startActivity(intent);

                handled = true;

                break;
            }

        // The list position is saved before the expansion replaces the playlist, so
        // refreshPlaylistAdapter can scroll back to it when PLAYLIST_EXPANDED arrives.
        case R.id.refresh:
            {
                savePlaylistState();

                startPlaylistExpand();

                String trackType = getAnalyticsEventName();
                String activityType = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        // These two leave handled false, so the item is then also passed to the superclass.
        case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
        case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
        // The repeat choices apply only with a playlist present; without one the item falls
        // through to the superclass.
        case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
        case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
        case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
        }
        if (!handled)
        {
            boolean result = super.onOptionsItemSelected(item);
            if (result)
                handled = true;
        }

        return handled;
    }

    /**
     * Each time the menu is about to show, checks the submenu entries that match the stored
     * shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (checked != null)
                    checked.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null)
                    checked.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type chosen in setRingtoneWithPermission. On a grant the
     * sound is set for pendingTrackIndex; a denial sets nothing. The pending pair is reset
     * afterwards for every code, including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_RINGTONE_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_NOTIFICATION_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_ALARM_PERMISSION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable lists: a list the manager reports as EXPANDED is expanded again, one
     * reported as SAVED is reloaded from the file with a one-day age limit, and other statuses
     * leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio570359_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that a configuration change is under way; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog contents, flags and title. The scroll offset is taken from the live dialog
     * view only while it is showing; otherwise the key is absent and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingItem != null)
        {
            state.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }

        state.putString(STATE_LAST_BAD7_HTML, lastBadHtml);

        state.putBoolean(STATE_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        state.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        state.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        state.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        state.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        state.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        state.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        state.putBoolean(STATE_PROGRESS_WHEN_READY, progressWhenReady);
        state.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        state.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        state.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player once per start and the cache service on every start, registers the three
     * local receivers, then draws the controls from the current audioService; the connection
     * callbacks redraw once binding completes.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.dalvodex.TaylorSwitch.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dalvodex.TaylorSwitch.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start because onStop unbinds it on every stop; the
        // two calls stay paired.
        bindService(new Intent("com.dalvodex.TaylorSwitch.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvodex.TaylorSwitch.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dalvodex.TaylorSwitch.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dalvodex.TaylorSwitch.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dalvodex.TaylorSwitch.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dalvodex.TaylorSwitch.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvodex.TaylorSwitch.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dalvodex.TaylorSwitch.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        refreshPlayerUi();
    }

    /**
     * Persists an expandable list through the manager unless it is already saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters the receivers and forgets cached
     * views, so onStart can redo all of it.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio570359_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistToService();
        }

        // Cancelling lets the worker loop stop at its next isCancelled check and makes
        // onPostExecute skip the redraw.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding is needed whenever bindService was called, even if the connection never
        // arrived, which is why serviceBinding is part of the test.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        unbindService(cacheConnection);
        cacheService = null;

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are forgotten so the next start looks them up again; hideRefreshItem also
        // clears progressWhenReady.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * bgColor -1 leaves the control bar background unchanged; fgColor is passed on, where -1 again
     * means derive the colours from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor)
    {
        if (bgColor != -1)
        {
            toolbarColor = bgColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(fgColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * True for any non-null URL other than lastBadHtml; a null URL gives false.
     */
    private boolean hasNewHtml(String url)
    {
        return url != null && !url
        .equals(lastBadHtml);
    }

    /**
     * The fully qualified class names of the parent.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onPlaylistItemClicked(
        int index
        )
    {
        if (index < 0)
            return;
        playTrack(index);

        String trackType = getAnalyticsEventName();
        String activityType = getActivityTitleForAnalytics();
    }

    /**
     * Stores, in the activity's private preferences, the first fully visible row, 0 when none is
     * fully visible, and with a playlist its playback state name and current index. These are kept
     * apart from the named file of getPrefs that holds the modes.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_INDEX_PREF_KEY, index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The group id encodes the action and the item id the row, so onContextItemSelected can act
     * without remembering which row was pressed. Invalid rows get no menu.
     */
    @Override
    public void onCreatePlaylistContextMenu(
        ContextMenu contextMenu,
        int index
        )
    {
        if (playlist == null || !playlist.isValidIndex(index))
            return;

        String title = null;
        AudioItem item = playlist.getItem(index);
        if (item != null)
        {
            title = item.title;
            contextMenu.setHeaderTitle(title);
            contextMenu.add(CONTEXT_MENU_GROUP_ID_STATUS, index, 0, R.string.audio_context_menu_track_info);
        }
        else
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry also needs phone service, the same condition setAsRingtone checks for
        // ringtones.
        if (ringtoneAllowed && hasPhoneService())
        {
            contextMenu.add(CONTEXT_MENU_GROUP_ID_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            contextMenu.add(CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            contextMenu.add(CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            contextMenu.add(CONTEXT_MENU_GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
        }

        // The download entries follow the row's state in the cache; the playback entries follow
        // the service while it plays or pauses this playlist.
        if (item != null)
        {
            CacheItem cacheItem = cacheService != null ? cacheService.getItem(item.url) : CacheItem.empty();
            boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
            if (item.isDownloadable() && !item.type.isLive() && !cacheItem.inCache && !downloading)
            {
                contextMenu.add(CONTEXT_MENU_GROUP_ID_PLAY_AFTER_DOWNLOAD, index, 0, R.string.audio_context_menu_play_after_download);
                contextMenu.add(CONTEXT_MENU_GROUP_ID_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
            }
            if (downloading)
                contextMenu.add(CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
            if (cacheItem.inCache)
                contextMenu.add(CONTEXT_MENU_GROUP_ID_DELETE_DOWNLOAD, index, 0, R.string.audio_context_menu_delete_download);

            // Examples with this list active and row 3 current: while paused, row 3 offers Play,
            // Stop and Replay; while playing, Pause, Stop and Replay; any other row offers Go to.
            // When the list is not active, every row offers Play only. listActive being true
            // guarantees audioService is non-null for the calls that follow.
            boolean listActive = isPlayingCurrentPlaylist() && (audioService.isPlaying() || audioService.isPaused());
            boolean current = listActive && playlist.isCurrentIndex(index);
            if (!listActive || current && audioService.isPaused())
                contextMenu.add(CONTEXT_MENU_GROUP_ID_PLAY, index, 0, R.string.audio_context_menu_play);
            if (listActive && !current)
                contextMenu.add(CONTEXT_MENU_GROUP_ID_GO_TO, index, 0, R.string.audio_context_menu_go_to);
            if (current && audioService.isPlaying())
                contextMenu.add(CONTEXT_MENU_GROUP_ID_PAUSE, index, 0, R.string.audio_context_menu_pause);
            if (current)
            {
                contextMenu.add(CONTEXT_MENU_GROUP_ID_STOP, index, 0, R.string.audio_context_menu_stop);
                contextMenu.add(CONTEXT_MENU_GROUP_ID_REPLAY_FROM_BEGINNING, index, 0, R.string.audio_context_menu_replay);
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Works out textColor and iconTint, then tints the control bar. With fgColor -1, textColor
     * becomes the toolbar theme's primary colour when the theme resolves and stays as it was
     * otherwise. iconTint starts equal to textColor and is replaced by
     * ThemeUtils.getSecondaryColor when the theme resolves. Buttons and texts get textColor, the
     * shuffle and repeat indicators iconTint.
     */
    private void applyThemeColors(int fgColor)
    {
        if (fgColor == -1)
        {
            int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                fgColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeId));
                textColor = fgColor;
            }
        }
        else
        {
            textColor = fgColor;
        }

        iconTint = textColor;

        int themeId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            iconTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeId), textColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(textColor);
        }
    }

    /**
     * Creates the adapter on first use, passing the activity for its context and listener roles,
     * or points the existing adapter at the current playlist. It then scrolls to the row saved by
     * savePlaylistState, 0 if none, and serves a pending auto-play request once the service is
     * bound.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio570359
                );
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt(LIST_INDEX_PREF_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist p = audioService.getPlaylist();
                boolean holdsThisPlaylist = playlist.isSameAs(p);
                // Java binds && tighter than ||, so this reads as isStopped() || (isPaused() &&
                // !holdsThisPlaylist). A stopped service always starts the requested track. A
                // paused service starts it only when it holds a different playlist, so a paused
                // track of this list is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !holdsThisPlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst)
            {
                autoPlayFirst = false;

                Playlist p = audioService.getPlaylist();
                boolean holdsThisPlaylist = playlist.isSameAs(p);
                if (audioService.isStopped() || audioService.isPaused() && !holdsThisPlaylist)
                    playTrack(0);
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dalvodex.TaylorSwitch.AudioActivity", MODE_PRIVATE);
    }

    private static final String PLAYLIST_MODE_PREF_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREF_KEY = "REPEAT_MODE";

    /**
     * Returns the stored mode, OFF when nothing is stored; the fallbacks below apply only when no
     * preferences object is returned. A stored name that is not a RepeatMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for the shuffle mode with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString(
                    PLAYLIST_MODE_PREF_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()
                )
            );
        }
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The test most UI paths use to decide whether the service's state belongs to this screen: a
     * service reference exists and its list isSameAs the activity's list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reflects the audio service's local broadcasts in the control bar. Every broadcast is ignored
     * unless the service is playing this activity's list.
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(
            Context context,
            Intent intent
            )
        {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.dalvodex.TaylorSwitch.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.STATE");
                intent.getIntExtra("com.dalvodex.TaylorSwitch.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be a PlaybackState name; a missing or unknown
                // name makes it throw.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                // Preparing shows the service's title and the pause button and resets progress to
                // 0; Stopped resets progress and clears the title unless it shows no_track;
                // Playing redraws everything through refreshPlayerUi, which also restarts the
                // progress ticks; Paused shows the play button and starts blinking.
                case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                case Playing:
                    {
                        isStateTraceEnabled();
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;
                    }
                case Paused:
                    {
                        updatePlayPauseButtons(false);

                        startBlinking();
                        break;
                    }
                default:
                    break;
                }

                // Rows are redrawn after every state change so they follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.dalvodex.TaylorSwitch.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are applied only once seekBar has been found, and the time text
                // follows the same position.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.dalvodex.TaylorSwitch.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else
                {
                    isPositionTraceEnabled();
                }
            }
            else if ("com.dalvodex.TaylorSwitch.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                isTextTraceEnabled();

                // An empty text shows no_track. While the service is stopped and some other title
                // is already showing, a non-empty text is replaced by an empty title.
                String msg = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.NOW_PLAYING_TEXT");
                if (msg == null || msg.length() == 0)
                    msg = getString(R.string.no_track);
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            msg = "";
                        }
                    }
                }

                setTrackTitle(msg);
            }
            else if ("com.dalvodex.TaylorSwitch.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.dalvodex.TaylorSwitch.broadcast.ERROR".equals(action))
            {
                // A service error message replaces the title text.
                String error = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Returns <code>true</code> if the cache service has an existing
     * file for the given cache file name.
     */
    private boolean hasCachedFile(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's per-URL states with the current list on a worker thread and
     * redraws the rows when anything changed. activity must be set before execute; the task reads
     * its playlist, cacheService and audioService fields directly.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        Audio570359 activity;

        CacheSyncTask()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // For each tracked URL: an inCache entry whose file is missing, or any inCache entry
            // while caching is off, loses inCache; a DOWNLOADED entry not yet marked gains inCache
            // if its file exists and is reset to NONE otherwise. With the service known, queued
            // entries start downloading when auto-download is on, stale PLAYING or STREAMING marks
            // become STOPPED, and the current track is marked PLAYING, STREAMING or PAUSED. dirty
            // is set by these state changes and drives the redraw.
            boolean dirty = false;

            Playlist currentPlaylist = activity.playlist;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean cachingEnabled = CacheSettings.isCachingEnabled();

                boolean autoDownload = CacheSettings.autoDownload();

                if (activity.audioService != null)
                {
                    boolean playingCurrentPlaylist = activity.playlist
                        .isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(), and
                    // the marking block further down is skipped because it also requires
                    // playingCurrentPlaylist.
                    AudioItem currentItem = playingCurrentPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem
                        .empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;
                            boolean playingCurrentItem = item.isSameTrack(currentItem);

                            if (activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(
                                    url
                                    );

                                if (cacheItem.inCache)
                                {
                                    // Example: an entry marked inCache whose file was deleted
                                    // fails this test and is unmarked, as does every inCache entry
                                    // while caching is disabled.
                                    boolean validCache = cachingEnabled
                                        && activity.hasCachedFile(cacheItem.filePath);
                                    if (!validCache)
                                    {
                                        activity.cacheService.setInCache(url, false);
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean validCache = cachingEnabled
                                        && activity.hasCachedFile(cacheItem.filePath);
                                    if (validCache)
                                    {
                                        activity.cacheService.setInCache(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState state = cacheItem
                                    .state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                    {
                                        activity.cacheService
                                            .download(item.url);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playingCurrentPlaylist
                                        || !playingCurrentItem)
                                    {
                                        activity.cacheService.setStatus(
                                            url,
                                            CacheItem.CacheState.STOPPED
                                        );
                                        dirty = true;
                                    }
                                }
                            }

                            if (playingCurrentPlaylist && playingCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the file checks run, and play marks are left as they
                    // are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.url;

                            if (activity.cacheService.isTracked(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(
                                    url
                                    );

                                if (cacheItem.inCache)
                                {
                                    boolean validCache = cachingEnabled
                                        && activity.hasCachedFile(cacheItem.filePath);
                                    if (!validCache)
                                    {
                                        activity.cacheService.setInCache(
                                            url,
                                            false
                                        );
                                        dirty = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean validCache = cachingEnabled
                                        && activity.hasCachedFile(cacheItem.filePath);
                                    if (validCache)
                                    {
                                        activity.cacheService.setInCache(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            return dirty;
        }

        /**
         * Runs on the UI thread; a cancelled task or a pass without changes leaves the rows as
         * they are.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean dirty = (Boolean)result;
            if (!isCancelled() && dirty)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    public class AudioCacheServiceReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isCacheTraceEnabled();
        }
    }

    /**
     * Describes an item for sharing, wrapped in the listening_to text. With a title, any present
     * album, artist and year follow in parentheses, comma-separated in that order, and a remote
     * item adds its URL after a space: title T with artist B and year Y gives T (B, Y). Without a
     * title the URL is used, or an empty string when there is none.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String s = "";
        if (item != null)
        {
            String album;
            String artist;
            String year;
            boolean hasAlbum;
            boolean hasArtist;
            boolean hasYear;

            s = item.title;
            if (s != null && s.length() > 0)
            {
                album = item.album;
                artist = item.artist;
                year = item.year;
                hasAlbum = album != null && album.length() > 0;
                hasArtist = artist != null && artist.length() > 0;
                hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    s += " (";
                    if (hasAlbum)
                    {
                        s += album;
                        if (hasArtist)
                        {
                            s += ", " + artist;
                        }
                        if (hasYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        s += artist;
                        if (hasYear)
                        {
                            s += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        s += year;
                    }
                    s += ")";
                }

                if (item.isRemote())
                {
                    if (s.length() > 0)
                        s += " ";
                    s += item.url;
                }
            }
            else
            {
                s = item.url;
                if (s == null || s.length() == 0)
                    s = "";
                else
                    s = item.url;
            }
        }
        return getString(R.string.listening_to, s);
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dalvodex.TaylorSwitch.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.dalvodex.TaylorSwitch.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the
     * service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // The callers have already stored newPlaylist in playlist, so isSameInstance asks whether
        // the service already holds that object; if so, only the playback state is copied. A
        // service list that is neither that object nor isSameAs the new one belongs to another
        // list, and the method returns leaving the service untouched.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.init();

                if (!servicePlaylist.isSameInstance(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The current row is kept when the service list's current entry is still the
                    // service's current item; otherwise that item is looked up in the new list,
                    // first as an item and then by URL. For example, a playing track whose entry
                    // moved to row 5 makes row 5 current; if it is not found, the new list's index
                    // stays as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                        || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem pi = audioService.getCurrentItem();
                        if (pi != null)
                        {
                            index = newPlaylist.indexOf(pi);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUrl(pi.url);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's current playback state before the service
                // receives it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Turns playlist manager results into the activity's list. LOADED and EXPANDED both adopt the
     * manager's current playlist with the stored modes, sync it into the service and redraw;
     * NOT_LOADED starts an expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out against the old list, before playlist is replaced below: true when
                // the service has no list or holds one that isSameAs the list this activity
                // showed. In that case the service is then switched to the new list.
                boolean playingCurrentPlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio570359_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is saved back through the manager at once; the expanded case
                    // gets its save from SAVE_AFTER_EXPANDING in startPlaylistExpand.
                    savePlaylistToService();

                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // As in onServiceConnected, the controls are redrawn and a paused service
                    // playing this list starts the blinking time.
                    isStateTraceEnabled();
                    refreshPlayerUi();
                    isPositionTraceEnabled();

                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    isCacheTraceEnabled();
                }
            }
            else if ("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the stored file could not be loaded, the list is expanded from the resource
                // arrays instead.
                startPlaylistExpand();
            }
            else if ("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingCurrentPlaylist = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio570359_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null)
                {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheTraceEnabled();
                }

                // The spinner is cleared even when the manager had no current playlist to adopt.
                hideRefreshItem();
            }
            else if ("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra(
                    "com.dalvodex.TaylorSwitch.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf requires the STATUS extra to name a PlaylistStatus constant. Only
                    // ERROR_EXPANDING needs action: it clears the refresh spinner started by
                    // startPlaylistExpand.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        {
                            hideRefreshItem();
                            break;
                        }
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Publishes the list as the manager's current playlist before starting the SAVE action, so the
     * manager has the object to write under the given file name.
     */
    private void savePlaylistToService()
    {
        Intent intent = new Intent("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.action.SAVE", null, this, Audio570359_PlaylistManager.class);
        intent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME", "Audio570359_playlist.json");
        Audio570359_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * First stage of a ringtone request when write-settings permission is missing: stores the
     * pending pair and asks the user. OK opens the system screen for this app's package, whose
     * return reaches onActivityResult with REQUEST_WRITE_SETTINGS_PERMISSION; Cancel or dismissal
     * drops the request.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int whichButton)
                {
                    switch (whichButton)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.dalvodex.TaylorSwitch"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
            );
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so true is returned; from API
     * 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the text in statusText even when the title view cannot be found, so later comparisons
     * and the saved state still see it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Moves the list cursor to index even without a service, so the list and a later Play use this
     * row. With a service and an adapter item it gives the service this list, turns auto-start off
     * and sends a play intent for the row. An unbound activity also binds with the same intent,
     * and onServiceConnected then refreshes the controls.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(index);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dalvodex.TaylorSwitch.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is looked up again by the next setTrackTitle.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // binding again while bound does not call the connection
            // again, so refresh here
            refreshPlayerUi();
        }
    }

    /**
     * Group ids for the row context menu; each value selects one branch in onContextItemSelected,
     * so they must stay distinct from each other.
     */
    private static final int CONTEXT_MENU_GROUP_ID_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_ID_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_ID_STATUS = 6;

    private static final int CONTEXT_MENU_GROUP_ID_PLAY_AFTER_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_ID_DELETE_DOWNLOAD = 19;

    private static final int CONTEXT_MENU_GROUP_ID_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_ID_GO_TO = 15;

    private static final int CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_ID_REPLAY_FROM_BEGINNING = 18;

    /**
     * Gives the string audio_event.
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    // Fixed trace switches; their results are not used.

    private static boolean isStateTraceEnabled()
    {
        return true;
    }

    private static boolean isPositionTraceEnabled()
    {
        return false;
    }

    private static boolean isTextTraceEnabled()
    {
        return true;
    }

    private static boolean isCacheTraceEnabled()
    {
        return false;
    }

    /**
     * Builds an expander configured without tracks, with the cache key, automatic expansion, the
     * stored modes and the class name as id, publishes its result as the manager's current
     * playlist, and asks the manager to expand it from the four resource arrays and save the
     * outcome to the playlist file. The spinner shows until PLAYLIST_EXPANDED or an expansion
     * error arrives.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.dalvodex.TaylorSwitch.Audio570359.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio570359_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.cacheKey = "Audio570359/playlist_1010295_702461_570359";
        pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.playlistId = getClass().getName();
        Audio570359_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570359_track_files);
        intent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570359_track_titles);
        intent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570359_track_descriptions);
        intent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570359_track_types);
        intent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME", "Audio570359_playlist.json");
        intent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshItem();
    }

    /**
     * Shows the spinner in place of the refresh action when the menu item exists; otherwise
     * records the request in progressWhenReady so onCreateOptionsMenu applies it later.
     */
    private void showRefreshItem()
    {
        boolean progressWhenReady = true;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        this.progressWhenReady = progressWhenReady;
    }

    /**
     * Restores the plain refresh action and drops any deferred request.
     */
    private void hideRefreshItem()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        progressWhenReady = false;
    }

    /**
     * Without a TelephonyManager the device is taken to have phone service; otherwise
     * PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Updates the seek bar and current time from the service, then schedules itself again in 1000
     * ms while the service is playing, so the ticks stop on their own once playback stops. A
     * position of -1 shows 0:00. While seekBar or audioService is null nothing is updated and no
     * tick is scheduled.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    isPositionTraceEnabled();
                }
            }
        }
    };

    /**
     * Redraws the whole control bar from the service. Without a service playing this list it
     * disables the seek bar, zeroes both times, shows no_track and stops blinking. Otherwise the
     * seek bar range is the track duration, the title is replaced only when it shows nothing or
     * no_track, the times and buttons follow the service, and progress ticks start while playing.
     */
    private void refreshPlayerUi()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

                return;
            }
            seekBar.setEnabled(true);

            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());

                if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getTrackTitle());
                }

                int pos = audioService.getPosition();
                String text = null;
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    text = TimeFormat.format(pos);
                }
                else
                {
                    seekBar.setProgress(0);
                    text = "0:00";
                }
                if (text != null)
                    setCurrentTimeText(text);

                int duration = audioService.getDuration();
                text = duration != -1
                    ? TimeFormat.format(duration)
                    : "0:00";
                setTotalTimeText(text);

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            // A user drag seeks only while the service still plays this list, checked at drag
            // time, and the time text follows the drag either way; programmatic progress changes
            // are ignored.
            seekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                }
            );

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void startBlinking()
    {
        if (blinkController != null)
            blinkController.start();
    }

    /**
     * Nothing is stopped while currentTimeView has not been found; otherwise blinking stops and
     * the time is forced visible so it is not left hidden mid-cycle.
     */
    private void stopBlinking()
    {
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
