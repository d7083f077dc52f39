package com.PelviTo.Mahdi;

import android.app.Dialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.List;

/**
 * Audio player screen: lists the tracks of the four track arrays. Tapping one shows dialog 3 while
 * its tags are looked up, then dialog 2 with the track's info, or a toast when the lookup fails.
 */
public class Audioplayer_1611409155_e887cacaed extends ListActivity {
    /** The listed tracks, in the order shown. */
    List<AudioItem> tracks;
    /** The track that dialog 2 is about. */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackPath;
    /** Set before dialog 2 is shown. */
    boolean shouldShowTrackInfo;
    /** The message of the last lookup that failed with code -3 or -1. */
    String errorMessage;
    /** The running lookup, if any. */
    private TrackLookup trackLookup;
    /** What dialog 2 shows, composed from the track fields. */
    private String trackInfoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracks = TrackScreen.listTracks(this, "1611409155_e887cacaed");
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        showDialog(3);
        trackLookup = new TrackLookup(item.path, new TrackLookupListener(this, item));
        trackLookup.start();
    }

    /** Called on the lookup's thread: shows its outcome on the UI thread. */
    static void handleLookupResult(Audioplayer_1611409155_e887cacaed activity, AudioItem item, LookupResult result) {
        if (result == null) {
            activity.runOnUiThread(new TrackInfoFailure(activity));
        } else if (result.info == null) {
            activity.runOnUiThread(new TrackInfoFallback(activity, item));
        } else {
            activity.runOnUiThread(() -> new TrackInfoLoadedCallback(activity, item).onTrackInfo(result.info));
        }
    }

    /** Ends the lookup whose outcome is being shown. */
    static void cancelTrackInfoRequest(Audioplayer_1611409155_e887cacaed activity) {
        if (activity.trackLookup != null) {
            activity.trackLookup.cancel();
            activity.trackLookup = null;
        }
    }

    /** Composes what dialog 2 shows from the track fields. */
    static void updateTrackFields(Audioplayer_1611409155_e887cacaed activity) {
        activity.trackInfoText = "Title: " + activity.trackTitle + "\nArtist: " + activity.trackArtist
                + "\nAlbum: " + activity.trackAlbum + "\nGenre: " + activity.trackGenre
                + "\nComment: " + activity.trackComment + "\nPath: " + activity.trackPath;
    }

    /** Drops dialog 2, so that its next showing is built from the composed track info. */
    static void resetTrackInfoDialog(Audioplayer_1611409155_e887cacaed activity) {
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = TrackScreen.createDialog(this, id, trackInfoText);
        return dialog != null ? dialog : super.onCreateDialog(id);
    }
}
