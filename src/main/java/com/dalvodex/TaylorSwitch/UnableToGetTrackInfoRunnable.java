/*
 * Removes dialog 3 from the owner and shows a long toast saying that track info could not be
 * fetched.
 */
package com.dalvodex.TaylorSwitch;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio570443 owner;
	
	UnableToGetTrackInfoRunnable(Audio570443 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
