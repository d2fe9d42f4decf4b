/*
 * Fills the owner's info fields from the AudioItem alone, with artist, album, genre and comment
 * empty, then removes dialog 3 and shows dialog 2.
 */
package com.galdalia.ramezgalal;

//header，覆盖“运行”方法
final class Audioplayer_1589065064_feb443c5a8$18 implements Runnable
{
	final Audioplayer_1589065064_feb443c5a8 owner;

	final AudioItem item;

	Audioplayer_1589065064_feb443c5a8$18(final Audioplayer_1589065064_feb443c5a8 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		com.galdalia.ramezgalal.Audioplayer_1589065064_feb443c5a8.access$5300(owner);
		// Unlike the track-info listener, access$5500 runs here before the fields are filled.
		com.galdalia.ramezgalal.Audioplayer_1589065064_feb443c5a8.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		com.galdalia.ramezgalal.Audioplayer_1589065064_feb443c5a8.access$5100(owner);
		owner.infoDialogRequested = true;
		owner.showDialog(2);
	}
}
