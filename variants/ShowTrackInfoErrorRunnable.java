/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.galdalia.ramezgalal;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
	private final Audioplayer_Main owner;

	ShowTrackInfoErrorRunnable(Audioplayer_Main owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

}
