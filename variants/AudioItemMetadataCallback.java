/*
 * Fills the activity's track info fields from one AudioItem and the TrackInfo that arrives for it,
 * then replaces dialog 3 with dialog 2. The access$5300, access$5100 and access$5500 calls run in
 * a fixed order around the field updates.
 */
package com.galdalia.ramezgalal;

final class AudioItemMetadataCallback implements MetadataCallback {
    final AudioItem item;
    final Audioplayer_Activity activity;

    AudioItemMetadataCallback(final Audioplayer_Activity activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Track info received, so display to user
        activity.removeDialog(3);
        Audioplayer_Activity.access$5300(activity);
        activity.infoTitle = item.title;
        // With a null TrackInfo, artist, album and genre become empty strings, so the dialog still
        // opens with only the title and url.
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoGenre = trackInfo.genre;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoUrl = item.url;
        Audioplayer_Activity.access$5100(activity);
        // trackInfoShown is set after access$5100 and before access$5500 and showDialog(2).
        activity.trackInfoShown = true;
        Audioplayer_Activity.access$5500(activity);
        activity.showDialog(2);
    }
}
