package com.PelviTo.Mahdi;

/**
 * Lookup callback for one AudioItem. A result goes to the activity. Only errors -3 and -1 are kept
 * in lastErrorMessage; all others are dropped.
 */
final class ResultCallback implements TrackLookup.ErrorListener {

	/**
	 * Reference to the enclosing Audioplayer_1611409170_5f6e2dbbda to allow UI updates.
	 */
	final Audioplayer_1611409170_5f6e2dbbda outer;

	/**
	 * Reference to the AudioItem for which the lookup request was made.
	 */
	final AudioItem item;

	ResultCallback(Audioplayer_1611409170_5f6e2dbbda parentActivity,
			AudioItem audioItem) {
		this.outer = parentActivity;
		this.item = audioItem;
	}

	// Success callback
		@Override
		public final void onResult(LookupResult result) {
			outer.handleLookupResult(item, result);
		}

		// Error callback; only error codes -3 and -1 keep the message
		@Override
		public final void onError(String errMsg, int errId) {
			if (-3 == errId
					|| -1 == errId)
				this.outer.lastErrorMessage = errMsg;
		}
}
