/*
 * Drives a self-reposting Runnable on a main-looper Handler. start posts it once, each run calls
 * the tick and reschedules itself, and stop clears the flag and removes any pending post.
 */
package com.dalvodex.TaylorSwitch;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second between start() and stop(); the screens blink the
 * current time with it while playback is paused.
 */
public class BlinkController
{
	private static final long PERIOD_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;
	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			// The delay counts from the end of the tick, so the period is 500 ms plus the tick's
			// own time.
			handler.postDelayed(this, PERIOD_MILLIS);
		}
	};

	public BlinkController(Runnable tick)
	{
		this.tick = tick;
	}

	/** Starts ticking at once; does nothing while already running. */
	public void start()
	{
		if (!running)
		{
			running = true;
			handler.post(loop);
		}
	}

	public void stop()
	{
		running = false;
		// Removing the pending post is what halts the loop, since run() never reads running.
		handler.removeCallbacks(loop);
	}
}
