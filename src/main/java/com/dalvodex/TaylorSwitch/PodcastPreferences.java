/*
 * Answers which player a screen uses; the context is ignored, since STREAM is the only player.
 */
package com.dalvodex.TaylorSwitch;

import android.content.Context;

public class PodcastPreferences
{
	/** The audio screens have the stream player alone; their intents carry its ordinal, 0. */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
