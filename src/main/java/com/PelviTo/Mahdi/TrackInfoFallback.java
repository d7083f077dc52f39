/*
 * A Runnable that shows dialog 2 using only the audio item's title and path. It removes dialog 3
 * and cancels the pending request. It then blanks artist, album, genre and comment, refreshes the
 * track fields, and sets shouldShowTrackInfo before the dialog appears.
 */
package com.PelviTo.Mahdi;

final class TrackInfoFallback implements Runnable
{
  private final Audioplayer_1611409155_e887cacaed activity;
  private final AudioItem item;

  TrackInfoFallback(Audioplayer_1611409155_e887cacaed activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Audioplayer_1611409155_e887cacaed.cancelTrackInfoRequest(activity);
    // Unlike the callback, this drops dialog 2 before the track fields are filled in.
    Audioplayer_1611409155_e887cacaed.resetTrackInfoDialog(activity);
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackPath = item.path;
    Audioplayer_1611409155_e887cacaed.updateTrackFields(activity);
    activity.shouldShowTrackInfo = true;
    activity.showDialog(2);
  }
}
