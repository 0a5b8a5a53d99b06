/*
 * Fills the owner's track-info fields from the audio item alone, with artist, album, year and
 * shoutcast blank, then refreshes the text, sets showingTrackInfo and swaps dialog 3 for dialog 2.
 */
package com.dalvodex.TaylorSwitch;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio570443 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Audio570443 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.hideLoadingIndicator();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoText();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
