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
public class Audioplayer_1611409147_6603d502f1 extends ListActivity {
    /** The listed tracks, in the order shown. */
    List<AudioItem> tracks;
    /** The track that dialog 2 is about. */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackLocation;
    /** Set before dialog 2 is shown. */
    boolean trackInfoShown;
    /** The message of the last lookup that failed with code -3 or -1. */
    String lastErrorMessage;
    /** The running lookup, if any. */
    private TrackLookup trackLookup;
    /** What dialog 2 shows, composed from the track fields. */
    private String trackInfoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracks = TrackScreen.listTracks(this, "1611409147_6603d502f1");
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        showDialog(3);
        trackLookup = new TrackLookup(item.path, new Audioplayer_1611409147_6603d502f1_ErrorListenerImpl(this, item));
        trackLookup.start();
    }

    /** Called on the lookup's thread: shows its outcome on the UI thread. */
    void onAudioResolved(AudioItem item, LookupResult result) {
        if (result == null) {
            runOnUiThread(new Audioplayer_1611409147_6603d502f1_TrackInfoFailedTask(this));
        } else if (result.info == null) {
            runOnUiThread(new Audioplayer_1611409147_6603d502f1_ShowTrackInfoTask(this, item));
        } else {
            runOnUiThread(() -> new Audioplayer_1611409147_6603d502f1_TrackInfoCallbackImpl(this, item).onTrackInfo(result.info));
        }
    }

    /** Ends the lookup whose outcome is being shown. */
    void cancelTrackInfoRequest() {
        if (trackLookup != null) {
            trackLookup.cancel();
            trackLookup = null;
        }
    }

    /** Composes what dialog 2 shows from the track fields. */
    void prepareTrackInfo() {
        trackInfoText = "Title: " + trackTitle + "\nArtist: " + trackArtist
                + "\nAlbum: " + trackAlbum + "\nYear: " + trackYear
                + "\nComment: " + trackComment + "\nLocation: " + trackLocation;
    }

    /** Drops dialog 2, so that its next showing is built from the composed track info. */
    void refreshTrackInfo() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = TrackScreen.createDialog(this, id, trackInfoText);
        return dialog != null ? dialog : super.onCreateDialog(id);
    }
}
