/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description. It first
 * removes dialog 3, cancels any pending track-info request and refreshes the player's info. It
 * then blanks artist, album, genre and comment, prepares the info, and shows the dialog.
 */
package com.PelviTo.Mahdi;

final class Audioplayer_1611409179_cffce62605_ShowTrackInfoTask
  implements Runnable
{
  final Audioplayer_1611409179_cffce62605 audioplayer;
  final AudioItem item;

  Audioplayer_1611409179_cffce62605_ShowTrackInfoTask(Audioplayer_1611409179_cffce62605 audioplayer, AudioItem item)
  {
    this.audioplayer = audioplayer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audioplayer.removeDialog(3);
    Audioplayer_1611409179_cffce62605.cancelTrackInfoRequest(this.audioplayer);
    Audioplayer_1611409179_cffce62605.refreshTrackInfo(this.audioplayer);
    // Every info field is assigned before prepareTrackInfo runs, so no value from an earlier track
    // remains.
    this.audioplayer.infoTitle = this.item.title;
    this.audioplayer.infoArtist = "";
    this.audioplayer.infoAlbum = "";
    this.audioplayer.infoGenre = "";
    this.audioplayer.infoComment = "";
    this.audioplayer.infoDescription = this.item.description;
    Audioplayer_1611409179_cffce62605.prepareTrackInfo(this.audioplayer);
    // The flag is set before showDialog(2) is called.
    this.audioplayer.infoDialogRequested = true;
    this.audioplayer.showDialog(2);
  }
}
