/*
 * Metadata callback for one AudioItem that copies the item's title and url plus any returned
 * artist, album and genre into the outer class's trackInfo fields, then shows dialog 2.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589065831_a342965a9a$17 implements MetadataCallback {

	final Audioplayer_1589065831_a342965a9a this$0;
	final AudioItem item;
	
	Audioplayer_1589065831_a342965a9a$17(Audioplayer_1589065831_a342965a9a this$0, AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override public final void onTrackInfoReady(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audioplayer_1589065831_a342965a9a.access$5300(this$0);
		this$0.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with artist, album and genre set to empty
		// strings.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoGenre = trackInfo.genre;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoGenre = "";
		}
		this$0.trackInfoComment = "";
		this$0.trackInfoUrl = item.url;
		Audioplayer_1589065831_a342965a9a.access$5100(this$0);
		// The requested flag and all fields are set before showDialog(2) runs.
		this$0.trackInfoRequested = true;
		Audioplayer_1589065831_a342965a9a.access$5500(this$0);
		this$0.showDialog(2);
	}
}
