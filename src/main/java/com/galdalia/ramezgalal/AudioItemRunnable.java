/*
 * Fills the outer screen's track-info fields from one audio item, keeping its title and path and
 * clearing artist, album, genre and comment. It cancels the info timeout, swaps dialog 3 for
 * dialog 2 and marks the info loaded.
 */
package com.galdalia.ramezgalal;

final class AudioItemRunnable implements Runnable {
    final Audioplayer_Main outer;
    final AudioItem item;

    AudioItemRunnable(Audioplayer_Main outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelInfoTimeout();
        outer.resetInfoDialog();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.updateInfoFields();
        outer.infoLoaded = true;
        outer.showDialog(2);
    }
}
