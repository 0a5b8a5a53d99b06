/*
 * Runs when MetadataTask delivers its result and fills the owner's track info fields from the item
 * and the tags, then opens the dialog. It keeps the item from the moment the fetch started, so the
 * dialog shows that item even if another track is current by then.
 */
package com.dalvodex.TaylorSwitch;

/** Shows the track info dialog once the metadata of an item has been fetched. */
final class TagTrackInfoCallback implements MetadataListener
{
	private final Audio570440 owner;
	final AudioItem item;

	TagTrackInfoCallback(final Audio570440 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo result)
	{
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog.
		owner.removeDialog(3);
		// Cleared first, so that no field from an earlier dialog is left over; every field is set
		// again below.
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (result != null) {
			// Tags that the file lacked are null in TrackInfo and are passed on as null, not
			// blank.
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
		// The text is rebuilt only after all fields are set; the flag and the loading indicator
		// change before the dialog opens.
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.hideLoadingIndicator();
		owner.showDialog(2);
	}
}
