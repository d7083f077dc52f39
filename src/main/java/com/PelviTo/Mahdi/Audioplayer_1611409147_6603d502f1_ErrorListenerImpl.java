/*
 * Connects a TrackLookup to one Audioplayer_1611409147_6603d502f1 instance for a single AudioItem:
 * results go to its onAudioResolved together with that item, and certain error codes store their
 * message on it.
 */
package com.PelviTo.Mahdi;

final class Audioplayer_1611409147_6603d502f1_ErrorListenerImpl implements TrackLookup.ErrorListener {
  /**
   * Fixed when the listener is built, so each lookup needs its own listener to report the right
   * item.
   */
  private final AudioItem audioItem;
  private final Audioplayer_1611409147_6603d502f1 outer;

  Audioplayer_1611409147_6603d502f1_ErrorListenerImpl(final Audioplayer_1611409147_6603d502f1 outer, final AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }

  @Override // TrackLookup.ErrorListener
  public void onResult(final LookupResult result) {
    // Passes along the item given to the constructor, so the outer class knows which item the
    // result is for.
    outer.onAudioResolved(audioItem, result);
  }

  @Override
  public final void onError(final String message, final int errorCode) {
    // Only codes -3 and -1 record the message. All other codes are ignored.
    switch (errorCode) {
      case -3:
        outer.lastErrorMessage = message;
        break;
      case -1:
        outer.lastErrorMessage = message;
        break;
    }
  }
}
