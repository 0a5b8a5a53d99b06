/*
 * Ties a live-stream metadata task to one item of Audio570359: received stream info goes to
 * onTrackInfoLoaded together with that item, and the error filter decides whether the URL is
 * marked in lastBadHtml.
 */
package com.dalvodex.TaylorSwitch;

/**
 * Records the stream's URL only for ERROR_NOT_STATUS_PAGE and ERROR_UNREACHABLE; other failures
 * are ignored.
 */
final class Audio570359_TrackDownloadListener implements LiveMetadataTask.DownloadListener
{
	final Audio570359	audio;
	final AudioItem		item;

	Audio570359_TrackDownloadListener(Audio570359 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		// The item captured at construction is passed on, so the info is matched to the track that
		// was asked about.
		this.audio.onTrackInfoLoaded(this.item, streamInfo);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		if (errorCode != LiveMetadataTask.ERROR_NOT_STATUS_PAGE && errorCode != LiveMetadataTask.ERROR_UNREACHABLE)
			return;
		this.audio.lastBadHtml = url;
	}
}
