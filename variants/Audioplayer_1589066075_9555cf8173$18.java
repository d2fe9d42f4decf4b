package com.galdalia.ramezgalal;

final class Audioplayer_1589066075_9555cf8173$18 implements Runnable
{

    Audioplayer_1589066075_9555cf8173$18(final Audioplayer_1589066075_9555cf8173 owner, final AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Unlike the listener, this clears and refreshes the display before setting the fields, so
        // the refresh shows the cleared values.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.refreshDisplay();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDuration = item.duration;
        owner.updateTrackView();
        owner.infoReady = true;
        owner.showDialog(2);
    }

    final Audioplayer_1589066075_9555cf8173 owner;
    final AudioItem item;
}
