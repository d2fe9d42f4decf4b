/*
 * Fills the owner's info fields from the AudioItem and, when the track is present, its artist,
 * album and genre, then removes dialog 3 and shows dialog 2, with the owner's access$5300,
 * access$5100 and access$5500 helpers run in between.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589065064_feb443c5a8$17 implements TrackInfoListener
{
	final Audioplayer_1589065064_feb443c5a8 owner;

	final AudioItem item;

	Audioplayer_1589065064_feb443c5a8$17(final Audioplayer_1589065064_feb443c5a8 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo track)
	{
		owner.removeDialog(3);
		com.galdalia.ramezgalal.Audioplayer_1589065064_feb443c5a8.access$5300(owner);
		owner.infoTitle = item.title;
		// A null track leaves artist, album and genre as empty strings rather than null.
		if (track != null)
		{
			owner.infoArtist = track.artist;
			owner.infoAlbum = track.album;
			owner.infoGenre = track.genre;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		com.galdalia.ramezgalal.Audioplayer_1589065064_feb443c5a8.access$5100(owner);
		owner.infoDialogRequested = true;
		com.galdalia.ramezgalal.Audioplayer_1589065064_feb443c5a8.access$5500(owner);
		owner.showDialog(2);
	}
}
