/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying the track info could
 * not be fetched.
 */
package com.PelviTo.Mahdi;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audioplayer_1611409162_935531f7bb owner;

    TrackInfoErrorTask(Audioplayer_1611409162_935531f7bb owner){
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, owner.getString(R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();
    }
}
