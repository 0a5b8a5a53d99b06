package com.dalvodex.TaylorSwitch;

final class TrackDownloadListener implements LiveMetadataTask.DownloadListener
{
	final Audio570443 owner;
	final AudioItem item;
	
	TrackDownloadListener(Audio570443 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onStreamInfo(StreamInfo info) {
		this.owner.showTrackInfo(this.item, info);
	}
	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 store the URL, as owner.lastBadHtml. All other codes are
		// ignored.
		if( (code == LiveMetadataTask.ERROR_NOT_STATUS_PAGE) || (code == LiveMetadataTask.ERROR_UNREACHABLE) )
			this.owner.lastBadHtml = url;
	}
}
