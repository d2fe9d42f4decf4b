/*
 * Runnable that closes dialog 3 and tells the user, in a toast, that track info could not be
 * obtained.
 */
package com.galdalia.ramezgalal;

import android.widget.Toast;

final class Audioplayer_1589065518_c5e2698e29$19 implements Runnable {
    final Audioplayer_1589065518_c5e2698e29 outer;

    Audioplayer_1589065518_c5e2698e29$19(Audioplayer_1589065518_c5e2698e29 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

}
