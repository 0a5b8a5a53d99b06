/*
 * Failure path for an Audio570359 lookup: the progress dialog goes away and a long toast reports
 * it, while the info fields and dialog stay as they were.
 */
package com.dalvodex.TaylorSwitch;

import android.widget.Toast;

final class Audio570359_UnableToGetTrackInfoRunnable
	implements Runnable
{
		final Audio570359 audio;

		Audio570359_UnableToGetTrackInfoRunnable(Audio570359 audio)
		{
			this.audio = audio;
		}

		@Override
		public final void run()
		{
			this.audio.removeDialog(Audio570359.DIALOG_PROGRESS);
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
