/*
 * Passes a lookup result, together with the audio item it was created for, to the player's
 * receiveTrack.
 */
package com.galdalia.ramezgalal;

final class TrackLoadListener implements TrackLookup.TrackCallback {
    final AudioItem audioItem;
    final Audioplayer_1589066832_74cc97c87b outer;

    TrackLoadListener(final Audioplayer_1589066832_74cc97c87b _pa,
                      final AudioItem audioItem) {
        this.outer = _pa;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(final TrackResult result) {
        this.outer.receiveTrack(this.audioItem, result);
    }

    @Override
    public final void onError(final String message, final int statusCode) {
        // only these error codes keep the message
        if ( (statusCode == -3) ||
             (statusCode == -1) ) {
            // Any other status code is ignored and leaves lastErrorMessage unchanged.
            this.outer.lastErrorMessage = message;
        }
    }
}
