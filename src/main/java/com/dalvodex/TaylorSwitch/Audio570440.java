/*
 * Runs an audio playlist screen. It builds the playlist or has it loaded, lists it in a
 * RecyclerView, and sends play, pause, seek, next, previous, shuffle and repeat requests to a
 * bound AudioService. That service's local broadcasts then update the seek bar, time labels, title
 * and play/pause buttons. A second bound AudioCacheService tracks downloads, and each time it
 * connects a PlaylistCacheSyncTask brings its records in line with the files on disk and the
 * player's state. An expandable playlist is loaded or expanded by the Audio570440_PlaylistManager
 * service, which returns it through its static current playlist and a broadcast that
 * PlaylistManagerReceiver handles. Receivers are registered in onStart and unregistered in onStop,
 * which also unbinds both services.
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

public class Audio570440 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean autoLoad = true;

    /** The audio service. */
    private AudioService audioService;

    /** The audio receiver. */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Primary colour passed to onToolbarSwatchReady; it is painted onto the music controls'
     * background there and is not read anywhere else in this class.
     */
    private int toolbarColor;
    /**
     * Label resource id for the app name, -1 until onCreate looks it up through AppNameProvider.
     * The share actions use it for their fallback text when there is nothing more specific to
     * share.
     */
    int appLabelId = -1;


    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /** The playlist. */
    private Playlist playlist;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * When true, the next onServiceConnected or updateRecyclerAdapter that sees both a playlist
     * and a service starts track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean reloadPlaylistPending;

    /**
     * Row index from the start intent's AutoPlayTrack extra; -1 means none. It is used once,
     * either when the player service connects or when updateRecyclerAdapter runs with a playlist
     * and a service, and then reset to -1 so a later reconnection does not start the track again.
     */
    private int autoPlayTrack = -1;

    private SetRingtoneReceiver setRingtoneReceiver;
    private boolean cacheServiceBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheApi boundCacheState;
    private AudioCacheService audioCacheService;
    /**
     * Fetched once in onCreate. All three receivers are registered and unregistered through it, so
     * they get only broadcasts sent inside this process through the same manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Inflated when dialog 2 is first created. onPrepareDialog fills its sections each time the
     * dialog shows, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoDialogView;

    /**
     * True when the track arrays need the playlist manager to expand them. It decides whether
     * onCreate loads the saved list, whether onRestart refreshes it and whether onStop saves it,
     * and it is carried across recreation under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    /**
     * Set when the refresh spinner is wanted but the refresh menu item doesn't exist yet.
     * onCreateOptionsMenu checks it and shows the spinner once the item is there. It is saved
     * under StartProgressWhenActionReady.
     */
    private boolean refreshProgressVisible;
    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when that menu dropped it.
     * updateRefreshAction and hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Scroll offset of the track info dialog's scroll view, in pixels. It is reset to 0 for new
     * info, saved only while the dialog shows, and reapplied by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * The track info text fields feed dialog 2. setStreamTrackInfo fills them, onSaveInstanceState
     * saves them and onCreate restores them, so a recreated activity can show the dialog again
     * without fetching anything.
     */
    String trackInfoDescription;

    /**
     * True while dialog 2 is meant to be on screen. showTrackInfo sets it, and the dialog's OK
     * button and cancel clear it. onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The metadata fetch now running, if any. Cancelling the progress dialog cancels it, and so
     * does onDestroy. showTrackInfo and clearTrackInfo drop it once results are in.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The row whose info is being fetched. It is saved as GettingTrackInfo, so after recreation
     * onPrepareDialog for dialog 3 finds it and starts the fetch again.
     */
    AudioItem pendingTrackInfoItem;

    /**
     * Last text passed to setTrackTitle, whether or not the view existed. updateControls and the
     * STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED handlers compare it with the no-track string
     * before replacing the title. It is saved as StatusText.
     */
    private String statusText;

    /**
     * Stream URL compared by isNewHtml. A live item whose URL equals it gets empty stream info
     * instead of a fetch. Being volatile, a write from any thread is seen by the next read on
     * another thread.
     */
    volatile String lastBadHtml;

    /**
     * The control views are found lazily with findViewById and cached here. onStop nulls seekBar
     * and trackTitleView so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Cached play and pause buttons. updatePlayPauseButtons keeps exactly one of them visible when
     * both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colours keep this starting value only until applyThemeColors replaces them, which
     * onCreate calls and onToolbarSwatchReady calls again. updateShuffleIndicator and
     * updateRepeatIndicator tint by mode with them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Codes 1 to 3 do two jobs. They are the storage permission request code, and they pick
     * ringtone, notification or alarm in setAudioAsSoundWithPermission and
     * onRequestPermissionsResult. Code 50 marks the return from the system write-settings screen
     * in onActivityResult.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    private static final int REQUEST_SYSTEM_PERMISSION = 50;

    /**
     * The sound request waiting on a permission answer: a code from 1 to 3 and the playlist row. A
     * value of -1 means nothing is waiting. Every path that finishes or abandons a request sets
     * both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /** The preferred player type. */
    private PlayerType playerType = PlayerType.STREAM;
    /** True if a service binding has been requested. */
    private boolean bindRequested = false;
    /**
     * Reconciliation pass started by each cache connection; onStop cancels it and drops the
     * reference.
     */
    private PlaylistCacheSyncTask syncTask;

    /**
     * A single Toast created on first use and reused. Each new mode message replaces the text of
     * the one on screen instead of queueing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Feature switches that start true. The first four decide which per-row context menu entries
     * appear and are acted on; shareMenuEnabled decides whether the options menu keeps its share
     * action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper.
     * Dialog changes from fetch callbacks are posted through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded once in onCreate, or -1 if there was no default display.
     */
    private int displayRotation = -1;


    /** The service connection used when binding to the player service. */
    private ServiceConnection playerConnection = new ServiceConnection() {

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.content.ServiceConnection#onServiceConnected(android.content
         * .ComponentName, android.os.IBinder)
         */
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder's serviceReference yields the service instance. Its result is
            // null-checked before the playlist handover below.
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Redraws the seek bar, times, title and buttons now that the service can be queried.
            // If the service is playing another playlist, this shows the idle no-track state.
            updateControls();

            // A service already paused on this same playlist restarts the blinking of the current
            // time that marks the paused state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            // Reconciles the two lists. A service with no list or an empty one gets this
            // activity's list without starting playback. A service holding an equal list keeps it,
            // and the activity and adapter switch to that service instance, so both sides share
            // one current index and state. A service playing a different non-empty list is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // From here on the activity's playlist is the service's object, so selection
                    // changes made through playTrack apply to the list the service plays.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-play row takes priority over a pending reload. Both flags are
                // cleared, so a later reconnection doesn't start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPlaylistPending = false;
                } else if (reloadPlaylistPending) {
                    playTrack(0);
                    reloadPlaylistPending = false;
                }
            }

            // The indicators show the modes saved in preferences, not whatever the service holds.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.content.ServiceConnection#onServiceDisconnected(android.content
         * .ComponentName)
         */
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.content.ServiceConnection#onServiceConnected(android.content
         * .ComponentName, android.os.IBinder)
         */
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The cache service is taken from the same binder type as the player service.
            AudioServiceBinder binder = (AudioServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The service is pointed at the shared cache file first, then this screen's own cache
            // file is merged into it. After that a fresh sync task runs against the merged
            // records.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio570440_cache.dat");
            // Each connection makes a new task and replaces syncTask. The task gets the activity
            // before execute, because doInBackground reads its fields.
            syncTask = new PlaylistCacheSyncTask();
            syncTask.activity = Audio570440.this;
            syncTask.execute();
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.content.ServiceConnection#onServiceDisconnected(android.content
         * .ComponentName)
         */
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Drops boundCacheState. audioCacheService itself stays set until onStop nulls it.
            cacheServiceBound = false;
            boundCacheState = null;
        }
    };

    /** True if the service is bound. */
    private boolean serviceBound = false;
    /**
     * Flipped on every blink tick. A tick shows the label when the flag is true and hides it
     * otherwise, then inverts it, so the label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /** Blinks the current time while playback is paused. */
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Tick body run by BlinkController. It does nothing until the current-time view has
            // been found, which setCurrentTimeText does on first use.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Set when the framework asks for a non-configuration instance during a configuration change,
     * and cleared again in onPause.
     */
    private boolean retainingInstance;

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.dalvodex.TaylorSwitch.PlaylistAdapter.PlaylistItemClickListener
     * #onPlaylistItemClicked(int)
     */
    @Override
    public final void onPlaylistItemClicked(final int position) {
        // Negative positions such as -1 are ignored, so no selection change or playback happens
        // for them.
        if (position < 0) {
            return;
        }

        // playTrack moves the selection, hands the list to the service and sends the play intent.
        playTrack(position);

        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    /**
     * Utility method to make an intent to the playlist manager, which loads the saved playlist.
     * 
     * @param maxAgeMilliseconds the maximum age of the playlist to accept without expanding again
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // The saved JSON playlist is loaded asynchronously. The answer comes back as a
        // PLAYLIST_LOADED broadcast, which installs the list, or PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver start expandPlaylist instead.
        Intent mgrIntent = new Intent("com.dalvodex.TaylorSwitch.Audio570440.PlaylistManager.action.LOAD", null, this, Audio570440_PlaylistManager.class);
        mgrIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME", "Audio570440_playlist.json");
        mgrIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(mgrIntent);
    }

    private String getListeningToText(AudioItem item) {
        // An empty text still goes through the listening_to format at the end, so a null item
        // gives that string built around an empty argument.
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The details are added in brackets, joined by commas in the order artist, album,
                // year, skipping any that are empty. For example, title "Song", artist "Band", no
                // album and year "1999" give "Song (Band, 1999)", and only an album "Live" gives
                // "Song (Live)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }
                text = title;
                // Only titled items append the URL, and only remote ones, after a space. For
                // example, "Song (Band)" for a remote item becomes "Song (Band)" followed by a
                // space and the item's URL.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                // Without a title the text is just the URL, with no brackets. With neither title
                // nor URL it stays empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }

        // The composed text is placed into the listening_to resource string, which is what the
        // share actions send.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Utility method to verify WRITE permission before setting an audio as sound.
     * 
     * @param requestCode the request code to set in the permission request (if needed)
     * @param position the position of the item in the playlist to set as sound
     */
    private void setAudioAsSoundWithPermission(int requestCode, int position) {
        // save parms in case of a permission request
        pendingRequestCode = requestCode;
        // The code and the position (held in pendingItemIndex) are saved first.
        // onRequestPermissionsResult and onActivityResult read them back to resume after the user
        // answers.
        pendingItemIndex = position;
        // If storage write permission is already held, the code goes straight to the switch below.
        // Otherwise it either explains first, with a dialog whose OK sends the request using the
        // saved code, or requests directly. Either way the answer reaches
        // onRequestPermissionsResult under the same code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // no permission -- check if we need to explain

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons. Anything other than OK drops
                                // the pending code and row, so a later permission result or
                                // settings return cannot act on a stale request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio570440.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // request permission directly
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // Nothing is set yet. The grant answer resumes the work with pendingItemIndex in
            // onRequestPermissionsResult.
            return;
        }

        // passed the permission check so do it now...
        switch (requestCode) {
            // Each of codes 1 to 3 maps to its RingtoneManager type. Any other code falls through
            // and does nothing.
            case REQUEST_RINGTONE_PERMISSION:
                setItemAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                setItemAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_PERMISSION:
                setItemAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared after acting, so a later onActivityResult doesn't replay the same request.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Shows the track info dialog for the given item and stream information.
     * 
     * @param item the item to show
     * @param info the stream information, if any
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // The fetch state is cleared right away. The dialog swap is posted, so it runs on the
        // handler's thread after the current callback returns. Progress dialog 3 is removed, the
        // fields are filled, the scroll is reset to the top and dialog 2 is shown, which makes
        // onPrepareDialog lay out the new text.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * The track-info callbacks (TagTrackInfoCallback and TrackInfoAssetFailedRunnable) call these
     * three as they show the info: the fetch is over, the new info shows from its top, and the
     * refresh progress, which belongs to the playlist manager, is left as it is.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    void hideLoadingIndicator() {
    }

    /**
     * Fills the track info fields from an item and its stream information.
     * 
     * @param item the item to describe
     * @param info the stream information, if any
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        // Stream details count only when info is non-null and isn't the very instance
        // StreamInfo.empty() returns, since the check is a reference comparison.
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title, the dialog title is the item title, a blank line, then the song.
            // For example, "Radio One" and "Tune" give "Radio One", an empty line and "Tune",
            // split by the platform line separator. With an empty song title it is just the item
            // title.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Builds five lines: online or offline (any non-zero serverStatus counts as online),
            // current and unique listeners, peak listeners, maximum listeners, and bitrate. Each
            // line uses its own formatted resource string.
            shoutcastText = new StringBuilder()
                    .append(getString(info.serverStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // The stream status text comes from the branch above. Artist, album and year are always
        // blanked here, so onPrepareDialog hides those three sections for anything shown through
        // this path.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Determines if the status page of the given stream is not the one that last failed.
     * 
     * @param url the stream URL to check
     * @return <code>true</code> if the URL is new; <code>false</code> if it's the same as lastBadHtml
     */
    private boolean isNewHtml(String url) {
        // A null URL counts as not new. For a live item, dialog 3 then skips the fetch and shows
        // the item with empty stream info.
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * Unlike the storage path, this always explains first. OK opens the system write-settings
     * screen for this package, and on return onActivityResult (code 50) replays the saved code and
     * row if access is now granted. Cancel or back drops both values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        // save parms in case of a permission request
        pendingRequestCode = requestCode;
        pendingItemIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dalvodex.TaylorSwitch"));
                                startActivityForResult(intent, REQUEST_SYSTEM_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The same listener is attached to both buttons, and callers tell them apart by the which
     * argument. Dismissing with back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean showPauseButton) {
        // Pause shows only when it is asked for and the service is on this playlist; otherwise
        // Play shows. For example, true while the service plays another screen's list still shows
        // Play. The buttons are found lazily and cached.
        boolean onScreen = (showPauseButton && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!onScreen) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (onScreen) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SHUFFLE only retints whatever drawable the button has. SEQUENTIAL and any other mode
            // also reset the drawable to the plain shuffle icon.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Turning shuffle on reshuffles the activity's list and redraws the rows, since their
        // order changed. Turning it off only records the mode, without restoring any earlier
        // order.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled on its own only when there is no activity list or
            // hasSameOrder finds that the two orders differ.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // The mode is saved as its enum name under PLAYLIST_MODE, which getSavedShuffleMode reads
        // back. commit writes synchronously before the toast shows.
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            // ONE_TRACK is the only mode that switches to the repeat-one icon. OFF and ALL_TRACKS
            // share the plain repeat icon and differ only by tint.
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The mode goes to the service, the activity's list, the indicator, and REPEAT_MODE in the
        // shared preferences. A null or empty message shows no toast, which is how the options
        // menu calls it.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created on first use with an empty text; setText then changes the message of the
            // same toast each time.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected in it.
     * 
     * @param newPlaylist the playlist to hand over
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over without a service or a new list. A service with no list gets the
        // new one directly at the end.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.init();
                // When the service already holds the activity's current list instance, the index
                // is left as it is. Otherwise a service list that isn't equal to the new one means
                // another playlist is playing, and the method returns without touching the
                // service.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is kept if it still points at the item being
                    // played. If not, the current item is looked up in the new list, first with
                    // indexOf and then by its URL. For example, service index 3 holds a different
                    // track, and the playing item's URL is found at 5, so the new list selects 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own selection
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state before it is handed over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // startIndex is reset to 0 on every handover. No play intent is sent here, so playback
            // is not restarted.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void playTrack(final int position) {
        if (playlist != null) {
            // The activity list's selection moves first. When the service shares this instance, it
            // sees the new current index too.
            playlist.setCurrentIndex(position);
        }
        // The track comes from the adapter. A position the adapter cannot resolve plays nothing,
        // though the selection above has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackToPlay = null;
        if (adapter != null) {
            trackToPlay = adapter.getItem(position);
        }
        // A connected service is required. Without one the selection changes but nothing plays and
        // nothing is bound.
        if (trackToPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // The play intent carries the row as TRACK_INDEX and goes through startService, so the
            // service keeps running after this activity unbinds.
            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.dalvodex.TaylorSwitch.extra.TRACK_INDEX", position);
            startService(playerIntent);

            // Clearing the cached view makes updateControls, and the setTrackTitle it calls, take
            // the new track's title from the service instead of keeping the old text.
            trackTitleView = null;
            // If the service isn't bound yet, it is bound with the same intent, and
            // onServiceConnected calls updateControls. bindRequested stops onStart from binding a
            // second time.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the title view isn't in the layout, so later comparisons
        // and saved state still see it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private static String getEventName() {
        // Always evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int type) {
        int nameRes;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            default:
                // Only alarm, ringtone and notification types have names here. Any other value
                // throws IllegalArgumentException, which setItemAsSound would pass on to its
                // caller.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameRes);
    }

    /**
     * Sets an item as a ringtone, notification or alarm sound if external storage is available.
     * 
     * @param position the location of the item in the playlist to be set as sound
     * @param type the type of sound to set
     */
    private void setItemAsSound(int position, int type) {

        // Checks run in order: external storage mounted, a playlist, a valid row, not a live
        // stream, and for ringtones a phone radio. The first one that fails shows a long toast and
        // stops.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(position)) {
                selectedItem = playlist.getItem(position);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The work is handed to SetRingtoneService with the item, the playlist's folder
                // and the type. Its RINGTONE_SET or ERROR broadcast comes back to
                // SetRingtoneReceiver.
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.dalvodex.TaylorSwitch.SetRingtoneService.AUDIO_ITEM", selectedItem);
                setRingtoneIntent.putExtra("com.dalvodex.TaylorSwitch.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.dalvodex.TaylorSwitch.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void applyThemeColors(int customColor) {
        // -1 means no custom colour. The active colour is then the toolbar theme's primary colour
        // when that attribute resolves; otherwise it keeps its previous value.
        if (customColor == -1) {
            int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeStyle(this, themeRes));
            }
        } else {
            activeColor = customColor;
        }
        // The inactive colour starts equal to the active one and is then replaced by the theme's
        // secondary colour, which is derived with the active colour as input.
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeStyle(this, themeRes), activeColor);
        }
        // Play, pause, previous, next, the title and both times get the active colour. Shuffle and
        // repeat start with the inactive tint, and their indicator methods retint them by mode
        // later.
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Creates an "expand playlist" intent from scratch and sends it off to the playlist manager service.
     */
    private void expandPlaylist() {
        // Built against the application context, so the expansion doesn't hold on to this
        // activity.
        Intent expanderIntent = new Intent("com.dalvodex.TaylorSwitch.Audio570440.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio570440_PlaylistManager.class);

        // build an expander from the current configuration
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        // Uses the same cache key as the non-expandable builder in onCreate.
        expander.cacheKey = "Audio570440/playlist_1010295_702461_570440";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // The expanded list starts with the modes saved in preferences, and its id is this class
        // name.
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.playlistId = getClass().getName();

        // save it so we can get it later
        Audio570440_PlaylistManager.setCurrentPlaylist(expander.build());

        // bind the track resources to the intent
        expanderIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILES_RES_ID", R.array.Audio570440_track_files);
        // These are the same four track arrays that onCreate passes to withTracks, sent as
        // resource ids for the manager to read.
        expanderIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio570440_track_titles);
        expanderIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio570440_track_descriptions);
        expanderIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio570440_track_types);

        // supply a filename for caching
        expanderIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME", "Audio570440_playlist.json");

        // tell the service to save the expanded playlist
        expanderIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start the expander service
        startService(expanderIntent);

        // Shows the refresh spinner. A PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // later hides it.
        updateRefreshAction();
    }

    private void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once, with this activity as both click and context-menu listener.
        // Later lists are swapped in with setPlaylist, which keeps that wiring.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio570440));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row savePlaylistState stored under listIndex in this activity's
        // private preferences, or to 0 when nothing was stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // check if we were waiting for a list load/refresh
        if (playlist != null && audioService != null) {
            // A pending auto-play or reload starts playback only if the service is active, or
            // paused on a different list. For example, a service paused on an equal list keeps its
            // place. Both flags are cleared either way. With neither flag set the method returns
            // early. Without a service the flags wait for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (reloadPlaylistPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            reloadPlaylistPending = false;
        }
    }

    private SharedPreferences getModePreferences() {
        // A named preferences file, so code opening the same name sees the same modes. The
        // listIndex value instead goes to getPreferences, which is private to this activity class.
        return getSharedPreferences("com.dalvodex.TaylorSwitch.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode repeatState = null;
        if (preferences != null) {
            // Defaults to OFF when nothing is stored. The stored value is the constant name that
            // setRepeatMode writes; a name that isn't a constant makes valueOf throw
            // IllegalArgumentException.
            String modeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatState = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatState == null) {
            if (playlist != null) {
                repeatState = playlist.repeatMode;
            } else if (audioService != null) {
                repeatState = audioService.getRepeatMode();
            } else {
                repeatState = Playlist.RepeatMode.OFF;
            }
        }
        return repeatState;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            // Defaults to SEQUENTIAL when nothing is stored. It reads back the name setShuffleMode
            // writes, and an unknown name makes valueOf throw.
            String modeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the last visible position in the current playlist and the playback state.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No completely visible row returns NO_POSITION, which is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // The first fully visible row, the list's playback state and its current index are
            // written to this activity's private preferences. Nothing is written without a layout
            // manager, and the state and index are left out when there is no playlist.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // True when the service holds a list that isSameAs finds equal to this one, whether or not
        // it is the same object. Most control updates depend on it, so playback from another list
        // leaves this screen showing the idle state.
        boolean playingCurrent = (audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
        return playingCurrent;
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 (Android 6.0) writing system settings needs no runtime grant, so it counts
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as phone-capable. Only PHONE_TYPE_NONE, such as on a
        // Wi-Fi-only tablet, counts as not.
        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void updateRefreshAction() {
        // With the menu item present, the spinner becomes its action view and nothing is left
        // pending. Without the item, refreshProgressVisible records that onCreateOptionsMenu must
        // show the spinner once the menu exists.
        boolean showProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            showProgress = false;
        }
        refreshProgressVisible = showProgress;
    }

    private void hideRefreshAction() {
        // Restores the item's normal icon and drops any pending spinner request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressVisible = false;
    }

    private void updateControls() {
        // The seek bar is looked up on each call, since onStop nulls it. A layout without one
        // skips every update below.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Idle state for no service or another playlist: the seek bar is disabled at 0, Play
            // shows, both times read 0:00, the title reads no track, the blink stops with the time
            // visible, and the rows redraw.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeAndStopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            // Without a loaded track only the progress resets. With one, the seek bar's maximum is
            // the duration.
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when the view was reset (by playTrack
                // or onStop) or still reads no track. A status such as an error message set by the
                // receiver therefore survives routine refreshes.
                if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                int position = audioService.getPosition();
                String timeText = "0:00";
                // A position of -1 means unknown and shows 0:00 at zero progress. A duration of -1
                // likewise leaves the total at 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(timeText);
                int duration = audioService.getDuration();
                timeText = "0:00";
                if (duration != -1) {
                    timeText = TimeFormat.format(duration);
                }
                setTotalTimeText(timeText);
                if (audioService.isPlaying()) {
                    // Starts the once-a-second progressUpdater, which reposts itself for as long
                    // as the service reports playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is replaced on each call. Only user drags act: they seek the service
            // when it is on this playlist and always update the time label, so a drag while
            // another list plays only moves the label.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // do nothing
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // do nothing
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String timeText = TimeFormat.format(progress);
                        setCurrentTimeText(timeText);
                    }
                }
            });

            // The buttons follow isPlaying, so a paused, preparing or stopped service shows Play.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Creates a "save playlist" intent and sends it to the playlist manager service.
     */
    private void savePlaylist() {
        // The manager saves whatever its static current playlist holds, so that field is set to
        // this activity's list just before the service starts.
        Intent saveIntent = new Intent("com.dalvodex.TaylorSwitch.Audio570440.PlaylistManager.action.SAVE", null, this, Audio570440_PlaylistManager.class);
        saveIntent.putExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.FILENAME", "Audio570440_playlist.json");

        // replace the old playlist
        Audio570440_PlaylistManager.setCurrentPlaylist(playlist);
        // start the playlist manager service
        startService(saveIntent);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    private void showTimeAndStopBlink() {
        // Skipped until the time view has been found. Otherwise the blink stops and the label is
        // made visible, so a blink can't leave it hidden.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int position) {
        // Group ids carry the action and item ids carry the row position, and
        // onContextItemSelected dispatches on the group. Group 1 is ringtone, 2 notification, 3
        // alarm, 4 share, 6 track info, 11 to 13 and 19 download actions, and 14 to 18 playback.
        // Invalid rows get no menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as the flag, matching the check
            // setItemAsSound makes before acting.
            if (ringtoneEnabled && this.isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // The download entries follow the row's state in the cache; the playback entries
            // follow the service while it plays or pauses this playlist.
            if (item != null) {
                // Without a bound cache service the row is read as CacheItem.empty(), so none of
                // the cache-dependent download entries appear for it.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(item.url) : CacheItem.empty();
                boolean downloading = cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
                // Play-after-download and download appear only for a downloadable, non-live row
                // that is neither cached nor queued or downloading.
                if (item.isDownloadable() && !item.type.isLive() && !cacheItem.inCache && !downloading) {
                    menu.add(11, position, 0, R.string.audio_context_menu_play_after_download);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                // Cancel appears while a download is queued or running; delete appears once the
                // file is in the cache.
                if (downloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                if (cacheItem.inCache) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }

                // listActive means the service is playing or paused on this list; current means
                // this row is its current index. Row 2 while row 5 plays shows Go to. Row 5
                // playing shows Pause, Stop and Replay. Row 5 paused shows Play, Stop and Replay.
                // With the list idle, every row shows Play.
                boolean listActive = isPlayingCurrentPlaylist() && (audioService.isPlaying() || audioService.isPaused());
                boolean current = listActive && playlist.isCurrentIndex(position);
                if (!listActive || current && audioService.isPaused()) {
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                }
                if (listActive && !current) {
                    menu.add(15, position, 0, R.string.audio_context_menu_go_to);
                }
                if (current && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (current) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_replay);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background to bring the cache records in line with the files on
     * disk and with the player, and returns whether any record changed. It reads the activity's
     * fields from its worker thread. onPostExecute runs on the main thread and redraws the list.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Set by cacheConnection before execute; doInBackground goes through it for every field.
         */
        Audio570440 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            // Without a playlist or a cache service the pass does nothing and returns false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With caching turned off no file counts as present. Every inCache record is then
                // cleared, and DOWNLOADED records are reset to NONE.
                boolean keepCached = CacheSettings.isCachingEnabled();
                boolean autoDownload = CacheSettings.autoDownload();

                AudioItem playingItem = AudioItem.empty();
                boolean playingCurrent = false;
                int count = 0;
                // With a player service the pass also corrects play states per row. The branch
                // further down, without a service, only checks files.
                if (activity.audioService != null) {
                    playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (playingCurrent) {
                        playingItem = activity.audioService.getCurrentItem();
                    }
                    count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation from onStop is checked before each row, so a cancelled pass
                        // stops between rows and returns whatever it has changed so far.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem == null) {
                            continue;
                        }
                        String fromUrl = currentItem.url;
                        // playingItem stays AudioItem.empty() unless the service plays this
                        // playlist. No track matches it in that case.
                        boolean isCurrentItem = currentItem.isSameTrack(playingItem);
                        // Only URLs the cache already tracks go through the file checks. The
                        // player-state update below runs for the playing row either way.
                        if (activity.audioCacheService.isTracked(fromUrl)) {
                            CacheItem item = activity.audioCacheService.getItem(fromUrl);
                            CacheItem.CacheState itemState = item.state;
                            boolean fileExists = false;
                            // An inCache record with an empty path or a missing file is cleared. A
                            // DOWNLOADED record that isn't yet inCache becomes inCache when its
                            // file exists, or NONE when it doesn't, and counts as a change either
                            // way.
                            if (item.inCache) {
                                if (keepCached && activity.audioCacheService != null && item.filePath != null && item.filePath.length() > 0) {
                                    fileExists = new File(activity.audioCacheService.getFilePath(item.filePath)).exists();
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setInCache(fromUrl, false);
                                    updated = true;
                                }
                            } else if (itemState == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.audioCacheService != null && item.filePath != null && item.filePath.length() > 0) {
                                    fileExists = new File(activity.audioCacheService.getFilePath(item.filePath)).exists();
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setInCache(fromUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState currentState = item.state;
                            // A QUEUED row is downloaded when auto-download is on and the row is
                            // downloadable and not live. A PLAYING or STREAMING record that isn't
                            // the item the service plays from this list is set to STOPPED.
                            if (autoDownload && (currentState == CacheItem.CacheState.QUEUED)) {
                                if (currentItem.isDownloadable() && !currentItem.type.isLive()) {
                                    activity.audioCacheService.download(currentItem.url);
                                }
                            } else if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                // state was playing or streaming but we're not
                                if (!playingCurrent || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The row the service is playing from this list is set to STREAMING or
                        // PLAYING by how it is being played, or to PAUSED. A stopped or preparing
                        // service changes nothing here.
                        if (playingCurrent && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a player service, only the file checks run, with the same rules as
                    // the branch above.
                    count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem currentItem = activity.playlist.getItem(i);
                        if (currentItem == null) {
                            continue;
                        }
                        String fromUrl = currentItem.url;
                        if (activity.audioCacheService.isTracked(fromUrl)) {
                            CacheItem item = activity.audioCacheService.getItem(fromUrl);
                            CacheItem.CacheState itemState = item.state;
                            boolean fileExists = false;
                            if (item.inCache) {
                                if (keepCached && activity.audioCacheService != null && item.filePath != null && item.filePath.length() > 0) {
                                    fileExists = new File(activity.audioCacheService.getFilePath(item.filePath)).exists();
                                }
                                if (!fileExists) {
                                    activity.audioCacheService.setInCache(fromUrl, false);
                                    updated = true;
                                }
                            } else if (itemState == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.audioCacheService != null && item.filePath != null && item.filePath.length() > 0) {
                                    fileExists = new File(activity.audioCacheService.getFilePath(item.filePath)).exists();
                                }
                                if (fileExists) {
                                    activity.audioCacheService.setInCache(fromUrl, true);
                                } else {
                                    activity.audioCacheService.setStatus(fromUrl, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Boxed to Boolean through the Object result, which onPostExecute unboxes.
            return updated;
        }

        @Override
        protected final void onCancelled() {
            // do nothing
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Does nothing if the task was cancelled. Otherwise the rows redraw only when a record
            // actually changed.
            boolean updated = (Boolean) result;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio570440_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activities come from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static parentChecker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If access is now granted, the saved sound request
        // is replayed, which may still ask for storage permission. If not, the request is dropped.
        if (requestCode == REQUEST_SYSTEM_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setAudioAsSoundWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        // The superclass gets every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the activity's list to the service and starts it at the list's current index,
        // or at 0 when there is no list. Without a bound service the tap does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The track index comes from the list's own selection, so a row chosen through
                // prev or next while idle is the one that plays.
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                playerIntent.putExtra("com.dalvodex.TaylorSwitch.extra.TRACK_INDEX", trackIndex);
                playerIntent.putExtra("com.dalvodex.TaylorSwitch.extra.PLAYER_TYPE", 0);
                startService(playerIntent);

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list, prev and next are sent to it. Otherwise they only
            // move the activity's selection and redraw the rows, without playing. With no list a
            // toast shows.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
            // preferences rather than from the list.
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getSavedRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each
            // new mode.
            switch (mode) {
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

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        // The item id is the row position that onCreatePlaylistContextMenu stored. An id of -1
        // goes straight to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // For a sound entry with write-settings already allowed, the code goes on to the
            // storage permission step. Otherwise it asks for write-settings first, and
            // onActivityResult continues with the same code and row. A disabled flag falls to the
            // final return.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsSoundWithPermission(REQUEST_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsSoundWithPermission(REQUEST_NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioAsSoundWithPermission(REQUEST_ALARM_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Shares the row's listening text as plain text through ACTION_SEND. A missing
                    // list or row shows a toast and still returns true at the end.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = getListeningToText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNameProvider.getAppName(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Track info records the row and shows progress dialog 3. onPrepareDialog for that
            // dialog starts the matching fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Play after download builds a play intent for AudioService, carrying the row, the
            // playlist id, the manager's action prefix and the title. It is wrapped in an
            // immutable PendingIntent that is passed to the cache as its autoplay intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets a fresh code from RequestCodes.next(). Two
                        // requests with matching intents therefore stay separate instead of the
                        // platform reusing the earlier one.
                        int requestCode = RequestCodes.next();
                        String trackTitle = audioItem.title;
                        Intent playerIntent = new Intent(
                                "com.dalvodex.TaylorSwitch.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playerIntent.putExtra("com.dalvodex.TaylorSwitch.extra.TRACK_INDEX", position);
                        playerIntent.putExtra("com.dalvodex.TaylorSwitch.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playerIntent.putExtra("com.dalvodex.TaylorSwitch.extra.PLAYLIST_ID", playlist.id);
                        }
                        playerIntent.putExtra("com.dalvodex.TaylorSwitch.extra.PLAYLIST_MANAGER_PREFIX", Audio570440_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playerIntent.putExtra("com.dalvodex.TaylorSwitch.extra.TITLE", trackTitle);
                        }

                        // pass the load intent to the player so it can reload before playing, if needed
                        Intent loadIntent = Audio570440_PlaylistManager.createLoadIntent(this, "Audio570440_playlist.json");
                        playerIntent.putExtra("com.dalvodex.TaylorSwitch.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));

                        PendingIntent playerCallback = PendingIntent.getService(this, requestCode, playerIntent, PendingIntent.FLAG_IMMUTABLE);
                        // If no PendingIntent is created, a toast shows and the item still counts
                        // as handled.
                        if (playerCallback == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        } else {
                            // With the cache bound, the download starts directly. Otherwise an
                            // explicit DOWNLOAD intent carries the URL, the autoplay flag and the
                            // callback to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.url, false, true, playerCallback);
                            } else {
                                Intent cacheIntent = new Intent("com.dalvodex.TaylorSwitch.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.dalvodex.TaylorSwitch.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.dalvodex.TaylorSwitch.extra.AUTOPLAY_INTENT", playerCallback);
                                startService(cacheIntent);
                            }
                            String eventName = getEventName();
                            String screenName = getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            // Plain download follows the same route with autoplay off and no callback, and only
            // for downloadable, non-live rows.
            case 12:
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvodex.TaylorSwitch.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI", audioItem.url);
                            cacheIntent.putExtra("com.dalvodex.TaylorSwitch.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            // Cancelling a download needs a bound cache; without one nothing is sent.
            case 13:
                if (playlist != null && audioCacheService != null) {

                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 14:
            case 15:
                // play current item
                // 14: current item may be selected
                // 15: current item may not be selected
                playTrack(position);
                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the service holds this list and the row is its current
            // item. Otherwise the case breaks and the method still returns true.
            case 16: {
                // pause current item if playing
                if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
                    break;
                }
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
                return true;
            }
            case 17: {
                // stop current item if playing
                if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
                    break;
                }
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
                return true;
            }
            // Replay on the current row seeks the service to 0 and zeroes the cache's saved
            // progress. On another row only the saved progress is zeroed, which needs the cache.
            // The rows redraw only when something was reset.
            case 18: {
                // reset current item if playing
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean reset = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(position), 0);
                    }
                    reset = true;
                } else if (audioCacheService != null) {
                    String fromUrl = playlist.getUrl(position);
                    audioCacheService.setProgress(fromUrl, 0);
                    reset = true;
                }
                if (reset) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }
                break;
            }
            // Deletes the cached file directly, or through a DELETE intent when the cache isn't
            // bound.
            case 19:
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.url);
                        } else {
                            Intent cacheIntent = new Intent("com.dalvodex.TaylorSwitch.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI", audioItem.url);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group ends here as consumed, even when its checks led to no action.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Fetched before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // configure the Toolbar
        setToolbarTitle(R.string.Audio570440_activity_title);

        // The music controls come from a ViewStub that is inflated once here. If inflation returns
        // no view, the stub is hidden.
        final ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout root already has.
            stub.setInflatedId(View.NO_ID);
            final View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is wired to onClick. Any control missing from the layout is skipped.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorButton = findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // RecyclerView
        recyclerView = findViewById(R.id.recycler);
        // Fixed size means changes to the adapter's contents don't resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up only while still -1.
        if (appLabelId == -1) {
            appLabelId = AppNameProvider.getAppLabelId(this);
        }

        // True when dialog 2 was open or a fetch was running. In that case the saved playlist is
        // loaded with a max age of 0 instead of one day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            // These keys must match the ones onSaveInstanceState writes. Missing strings come back
            // as null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the pending-spinner flag, so onCreateOptionsMenu shows the spinner again
            // when the manager is still expanding.
            refreshProgressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check if auto-start requested
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 when the extra is absent. A value of 0 or more is played once the service and the
            // list are both ready.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        reloadPlaylistPending = false;

        // build the playlist unless the playlist manager is already loading or expanding it
        boolean managerBusy = Audio570440_PlaylistManager.isLoadingOrExpanding(this);
        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // only the flags and the spinner are set in the else branch.
        if (!managerBusy) {
            // Expandable lists are loaded from saved JSON that is at most one day old, 24 × 60 ×
            // 60 × 1000 = 86,400,000 ms, or with an age of 0 when restoring track info.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio570440_track_types, R.array.Audio570440_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMilliSeconds = restoringTrackInfo ? 0L : (1L * 24L * 60L * 60L * 1000L);
                loadPlaylist(maxAgeMilliSeconds);
            } else {

                // build an expander from the current configuration
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // A non-expandable list is built here synchronously from the four track arrays,
                // with the same cache key as expandPlaylist, and shown right away.
                expander.cacheKey = "Audio570440/playlist_1010295_702461_570440";

                expander = expander.withTracks(this, R.array.Audio570440_track_files,
                        R.array.Audio570440_track_titles,
                        R.array.Audio570440_track_descriptions,
                        R.array.Audio570440_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.playlistId = getClass().getName();

                // The list is shown at once; a pending auto-play waits in updateRecyclerAdapter
                // until the service connects.
                playlist = expander.build();
                this.updateRecyclerAdapter();
            }
        } else {
            // On a fresh start these flags are computed here. On recreation they already came from
            // the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio570440_track_types, R.array.Audio570440_track_files);
                needRefreshAction = playlistExpandable;
            }

            // show the expansion in progress indicator
            if (Audio570440_PlaylistManager.isExpanding(this)) {
                // Shows the spinner only while an expansion, not a load, is running.
                updateRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout secondaryAdViewPlaceholder = findViewById(R.id.contentAdLayout);
        AdManager.attachTo(this, secondaryAdViewPlaceholder);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Recorded once, only when the window manager returns a default display.
            displayRotation = display.getRotation();
        }

        // -1 asks for theme colours. onToolbarSwatchReady calls this again with the swatch's text
        // colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder;
        LayoutInflater layoutInflater;
        // Dialog 2 shows track info, and dialog 3 is the indeterminate progress while that info is
        // fetched. The activity creates each managed dialog once and calls onPrepareDialog every
        // time it is shown. removeDialog(3) forces dialog 3 to be built again next time.
        switch (id) {

            case 2:
                layoutInflater = LayoutInflater.from(this);
                trackInfoDialogView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoDialogView);

                dialogBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Either way of closing dialog 2 clears showingTrackInfo, so it
                                // isn't restored after recreation.
                                showingTrackInfo = false;
                            }
                        });

                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                return dialogBuilder.create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    /*
                     * (non-Javadoc)
                     *
                     * @see android.content.DialogInterface.OnCancelListener#onCancel(android.content.DialogInterface)
                     */
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling stops the fetch and removes dialog 3, so the next request
                        // builds and prepares a fresh one. With no task running, cancel only
                        // dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

        }

        return super.onCreateDialog(id);
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    /* Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When sharing is on, the share item is forced onto the toolbar with its share icon.
        // Otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable lists. A spinner that was wanted before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressVisible) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdViewPlaceholder = findViewById(R.id.contentAdLayout);
        AdManager.attachTo(this, contentAdViewPlaceholder);
    }

    @Override
    protected void onDestroy() {

        // The fetch is cancelled and the pending item dropped, so the activity is no longer
        // waiting on it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // progressUpdater checks audioService before each tick, so nulling it ends the progress
        // loop on its next run.
        audioService = null;
        // the blinker's ticks would hold the activity
        if (timeBlinker != null) {
            timeBlinker.stop();
        }

        super.onDestroy();
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean handled = true;
        int id = item.getItemId();
        // The repeat options need a playlist. Without one the item goes to the superclass.
        if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // After the shuffle mode is set, handled stays false, so the item is also passed to
            // the superclass.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.refresh) {
            // Refresh saves the scroll position first, then re-expands the list from the track
            // arrays, which shows the spinner.
            savePlaylistState();
            expandPlaylist();
            String eventName = getEventName();
            String screenName = getActivityTitleForAnalytics();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.share) {
            // The share text prefers what the service plays: its title, unless it reads no track,
            // plus a space and the URL for remote items. Next comes the activity's current row
            // through getListeningToText, and last the app name.
            String playStatus = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    playStatus = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (playStatus.length() > 0) {
                        playStatus += " ";
                    }
                    playStatus += audioItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                playStatus = getListeningToText(playlist.getCurrentItem());
            }
            String shareText = playStatus;
            // With nothing playing and no selected row, the text falls back to the listening_to
            // string with the app name.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppNameProvider.getAppName(this, appLabelId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
        } else {
            handled = false;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            return handled;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and selection are saved on every pause, so a later
        // updateRecyclerAdapter scrolls back to the same row.
        savePlaylistState();

        // Cleared on pause; a retain request during a configuration change sets it again.
        retainingInstance = false;
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onPrepareDialog(int, android.app.Dialog)
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before each show of a managed dialog, after super has done its own preparation.
        switch (id) {
            case 2:
                // Dialog 2 is refilled from the track info fields on every show. Each section
                // (artist, album, year, stream status, description) shows its heading, rule and
                // text only when its text is non-empty, and is hidden otherwise.
                if (showingTrackInfo && trackInfoDialogView != null) {
                    TextView titleView = trackInfoDialogView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String title = getString(R.string.track_has_no_title);
                        // An empty or null title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        titleView.setText(title);
                    }

                    View artistHeadingView = trackInfoDialogView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoDialogView.findViewById(R.id.artist_line);
                    TextView artistTextView = trackInfoDialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoDialogView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoDialogView.findViewById(R.id.album_line);
                    TextView albumTextView = trackInfoDialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoDialogView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoDialogView.findViewById(R.id.year_line);
                    TextView yearTextView = trackInfoDialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoDialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoDialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = trackInfoDialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoDialogView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoDialogView.findViewById(R.id.description_line);
                    TextView descriptionTextView = trackInfoDialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable, so it runs after
                            // the dialog has laid out the new text. Scrolling before layout would
                            // have no content height to move into.
                            final ScrollView scrollView = trackInfoDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Dialog 3 starts the fetch for pendingTrackInfoItem and keeps the task in
            // trackInfoTask so cancel can stop it. The results arrive through the callbacks built
            // here. With no item, TrackInfoNoItemRunnable is posted instead.
            case 3:
                if (pendingTrackInfoItem != null) {
                    AudioItem itemToUse = pendingTrackInfoItem;
                    // Live streams use LiveMetadataTask unless their URL is lastBadHtml, in which
                    // case the item is shown with empty stream info at once.
                    if (itemToUse.type.isLive()) {
                        if (isNewHtml(itemToUse.url)) {
                            pendingTrackInfoItem = itemToUse;
                            LiveTrackInfoCallback callback = new LiveTrackInfoCallback(this, itemToUse);
                            LiveMetadataTask liveTask = new LiveMetadataTask(callback);
                            trackInfoTask = liveTask;
                            liveTask.execute(itemToUse.url);
                        } else {
                            showTrackInfo(itemToUse, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = itemToUse;
                        TagTrackInfoCallback callback = new TagTrackInfoCallback(this, itemToUse);
                        // Assets are opened from the app's assets and read by AssetInfoTask. Any
                        // other item goes to MetadataTask with its URL.
                        if (itemToUse.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = itemToUse.url;
                                // After a recreation the list may not be back yet: the manager's copy
                                // has its folder.
                                Playlist source = playlist != null ? playlist : Audio570440_PlaylistManager.getCurrentPlaylist();
                                String assetFolder = source != null ? source.folder : null;
                                // For example, folder "music" and URL "a.mp3" open "music/a.mp3".
                                // A null or empty folder opens the URL unchanged.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetName = assetFolder + "/" + assetName;
                                }
                                AssetFileDescriptor fileDescriptor = getAssets().openFd(assetName);
                                assetTask.execute(fileDescriptor);
                            } catch (IOException ioex) {
                                ioex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoAssetFailedRunnable(this, itemToUse));
                                }
                            }
                        } else {
                            MetadataTask metadataTask = new MetadataTask(callback);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(itemToUse.url);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new TrackInfoNoItemRunnable(this));
                    }
                }
                break;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Menu check marks follow the modes saved in preferences. The submenus are found by id,
        // and a missing one is skipped.
        MenuItem shuffleModePlaylist = menu.findItem(R.id.shuffle_mode);
        if (shuffleModePlaylist != null) {
            SubMenu submenu = shuffleModePlaylist.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem choice = submenu.findItem(id);
                if (choice != null) {
                    choice.setChecked(true);
                }
            }
        }
        MenuItem repeatModePlaylist = menu.findItem(R.id.repeat_mode);
        if (repeatModePlaylist != null) {
            SubMenu submenu = repeatModePlaylist.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                // Maps each repeat mode to its menu item. Any other value keeps the off item as
                // the choice.
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem choice = submenu.findItem(id);
                if (choice != null) {
                    choice.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant runs the saved row with the type for its code. A denial, or an empty result when
        // the request was interrupted, does nothing. The pending values are cleared afterwards in
        // every case, including codes passed to the superclass.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back after a stop, an expandable list is refreshed according to the manager's
        // saved status. EXPANDED re-expands, SAVED reloads with the one-day limit, and any other
        // status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.resume();

            // The status is read from the manager's stored state, so it reflects work finished
            // while this screen was stopped.
            PlaylistStatus status = Audio570440_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMilliSeconds = ((1L * 24L * 60L * 60L * 1000L));
                loadPlaylist(maxAgeMilliSeconds);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onRestoreInstanceState(android.os.Bundle)
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Only sets the flag; the retained object itself comes from the superclass.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is pending, so onCreate finds it and marks track info as being
        // restored.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while dialog 2 is showing. Otherwise onCreate reads the
        // default of 0.
        if (showingTrackInfo && trackInfoDialogView != null) {
            View scrollView = trackInfoDialogView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressVisible);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /*
     * (non-Javadoc)
     * @see
     * android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only if the service is neither bound nor already requested, since playTrack may
        // have started a bind.
        if (!serviceBound && !bindRequested) {
            // bind to the service
            bindRequested = true;
            Intent playerIntent = new Intent("com.dalvodex.TaylorSwitch.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.dalvodex.TaylorSwitch.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache is bound on every start, and onStop unbinds it on every stop, so each bind has
        // a matching unbind.
        bindService(new Intent("com.dalvodex.TaylorSwitch.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only while its field is null. onStop unregisters each one
        // and nulls its field, so every start registers a fresh set.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.dalvodex.TaylorSwitch.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.dalvodex.TaylorSwitch.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.dalvodex.TaylorSwitch.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.dalvodex.TaylorSwitch.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.dalvodex.TaylorSwitch.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.dalvodex.TaylorSwitch.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.dalvodex.TaylorSwitch.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneServiceFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter managerFilter = new IntentFilter("com.dalvodex.TaylorSwitch.Audio570440.PlaylistManager.broadcast.PLAYLIST_LOADED");
            managerFilter.addAction("com.dalvodex.TaylorSwitch.Audio570440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            managerFilter.addAction("com.dalvodex.TaylorSwitch.Audio570440.PlaylistManager.broadcast.PLAYLIST_SAVED");
            managerFilter.addAction("com.dalvodex.TaylorSwitch.Audio570440.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            managerFilter.addAction("com.dalvodex.TaylorSwitch.Audio570440.PlaylistManager.broadcast.ERROR");
            managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, managerFilter);
        }

        // Brings the controls up to date at once. If the service isn't connected yet, this shows
        // the idle state until onServiceConnected runs.
        updateControls();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable list is saved on stop, unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio570440_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelling stops the sync pass between rows, before the cache service it uses is
        // released below.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds when bound or merely requested. Clearing both flags lets the next onStart bind
        // again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The cache connection was bound in onStart and is released here. audioCacheService is
        // nulled because the reference may be gone by the next start.
        unbindService(cacheConnection);
        audioCacheService = null;
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulled so that the next updateControls finds these views again and takes the title from
        // the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // A primary colour of -1 leaves the controls' background alone. The text colour is always
        // applied, and a value of -1 there again means theme colours.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // Recolours the controls, and the indicators return to the inactive tint until their next
        // mode update.
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Updates the seek bar and current time as playing progresses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // if the service is no longer bound, stop updating
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 sets progress to -1, which the SeekBar clamps to its
                    // minimum of 0, and shows 0:00.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String timeText = TimeFormat.format(seekPosition);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself once a second only while playing. A pause ends the loop until
                    // updateControls starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receives broadcast messages from the audio service when things change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts are ignored unless the service is on this playlist, so another screen's
            // playback leaves these controls alone.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.dalvodex.TaylorSwitch.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.STATE");
                intent.getIntExtra("com.dalvodex.TaylorSwitch.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // Preparing shows the new title and the Pause button, stops the blink, and
                    // resets the seek bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        showTimeAndStopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the progress and shows Play. It blanks the title unless the
                    // title already reads no track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showTimeAndStopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes every control, which also restarts the progress loop, and
                    // stops any paused blink.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        showTimeAndStopBlink();
                        break;
                    // Paused shows Play and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // The rows redraw on every state change, so a row's play state updates.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dalvodex.TaylorSwitch.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position from the broadcast defaults to 0 when the extra is absent.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dalvodex.TaylorSwitch.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormat.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.dalvodex.TaylorSwitch.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no track. While the service is stopped, a real title is
                // blanked instead of replaced.
                String text = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.dalvodex.TaylorSwitch.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dalvodex.TaylorSwitch.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text and stay there until a later title update.
                String message = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives broadcast messages from the set ringtone service when file management operations complete.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvodex.TaylorSwitch.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dalvodex.TaylorSwitch.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives broadcast messages from the playlist manager service when file management operations complete.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalvodex.TaylorSwitch.Audio570440.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needToRestart holds when the service exists and either has no list or holds one
                // equal to the activity's old list. For example, a service on a different list
                // gives false, and that playback is left alone.
                boolean needToRestart = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                // The loaded list comes from the manager's static field and takes the modes saved
                // in preferences. If the field is null, nothing changes.
                Playlist latestPlaylist = Audio570440_PlaylistManager.getCurrentPlaylist();
                if (latestPlaylist != null) {
                    playlist = latestPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    // The order matters: the service is synced first, then the adapter shows the
                    // list and runs any pending auto-play, then the indicators follow the saved
                    // modes.
                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A freshly loaded list is written back at once through savePlaylist.
                    savePlaylist();
                    // The new list replaces the service's list without a play intent, so playback
                    // isn't restarted.
                    if (needToRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.dalvodex.TaylorSwitch.Audio570440.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // load failed, so expand
                expandPlaylist();
            } else if ("com.dalvodex.TaylorSwitch.Audio570440.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except this branch doesn't save the list or update the controls.
                // The spinner is hidden at the end even when no list came back.
                boolean needToRestart = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();

                Playlist latestPlaylist = Audio570440_PlaylistManager.getCurrentPlaylist();
                if (latestPlaylist != null) {
                    playlist = latestPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (needToRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the spinner that expandPlaylist or onCreate showed.
                hideRefreshAction();
            } else if ("com.dalvodex.TaylorSwitch.Audio570440.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dalvodex.TaylorSwitch.Audio570440.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error changes the screen, by hiding the spinner. A missing
                // status is ignored, and an unknown one makes valueOf throw.
                String statusToken = intent.getStringExtra("com.dalvodex.TaylorSwitch.PlaylistManager.extra.STATUS");
                if (statusToken != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusToken);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives broadcast messages from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /*
         * (non-Javadoc)
         * @see
         * android.content.BroadcastReceiver#onReceive(android.content.Context,
         * android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
