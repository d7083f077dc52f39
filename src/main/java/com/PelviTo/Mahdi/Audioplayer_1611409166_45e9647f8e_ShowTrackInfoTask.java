/*
 * Runs on the UI thread when a lookup returns a result without info. It swaps the progress dialog
 * 3 for dialog 2, built from the item's title and description, with artist, album, year and
 * comment blank.
 */
package com.PelviTo.Mahdi;

final class Audioplayer_1611409166_45e9647f8e_ShowTrackInfoTask implements Runnable {
    final AudioItem audioItem;
    final Audioplayer_1611409166_45e9647f8e activity;

    Audioplayer_1611409166_45e9647f8e_ShowTrackInfoTask(final Audioplayer_1611409166_45e9647f8e activity,
                                         final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audioplayer_1611409166_45e9647f8e.clearTrackInfoLookup(this.activity);
        // Dropping dialog 2 before the fields change is enough, because the dialog is only rebuilt
        // later by showDialog(2).
        Audioplayer_1611409166_45e9647f8e.prepareTrackInfoDialog(this.activity);
        this.activity.infoTitle = this.audioItem.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.audioItem.description;
        // Must come before showDialog(2), since onCreateDialog reads trackInfoText to rebuild the
        // dialog just removed.
        Audioplayer_1611409166_45e9647f8e.applyTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
