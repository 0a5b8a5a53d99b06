/*
 * Takes parsed tags for one item and shows them in Audio570359's info dialog after removing the
 * progress dialog. Title and description always come from the stored item; only artist, album and
 * year come from the tags, and the stream field is always cleared, so this path never shows
 * listener or bitrate details.
 */
package com.dalvodex.TaylorSwitch;

final class Audio570359_TrackMetadataListener implements MetadataListener
{
	final Audio570359	audio;
	final AudioItem		item;

	Audio570359_TrackMetadataListener(Audio570359 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// With null metadata, artist, album and year are set to empty so old values don't remain.
		this.audio.removeDialog(Audio570359.DIALOG_PROGRESS);
		this.audio.clearTrackInfo();
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// The dialog shows the new info from its top.
		this.audio.updateTrackInfoText();
		this.audio.showingTrackInfo = true;
		this.audio.hideLoadingIndicator();
		this.audio.showDialog(Audio570359.DIALOG_TRACK_INFO);
	}
}
