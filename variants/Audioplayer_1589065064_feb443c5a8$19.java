/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.galdalia.ramezgalal;

import android.widget.Toast;

//header，覆盖“运行”方法
final class Audioplayer_1589065064_feb443c5a8$19 implements Runnable
{
	final Audioplayer_1589065064_feb443c5a8 owner;

	Audioplayer_1589065064_feb443c5a8$19(final Audioplayer_1589065064_feb443c5a8 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
