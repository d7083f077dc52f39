/*
 * Runnable that removes dialog 3 and shows a long toast using the unable_to_get_track_info string
 * resource.
 */
package com.PelviTo.Mahdi;

import android.widget.Toast;

final class Audioplayer_1611409179_cffce62605_TrackInfoFailedTask
  implements Runnable
{
  final Audioplayer_1611409179_cffce62605 audioplayer;

  Audioplayer_1611409179_cffce62605_TrackInfoFailedTask(Audioplayer_1611409179_cffce62605 audioplayer)
  {
    this.audioplayer = audioplayer;
  }

  @Override
  public final void run()
  {
    this.audioplayer.removeDialog(3);
    // The player object serves as the Context for the toast.
    Toast.makeText(this.audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
