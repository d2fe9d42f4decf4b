/*
 * Fallback when no track info is available: it dismisses dialog 3 and opens dialog 2 with only the
 * item's title and path, and every other info field left blank.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589066599_3558d68fc2$18 implements Runnable {
  final Audioplayer_1589066599_3558d68fc2 owner;
  final AudioItem val$item;
  
  Audioplayer_1589066599_3558d68fc2$18(Audioplayer_1589066599_3558d68fc2 param,
      AudioItem paramAudioItem) {
    this.owner = param;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audioplayer_1589066599_3558d68fc2.access$5300(this.owner);
    // Unlike the TrackInfo callback, this calls access$5500 before the info fields are filled.
    Audioplayer_1589066599_3558d68fc2.access$5500(this.owner);
    this.owner.infoTitle = this.val$item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoComment = "";
    this.owner.infoPath = this.val$item.path;
    Audioplayer_1589066599_3558d68fc2.access$5100(this.owner);
    this.owner.infoReady = true;
    this.owner.showDialog(2);
  }
}
