/*
 * Created for each lookup, it ties one item of Audio570364 to a live-metadata task. Received
 * stream info is forwarded with that item to showTrackInfo; error codes are filtered so that only
 * two kinds mark the URL.
 */
package com.dalvodex.TaylorSwitch;

/**
 * Sends received stream info, with its item, to the owner.
 */
final class Audio570364_TrackDownloadListener implements LiveMetadataTask.DownloadListener {
    final Audio570364 owner;
    final AudioItem item;

    Audio570364_TrackDownloadListener(Audio570364 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        // showTrackInfo receives the item captured when this listener was built, not whichever
        // item the activity holds now.
        this.owner.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only a page that is no status page and an unreachable one keep the URL in lastBadHtml;
        // every other code is dropped without effect.
        switch (code) {
            case LiveMetadataTask.ERROR_NOT_STATUS_PAGE:
            case LiveMetadataTask.ERROR_UNREACHABLE:
                this.owner.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
