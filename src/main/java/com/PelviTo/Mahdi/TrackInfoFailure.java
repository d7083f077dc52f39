/*
 * A Runnable that, when run, removes dialog 3 from the given player activity and shows a long
 * toast saying the track info could not be fetched.
 */
package com.PelviTo.Mahdi;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable
{
  private final Audioplayer_1611409155_e887cacaed activity;

  TrackInfoFailure(Audioplayer_1611409155_e887cacaed activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
