/*
 * A Runnable that removes one of the owner's dialogs and shows a long toast with the string
 * resource unable_to_get_track_info.
 */
package com.galdalia.ramezgalal;

import android.widget.Toast;

final class Audioplayer_1589066075_9555cf8173$19 implements Runnable
{

    Audioplayer_1589066075_9555cf8173$19(final Audioplayer_1589066075_9555cf8173 owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1589066075_9555cf8173 owner;
}
