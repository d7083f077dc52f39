/*
 * Runs on the UI thread when a lookup returns no result. It closes the progress dialog and shows a
 * long toast in its place.
 */
package com.PelviTo.Mahdi;

import android.widget.Toast;

final class Audioplayer_1611409151_5836c682f6_TrackInfoFailedTask
    implements Runnable
{

    final Audioplayer_1611409151_5836c682f6 outer;

    Audioplayer_1611409151_5836c682f6_TrackInfoFailedTask(Audioplayer_1611409151_5836c682f6 activity)
    {
        outer = activity;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is dismissed and no info dialog follows.
        outer.removeDialog(3);
        // The activity serves as the toast's Context, so the message string comes from its
        // resources.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
