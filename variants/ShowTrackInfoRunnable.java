/*
 * Opens the track info dialog for one AudioItem using only the item: dialog 3 is removed, the
 * title and url come from the item, the other info fields are blanked and dialog 2 is shown.
 */
package com.galdalia.ramezgalal;

final class ShowTrackInfoRunnable implements Runnable {
    final Audioplayer_Activity activity;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audioplayer_Activity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Display the track info without metadata
        activity.removeDialog(3);
        // access$5500 runs here before the fields are set, whereas the metadata callback calls it
        // after access$5100.
        Audioplayer_Activity.access$5300(activity);
        Audioplayer_Activity.access$5500(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audioplayer_Activity.access$5100(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
