/*
 * Callback that passes a resolved track, together with the item captured at construction, to
 * access$3300 on the outer object, and on error may record the message in lastErrorMessage.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589065518_c5e2698e29$16 implements TrackResolver.TrackCallback {
    final Audioplayer_1589065518_c5e2698e29 outer;
    final AudioItem item;

    Audioplayer_1589065518_c5e2698e29$16(Audioplayer_1589065518_c5e2698e29 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackResult(TrackResult result) {
        Audioplayer_1589065518_c5e2698e29.access$3300(outer, item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only these error codes keep their message.
        if(errorCode == -3 || errorCode == -1) {
            outer.lastErrorMessage = message;
        }
    }
}
