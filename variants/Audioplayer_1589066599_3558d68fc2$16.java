/*
 * Callback bound to one AudioItem: a lookup result is passed to the owner together with that item,
 * and a file error is recorded only for error codes -3 and -1.
 */
package com.galdalia.ramezgalal;

final class Audioplayer_1589066599_3558d68fc2$16 implements ResultResolver.ResultListener {
  final Audioplayer_1589066599_3558d68fc2 owner;
  final AudioItem val$item;
  
  Audioplayer_1589066599_3558d68fc2$16(Audioplayer_1589066599_3558d68fc2 param,
      AudioItem paramAudioItem) {
    this.owner = param;
    this.val$item = paramAudioItem;
  }
  
  @Override
  public final void onDataReady(LookupResult paramLookupResult) {
    Audioplayer_1589066599_3558d68fc2.access$3300(this.owner, this.val$item, paramLookupResult);
  }
  
  @Override
  public final void onFileError(String paramString, int paramInt) {
    // Any other error code leaves lastErrorFilename as it was.
    if ((paramInt == -3) || (paramInt == -1))
      this.owner.lastErrorFilename = paramString;
  }
}
