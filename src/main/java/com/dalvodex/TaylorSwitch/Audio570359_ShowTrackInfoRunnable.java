/*
 * Ends an Audio570359 track-info lookup without metadata: it removes the progress dialog, resets
 * the lookup state, writes the item's own title and description, and opens the info dialog.
 * Artist, album, year and stream fields are set to empty strings, so values from an earlier track
 * are not shown.
 */
package com.dalvodex.TaylorSwitch;

final class Audio570359_ShowTrackInfoRunnable implements Runnable
{
	final Audio570359	audio;
	final AudioItem		item;

	Audio570359_ShowTrackInfoRunnable(Audio570359 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Fallback path: the info shows only the item's title and description.
	 */
	@Override
	public final void run()
	{
		this.audio.removeDialog(Audio570359.DIALOG_PROGRESS);
		this.audio.clearTrackInfo();
		this.audio.hideLoadingIndicator();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfoText();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio570359.DIALOG_TRACK_INFO);
	}
}
