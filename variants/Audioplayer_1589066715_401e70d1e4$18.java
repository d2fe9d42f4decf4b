/*
 * Fills the activity's info fields for one AudioItem without any metadata: title and path come
 * from the item and every other info text is empty, then dialog 2 is shown after dialog 3 is
 * removed. Unlike the metadata callback, access$5500 runs before the fields are set rather than
 * after.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589066715_401e70d1e4$18 implements Runnable
{
	final Audioplayer_1589066715_401e70d1e4 activity;
	final AudioItem item;
	
	Audioplayer_1589066715_401e70d1e4$18(Audioplayer_1589066715_401e70d1e4 audioplayer, AudioItem audioitem)
	{
		activity = audioplayer;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audioplayer_1589066715_401e70d1e4.access$5300(activity);
		Audioplayer_1589066715_401e70d1e4.access$5500(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoPath = item.path;
		Audioplayer_1589066715_401e70d1e4.access$5100(activity);
		activity.infoRequested = true;
		activity.showDialog(2);
	}
}
