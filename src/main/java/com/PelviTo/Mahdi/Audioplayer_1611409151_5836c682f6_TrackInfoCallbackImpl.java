/*
 * Takes a TrackInfo for one item, fills the activity's track fields from it and shows dialog 2. It
 * follows the same steps as ShowTrackInfoTask, except that artist, album and year come from the
 * result and refreshTrackInfo runs after the fields are filled.
 */
package com.PelviTo.Mahdi;

final class Audioplayer_1611409151_5836c682f6_TrackInfoCallbackImpl
    implements TrackInfoCallback
{

    final Audioplayer_1611409151_5836c682f6 outer;
    final AudioItem item;

    Audioplayer_1611409151_5836c682f6_TrackInfoCallbackImpl(Audioplayer_1611409151_5836c682f6 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Audioplayer_1611409151_5836c682f6.cancelTrackInfoRequest(outer);
        outer.trackPath = item.path;
        // A null result is handled like missing metadata: the three fields become empty strings
        // rather than null.
        if (trackInfo != null)
        {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackComment = "";
        outer.trackUrl = item.path;
        Audioplayer_1611409151_5836c682f6.prepareTrackInfo(outer);
        outer.infoLoaded = true;
        // Called only after prepareTrackInfo and infoLoaded, so at this point the fields already
        // hold this item's values.
        Audioplayer_1611409151_5836c682f6.refreshTrackInfo(outer);
        outer.showDialog(2);
    }
}
