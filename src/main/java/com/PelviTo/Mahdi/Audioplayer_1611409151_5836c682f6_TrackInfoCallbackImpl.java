package com.PelviTo.Mahdi;

final class Audioplayer_1611409151_5836c682f6_TrackInfoCallbackImpl
    implements TrackInfoCallback
{

    final Audioplayer_1611409151_5836c682f6 outer;
    final AudioItem item;

    Audioplayer_1611409151_5836c682f6_TrackInfoCallbackImpl(Audioplayer_1611409151_5836c682f6 audioplayer_1611409151_5836c682f6, AudioItem audioitem)
    {
        outer = audioplayer_1611409151_5836c682f6;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is dismissed before the fields are filled.
        outer.removeDialog(3);
        Audioplayer_1611409151_5836c682f6.cancelTrackInfoRequest(outer);
        outer.trackPath = item.path;
        // Without track info the fields are set to empty strings rather than null.
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // The comment is always cleared, whether or not info arrived.
        outer.trackComment = "";
        outer.trackUrl = item.path;
        Audioplayer_1611409151_5836c682f6.prepareTrackInfo(outer);
        // infoLoaded is set before dialog 2 is shown.
        outer.infoLoaded = true;
        Audioplayer_1611409151_5836c682f6.refreshTrackInfo(outer);
        outer.showDialog(2);
    }
}
