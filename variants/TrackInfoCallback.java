/*
 * Fills the player's track fields when metadata arrives, using the audio item's title and source
 * with the metadata's artist, album and summary, then closes dialog 3 and opens dialog 2.
 */
package com.galdalia.ramezgalal;

final class TrackInfoCallback implements MetadataCallback {
    final Audioplayer_1589066832_74cc97c87b outer;
    final AudioItem audioItem;

    TrackInfoCallback(final Audioplayer_1589066832_74cc97c87b _pa,
                      final AudioItem audioItem) {
        this.outer = _pa;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(final TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.stopWaiting();
        outer.trackTitle = this.audioItem.title;
        // A null result still counts as ready: the three fields become empty strings and dialog 2
        // is shown anyway.
        if (trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackSummary = trackInfo.summary;
        }
        else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackSummary = "";
        }
        outer.trackComment = "";
        outer.trackSource = this.audioItem.source;
        outer.addTrackInfo();
        outer.trackInfoReady = true;
        outer.restartAnimation();
        outer.showDialog(2);
    }
}
