/*
 * A Runnable that shows dialog 2 for an item using only its path, without looked-up metadata. It
 * removes dialog 3, calls cancelTrackInfoRequest and refreshTrackInfo, fills the activity's track
 * fields, runs prepareTrackInfo, and marks the info as loaded.
 */
package com.PelviTo.Mahdi;

final class Audioplayer_1611409151_5836c682f6_ShowTrackInfoTask
    implements Runnable
{

    final Audioplayer_1611409151_5836c682f6 outer;
    final AudioItem item;

    Audioplayer_1611409151_5836c682f6_ShowTrackInfoTask(Audioplayer_1611409151_5836c682f6 activity, AudioItem item)
    {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // refreshTrackInfo runs here before the fields are set, whereas TrackInfoCallbackImpl
        // calls it after.
        Audioplayer_1611409151_5836c682f6.cancelTrackInfoRequest(outer);
        Audioplayer_1611409151_5836c682f6.refreshTrackInfo(outer);
        outer.trackPath = item.path;
        // Artist, album, year and comment are blanked, and both path and url take item.path, so
        // nothing from an earlier track stays in these fields.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackUrl = item.path;
        Audioplayer_1611409151_5836c682f6.prepareTrackInfo(outer);
        outer.infoLoaded = true;
        outer.showDialog(2);
    }
}
