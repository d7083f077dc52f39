/*
 * Shows the tags found for one item. On the UI thread it closes dialog 3 and ends the lookup. It
 * then fills the activity's fields from the TrackInfo and the item, and reopens dialog 2 with
 * them.
 */
package com.PelviTo.Mahdi;

final class Audioplayer_1611409166_45e9647f8e_TrackInfoCallbackImpl implements TrackInfoCallback {
    final AudioItem audioItem;
    final Audioplayer_1611409166_45e9647f8e activity;

    Audioplayer_1611409166_45e9647f8e_TrackInfoCallbackImpl(final Audioplayer_1611409166_45e9647f8e activity,
                                         final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        // Cancels the running lookup and nulls the activity's reference to it.
        Audioplayer_1611409166_45e9647f8e.clearTrackInfoLookup(this.activity);
        this.activity.infoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            // Blanked rather than kept, so values from an earlier track never show.
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }

        this.activity.infoComment = "";
        this.activity.infoDescription = this.audioItem.description;
        // The fields are applied before showingTrackInfo is set and dialog 2 is shown, so the
        // dialog opens with the new values.
        Audioplayer_1611409166_45e9647f8e.applyTrackInfo(this.activity);
        this.activity.showingTrackInfo = true;
        // Removing dialog 2 drops any instance built for an earlier track, so showDialog(2) calls
        // onCreateDialog again with the new text.
        Audioplayer_1611409166_45e9647f8e.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
