/*
 * Applies a finished download to a cache index on a foreground worker thread. It prefers the live
 * map registered under the file name. Otherwise it builds a map from the stored file, or an empty
 * one when no file exists. It then sets the entry's path, in-cache flag and DOWNLOADED state,
 * writes the file back and broadcasts SAVED or ERROR.
 */
package com.dalvodex.TaylorSwitch;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache index file that is not the current one: KEY is marked
 * DOWNLOADED and in the cache at PATH, in the map registered under AUDIO_CACHE_FILENAME or else in
 * the file itself, which is then written. The result broadcast carries the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT). It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		startForeground(3, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String fileName = request.getStringExtra("com.dalvodex.TaylorSwitch.extra.AUDIO_CACHE_FILENAME");
		String key = request.getStringExtra("com.dalvodex.TaylorSwitch.extra.KEY");
		AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
		String result = "SAVED";
		try
		{
			if (cacheMap == null)
			{
				// A map built here is not registered anywhere, so the write below is the only
				// lasting effect of this request.
				cacheMap = new AudioCacheMap(null);
				if (getFileStreamPath(fileName).exists())
				{
					cacheMap.read(this, fileName);
				}
			}
			// If a setter throws IllegalArgumentException, as the catch allows, the write is
			// skipped and ERROR is sent instead.
			cacheMap.setFilePath(key, request.getStringExtra("com.dalvodex.TaylorSwitch.extra.PATH"));
			cacheMap.setInCache(key, true);
			cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			cacheMap.write(this, fileName);
		} catch (IOException | IllegalArgumentException e)
		{
			result = "ERROR";
		}
		// The request's extras ride along, so the receiver learns which KEY and file the result is
		// for.
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.result("com.dalvodex.TaylorSwitch.AudioCacheUpdater.broadcast." + result, request));
	}
}
