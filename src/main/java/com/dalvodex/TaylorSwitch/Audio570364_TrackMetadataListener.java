/*
 * Tag-lookup callback for one item of Audio570364: it closes progress dialog 3, resets the lookup
 * state, copies the tags into the info fields and opens info dialog 2. Title and description
 * always come from the stored item; only artist, year and album come from trackInfo, and the
 * stream text is always blank.
 */
package com.dalvodex.TaylorSwitch;

final class Audio570364_TrackMetadataListener implements MetadataListener {
    final Audio570364 owner;
    final AudioItem item;

    Audio570364_TrackMetadataListener(Audio570364 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.infoTitle = this.item.title;
        // A null result still opens the info dialog, with empty artist, year and album instead of
        // null fields.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoYear = trackInfo.year;
            this.owner.infoAlbum = trackInfo.album;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoYear = "";
            this.owner.infoAlbum = "";
        }
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        // The text is rebuilt from these fields before showingTrackInfo is set and dialog 2 is
        // shown.
        this.owner.updateTrackInfoText();
        this.owner.showingTrackInfo = true;
        // The loading indicator is hidden only once the flag is set, just before dialog 2 opens.
        this.owner.hideLoadingIndicator();
        this.owner.showDialog(2);
    }
}
