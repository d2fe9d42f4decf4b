/*
 * Runnable that closes dialog 3, resets and refreshes the owner, then shows dialog 2 with only the
 * item's title and description, with artist, album, genre and notes left blank.
 */
package com.galdalia.ramezgalal;

final class ShowTrackInfoRunnable implements Runnable {
	private final Audioplayer_Main owner;
	private final AudioItem item;

	ShowTrackInfoRunnable(Audioplayer_Main owner, 
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_Main.clearTrackState(owner);
		Audioplayer_Main.updateView(owner);

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoNotes = "";
		owner.trackInfoDescription = item.description;

		Audioplayer_Main.prepareTrack(owner);
		owner.trackInfoRequested = true;
		owner.showDialog(2);
	}

}
