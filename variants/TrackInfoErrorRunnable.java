package com.galdalia.ramezgalal;

import android.widget.Toast;

/**
 * Error path of the track info fetch: clears dialog 3 and reports failure in a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_Activity activity;

    TrackInfoErrorRunnable(final Audioplayer_Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Remove the progress dialog and report that no track info could be fetched
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
