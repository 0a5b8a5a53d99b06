/*
 * A Runnable bound to one Audio570440 screen that, when run, drops that screen's progress dialog
 * and shows a long toast saying the track info could not be had.
 */
package com.dalvodex.TaylorSwitch;

import android.widget.Toast;

/** Tells the user that the track info could not be fetched. */
final class TrackInfoNoItemRunnable implements Runnable
{
	private final Audio570440 owner;
	TrackInfoNoItemRunnable(final Audio570440 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is the progress dialog.
		owner.removeDialog(3);
		// Only the progress dialog is removed; no track info dialog opens.
		Toast.makeText(owner, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
