/*
 * Routes the outcome of a track request for one AudioItem back to Audioplayer_Main: a result goes
 * to onTrackLoaded, while an error can only record its message.
 */
package com.galdalia.ramezgalal;

final class AudioItemTrackCallback implements TrackRequest.TrackCallback {
    final Audioplayer_Main outer;
    final AudioItem item;

    AudioItemTrackCallback(Audioplayer_Main outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        outer.onTrackLoaded(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message; any other code is ignored.
        if ((code == -3) || (code == -1))
            outer.lastErrorMessage = message;
    }
}
