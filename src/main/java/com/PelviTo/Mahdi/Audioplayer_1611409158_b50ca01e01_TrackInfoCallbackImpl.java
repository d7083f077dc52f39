package com.PelviTo.Mahdi;

/**
 * Fills the activity's track fields and shows dialog 2. A null trackInfo leaves the same fields as
 * the fallback runnable.
 */
final class Audioplayer_1611409158_b50ca01e01_TrackInfoCallbackImpl implements TrackInfoCallback
{
    final Audioplayer_1611409158_b50ca01e01 outer;
    final AudioItem item;

    Audioplayer_1611409158_b50ca01e01_TrackInfoCallbackImpl
            (Audioplayer_1611409158_b50ca01e01 activity, AudioItem item) {
        super();
        this.outer = activity;
        this.item = item;
    }

    /** Fills in the track info of the item and shows the track info dialog.
     * @param trackInfo The retrieved track info, or null if there is none.
     */
    @Override
    public final void onTrackInfo (final TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        outer.stopTrackLookup();
        outer.trackTitle = item.title;

        if(trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackGenre = trackInfo.genre;
        } else {
            // Without track info, only the item's own title and file are known.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }

        // Always cleared, so no comment carries over from an earlier track.
        outer.trackComment = "";
        outer.trackFile = item.path;
        outer.updateTrackInfo();
        outer.trackInfoReady = true;
        outer.resetTrackInfoDialog();
        outer.showDialog(2);
    }
}
