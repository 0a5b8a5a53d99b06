/*
 * Moves the owner screen from its progress dialog, id 3, to its info dialog, id 2, using only the
 * item given at construction. The owner's info fields are set first, the text is rebuilt from
 * them, and only then is the dialog opened.
 */
package com.dalvodex.TaylorSwitch;

/**
 * Shows the item's own name and description with empty track fields, the same end state as a null
 * metadata result.
 */
final class Audio570366_ShowTrackInfoRunnable implements Runnable {
    final Audio570366 owner;
    final AudioItem item;

    Audio570366_ShowTrackInfoRunnable(Audio570366 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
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
