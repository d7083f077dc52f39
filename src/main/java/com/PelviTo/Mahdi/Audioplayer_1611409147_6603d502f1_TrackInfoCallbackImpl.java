/*
 * Fills the activity's track fields from the looked-up tags on the UI thread. It closes dialog 3,
 * ends the lookup, composes the text and shows dialog 2 created anew from it.
 */
package com.PelviTo.Mahdi;

final class Audioplayer_1611409147_6603d502f1_TrackInfoCallbackImpl implements TrackInfoCallback {
  private final AudioItem audioItem;
  private final Audioplayer_1611409147_6603d502f1 outer;
  
  Audioplayer_1611409147_6603d502f1_TrackInfoCallbackImpl(final Audioplayer_1611409147_6603d502f1 outer, final AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.cancelTrackInfoRequest();
    outer.trackTitle = audioItem.title;
    // A null trackInfo yields empty strings, so these three lines do not read "null" when no tags
    // came back.
    if (trackInfo != null) {
      outer.trackArtist = trackInfo.artist;
      outer.trackAlbum = trackInfo.album;
      outer.trackYear = trackInfo.year;
    } else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    outer.trackComment = "";
    outer.trackLocation = audioItem.path;
    outer.prepareTrackInfo();
    outer.trackInfoShown = true;
    // Removing dialog 2 after composing makes showDialog create it from the new text instead of
    // reusing an older instance.
    outer.refreshTrackInfo();
    outer.showDialog(2);
  }
}
