/*
 * Callback through which the cache reports each key's state changes.
 */
package com.dalvodex.TaylorSwitch;

/**
 * The download cache as its clients see it.
 */
public interface AudioCacheApi
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
