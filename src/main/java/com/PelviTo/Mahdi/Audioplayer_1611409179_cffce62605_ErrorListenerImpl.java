/*
 * Passes track-lookup callbacks for one AudioItem on to the player. A result is handed to
 * handleLookupResult together with the item. An error with code -3 or -1 stores its message in the
 * player's errorMessage.
 */
package com.PelviTo.Mahdi;

final class Audioplayer_1611409179_cffce62605_ErrorListenerImpl
  implements TrackLookup.ErrorListener
{
  final Audioplayer_1611409179_cffce62605 audioplayer;
  final AudioItem item;

  Audioplayer_1611409179_cffce62605_ErrorListenerImpl(Audioplayer_1611409179_cffce62605 audioplayer, AudioItem item)
  {
    this.audioplayer = audioplayer;
    this.item = item;
  }

  @Override
  public final void onResult(LookupResult result)
  {
    Audioplayer_1611409179_cffce62605.handleLookupResult(this.audioplayer, this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Both codes are handled the same way; any other code leaves errorMessage unchanged.
    if (code == -3)
    {
      this.audioplayer.errorMessage = message;
      return;
    }
    if (code == -1)
    {
      this.audioplayer.errorMessage = message;
      return;
    }
  }
}
