/*
 * Handles a lookup that gave no result: it closes progress dialog 3 and shows a long toast,
 * leaving the track fields as they were.
 */
package com.PelviTo.Mahdi;

import android.widget.Toast;

final class Audioplayer_1611409166_45e9647f8e_TrackInfoFailedTask implements Runnable {
    final Audioplayer_1611409166_45e9647f8e activity;

    Audioplayer_1611409166_45e9647f8e_TrackInfoFailedTask(final Audioplayer_1611409166_45e9647f8e activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);

        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
