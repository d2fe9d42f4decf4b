/*
 * Fills the owner's track fields when track info arrives. Title and duration always come from the
 * item, while artist, album and genre come from info, or become empty strings when info is null.
 * infoReady is set only after every field is filled and before refreshDisplay runs.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589066075_9555cf8173$17 implements TrackInfoListener
{

    Audioplayer_1589066075_9555cf8173$17(final Audioplayer_1589066075_9555cf8173 owner, final AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info)
    {
        // One dialog is removed at the start and another is shown at the end, after the display is
        // refreshed.
        owner.removeDialog(3);

        owner.clearTrackInfo();
        owner.trackTitle = item.title;
        if (info != null)
        {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackGenre = info.genre;
        }
        else
        {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackDuration = item.duration;
        owner.updateTrackView();
        owner.infoReady = true;
        owner.refreshDisplay();
        owner.showDialog(2);
    }

    final Audioplayer_1589066075_9555cf8173 owner;
    final AudioItem item;
}
