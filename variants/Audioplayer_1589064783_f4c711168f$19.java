/*
 * Removes dialog 3 and shows a toast that says the track info could not be loaded.
 */
package com.galdalia.ramezgalal;

import android.widget.Toast;

final class Audioplayer_1589064783_f4c711168f$19 implements Runnable {
	final Audioplayer_1589064783_f4c711168f this$0;

	Audioplayer_1589064783_f4c711168f$19( Audioplayer_1589064783_f4c711168f activity)
	{
		this.this$0 = activity;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
