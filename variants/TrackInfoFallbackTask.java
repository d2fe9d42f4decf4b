/*
 * Fills the player's track fields with only the audio item's title and source, and all other
 * fields empty. It then marks the track info ready and swaps dialog 3 for dialog 2, ending in the
 * same state as TrackInfoCallback given null metadata.
 */
package com.galdalia.ramezgalal;

final class TrackInfoFallbackTask implements Runnable {
    final Audioplayer_1589066832_74cc97c87b outer;
    final AudioItem audioItem;

    TrackInfoFallbackTask(final Audioplayer_1589066832_74cc97c87b _pa,
                            final AudioItem audioItem) {
        this.outer = _pa;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopWaiting();
        this.outer.restartAnimation();

        this.outer.trackTitle = this.audioItem.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackSummary = "";
        this.outer.trackComment = "";
        this.outer.trackSource = this.audioItem.source;
        this.outer.addTrackInfo();
        this.outer.trackInfoReady = true;
        this.outer.showDialog(2);
    }
}
