/*
 * A plain mutable record of one URL's cache entry. A new instance starts in state NONE, not in the
 * cache, with no path and progress 0, and empty() returns such a fresh instance on every call.
 */
package com.dalvodex.TaylorSwitch;

/**
 * What the cache knows of one URL: its state, whether its file is in the cache, where that file is
 * and the stored playback position.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheState state = CacheState.NONE;
	public boolean inCache;
	public String filePath;
	public int progress;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
