/*
 * Metadata callback that closes dialog 3, fills the outer object's info fields for the captured
 * item, then sets showingTrackInfo and shows dialog 2.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589065518_c5e2698e29$17 implements MetadataCallback {
    final Audioplayer_1589065518_c5e2698e29 outer;
    final AudioItem item;

    Audioplayer_1589065518_c5e2698e29$17(Audioplayer_1589065518_c5e2698e29 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo info) {
        outer.removeDialog(3);
        Audioplayer_1589065518_c5e2698e29.access$5300(outer);
        outer.infoTitle = item.title;
        if(info != null) {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        }
        else {
            // Without metadata, artist, album and year are blanked rather than left over from a
            // previous track.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }

        // The comment is cleared in both cases; title and file name always come from the item,
        // never from the metadata.
        outer.infoComment = "";
        outer.infoFile = item.fileName;
        Audioplayer_1589065518_c5e2698e29.access$5100(outer);
        outer.showingTrackInfo = true;
        Audioplayer_1589065518_c5e2698e29.access$5500(outer);
        outer.showDialog(2);
    }
}
