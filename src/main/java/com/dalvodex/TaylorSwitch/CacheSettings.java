/*
 * Fixed switches read by the cache code. Each method always returns true, so a branch that waits
 * for false never runs.
 */
package com.dalvodex.TaylorSwitch;

/**
 * The cache settings. The app has no settings screen, so both are on.
 */
public class CacheSettings
{
	/** Downloads go to the cache, and cached files are trusted. */
	public static boolean isCachingEnabled()
	{
		return true;
	}

	/** Downloads left QUEUED are started again. */
	public static boolean autoDownload()
	{
		return true;
	}
}
