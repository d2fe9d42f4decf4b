/*
 * Fallback that fills the activity's track info without metadata: it removes dialog 3, takes the
 * title and location from the item, blanks the other fields, sets trackInfoLoaded and shows dialog
 * 2, calling access$5500 before the fields are set rather than after.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589064783_f4c711168f$18 implements Runnable {
	final Audioplayer_1589064783_f4c711168f this$0;
	final AudioItem      val$item;

	Audioplayer_1589064783_f4c711168f$18(Audioplayer_1589064783_f4c711168f activity, AudioItem item)
	{
		this.this$0 = activity;
		this.val$item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audioplayer_1589064783_f4c711168f.access$5300(this.this$0);
		Audioplayer_1589064783_f4c711168f.access$5500(this.this$0);
		this$0.infoTitle = this.val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoLocation = this.val$item.location;
		Audioplayer_1589064783_f4c711168f.access$5100(this.this$0);
		this$0.trackInfoLoaded = true;
		this.this$0.showDialog(2);
	}
}
