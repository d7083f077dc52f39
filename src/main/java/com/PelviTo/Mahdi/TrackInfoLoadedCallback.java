/*
 * A callback that puts fetched track info into the activity and shows dialog 2. It first removes
 * dialog 3 and cancels the pending request. The title and path come from the audio item, and
 * artist, album and genre come from the info; a null info blanks those three, and the comment is
 * always blank.
 */
package com.PelviTo.Mahdi;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
  private final Audioplayer_1611409155_e887cacaed activity;
  private final AudioItem item;

  TrackInfoLoadedCallback(Audioplayer_1611409155_e887cacaed activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    activity.removeDialog(3);
    Audioplayer_1611409155_e887cacaed.cancelTrackInfoRequest(activity);
    activity.trackTitle = item.title;
    if (info != null)
    {
      activity.trackArtist = info.artist;
      activity.trackAlbum = info.album;
      activity.trackGenre = info.genre;
    }
    else
    {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    activity.trackComment = "";
    activity.trackPath = item.path;
    Audioplayer_1611409155_e887cacaed.updateTrackFields(activity);
    activity.shouldShowTrackInfo = true;
    Audioplayer_1611409155_e887cacaed.resetTrackInfoDialog(activity);
    activity.showDialog(2);
  }
}
