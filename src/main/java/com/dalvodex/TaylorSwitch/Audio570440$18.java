package com.dalvodex.TaylorSwitch;

/** Shows the track info dialog for an item without fetched metadata. */
final class Audio570440$18 implements Runnable
{
	private final Audio570440 owner;
	final AudioItem item;

	Audio570440$18(final Audio570440 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog.
		owner.removeDialog(3);
		Audio570440.access$5300(owner);
		// Here access$5500 runs before the fields are filled, unlike the metadata path.
		Audio570440.access$5500(owner);
		owner.trackInfoTitle = item.title;
		// Without metadata, every field except title and description is blank.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio570440.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
