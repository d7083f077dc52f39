/*
 * Forwards lookup outcomes for one audio item to the owning player: results go to its response
 * handler, while errors only record their message.
 */
package com.PelviTo.Mahdi;

final class AudioItemListener implements TrackLookup.ErrorListener {
    final Audioplayer_1611409162_935531f7bb owner;
    final AudioItem item;
    AudioItemListener(Audioplayer_1611409162_935531f7bb owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final LookupResult result) {
        // The stored item tells the owner which request this result answers.
        owner.handleAudioResponse(item, result);
    }

    @Override
    public void onError(String error, int errorcode) {
        // for error codes -3 and -1 remember the message for
        // possible later use
        if (errorcode == -3 || errorcode == -1) {
            owner.lastErrorMessage = error;
        }
    }
}
