package com.galdalia.ramezgalal;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying no track info could be obtained.
 */
final class ErrorToastRunnable implements Runnable {
    final Audioplayer_Main outer;

    ErrorToastRunnable(Audioplayer_Main paramAudioplayer) {
        outer = paramAudioplayer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
