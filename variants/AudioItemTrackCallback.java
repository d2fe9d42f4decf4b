/*
 * Passes a track request's outcome for one AudioItem back to Audioplayer_Activity: a result goes
 * through access$3300 with the item, and an error can only set errorTitle.
 */
package com.galdalia.ramezgalal;

final class AudioItemTrackCallback implements TrackRequest.TrackCallback {
    final AudioItem item;
    final Audioplayer_Activity activity;

    AudioItemTrackCallback(final Audioplayer_Activity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackResult result) {
        Audioplayer_Activity.access$3300(activity, item, result);
    }

    @Override
    public final void onError(final String title, final int code) {
        // Codes -3 and -1 both store the title; any other code falls through the switch with no
        // effect.
        switch (code) {
            case -3:
            case -1:
                activity.errorTitle = title;
                break;
        }
    }
}
