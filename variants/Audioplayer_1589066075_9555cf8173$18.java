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
        // As in the listener, the display is refreshed only after the fields are set and infoReady
        // is true.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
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
