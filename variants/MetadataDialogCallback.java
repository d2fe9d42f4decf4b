/*
 * Metadata callback that swaps dialog 3 for dialog 2 after resetting the owner's track state and
 * filling its track-info fields from the audio item and the metadata.
 */
package com.galdalia.ramezgalal;

final class MetadataDialogCallback implements MetadataCallback {
	private final Audioplayer_Main owner;
	private final AudioItem item;

	MetadataDialogCallback(Audioplayer_Main owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackInfo ti) {
		owner.removeDialog(3);
		Audioplayer_Main.clearTrackState(owner);
		owner.trackInfoTitle = item.title;
		
		// With no metadata, artist, album and genre become empty strings, while the title and
		// description still come from the item.
		if (ti != null) {
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoGenre = ti.genre; 
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		owner.trackInfoNotes = "";
		owner.trackInfoDescription = item.description;
		
		Audioplayer_Main.prepareTrack(owner);
		owner.trackInfoRequested = true;
		Audioplayer_Main.updateView(owner);
		owner.showDialog(2);
	}

}
