/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.galdalia.ramezgalal;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1589066832_74cc97c87b outer;

    TrackInfoErrorTask(final Audioplayer_1589066832_74cc97c87b _pa) {
        this.outer = _pa;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
