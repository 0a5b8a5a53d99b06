package com.dalvodex.TaylorSwitch;

/**
 * Shows the item's own name and description with empty track fields, the same end state as a null
 * metadata result.
 */
final class Audio570366$18 implements Runnable {
    final Audio570366 owner;
    final AudioItem item;

    Audio570366$18(Audio570366 audio570366, AudioItem audioItem) {
        this.owner = audio570366;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.hideLoadingIndicator();
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoYear = "";
        this.owner.infoAlbum = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        this.owner.updateTrackInfoText();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
