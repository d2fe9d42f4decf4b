/*
 * Handles the metadata result for one AudioItem on the outer Audioplayer_Main: it drops dialog 3,
 * cancels the info timeout, fills the info fields and opens dialog 2.
 */
package com.galdalia.ramezgalal;

final class AudioItemMetadataCallback implements MetadataCallback {
    final Audioplayer_Main outer;
    final AudioItem item;

    AudioItemMetadataCallback(Audioplayer_Main outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.cancelInfoTimeout();
        outer.infoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and genre blank; the title
        // and path always come from the item.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.updateInfoFields();
        outer.infoLoaded = true;
        outer.resetInfoDialog();
        outer.showDialog(2);
    }
}
