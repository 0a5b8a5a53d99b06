/*
 * Receives a TrackInfo and copies its artist, album and year into the owner's track-info fields,
 * taking title and description from the audio item and leaving shoutcast blank. It then refreshes
 * the owner's text, marks the info as showing, hides the loading indicator and replaces dialog 3
 * with dialog 2.
 */
package com.dalvodex.TaylorSwitch;

final class TrackMetadataListener implements MetadataListener
{
	final Audio570443 owner;
	final AudioItem item;
	
	TrackMetadataListener(Audio570443 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public void onTrackInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.trackInfoTitle = this.item.title;
		// A null TrackInfo leaves artist, album and year blank, so the dialog shows only the
		// item's own title and description.
		if( info == null ) {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		} else {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		// The owner's fields are set before showDialog(2), so the dialog shows the new values.
		this.owner.updateTrackInfoText();
		this.owner.showingTrackInfo = true;
		this.owner.hideLoadingIndicator();
		this.owner.showDialog(2);
	}
}
