/*
 * Bridges a LiveMetadataTask to an Audio570440 owner for one item. Each result is handed to
 * owner.showTrackInfo with that item, and fetch failures record the stream URL in
 * owner.lastBadHtml.
 */
package com.dalvodex.TaylorSwitch;

/** Receives the stream info fetched for an item. */
final class LiveTrackInfoCallback implements LiveMetadataTask.DownloadListener
{
	private final Audio570440 owner;
	final AudioItem item;

	LiveTrackInfoCallback(final Audio570440 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		// Called for every result, including StreamInfo.empty() after a failure, so the owner also
		// sees empty info for failed fetches.
		this.owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorCode)
	{ 
		// Only error codes -3 and -1 keep the stream URL in lastBadHtml; other codes leave it
		// unchanged.
		if (errorCode == LiveMetadataTask.ERROR_NOT_STATUS_PAGE || errorCode == LiveMetadataTask.ERROR_UNREACHABLE)
		{
			this.owner.lastBadHtml = url;
		}
	}
}
