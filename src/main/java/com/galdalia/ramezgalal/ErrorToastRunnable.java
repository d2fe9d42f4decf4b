/*
 * Removes dialog 3 from the outer screen and shows a long toast saying track info could not be
 * fetched.
 */
package com.galdalia.ramezgalal;

import android.widget.Toast;

final class ErrorToastRunnable implements Runnable {
    final Audioplayer_Main outer;

    ErrorToastRunnable(Audioplayer_Main outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
