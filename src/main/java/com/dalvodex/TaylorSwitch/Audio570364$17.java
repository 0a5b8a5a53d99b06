package com.dalvodex.TaylorSwitch;

final class Audio570364$17 implements MetadataListener {
    final Audio570364 owner;
    final AudioItem item;

    Audio570364$17(Audio570364 audio570364, AudioItem audioItem) {
        this.owner = audio570364;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.infoItemName = this.item.name;
        // A null result still opens the info dialog, with empty artist, title and album instead of
        // null fields.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoTitle = trackInfo.title;
            this.owner.infoAlbum = trackInfo.album;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoTitle = "";
            this.owner.infoAlbum = "";
        }
        this.owner.infoExtra = "";
        this.owner.infoItemDescription = this.item.description;
        // The text is rebuilt from these fields before showingTrackInfo is set and dialog 2 is
        // shown.
        this.owner.updateTrackInfoText();
        this.owner.showingTrackInfo = true;
        this.owner.hideLoadingIndicator();
        this.owner.showDialog(2);
    }
}
