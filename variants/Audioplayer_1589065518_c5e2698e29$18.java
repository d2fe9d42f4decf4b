/*
 * Runnable that shows dialog 2 for the captured item with only title and file name filled in and
 * every other info field blank.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589065518_c5e2698e29$18 implements Runnable {
    final Audioplayer_1589065518_c5e2698e29 outer;
    final AudioItem item;

    Audioplayer_1589065518_c5e2698e29$18(Audioplayer_1589065518_c5e2698e29 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audioplayer_1589065518_c5e2698e29.access$5300(outer);
        Audioplayer_1589065518_c5e2698e29.access$5500(outer);
        outer.infoTitle = item.title;
        // Clearing these keeps values from an earlier track out of the dialog.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoFile = item.fileName;
        Audioplayer_1589065518_c5e2698e29.access$5100(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
