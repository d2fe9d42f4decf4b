/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.galdalia.ramezgalal;

import android.widget.Toast;

final class Audioplayer_1589065831_a342965a9a$19 implements Runnable {

	final Audioplayer_1589065831_a342965a9a this$0;

	Audioplayer_1589065831_a342965a9a$19(Audioplayer_1589065831_a342965a9a this$0) {
		this.this$0 = this$0;
	}
	
	@Override public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
