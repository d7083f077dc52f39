/*
 * Runs on the UI thread when a lookup gives no result. It closes dialog 3 and shows a long toast,
 * leaving the track fields and dialog 2 as they were.
 */
package com.PelviTo.Mahdi;

import android.widget.Toast;

final class Audioplayer_1611409147_6603d502f1_TrackInfoFailedTask implements Runnable {
  private final Audioplayer_1611409147_6603d502f1 outer;
  
  Audioplayer_1611409147_6603d502f1_TrackInfoFailedTask(final Audioplayer_1611409147_6603d502f1 outer) {
    this.outer = outer;
  }
  
  /**
   * The outer object serves as the Toast's Context.
   */
  @Override public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
