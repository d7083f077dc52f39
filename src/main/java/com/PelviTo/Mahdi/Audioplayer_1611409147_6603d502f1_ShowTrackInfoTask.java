/*
 * Runs on the UI thread when the lookup returned a result without info. It shows dialog 2 built
 * from the item's title and path only, with artist, album, year and comment empty.
 */
package com.PelviTo.Mahdi;

final class Audioplayer_1611409147_6603d502f1_ShowTrackInfoTask implements Runnable {
  private final AudioItem audioItem;
  private final Audioplayer_1611409147_6603d502f1 outer;
  
  Audioplayer_1611409147_6603d502f1_ShowTrackInfoTask(final Audioplayer_1611409147_6603d502f1 outer, final AudioItem audioItem) {
    this.outer = outer;
    this.audioItem = audioItem;
  }
  
  /**
   * Fallback with blank metadata. Here refreshTrackInfo runs before the fields are filled and
   * before trackInfoShown is set.
   */
  @Override public final void run() {
    outer.removeDialog(3);
    outer.cancelTrackInfoRequest();
    // Dropping dialog 2 this early is enough, because showDialog below creates it again from the
    // text that prepareTrackInfo composes first.
    outer.refreshTrackInfo();
    outer.trackTitle = audioItem.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackComment = "";
    outer.trackLocation = audioItem.path;
    outer.prepareTrackInfo();
    outer.trackInfoShown = true;
    outer.showDialog(2);
  }
}
