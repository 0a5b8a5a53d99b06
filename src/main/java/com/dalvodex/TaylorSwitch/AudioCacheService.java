/*
 * Runs an Android service that keeps, for the current cache file name, a map of audio items and
 * hands the actual work to separate worker services: FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater. Requests come in as onStartCommand actions or as direct
 * AudioCacheApi calls through the binder, and leave as intents to those workers. The workers
 * report back by local broadcast to four inner receivers, which update item status, re-broadcast
 * under this service's own AudioCache actions, and keep the foreground download count. The
 * receivers and the public methods share several fields: the current file name and map, the names
 * being loaded or saved, a name waiting on a save, the queued URL set and download count, and the
 * change and save times that decide whether a save is due. A static name-to-map registry lets the
 * saver and file switching find a map by name, and it outlives any one service instance.
 */
package com.dalvodex.TaylorSwitch;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Both started and bound: onStartCommand maps intent actions onto the same methods that bound
 * clients call directly through the binder returned by onBind.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Each receiver field is null while its receiver is not registered; onCreate registers only
	 * null ones and onDestroy unregisters and nulls them.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Name under which the active map is registered and saved; empty means no file yet, and
	 * switchFile then keeps the current items instead of saving them away.
	 */
	private String currentFileName = "";
	/**
	 * Name of the load in flight; loadFile ignores a second request for the same name until a
	 * loader broadcast for it clears this back to empty.
	 */
	private String loadingFileName;
	/**
	 * Name of the save in flight; startSave skips a repeat request for it, and only saver
	 * broadcasts carrying this exact name are acted on.
	 */
	private String savingFileName;
	/**
	 * A file to load once the in-flight save ends, whether it succeeds, is cancelled or fails;
	 * cleared as soon as that load is started.
	 */
	private String nextFileName = "";
	/**
	 * Set from the TIMESTAMP the save request carried, not from when SAVED arrived, so changes
	 * made while a save runs still count as unsaved.
	 */
	private long lastSaveTime;
	/**
	 * Stamped on every status change and after a load or merge; the map counts as dirty while this
	 * is later than lastSaveTime.
	 */
	private long lastChangeTime;
	/**
	 * Static and lazily created as a ConcurrentHashMap, so maps registered here stay reachable
	 * across service instances and after onDestroy.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Downloads started by startDownload that have not reported an end; it never goes below zero,
	 * and reaching zero triggers a save and drops the foreground notification.
	 */
	private int activeDownloads;

	/**
	 * Every result the workers send, and every notice this service sends, goes through this
	 * in-process broadcast manager.
	 */
	LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URLs whose end result should decrement activeDownloads; set to null rather than left empty,
	 * so the null checks below mean "nothing queued".
	 */
	private Set<String> queuedUrls;
	/**
	 * Gets each item status change right after the STATUS_CHANGE broadcast; null means no external
	 * listener.
	 */
	private AudioCacheApi.StatusListener externalStatusListener;

	/**
	 * Given to every map this service makes active, so a file delete reported by any of them
	 * becomes a DELETED broadcast on success or an ERROR broadcast carrying the path on failure.
	 */
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener()
	{
		@Override
		public final void onFileDeleted(String key, String toPath, boolean success)
		{
			if (success)
			{
				// let listeners know the file was deleted
				broadcastDeleted(key, toPath);
			} else
			{
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	/**
	 * The map for currentFileName; it is replaced by switchToFile and by the merge-on-load path,
	 * and set to null in onDestroy.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
	/**
	 * Attached to whichever map is active; each change turns into a STATUS_CHANGE broadcast that
	 * carries the enum name of the state and the item key.
	 */
	private StatusListener mapStatusListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status)
		{
			// This stamp is what makes hasChangedSinceSave true, so any status change makes the
			// next saveIfChanged write the map.
			lastChangeTime = System.currentTimeMillis();
			// broadcast item status changed
			Intent intent = new Intent();
			intent.setAction("com.dalvodex.TaylorSwitch.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.dalvodex.TaylorSwitch.extra.STATUS", status.name());
			intent.putExtra("com.dalvodex.TaylorSwitch.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			if (externalStatusListener != null)
			{
				externalStatusListener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * Built once and reused: startDownload's foreground notification and the PROGRESS updates both
	 * use it, so they share the "audio_cache" channel created in onCreate, and setOnlyAlertOnce
	 * keeps repeated progress updates silent.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				      .setContentTitle(getString(R.string.status_downloading))
				      .setCategory(Notification.CATEGORY_SERVICE)
				      .setSmallIcon(android.R.drawable.stat_sys_download)
				      .setTicker("")
				      .setOnlyAlertOnce(true)
				      .setOngoing(true)
				      .setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * A null or empty name is ignored; a null map removes the name's entry; the registry is
	 * created on the first valid call, even if that call only removes.
	 */
	public static void registerCache(String fileName, AudioCacheMap cacheMap)
	{
		if (fileName != null && fileName.length() > 0)
		{
			if (cacheMaps == null)
			{
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMap != null)
			{
				cacheMaps.put(fileName, cacheMap);
			} else
			{
				cacheMaps.remove(fileName);
			}
		}
	}

	/**
	 * Returns null for an empty name, before any registration, or when nothing is registered under
	 * the name.
	 */
	public static AudioCacheMap getCache(String fileName)
	{
		if (fileName != null && fileName.length() > 0 && cacheMaps != null)
		{
			return cacheMaps.get(fileName);
		}
		return null;
	}

	/**
	 * Saves the active map under currentFileName only if something changed since the last save
	 * this service recorded.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave())
		{
			startSave(currentFileName, cacheMap);
		}
	}

	private boolean hasChangedSinceSave()
	{
		return lastChangeTime > lastSaveTime;
	}
		
	/**
	 * Rejects an empty name or a null map and skips a repeat of the save already in flight; the
	 * map is registered first because the saver is given only the file name to look it up by.
	 */
	private void startSave(String fileName, AudioCacheMap cacheMap)
	{
		if (fileName == null || fileName.length() <= 0 || cacheMap == null)
		{
			return;
		}
		// When a repeat is skipped, the earlier save's SAVED sets lastSaveTime to that earlier
		// timestamp, so changes made since then keep the map dirty for a later save.
		if (fileName.equals(savingFileName))
		{
			// don't save the same file twice
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// register the map so the saver can find it
		AudioCacheService.registerCache(fileName, cacheMap);
		intent.putExtra("com.dalvodex.TaylorSwitch.extra.FILENAME", fileName);
		// the save covers the changes made until now; its SAVED broadcast carries this time back
		intent.putExtra("com.dalvodex.TaylorSwitch.extra.TIMESTAMP", System.currentTimeMillis());
		savingFileName = fileName;
		
		// ContextCompat calls startForegroundService on API 26 and above and plain startService
		// below.
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Records that a file is gone, so loadAndMerge skips it; nothing shown here ever clears the
	 * flag. The null checks just return without recording anything.
	 */
	private static void markNotFound(Context context, String fileName)
	{
		if (fileName == null || fileName.length() <= 0)
		{
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null)
		{
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
		{
			return;
		}
		// Example: a file named "cacheA" is stored under the key "notfound_cacheA", the same key
		// loadAndMerge reads.
		String key = "notfound_" + fileName;
		editor.putBoolean(key, true);
		editor.apply();
	}

	/**
	 * Creates the set on first use because finished downloads set it back to null once it empties.
	 */
	private void addQueued(String url)
	{
		if (queuedUrls == null)
		{
			queuedUrls = new ArraySet<String>();
		}
		queuedUrls.add(url);
	}


	/**
	 * False for a null URL or when no set exists, so callers need no null checks of their own.
	 */
	final boolean isQueued(String url)
	{
		return (queuedUrls != null && url != null && queuedUrls.contains(url));
	}

	/**
	 * The channel is created before any notification is built, and the map is given the status
	 * listener before any receiver can deliver a result to it.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// NotificationChannel exists only from API 26; below that the builder's channel id is
		// ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			// Configure the notification channel.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Makes a fresh map when the field is null or holds AudioCacheMap.EMPTY, so the status
		// listener is not attached to that constant.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
		{
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = mapStatusListener;

		IntentFilter statusFilter;
		// Each filter requires CATEGORY_DEFAULT, so worker broadcasts must carry that category to
		// reach these receivers.
		if (downloaderReceiver == null)
		{
			statusFilter = new IntentFilter("com.dalvodex.TaylorSwitch.FileDownloader.broadcast.DOWNLOADED");
			statusFilter.addAction("com.dalvodex.TaylorSwitch.FileDownloader.broadcast.DOWNLOADING");
			statusFilter.addAction("com.dalvodex.TaylorSwitch.FileDownloader.broadcast.PROGRESS");
			statusFilter.addAction("com.dalvodex.TaylorSwitch.FileDownloader.broadcast.CANCELLED");
			statusFilter.addAction("com.dalvodex.TaylorSwitch.FileDownloader.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, statusFilter);
		}
		if (saverReceiver == null)
		{
			statusFilter = new IntentFilter("com.dalvodex.TaylorSwitch.AudioCacheSaver.broadcast.SAVED");
			statusFilter.addAction("com.dalvodex.TaylorSwitch.AudioCacheSaver.broadcast.CANCELLED");
			statusFilter.addAction("com.dalvodex.TaylorSwitch.AudioCacheSaver.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, statusFilter);
			// A save name left over from before registration would otherwise block a save of that
			// file and its SAVED handling.
			savingFileName = "";
		}
		if (loaderReceiver == null)
		{
			statusFilter = new IntentFilter("com.dalvodex.TaylorSwitch.AudioCacheLoader.broadcast.LOADED");
			statusFilter.addAction("com.dalvodex.TaylorSwitch.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			statusFilter.addAction("com.dalvodex.TaylorSwitch.AudioCacheLoader.broadcast.CANCELLED");
			statusFilter.addAction("com.dalvodex.TaylorSwitch.AudioCacheLoader.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, statusFilter);
			loadingFileName = "";
		}
		if (updaterReceiver == null)
		{
			statusFilter = new IntentFilter("com.dalvodex.TaylorSwitch.AudioCacheUpdater.broadcast.SAVED");
			statusFilter.addAction("com.dalvodex.TaylorSwitch.AudioCacheUpdater.broadcast.CANCELLED");
			statusFilter.addAction("com.dalvodex.TaylorSwitch.AudioCacheUpdater.broadcast.ERROR");
			statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, statusFilter);
		}
	}

	/**
	 * Hands out a binder that wraps this instance, so bound clients call the AudioCacheApi methods
	 * on it directly.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new AudioServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Returning true asks the system to call onRebind when new clients bind after all clients have
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}


	/**
	 * The receivers are unregistered first, then unsaved changes are saved while cacheMap is still
	 * set, and only then are the listeners detached; the map can stay in the static registry, so
	 * its listeners must not keep calling into this destroyed service.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// startSave needs the map, so this must run before cacheMap is cleared below.
		saveIfChanged();
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.mapListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * START and SET_ITEM only start the service; the other actions call the same methods that
	 * bound clients use.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.dalvodex.TaylorSwitch.AudioCache.action.START"))
		{
		} else if (action.equals("com.dalvodex.TaylorSwitch.AudioCache.action.SAVE_CACHE"))
		{
			String fileName = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.FILENAME");
			// An empty FILENAME falls back to the current file; if both are empty, startSave
			// returns without doing anything.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.dalvodex.TaylorSwitch.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped when no status change happened since
			// the last recorded save.
			if (! onlyIfChanged || hasChangedSinceSave())
			{
				saveFile(fileName);
			}
		} else if (action.equals("com.dalvodex.TaylorSwitch.AudioCache.action.LOAD_CACHE"))
		{
			String fileName = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
			{
				fileName = currentFileName;
			}
			loadFile(fileName);
		} else if (action.equals("com.dalvodex.TaylorSwitch.AudioCache.action.SET_ITEM"))
		{
		} else if (action.equals("com.dalvodex.TaylorSwitch.AudioCache.action.DOWNLOAD"))
		{
			String url = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.dalvodex.TaylorSwitch.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.dalvodex.TaylorSwitch.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalvodex.TaylorSwitch.extra.AUTOPLAY_INTENT");
			startDownload(url, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.dalvodex.TaylorSwitch.AudioCache.action.DELETE"))
		{
			String key = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI");
			deleteCachedFile(key);
		}
		// START_NOT_STICKY: if the system kills the service, it is not recreated until another
		// start request arrives.
		return START_NOT_STICKY;
	}

	final void broadcastLoaded(String fileName)
	{
		// broadcast the loaded file name
		Intent intent = new Intent();
		intent.setAction("com.dalvodex.TaylorSwitch.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalvodex.TaylorSwitch.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String url, String toPath)
	{
		// broadcast the downloaded status to let other components know about the file
		Intent intent = new Intent();
		intent.setAction("com.dalvodex.TaylorSwitch.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI", url);
		intent.putExtra("com.dalvodex.TaylorSwitch.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The FILE extra lets listeners match the error to an item; the ERROR action is shared with
	 * broadcastError.
	 */
	final void broadcastErrorMessage(String file, String message)
	{
		// broadcast an error message for the given file
		Intent intent = new Intent();
		intent.setAction("com.dalvodex.TaylorSwitch.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalvodex.TaylorSwitch.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.dalvodex.TaylorSwitch.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE and no message, used when a worker gave no message text or
	 * a load failed.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.dalvodex.TaylorSwitch.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalvodex.TaylorSwitch.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		// broadcast that the operation on this file was cancelled
		Intent intent = new Intent();
		intent.setAction("com.dalvodex.TaylorSwitch.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalvodex.TaylorSwitch.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String url, String toPath)
	{
		// broadcast the deleted status to let other components know about the file was deleted
		Intent intent = new Intent();
		intent.setAction("com.dalvodex.TaylorSwitch.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI", url);
		intent.putExtra("com.dalvodex.TaylorSwitch.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Starts the loader for a name unless it is empty or already loading; loadingFileName stays
	 * set until a loader broadcast clears it.
	 */
	final void loadFile(String fileName)
	{
		if (fileName == null || fileName.length() <= 0)
		{
			return;
		}
		if (fileName.equals(loadingFileName))
		{
			// don't load the same file twice
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.dalvodex.TaylorSwitch.extra.FILENAME", fileName);
		loadingFileName = fileName;
		this.startService(intent);
		// A direct load of the name that was waiting on a save makes that pending request
		// redundant.
		if (fileName.equals(nextFileName))
		{
			nextFileName = "";
		}
	}

	/**
	 * If no map is registered under the name, an empty one is made active and registered and the
	 * file is loaded; when LOADED arrives for the current name, the loader receiver calls this
	 * method again and takes whatever map is then registered.
	 */
	private void switchToFile(String fileName, boolean copyItems)
	{
		AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
		if (cacheMap == null)
		{
			this.cacheMap = new AudioCacheMap(mapListener);
			this.cacheMap.statusListener = mapStatusListener;
			AudioCacheService.registerCache(fileName, this.cacheMap);
			loadFile(fileName);
		} else
		{
			cacheMap.mapListener = mapListener;
			cacheMap.statusListener = mapStatusListener;
			// With copyItems, items gathered in the outgoing map are merged into the registered
			// one, unless the two are the same object.
			if (copyItems && this.cacheMap != null && cacheMap != this.cacheMap)
			{
				// copy items from the old cache to the new cache
				cacheMap.mergeFrom(this.cacheMap);
			}
			this.cacheMap = cacheMap;
		}
		currentFileName = fileName;
	}

	/**
	 * Handles FileDownloader results; a result affects the active map only if it was tagged with
	 * currentFileName or its URL is already tracked by that map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String fromUri;
			String toPath;
			String action = intent.getAction();
			String cacheFileName = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.AUDIO_CACHE_FILENAME");
			// startDownload tags each request with currentFileName, so a mismatch means the
			// download was begun for a file that is no longer current.
			boolean isCurrentFile = (cacheFileName != null && cacheFileName.equals(currentFileName));
			if ("com.dalvodex.TaylorSwitch.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				// broadcast the downloading status
				// check to see if this uri is valid
				fromUri = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					// Note that cacheMap here is the outer service field, not a field of this
					// receiver.
					if (isCurrentFile || cacheMap.isTracked(fromUri))
					{
						toPath = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						// Queuing the URL here means its end result will also decrement
						// activeDownloads, even for a download this service did not start itself.
						addQueued(fromUri);
						// broadcast the downloading status to let anything waiting know about the download attempt
						Intent dIntent = new Intent();
						dIntent.setAction("com.dalvodex.TaylorSwitch.AudioCache.broadcast.DOWNLOADING");
						dIntent.addCategory(Intent.CATEGORY_DEFAULT);
						dIntent.putExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI", fromUri);
						dIntent.putExtra("com.dalvodex.TaylorSwitch.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(dIntent);
					}
				}
			}
			if ("com.dalvodex.TaylorSwitch.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				fromUri = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
				{
					// this is an invalid uri
					return;
				}
				if (isCurrentFile || cacheMap.isTracked(fromUri))
				{
					toPath = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.TO_PATH");
					cacheMap.setInCache(fromUri, true);
					cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.dalvodex.TaylorSwitch.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalvodex.TaylorSwitch.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e)
							{
								// the autoplay intent is no longer valid
							}
						}
					}
					// only modify the download count if the download was initiated by the cache
					boolean requestedByUs = false;
					// Computed before the URL is removed from the queue below; in the other order
					// it would be false for every download that is not from the current file.
					if (isCurrentFile || isQueued(fromUri))
					{
						requestedByUs = true;
					}
					// broadcast to let anything waiting know about the file that was downloaded
					if (queuedUrls != null)
					{
						queuedUrls.remove(fromUri);
						if (queuedUrls.isEmpty())
						{
							queuedUrls = null;
						}
					}
					broadcastDownloaded(fromUri, toPath);
					// When the last outstanding download ends, the map is saved if dirty and the
					// foreground notification started by startDownload is removed.
					if (requestedByUs)
					{
						activeDownloads--;
						// check if there are any active downloads and make sure the status is changed
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// if we are not the current file, we should save the info for this file to that file
				if (! isCurrentFile)
				{
					// A download tagged with another file is passed to AudioCacheUpdater so that
					// file's stored map records it; all the downloader's extras are copied,
					// including any autoplay intent, and then the file, key and path extras are
					// set explicitly.
					toPath = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.TO_PATH");
					if (cacheFileName != null && ! cacheFileName.isEmpty())
					{
						if (fromUri != null && ! fromUri.isEmpty())
						{
							if (toPath != null && ! toPath.isEmpty())
							{
								// set the downloaded file status
								Intent updaterIntent = new Intent("com.dalvodex.TaylorSwitch.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
								if (intent != null)
								{
									updaterIntent.putExtras(intent.getExtras());
								}
								updaterIntent.putExtra("com.dalvodex.TaylorSwitch.extra.AUDIO_CACHE_FILENAME", cacheFileName);
								updaterIntent.putExtra("com.dalvodex.TaylorSwitch.extra.KEY", fromUri);
								updaterIntent.putExtra("com.dalvodex.TaylorSwitch.extra.PATH", toPath);
								ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
							}
						}
					}
				}
				return;
			}
			if ("com.dalvodex.TaylorSwitch.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				fromUri = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || cacheMap.isTracked(fromUri))
					{
						long progress = intent.getLongExtra("com.dalvodex.TaylorSwitch.extra.PROGRESS_BYTES", 0);
						long length = intent.getLongExtra("com.dalvodex.TaylorSwitch.extra.TOTAL_BYTES", 0);
						toPath = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.TO_PATH");
						// The notification shows only the last path segment. Example:
						// "/x/cache/a.mp3" shows "a.mp3"; "C:\\c\\b.mp3" has no '/', so the
						// backslash search gives "b.mp3"; a path with no separator shows whole.
						String name = "";
						if (toPath != null)
						{
							name = toPath;
							int pos = toPath.lastIndexOf('/');
							if (pos < 0)
							{
								pos = toPath.lastIndexOf('\\');
							}
							if (pos >= 0)
							{
								name = toPath.substring(pos + 1);
							}
						}
						// show the download progress in the notification
						Notification notification = getNotificationBuilder()
							      .setContentText(name)
							      .setProgress((int) length, (int) progress, false)
							      .build();

						// Uses the same id as startForeground, so each progress update replaces
						// the foreground notification instead of adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}
			if ("com.dalvodex.TaylorSwitch.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				fromUri = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || cacheMap.isTracked(fromUri))
					{
						cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
						// CANCELLED and ERROR follow the same queue and count steps as DOWNLOADED,
						// but they do not mark the item in cache and do not broadcast DOWNLOADED.
						boolean requestedByUs = false;
						if (isCurrentFile || isQueued(fromUri))
						{
							requestedByUs = true;
						}
						if (queuedUrls != null)
						{
							queuedUrls.remove(fromUri);
							if (queuedUrls.isEmpty())
							{
								queuedUrls = null;
							}
						}
						if (requestedByUs)
						{
							activeDownloads--;
							// check if there are any active downloads and make sure the status is changed
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}
			if ("com.dalvodex.TaylorSwitch.FileDownloader.broadcast.ERROR".equals(action))
			{
				fromUri = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (isCurrentFile || cacheMap.isTracked(fromUri))
					{
						cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
						// A non-empty message becomes an error broadcast keyed by the URL;
						// otherwise the generic error with an empty FILE is sent.
						String errorMessage = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							// broadcast the download error
							broadcastErrorMessage(fromUri, errorMessage);
						} else
						{
							// indicate that there was an error
							broadcastError();
						}
						boolean requestedByUs = false;
						if (isCurrentFile || isQueued(fromUri))
						{
							requestedByUs = true;
						}
						if (queuedUrls != null)
						{
							queuedUrls.remove(fromUri);
							if (queuedUrls.isEmpty())
							{
								queuedUrls = null;
							}
						}
						if (requestedByUs)
						{
							activeDownloads--;
							// check if there are any active downloads and make sure the status is changed
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater results for downloads recorded into another file's map; since the
	 * key belongs to another file, only membership in the queue decides whether the count changes.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvodex.TaylorSwitch.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// For a download the active map does not track, the downloader receiver leaves the
				// queue entry, and this receiver removes it and decrements the count; for a
				// tracked one, the downloader receiver already did so, so the count goes down only
				// once.
				String key = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.KEY");
				if (key == null || key.length() <= 0)
				{
					return;
				}
				String path = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.dalvodex.TaylorSwitch.extra.AUTOPLAY", false);
				if (autoplay)
				{
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalvodex.TaylorSwitch.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null)
					{
						try
						{
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException e)
						{
							// the autoplay intent is no longer valid
						}
					}
				}
				// only modify the download count if the download was initiated by the cache
				boolean requestedByUs = isQueued(key);
				// broadcast to let anything waiting know about the file that was downloaded
				if (requestedByUs)
				{
					// SAVED still broadcasts DOWNLOADED either way; only the queue and count
					// bookkeeping depends on requestedByUs.
					if (queuedUrls != null)
					{
						queuedUrls.remove(key);
						if (queuedUrls.isEmpty())
						{
							queuedUrls = null;
						}
					}
					broadcastDownloaded(key, path);
					activeDownloads--;
					// check if there are any active downloads and make sure the status is changed
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else
				{
					broadcastDownloaded(key, path);
				}
				return;
			}
			if ("com.dalvodex.TaylorSwitch.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				// CANCELLED and ERROR below only undo the queue entry and count; they broadcast
				// nothing.
				String key = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.KEY");
				if (key == null || key.length() <= 0)
				{
					return;
				}
				// only modify the download count if the download was initiated by the cache
				boolean requestedByUs = isQueued(key);
				if (requestedByUs)
				{
					if (queuedUrls != null)
					{
						queuedUrls.remove(key);
						if (queuedUrls.isEmpty())
						{
							queuedUrls = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
				return;
			}
			if ("com.dalvodex.TaylorSwitch.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.KEY");
				if (key == null || key.length() <= 0)
				{
					return;
				}
				// only modify the download count if the download was initiated by the cache
				boolean requestedByUs = isQueued(key);
				if (requestedByUs)
				{
					if (queuedUrls != null)
					{
						queuedUrls.remove(key);
						if (queuedUrls.isEmpty())
						{
							queuedUrls = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0)
					{
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * LOADED with MERGE_AND_DELETE answers loadAndMerge; without it, LOADED answers loadFile. Only
	 * the plain path touches loadingFileName, since loadAndMerge never sets it.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvodex.TaylorSwitch.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.FILENAME");
				if (fileName != null && fileName.length() > 0)
				{
					// The merge keeps the loaded map: current items are merged into it, it becomes
					// the active map under currentFileName, and the loaded file's own name is
					// deleted and forgotten.
					boolean mergeAndDelete = intent.getBooleanExtra("com.dalvodex.TaylorSwitch.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete)
					{
						// merge the current map with the newly loaded one and delete the new one
						boolean merged = false;
						// Loading the current file into itself would leave nothing to merge, so
						// that case is skipped.
						if (fileName != null && fileName.length() > 0 && ! fileName.equals(currentFileName))
						{
							// If no map is registered under the loaded name, nothing is merged and
							// no LOADED broadcast is sent.
							AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
							if (cacheMap != null)
							{
								// copy the current items into the newly loaded map
								cacheMap.mapListener = mapListener;
								cacheMap.statusListener = mapStatusListener;
								if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
								{
									// bring us up-to-date
									cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
								}
								// The loaded map becomes active before the registration below, so
								// the current name now points at the merged map.
								AudioCacheService.this.cacheMap = cacheMap;
								// register the merged map under the current file name
								AudioCacheService.registerCache(currentFileName, AudioCacheService.this.cacheMap);
								// delete the merged file
								File file = getFileStreamPath(fileName);
								// getFileStreamPath resolves the name inside the app's private
								// files directory; the file is deleted in the background by
								// FileDeleteTask.
								final String path = file.getAbsolutePath();
								if (file.exists())
								{
									new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public final void onDeleted(boolean deleted)
										{
											// a failed delete of the merged file is ignored
										}
									}).execute(path);
								}
								// remember that the merged file no longer exists
								markNotFound(AudioCacheService.this, fileName);
								// Marked not found above, and its registry entry is removed here,
								// so neither a later merge nor a later switch to this name finds
								// the old data.
								if (fileName != null && fileName.length() > 0)
								{
									if (cacheMaps != null)
									{
										cacheMaps.remove(fileName);
									}
								}
								merged = true;
							}
						}
						if (merged)
						{
							// Stamping the change makes the merged map dirty, so the next
							// saveIfChanged writes it under the current name.
							lastChangeTime = System.currentTimeMillis();
							// broadcast that the file was loaded
							broadcastLoaded(fileName);
						}
					} else
					{
						// A load that finishes after the user switched to another file is ignored
						// here.
						if (fileName.equals(currentFileName))
						{
							// copyItems is true, so items that changed in the active map while the
							// load ran are merged into the loaded map instead of lost.
							switchToFile(fileName, true);
							if (fileName.equals(nextFileName))
							{
								nextFileName = "";
							}
							lastChangeTime = System.currentTimeMillis();
							// broadcast that the file was loaded
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			} else if ("com.dalvodex.TaylorSwitch.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.FILENAME");
				// Only the load in flight is cancelled; a cancel for any other name is ignored.
				if (fileName != null && fileName.equals(loadingFileName))
				{
					// broadcast that this was cancelled so anything in the queue can proceed
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.dalvodex.TaylorSwitch.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String fileName = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.dalvodex.TaylorSwitch.extra.MERGE_AND_DELETE", false);
				// A missing merge source is only remembered as not found; a missing file for a
				// plain load gives a generic error, and the empty map made in switchToFile stays
				// active.
				if (mergeAndDelete)
				{
					// remember that this file does not exist
					markNotFound(AudioCacheService.this, fileName);
				} else
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						// broadcast the error
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.dalvodex.TaylorSwitch.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				// errors while merging are ignored
				String fileName = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.FILENAME");
				// Only plain loads report errors; a failed merge leaves the current map as it was.
				boolean mergeAndDelete = intent.getBooleanExtra("com.dalvodex.TaylorSwitch.extra.MERGE_AND_DELETE", false);
				if (! mergeAndDelete)
				{
					if (fileName != null && fileName.equals(loadingFileName))
					{
						// broadcast the error
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Each result clears savingFileName and starts the load waiting in nextFileName, so a pending
	 * load runs whether the save succeeded, was cancelled or failed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.dalvodex.TaylorSwitch.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String fileName = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.FILENAME");
				// currently saving the current file
				if (fileName != null && fileName.equals(savingFileName))
				{
					// A missing TIMESTAMP gives 0, so any recorded change still counts as unsaved.
					// Example: change at 1000, save requested at 1500, change at 1800; SAVED sets
					// 1500, and 1800 > 1500 keeps the map dirty.
					lastSaveTime = intent.getLongExtra("com.dalvodex.TaylorSwitch.extra.TIMESTAMP", 0L);
					// broadcast that the file was saved
					Intent sIntent = new Intent();
					sIntent.setAction("com.dalvodex.TaylorSwitch.AudioCache.broadcast.SAVED");
					sIntent.addCategory(Intent.CATEGORY_DEFAULT);
					sIntent.putExtra("com.dalvodex.TaylorSwitch.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(sIntent);
					// Cleared before loading the waiting file, so a save started by that load's
					// handling is not skipped as a duplicate.
					savingFileName = "";
					// load the file that was waiting for this save
					if (nextFileName != null && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			} else if ("com.dalvodex.TaylorSwitch.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.FILENAME");
				// currently saving the current file
				if (fileName != null && fileName.equals(savingFileName))
				{
					// broadcast that this was cancelled so anything in the queue can proceed
					broadcastCancelled(fileName);
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			} else if ("com.dalvodex.TaylorSwitch.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.dalvodex.TaylorSwitch.extra.FILENAME");
				// currently saving the current file
				if (fileName != null && fileName.equals(savingFileName))
				{
					// broadcast an error so anything in the queue can proceed
					broadcastError();
					savingFileName = "";
					if (nextFileName != null && nextFileName.length() > 0)
					{
						loadFile(nextFileName);
						nextFileName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Returns true when the key is already queued, already cached with its file present, or a
	 * download was started; false when there is no map, the key is empty, or caching is disabled.
	 */
	public boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// The queue check comes first and covers a null key, since isQueued returns false for
		// null.
		if (isQueued(key))
		{
			// we have already queued this download
			return true;
		}
		if (cacheMap == null)
		{
			return false;
		}
		if (key == null || key.length() <= 0)
		{
			return false;
		}
		// An entry marked cached whose file is gone falls through and is downloaded again;
		// overwrite always downloads again.
		if (! overwrite && cacheMap.isCached(key))
		{
			// item is already cached. we can just check to see if it exists and broadcast again
			String toPath = cacheMap.getFilePath(key);
			// Sets READY and re-broadcasts ALREADY_IN_CACHE, so a waiting caller gets the path
			// without a new download.
			if (new File(toPath).exists())
			{
				cacheMap.setStatus(key, CacheItem.CacheState.READY);
				// broadcast that we already have it
				Intent cIntent = new Intent();
				cIntent.setAction("com.dalvodex.TaylorSwitch.AudioCache.broadcast.ALREADY_IN_CACHE");
				cIntent.addCategory(Intent.CATEGORY_DEFAULT);
				cIntent.putExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI", key);
				cIntent.putExtra("com.dalvodex.TaylorSwitch.extra.TO_PATH", toPath);
				localBroadcastManager.sendBroadcast(cIntent);
				return true;
			}
		}
		if (! CacheSettings.isCachingEnabled())
		{
			// caching has been disabled, so nothing is downloaded
			return false;
		}
		// The status is set, the directory made, and the target path stored in the map before the
		// downloader starts, so later results and getFilePath use that path.
		cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
		File dir = new File(cacheMap.getDirectory());
		dir.mkdirs();
		String filePath = cacheMap.makeFilePath(key);
		cacheMap.setFilePath(key, filePath);
		Intent fIntent = new Intent(this, FileDownloader.class);
		fIntent.putExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI", key);
		fIntent.putExtra("com.dalvodex.TaylorSwitch.extra.TO_PATH", cacheMap.getFilePath(key));
		fIntent.putExtra("com.dalvodex.TaylorSwitch.extra.ACCEPT_HEADER", "audio/*");
		fIntent.putExtra("com.dalvodex.TaylorSwitch.extra.AUTOPLAY", autoplay);
		// The current file name tags the request, so results can be matched to this map even after
		// a later switchFile.
		fIntent.putExtra("com.dalvodex.TaylorSwitch.extra.AUDIO_CACHE_FILENAME", currentFileName);
		fIntent.putExtra("com.dalvodex.TaylorSwitch.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
		{
			fIntent.putExtra("com.dalvodex.TaylorSwitch.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		fIntent.putExtra("com.dalvodex.TaylorSwitch.extra.OVERWRITE", overwrite);
		ArrayList<String> unacceptable = new ArrayList<String>();
		unacceptable.add("text/html");
		fIntent.putStringArrayListExtra("com.dalvodex.TaylorSwitch.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		Notification notification = getNotificationBuilder().setContentText("").build();
		// Each increment here is matched by a decrement in one receiver when this URL's end result
		// arrives while it is still queued.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		startService(fIntent);
		// A second call for the same key then returns true at the top without starting another
		// download.
		addQueued(key);
		return true;
	}
	
	/**
	 * Asks the loader to load another file with MERGE_AND_DELETE; it is skipped if the file was
	 * marked not found or is the current file, and repeat requests are not deduplicated.
	 */
	public void loadAndMerge(String fileName)
	{
		if (fileName.length() <= 0)
		{
			return;
		}
		// skip files that are already known not to exist
		boolean notFound = false;
		if (fileName.length() > 0)
		{
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				String key = "notfound_" + fileName;
				// The flag is written by markNotFound after a merge or a not-found result, so each
				// such name is tried at most until that result arrives.
				notFound = prefs.getBoolean(key, false);
			}
		}
		if (! notFound)
		{
			if (fileName.equals(currentFileName))
			{
				// If the file we are trying to load is the currentFileName... well, that is easy, just ignore.
				return;
			}
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.dalvodex.TaylorSwitch.extra.FILENAME", fileName);
			intent.putExtra("com.dalvodex.TaylorSwitch.extra.MERGE_AND_DELETE", true);
			this.startService(intent);
		}
	}
	
	/**
	 * Switching to the current name does nothing; with no current name, the items are carried into
	 * the new file; otherwise the current map is registered and saved under its old name and the
	 * new file starts without them.
	 */
	public void switchFile(String fileName)
	{
		if (fileName.length() <= 0)
		{
			return;
		}
		if (cacheMap != null)
		{
			if (fileName.equals(currentFileName))
			{
				// If the file we are trying to switch to is the currentFileName... well, that is easy, just ignore.
				return;
			}
			// An empty current name means the items were never tied to a file, so they are copied
			// into the new one instead of saved.
			if (currentFileName == null || currentFileName.length() <= 0)
			{
				// no current file yet, so keep the current items
				switchToFile(fileName, true);
				return;
			}
			// register and save the current map before switching
			registerCache(currentFileName, cacheMap);
			// Registering before saving lets the saver find the outgoing map by name even after
			// cacheMap points at the new file.
			saveFile(currentFileName);
		}
		// When cacheMap is null, the code skips the checks above and switches straight to the
		// file.
		switchToFile(fileName, false);
	}

	/**
	 * This method and the accessors below do nothing, or return false, "" or CacheItem.empty(),
	 * when there is no active map, for example after onDestroy.
	 */
	public void setProgress(String key, int progress)
	{
		if (cacheMap != null)
		{
			cacheMap.setProgress(key, progress);
		}
	}

	public void setStatus(String key, CacheItem.CacheState status)
	{
		if (cacheMap != null)
		{
			cacheMap.setStatus(key, status);
		}
	}

	public void setInCache(String key, boolean inCache)
	{
		if (cacheMap != null)
		{
			cacheMap.setInCache(key, inCache);
		}
	}

	/**
	 * Plain download: no overwrite and no autoplay; it returns the same result as startDownload.
	 */
	public boolean download(String key)
	{
		return startDownload(key, false, false, null);
	}

	public boolean isTracked(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.isTracked(key);
		}
		return false;
	}

	public boolean isCached(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.isCached(key);
		}
		return false;
	}

	public String getFilePath(String key)
	{
		if (cacheMap != null)
		{
			return cacheMap.getFilePath(key);
		}
		return "";
	}

	/**
	 * Always saves the active map, under whatever name is given.
	 */
	private void saveFile(String fileName)
	{
		startSave(fileName, cacheMap);
	}

	/**
	 * Returns true for any cached item, whether a background delete was started, the missing
	 * file's entry was reset, or the path was empty; false when there is no map, the URL is empty,
	 * caching is disabled, or the item is not cached.
	 */
	public boolean deleteCachedFile(final String url)
	{
		if (cacheMap != null && url != null && url.length() > 0)
		{
			if (CacheSettings.isCachingEnabled())
			{
				if (cacheMap.isCached(url))
				{
					final String path = cacheMap.getFilePath(url);
					// With an empty stored path, nothing is changed but true is still returned.
					if (path != null && path.length() > 0)
					{
						File f = new File(path);
						if (f.exists())
						{
							// the map of the file the delete began in, even if another is current by then
							final AudioCacheMap map = cacheMap;
							// The callback updates the map captured at the start, so a switchFile
							// during the delete cannot redirect the update to another file's map.
							FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
							{
								@Override
								public final void onDeleted(boolean deleted)
								{
									if (deleted)
									{
										map.setInCache(url, false);
										map.setStatus(url, CacheItem.CacheState.READY);
										broadcastDeleted(url, path);
									} else
									{
										broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
									}
								}
							});
							task.execute(path);
							return true;
						}
						// The file is already gone, so the entry is reset at once without a
						// background task or a broadcast.
						cacheMap.setInCache(url, false);
						cacheMap.setStatus(url, CacheItem.CacheState.READY);
					}
					return true;
				}
			}
		}
		return false;
	}
	
	public void cancelDownload(String url)
	{
		if (cacheMap != null && url != null && url.length() > 0)
		{
			CacheItem.CacheState status = cacheMap.getStatus(url);
			// Only QUEUED or DOWNLOADING items are sent a cancel; the queue and count bookkeeping
			// happens when a CANCELLED broadcast for the URL reaches the downloader receiver.
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
			{
				Intent cIntent = new Intent("com.dalvodex.TaylorSwitch.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cIntent.putExtra("com.dalvodex.TaylorSwitch.extra.FROM_URI", url);
				cIntent.putExtra("com.dalvodex.TaylorSwitch.extra.TIMESTAMP", System.currentTimeMillis());
				cIntent.putExtra("com.dalvodex.TaylorSwitch.extra.AUDIO_CACHE_FILENAME", currentFileName);
				this.startService(cIntent);
			}
		}
	}
	
	/**
	 * Returns CacheItem.empty() rather than null when there is no active map.
	 */
	public CacheItem getItem(String url)
	{
		if (cacheMap != null)
		{
			return cacheMap.getItem(url);
		} else
		{
			return CacheItem.empty();
		}
	}
}
