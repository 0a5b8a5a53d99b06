package com.dalvodex.TaylorSwitch;

final class Audio570359$17 implements MetadataListener
{
	final Audio570359	audio;
	final AudioItem		item;

	Audio570359$17(Audio570359 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackInfo trackInfo)
	{
		// With null metadata, artist, album and year are set to empty so old values don't remain.
		this.audio.removeDialog(3);
		this.audio.resetTrackInfo();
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
		// The views are updated first and then cleared before dialog 2 is shown; keep this order.
		this.audio.updateTrackInfoViews();
		this.audio.showingTrackInfo = true;
		this.audio.clearTrackInfoViews();
		this.audio.showDialog(2);
	}
}
