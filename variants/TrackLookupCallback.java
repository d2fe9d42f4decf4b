/*
 * Passes lookup results with the audio item to Audioplayer_Main.handleTrackResult. An error only
 * records its message, and only for codes -3 and -1.
 */
package com.galdalia.ramezgalal;

final class TrackLookupCallback implements TrackLookup.TrackCallback {
	private final Audioplayer_Main owner;
	private final AudioItem item;

	TrackLookupCallback(Audioplayer_Main owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult info) {
		Audioplayer_Main.handleTrackResult(owner, item,
				info);
	}

	@Override
	public final void onError(String msg, int errCode) {
		if (errCode == -3
				|| errCode == -1) {
			owner.trackErrorMessage = msg;
		}
	}

}
