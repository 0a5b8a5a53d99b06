/*
 * Fills the owner's track info fields from the captured item alone, leaving every tag field blank,
 * then opens the track info dialog. It has to run on the main thread, since it removes and shows
 * dialogs.
 */
package com.dalvodex.TaylorSwitch;

/** Shows the track info dialog for an item without fetched metadata. */
final class TrackInfoAssetFailedRunnable implements Runnable
{
	private final Audio570440 owner;
	final AudioItem item;

	TrackInfoAssetFailedRunnable(final Audio570440 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is the progress dialog, dialog 2 the track info dialog.
		owner.removeDialog(3);
		// Clearing first drops any fields left from an earlier dialog before they are set again.
		owner.clearTrackInfo();
		// Here hideLoadingIndicator runs before the fields are filled, unlike the metadata path.
		owner.hideLoadingIndicator();
		owner.trackInfoTitle = item.title;
		// Without metadata, every field except title and description is blank.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The text is rebuilt after all fields are set, and the flag is set before the dialog
		// opens.
		owner.updateTrackInfoText();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
