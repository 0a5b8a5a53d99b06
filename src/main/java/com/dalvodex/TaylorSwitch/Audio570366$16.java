package com.dalvodex.TaylorSwitch;

/**
 * Sends received stream info, with its item, to the owner.
 */
final class Audio570366$16 implements LiveMetadataTask.DownloadListener {
    final Audio570366 owner;
    final AudioItem item;

    Audio570366$16(Audio570366 audio570366, AudioItem audioItem) {
        this.owner = audio570366;
        this.item = audioItem;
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
