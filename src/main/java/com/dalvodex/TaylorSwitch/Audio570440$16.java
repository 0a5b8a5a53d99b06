package com.dalvodex.TaylorSwitch;

/** Receives the stream info fetched for an item. */
final class Audio570440$16 implements LiveMetadataTask.DownloadListener
{
	private final Audio570440 owner;
	final AudioItem item;

	Audio570440$16(final Audio570440 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo info)
	{
		Audio570440.access$3300(this.owner, item, info);
	}

	@Override
	public final void onResult(String result, int errorCode)
	{ 
		// Only error codes -3 and -1 keep the returned text in lastBadHtml; other codes leave it
		// unchanged.
		if (errorCode == -3 || errorCode == -1)
		{
			this.owner.lastBadHtml = result;
		}
	}
}
