/*
 * Failure path for an Audio570364 lookup; no info field or flag changes, so info dialog 2 does not
 * open.
 */
package com.dalvodex.TaylorSwitch;

import android.widget.Toast;

final class Audio570364_UnableToGetTrackInfoRunnable implements Runnable {
    final Audio570364 owner;

    Audio570364_UnableToGetTrackInfoRunnable(Audio570364 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Closes dialog 3, then reports the failure in a long toast.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
