/*
 * Runnable holding an activity and an item; when run, it replaces the activity's track fields with
 * the item's title and path, clears the other fields, and marks the info ready before showing
 * dialog 2.
 */
package com.PelviTo.Mahdi;

final class Audioplayer_1611409158_b50ca01e01_ShowTrackInfoTask implements Runnable
{
    final Audioplayer_1611409158_b50ca01e01 outer;
    final AudioItem item;

    Audioplayer_1611409158_b50ca01e01_ShowTrackInfoTask
            (Audioplayer_1611409158_b50ca01e01 activity, AudioItem item) {
        super();
        this.outer = activity;
        this.item = item;
    }

    // Shows the track info dialog with only the item's own details.
    @Override
    public void run() {
        // Dialog 3 is removed and any lookup is stopped before the fields are overwritten.
        outer.removeDialog (3);
        outer.stopTrackLookup();
        outer.resetTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackFile = item.path;
        outer.updateTrackInfo();
        outer.trackInfoReady = true;
        outer.showDialog (2);
    }
}
