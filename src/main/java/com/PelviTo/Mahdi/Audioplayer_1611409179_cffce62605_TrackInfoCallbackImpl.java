/*
 * Receives the track info for one AudioItem and fills the player's info fields: title and
 * description come from the item, and artist, album and genre come from the tags. It then prepares
 * the info, refreshes it and shows dialog 2. Unlike ShowTrackInfoTask, it calls refreshTrackInfo
 * after the fields are set rather than before.
 */
package com.PelviTo.Mahdi;

final class Audioplayer_1611409179_cffce62605_TrackInfoCallbackImpl
  implements TrackInfoCallback
{
  final Audioplayer_1611409179_cffce62605 audioplayer;
  final AudioItem item;

  Audioplayer_1611409179_cffce62605_TrackInfoCallbackImpl(Audioplayer_1611409179_cffce62605 audioplayer, AudioItem item)
  {
    this.audioplayer = audioplayer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo tags)
  {
    this.audioplayer.removeDialog(3);
    Audioplayer_1611409179_cffce62605.cancelTrackInfoRequest(this.audioplayer);
    this.audioplayer.infoTitle = this.item.title;
    // Null tags leave artist, album and genre as empty strings rather than null; comment is always
    // blanked.
    if (tags != null)
    {
      this.audioplayer.infoArtist = tags.artist;
      this.audioplayer.infoAlbum = tags.album;
      this.audioplayer.infoGenre = tags.genre;
    }
    else
    {
      this.audioplayer.infoArtist = "";
      this.audioplayer.infoAlbum = "";
      this.audioplayer.infoGenre = "";
    }
    this.audioplayer.infoComment = "";
    this.audioplayer.infoDescription = this.item.description;
    Audioplayer_1611409179_cffce62605.prepareTrackInfo(this.audioplayer);
    this.audioplayer.infoDialogRequested = true;
    Audioplayer_1611409179_cffce62605.refreshTrackInfo(this.audioplayer);
    this.audioplayer.showDialog(2);
  }
}
