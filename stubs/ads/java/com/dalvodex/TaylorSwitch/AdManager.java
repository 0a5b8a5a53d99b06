package com.dalvodex.TaylorSwitch;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (README, "Stand-ins"): ads are not part of this build. It loads no
 * ad and leaves the ad container empty, so that every ad call of the screens runs as written.
 */
public class AdManager
{
	/** Would load a content ad into container, which may be null. */
	public static void attachTo(Activity activity, LinearLayout container)
	{
	}

	/** Would resume the ads of a screen that comes back. */
	public static void resume()
	{
	}
}
