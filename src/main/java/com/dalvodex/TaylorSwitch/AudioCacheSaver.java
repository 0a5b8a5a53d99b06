/*
 * Persists an in-memory cache map on a foreground worker thread and reports the outcome. The map
 * is looked up by file name through AudioCacheService.getCache and written with
 * AudioCacheMap.write. The result goes out as a local broadcast built by FileDownloader.result.
 * The notification helper is also used by AudioCacheUpdater for its own foreground start.
 */
package com.dalvodex.TaylorSwitch;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app-private file and broadcasts SAVED, or ERROR
 * when there is no such map or the write fails. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/**
	 * The notification of a foreground save, on the cache service's channel.
	 */
	static Notification notification(Context context)
	{
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.setOngoing(true)
			.build();
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// an id apart from the download notification, which must outlive a save
		startForeground(2, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String fileName = request.getStringExtra("com.dalvodex.TaylorSwitch.extra.FILENAME");
		// A name that was never registered gives null here. That case is thrown into the same
		// IOException path as a failed write, so both failures end in one ERROR broadcast.
		AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
		String result = "SAVED";
		try
		{
			if (cacheMap == null)
			{
				throw new IOException("No cache registered as " + fileName);
			}
			cacheMap.write(this, fileName);
		} catch (IOException e)
		{
			result = "ERROR";
		}
		// The action ends in SAVED or ERROR and carries every extra of the request, so a receiver
		// can match the answer to its FILENAME.
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.result("com.dalvodex.TaylorSwitch.AudioCacheSaver.broadcast." + result, request));
	}
}
