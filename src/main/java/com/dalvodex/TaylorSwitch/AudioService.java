/*
 * Owns one MediaPlayer and a current Playlist, and turns start commands into track changes. It
 * reports every state change, track change and error as a local broadcast in the DEFAULT category.
 * On create it binds AudioCacheService, and once connected it asks that service per track whether
 * a cached file exists. A PLAY for an unknown playlist id fires the manager's PendingIntent, waits
 * for a result broadcast, then replays the same intent using the static loadedPlaylist.
 * Preparation is asynchronous: playTrack sets Preparing, and onPrepared starts playback.
 */
package com.dalvodex.TaylorSwitch;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist: from the download cache when a track is cached there, else the
 * packaged asset, else the URL streamed. Screens bind to it, hand it their playlist and send it
 * the play, pause, stop, previous and next actions; it tells them what happens through local
 * broadcasts. A PLAY that names a playlist it lacks has the playlist's manager load it first, so
 * it can play without the screen.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/** The names are sent in STATE_CHANGED and read back with valueOf. */
	public enum PlaybackState
	{
		Preparing, Stopped, Playing, Paused
	}

	private static final String ACTION = "com.dalvodex.TaylorSwitch.audio.action.";
	private static final String EXTRA = "com.dalvodex.TaylorSwitch.extra.";
	private static final String BROADCAST = "com.dalvodex.TaylorSwitch.broadcast.";

	/** The playlist that a manager loaded or expanded last, on its worker thread. */
	private static volatile Playlist loadedPlaylist;

	/** The track that setAutoStart(true) plays. */
	public int startIndex;
	/**
	 * Null until setPlaylist is called or a PLAY supplies a playlist.
	 */
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * setState mirrors this into playlist.playbackState, so holders of the playlist see the same
	 * value.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Created by the first playTrack and then reused, being reset before each new source;
	 * onDestroy releases it.
	 */
	private MediaPlayer player;
	/**
	 * Set by playTrack for each track: true when neither the cache nor the assets supply the file.
	 */
	private boolean streaming;
	/**
	 * Kept from the last PLAY that carried PLAYER_TYPE and echoed unchanged in every STATE_CHANGED
	 * broadcast.
	 */
	private int playerType;
	private LocalBroadcastManager broadcastManager;
	/** Waits for a manager to load the playlist of a PLAY. */
	private BroadcastReceiver managerReceiver;
	private AudioCacheService cacheService;
	/**
	 * cacheService is null before the bind completes and after a disconnect. playTrack treats null
	 * as not cached, so such tracks play from assets or the network.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The cache service must answer with an AudioServiceBinder. get() yields null once the
			// referent is collected, which behaves like no connection.
			cacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};

	/** A manager loaded a playlist: a PLAY that names it plays it. */
	public static void onPlaylistLoaded(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/** A manager expanded a playlist: a PLAY that names it plays the expanded list. */
	public static void onPlaylistExpanded(Playlist playlist)
	{
		// Only the latest playlist is kept and a later load replaces it, so every reader compares
		// ids before using it.
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// BIND_AUTO_CREATE creates the cache service if needed and keeps it alive while this
		// binding lasts; onDestroy unbinds it.
		bindService(new Intent("com.dalvodex.TaylorSwitch.AudioCache.action.START", null, this, AudioCacheService.class),
			cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy()
	{
		unbindService(cacheConnection);
		// A load still awaited would otherwise call play on a destroyed service when the manager
		// answered.
		if (managerReceiver != null)
		{
			broadcastManager.unregisterReceiver(managerReceiver);
		}
		if (player != null)
		{
			player.release();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new AudioServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unrecognised action falls through every branch and does nothing.
		String action = intent == null ? null : intent.getAction();
		if (getPlayAction().equals(action))
		{
			play(intent);
		} else if (getPauseAction().equals(action))
		{
			pause();
		} else if (getStopAction().equals(action))
		{
			stop();
		} else if (getPreviousAction().equals(action))
		{
			// previous() and advance() move the playlist's current index and say whether there is
			// a track to play. On false nothing is played.
			if (playlist != null && playlist.previous())
			{
				playTrack(playlist.getCurrentIndex());
			}
		} else if (getNextAction().equals(action))
		{
			if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
			{
				playTrack(playlist.getCurrentIndex());
			}
		}
		// Not sticky: if the process is killed, the service is not recreated until it is started
		// or bound again.
		return START_NOT_STICKY;
	}

	/** Plays TRACK_INDEX, or resumes it when it is the paused track. */
	private void play(final Intent intent)
	{
		// A PLAY without PLAYER_TYPE keeps the previous type.
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		final String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// Only a PLAY naming a different playlist switches lists. A PLAY with no id, or with the
		// current id, keeps the current list and position.
		if (id != null && (playlist == null || !id.equals(playlist.id)))
		{
			Playlist loaded = loadedPlaylist;
			if (loaded != null && id.equals(loaded.id))
			{
				setPlaylist(loaded);
			} else
			{
				loadPlaylist(intent, id);
				// Playback resumes from the receiver in loadPlaylist, which calls play again with
				// this same intent.
				return;
			}
		}
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		// Resumes only when paused and the request names no track (-1) or the same URL as the
		// paused one. Example: paused on index 2, TRACK_INDEX 2 resumes at the paused position,
		// while TRACK_INDEX 3 starts that track through playTrack.
		if (state == PlaybackState.Paused && (index == -1 || AudioItem.sameTrack(playlist.getItem(index), currentItem)))
		{
			player.start();
			setState(PlaybackState.Playing);
		} else if (playlist != null)
		{
			// Without an index, playback starts at the playlist's current index, clamped so that a
			// negative index such as -1 becomes 0.
			playTrack(index == -1 ? Math.max(0, playlist.getCurrentIndex()) : index);
		}
	}

	/** Has the playlist's manager load it, then plays the PLAY intent again. */
	private void loadPlaylist(final Intent intent, final String id)
	{
		String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		final String error = getString(R.string.error_no_playlist);
		// Both the manager's broadcast prefix and its load PendingIntent are needed to ask for and
		// hear the load.
		if (prefix == null || load == null)
		{
			sendError(error);
			return;
		}
		// Only one load is awaited at a time: a newer PLAY replaces the older receiver, and the
		// older request is dropped.
		if (managerReceiver != null)
		{
			broadcastManager.unregisterReceiver(managerReceiver);
		}
		managerReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent result)
			{
				// Unregistering first makes the receiver fire once. Clearing managerReceiver keeps
				// onDestroy and the next load from unregistering it again.
				broadcastManager.unregisterReceiver(this);
				managerReceiver = null;
				Playlist loaded = loadedPlaylist;
				// Any of the three actions lands here. Success is judged by whether the published
				// playlist has the requested id, not by which action arrived.
				if (loaded != null && id.equals(loaded.id))
				{
					// play runs again from the top; it now finds the playlist in loadedPlaylist
					// and sets it.
					play(intent);
				} else
				{
					sendError(error);
				}
			}
		};
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.ERROR");
		// A filter matches only broadcasts whose categories it all lists, so it must list DEFAULT
		// to accept broadcasts in that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registering before send() ensures that an answer arriving quickly is not missed.
		broadcastManager.registerReceiver(managerReceiver, filter);
		try
		{
			load.send();
		} catch (PendingIntent.CanceledException e)
		{
			sendError(error);
		}
	}

	private void playTrack(int index)
	{
		AudioItem item = playlist.getItem(index);
		// A null item leaves the index, the player and the state as they were.
		if (item == null)
		{
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = item;
		if (player == null)
		{
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		// MediaPlayer accepts setDataSource only in its idle state, and reset returns a reused
		// player to it from any state.
		player.reset();
		try
		{
			// Source order: a cached file first, then the packaged asset, then the URL itself from
			// the network.
			boolean cached = cacheService != null && cacheService.isCached(item.url);
			streaming = !cached && !item.isAsset();
			if (cached)
			{
				player.setDataSource(cacheService.getFilePath(item.url));
			} else if (item.isAsset())
			{
				String folder = playlist.folder;
				// An empty folder uses the url as the asset path; otherwise folder "rock" and url
				// "a.mp3" give "rock/a.mp3". A missing asset throws an IOException, which is
				// caught below.
				try (AssetFileDescriptor asset = getAssets().openFd(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url))
				{
					player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				}
			} else
			{
				player.setDataSource(item.url);
			}
			// Returns at once; onPrepared or onError follows on the player's callbacks.
			player.prepareAsync();
		} catch (IOException e)
		{
			setState(PlaybackState.Stopped);
			sendError(getString(R.string.unable_to_play, item.title));
			return;
		}
		// TRACK_CHANGED and the new title are sent only after the source was accepted, and before
		// Preparing.
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
		setState(PlaybackState.Preparing);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At the end of a track, plays the next one as the repeat mode says, or stops. */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// advance(TRACK_ENDED) applies the repeat mode. When it returns false, stop() resets the
		// player and ends the started service.
		if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
		{
			playTrack(playlist.getCurrentIndex());
		} else
		{
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		// Reset brings the player back to idle so the next playTrack can set a source. Returning
		// true tells MediaPlayer that the error is handled, so no onCompletion follows.
		mp.reset();
		setState(PlaybackState.Stopped);
		sendError(getString(R.string.unable_to_play, getTrackTitle()));
		return true;
	}

	private void pause()
	{
		// During Preparing a PAUSE is ignored, and playback still starts when preparation ends.
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		if (player != null)
		{
			player.reset();
		}
		setState(PlaybackState.Stopped);
		// stopSelf ends only the started state; bound screens keep the service alive.
		stopSelf();
	}

	private void setState(PlaybackState state)
	{
		this.state = state;
		if (playlist != null)
		{
			playlist.playbackState = state;
		}
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
			.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private void sendError(String message)
	{
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void send(Intent broadcast)
	{
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(broadcast);
	}

	public PlaybackState getPlaybackState()
	{
		return state;
	}

	/** May be null. */
	public Playlist getPlaylist()
	{
		return playlist;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	/** True plays the track at startIndex now, unless a track is under way. */
	public void setAutoStart(boolean autoStart)
	{
		if (autoStart && isStopped() && playlist != null)
		{
			playTrack(startIndex);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		// Without a playlist the mode is dropped, and getRepeatMode reports OFF.
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
	}

	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	/** Milliseconds, as getPosition and getDuration. */
	public void seekTo(int position)
	{
		// While Preparing or Stopped a seek is ignored and no POSITION_CHANGED is sent.
		if (hasTrack())
		{
			player.seekTo(position);
			send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	/** A track is prepared: its position and duration hold. */
	public boolean hasTrack()
	{
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public String getTrackTitle()
	{
		return currentItem == null ? "" : currentItem.title;
	}

	/** The track played last, or null. */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isPreparing()
	{
		return state == PlaybackState.Preparing;
	}

	/** Busy with a track: preparing or playing it. */
	public boolean isActive()
	{
		return state == PlaybackState.Preparing || state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	/** The track comes from the network, not from the app or the cache. */
	public boolean isStreaming()
	{
		return streaming;
	}

	/** Milliseconds; -1 without a track. */
	public int getPosition()
	{
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** Milliseconds; -1 without a track, or for a live stream. */
	public int getDuration()
	{
		return hasTrack() ? player.getDuration() : -1;
	}
}
