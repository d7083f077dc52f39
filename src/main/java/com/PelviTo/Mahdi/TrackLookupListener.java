/*
 * A lookup listener bound to one activity and one audio item. Results go to the activity's
 * handleLookupResult together with that item. An error message is stored on the activity only for
 * codes -3 and -1, and any other code is ignored.
 */
package com.PelviTo.Mahdi;

final class TrackLookupListener implements TrackLookup.ErrorListener
{
  private final Audioplayer_1611409155_e887cacaed activity;
  private final AudioItem item;

  TrackLookupListener(Audioplayer_1611409155_e887cacaed activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(LookupResult result)
  {
    Audioplayer_1611409155_e887cacaed.handleLookupResult(activity, item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1))
      activity.errorMessage = message;
  }
}
