/*
 * Runnable for one AudioItem that fills the outer class's trackInfo fields with only the item's
 * title and url, leaving the rest empty, and then shows dialog 2.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589065831_a342965a9a$18 implements Runnable {

	final Audioplayer_1589065831_a342965a9a this$0;
	final AudioItem item;
	
	Audioplayer_1589065831_a342965a9a$18(Audioplayer_1589065831_a342965a9a this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1589065831_a342965a9a.access$5300(this$0);
		// Here access$5500 runs before the fields are filled, while the metadata callback calls it
		// after setting them.
		Audioplayer_1589065831_a342965a9a.access$5500(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoGenre = "";
		this$0.trackInfoComment = "";
		this$0.trackInfoUrl = item.url;
		Audioplayer_1589065831_a342965a9a.access$5100(this$0);
		this$0.trackInfoRequested = true;
		this$0.showDialog(2);
	}
}
