/*
 * Runs each load request on the IntentService worker thread, one at a time, and answers with a
 * local broadcast whose action names the outcome.
 */
package com.dalvodex.TaylorSwitch;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache index file FILENAME into a new AudioCacheMap and registers it under that name
 * before it broadcasts LOADED, since the cache service takes the map by its name. The result
 * broadcast carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent request)
	{
		String fileName = request.getStringExtra("com.dalvodex.TaylorSwitch.extra.FILENAME");
		AudioCacheMap cacheMap = new AudioCacheMap(null);
		String result = "LOADED";
		try
		{
			cacheMap.read(this, fileName);
			// Reached only when the read succeeded, so a partly read map is never registered.
			AudioCacheService.registerCache(fileName, cacheMap);
		} catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e)
		{
			// unreadable, or a state name this build does not know
			result = "ERROR";
		}
		// For example, a missing file gives the action ending in broadcast.FILE_NOT_FOUND.
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.result("com.dalvodex.TaylorSwitch.AudioCacheLoader.broadcast." + result, request));
	}
}
