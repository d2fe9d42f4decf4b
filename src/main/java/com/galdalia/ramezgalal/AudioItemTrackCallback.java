package com.galdalia.ramezgalal;

/**
 * Sends a track request's result to the activity together with the item it was made for.
 */
final class AudioItemTrackCallback implements TrackRequest.TrackCallback {
    final Audioplayer_Main outer;
    final AudioItem item;

    AudioItemTrackCallback(Audioplayer_Main paramAudioplayer, AudioItem paramAudioItem) {
        outer = paramAudioplayer;
        item = paramAudioItem;
    }

    @Override
    public final void onResult(TrackResult paramTrackResult) {
        outer.onTrackLoaded(item, paramTrackResult);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only codes -3 and -1 are kept as the last error message; every other code is ignored.
        if ((paramInt == -3) || (paramInt == -1))
            outer.lastErrorMessage = paramString;
    }
}
