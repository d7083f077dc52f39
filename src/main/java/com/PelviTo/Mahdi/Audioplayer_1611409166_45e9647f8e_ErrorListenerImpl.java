/*
 * Forwards lookup results to the activity's static handleLookupResult together with the audio item
 * this listener was built for.
 */
package com.PelviTo.Mahdi;

final class Audioplayer_1611409166_45e9647f8e_ErrorListenerImpl implements TrackLookup.ErrorListener {
    final AudioItem audioItem;
    final Audioplayer_1611409166_45e9647f8e activity;

    Audioplayer_1611409166_45e9647f8e_ErrorListenerImpl(final Audioplayer_1611409166_45e9647f8e activity,
                                         final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(LookupResult result) {
        Audioplayer_1611409166_45e9647f8e.handleLookupResult(this.activity, this.audioItem, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message on the activity; any other code is ignored.
        if ((code == -3) || (code == -1)) {
            this.activity.lookupErrorMessage = message;
        }
    }
}
