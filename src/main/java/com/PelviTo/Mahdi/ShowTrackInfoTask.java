/*
 * Runnable that fills the owner's track-info fields from the item alone, leaving artist, album,
 * genre and comment blank. Before showing dialog 2, it closes dialog 3 and drops any pending info
 * request.
 */
package com.PelviTo.Mahdi;

final class ShowTrackInfoTask implements Runnable {
    final Audioplayer_1611409162_935531f7bb owner;
    final AudioItem item;
    ShowTrackInfoTask(Audioplayer_1611409162_935531f7bb owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.resetTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackUrl = item.path;
        owner.refreshTrackInfo();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
