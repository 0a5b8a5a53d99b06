package com.dalvodex.TaylorSwitch;

/** Shows the track info dialog once the metadata of an item has been fetched. */
final class Audio570440$17 implements MetadataListener
{
	private final Audio570440 owner;
	final AudioItem item;

	Audio570440$17(final Audio570440 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result)
	{
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog.
		owner.removeDialog(3);
		Audio570440.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared on this path, even when metadata was found.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio570440.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio570440.access$5500(owner);
		owner.showDialog(2);
	}
}
