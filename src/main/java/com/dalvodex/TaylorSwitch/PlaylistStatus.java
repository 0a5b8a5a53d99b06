/*
 * Names the stages of loading, expanding and saving, each with its running, finished, failed or
 * cancelled outcome, along with UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.dalvodex.TaylorSwitch;

/**
 * Where a playlist manager stands. The managers keep name() in their preferences and send it in
 * their broadcasts, and read it back with valueOf, so the names must stay as they are.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
