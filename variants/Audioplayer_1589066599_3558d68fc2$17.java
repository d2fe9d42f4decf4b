/*
 * Dismisses dialog 3 once track info arrives, copies title and path from the bound item and
 * artist, album and year from the TrackInfo into the owner's info fields, marks them ready and
 * opens dialog 2.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589066599_3558d68fc2$17 implements TrackInfoCallback {
  final Audioplayer_1589066599_3558d68fc2 owner;
  final AudioItem val$item;
  
  Audioplayer_1589066599_3558d68fc2$17(Audioplayer_1589066599_3558d68fc2 param,
      AudioItem paramAudioItem) {
    this.owner = param;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(final TrackInfo info) {
    this.owner.removeDialog(3);
    Audioplayer_1589066599_3558d68fc2.access$5300(this.owner);
    this.owner.infoTitle = this.val$item.title;
    // A null TrackInfo still opens the dialog, with blank artist, album and year.
    if (info != null) {
      this.owner.infoArtist = info.artist;
      this.owner.infoAlbum = info.album;
      this.owner.infoYear = info.year;
    } else {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    this.owner.infoComment = "";
    this.owner.infoPath = this.val$item.path;
    Audioplayer_1589066599_3558d68fc2.access$5100(this.owner);
    // infoReady is set before showDialog(2), so the dialog sees complete data.
    this.owner.infoReady = true;
    Audioplayer_1589066599_3558d68fc2.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
