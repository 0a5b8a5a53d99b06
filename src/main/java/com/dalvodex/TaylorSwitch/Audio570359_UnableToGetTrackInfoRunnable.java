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
			// Removes dialog 3 and shows a long toast; duration 1 is Toast.LENGTH_LONG.
			this.audio.removeDialog(3);
			Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
		}
	}
