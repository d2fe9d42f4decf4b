/*
 * Dismisses dialog 3 and shows a long toast telling the user that track info could not be fetched.
 */
package com.galdalia.ramezgalal;

import android.widget.Toast;

final class Audioplayer_1589066599_3558d68fc2$19 implements Runnable {
  final Audioplayer_1589066599_3558d68fc2 owner;
  
  Audioplayer_1589066599_3558d68fc2$19(Audioplayer_1589066599_3558d68fc2 param) {
    this.owner = param;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
