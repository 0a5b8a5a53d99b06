package com.dalvodex.TaylorSwitch;

/** Receives the tags that AssetInfoTask or MetadataTask read. */
public interface MetadataListener
{
	/** On the main thread; info is null when the track has no tags or could not be read. */
	void onTrackInfo(TrackInfo info);
}
