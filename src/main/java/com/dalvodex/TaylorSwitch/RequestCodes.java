/*
 * Hands out increasing request codes from one counter shared by the process, so concurrent callers
 * each get their own code.
 */
package com.dalvodex.TaylorSwitch;

import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. A PendingIntent that matches one still held by the system
 * would bring back that one's extras, so the count starts from the time since boot and a new
 * process does not reuse the codes of the one before.
 */
public class RequestCodes
{
	/**
	 * The cast keeps the low 32 bits of the uptime, and incrementAndGet wraps from
	 * Integer.MAX_VALUE to MIN_VALUE, so codes may be negative.
	 */
	private static final AtomicInteger last = new AtomicInteger((int) SystemClock.elapsedRealtime());

	public static int next()
	{
		return last.incrementAndGet();
	}
}
