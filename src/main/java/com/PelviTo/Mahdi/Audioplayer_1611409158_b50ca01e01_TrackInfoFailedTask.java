package com.PelviTo.Mahdi;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast, leaving the track fields and trackInfoReady as
 * they were.
 */
final class Audioplayer_1611409158_b50ca01e01_TrackInfoFailedTask implements Runnable
{
    final Audioplayer_1611409158_b50ca01e01 outer;

    Audioplayer_1611409158_b50ca01e01_TrackInfoFailedTask
            (Audioplayer_1611409158_b50ca01e01 activity) {
        super();
        this.outer = activity;
    }

    // Closes the progress dialog and tells the user that
    // the track info could not be retrieved.
    @Override
    public void run() {
        outer.removeDialog (3);
        Toast.makeText (outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
