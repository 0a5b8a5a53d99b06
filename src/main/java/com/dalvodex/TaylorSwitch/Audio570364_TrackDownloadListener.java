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
        this.owner.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 keep the text in lastBadHtml; every other code is dropped without
        // effect.
        switch (i) {
            case -3:
            case -1:
                this.owner.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
