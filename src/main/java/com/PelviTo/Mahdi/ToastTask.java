package com.PelviTo.Mahdi;

import android.widget.Toast;

/**
 * Closes dialog 3 (downloading track info) and shows a long toast using the
 * unable_to_get_track_info string.
 */
final class ToastTask implements Runnable {

	/**
	 * Reference to the enclosing Audioplayer_1611409170_5f6e2dbbda to allow UI updates.
	 */
	final Audioplayer_1611409170_5f6e2dbbda outer;

	ToastTask(Audioplayer_1611409170_5f6e2dbbda parentActivity) {
		this.outer = parentActivity;
	}

	@Override
	public void run() {
		// dialog 3: downloading track info
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
