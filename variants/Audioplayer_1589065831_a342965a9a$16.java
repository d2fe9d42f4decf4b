/*
 * Callback handed to TrackResolver for one AudioItem: a resolved track goes with that item to the
 * outer class through access$3300.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589065831_a342965a9a$16 implements TrackResolver.TrackCallback {

	final Audioplayer_1589065831_a342965a9a this$0;
	final AudioItem item;
	
	Audioplayer_1589065831_a342965a9a$16(Audioplayer_1589065831_a342965a9a this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override public final void onTrackResolved(TrackResult trackResult) {
			Audioplayer_1589065831_a342965a9a.access$3300(this.this$0, item, trackResult);
	}
			
	@Override public final void onTrackError(String message, int errorCode) {
		// Only error codes -3 and -1 store the message; any other code is ignored.
		if (errorCode == -3 || errorCode == -1) this$0.trackErrorMessage = message;
	}
}
