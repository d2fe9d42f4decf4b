/*
 * Fills the activity's info fields from a metadata result for one AudioItem, then removes dialog 3
 * and shows dialog 2. Title and path come from the item; artist, album and genre come from
 * trackinfo, or become empty strings when it is null, and the comment is cleared in both cases.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589066715_401e70d1e4$17 implements MetadataCallback
{
	final Audioplayer_1589066715_401e70d1e4 activity;
	final AudioItem item;
	
	Audioplayer_1589066715_401e70d1e4$17(Audioplayer_1589066715_401e70d1e4 audioplayer, AudioItem audioitem)
	{
		activity = audioplayer;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audioplayer_1589066715_401e70d1e4.access$5300(activity);
		activity.infoTitle = item.title;
		if (trackinfo != null)
		{
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoGenre = trackinfo.genre;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoPath = item.path;
		Audioplayer_1589066715_401e70d1e4.access$5100(activity);
		activity.infoRequested = true;
		Audioplayer_1589066715_401e70d1e4.access$5500(activity);
		activity.showDialog(2);
	}
}
