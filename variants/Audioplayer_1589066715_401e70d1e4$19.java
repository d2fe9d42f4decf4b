/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string; only the
 * activity reference is needed for that.
 */
package com.galdalia.ramezgalal;

import android.widget.Toast;

final class Audioplayer_1589066715_401e70d1e4$19 implements Runnable
{
	final Audioplayer_1589066715_401e70d1e4 activity;
	
	Audioplayer_1589066715_401e70d1e4$19(Audioplayer_1589066715_401e70d1e4 audioplayer)
	{
		activity = audioplayer;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
