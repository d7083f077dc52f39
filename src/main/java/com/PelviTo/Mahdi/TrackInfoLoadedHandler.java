/*
 * Callback that copies the fetched artist, album and genre for one item into the owner's
 * track-info fields. It then closes dialog 3, drops the request and shows dialog 2.
 */
package com.PelviTo.Mahdi;

final class TrackInfoLoadedHandler implements TrackInfoCallback {
    final Audioplayer_1611409162_935531f7bb owner;
    final AudioItem item;
    TrackInfoLoadedHandler(Audioplayer_1611409162_935531f7bb owner, AudioItem item){
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo result) {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.trackTitle = item.title;
        // A null result still opens the dialog with title and path; artist, album and genre are
        // then set to empty strings.
        if (result != null) {
            owner.trackArtist = result.artist;
            owner.trackAlbum = result.album;
            owner.trackGenre = result.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackUrl = item.path;
        owner.refreshTrackInfo();
        owner.trackInfoShown = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}
