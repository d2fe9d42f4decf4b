/*
 * Metadata callback for one audio item: it removes dialog 3 and fills the activity's info fields.
 * Title and location come from the item, and artist, album and genre come from the metadata, or
 * are empty strings when it is null. It then marks the track info as loaded and shows dialog 2.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589064783_f4c711168f$17 implements MetadataCallback {
	final Audioplayer_1589064783_f4c711168f this$0;
	final AudioItem      val$item;

	Audioplayer_1589064783_f4c711168f$17(Audioplayer_1589064783_f4c711168f activity, AudioItem item)
	{
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void onMetadata(TrackInfo info)
	{
		this.this$0.removeDialog(3);
		Audioplayer_1589064783_f4c711168f.access$5300(this.this$0);
		this.this$0.infoTitle = this.val$item.title;
		// A null result still shows the dialog, with only the title and location filled in.
		if (info != null)
		{
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoGenre = info.genre;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";

		}
		this$0.infoComment = "";
		this$0.infoLocation = this.val$item.location;
		Audioplayer_1589064783_f4c711168f.access$5100(this.this$0);
		this$0.trackInfoLoaded = true;
		Audioplayer_1589064783_f4c711168f.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
