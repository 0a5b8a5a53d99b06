/*
 * Formats a count of milliseconds as minutes and seconds.
 */
package com.dalvodex.TaylorSwitch;

import java.util.Locale;

public class TimeFormat
{
	/** Milliseconds as "m:ss", e.g. 75000 as "1:15". */
	public static String format(int ms)
	{
		// Integer division drops the leftover milliseconds, and minutes are not capped: 3723000
		// gives "62:03".
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
