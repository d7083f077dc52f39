package com.PelviTo.Mahdi;

import android.app.Dialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Audio player screen: lists the tracks of the four track arrays. Tapping one shows dialog 3 while
 * its tags are looked up, then dialog 2 with the track's info, or a toast when the lookup fails.
 */
public class Audioplayer_1611409170_5f6e2dbbda extends ListActivity {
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
    boolean trackInfoShown;
    /** The message of the last lookup that failed with code -3 or -1. */
    String lastErrorMessage;
    /** The running lookup, if any. */
    private TrackLookup trackLookup;
    /** The track cache: the composed info of each track shown, by path. */
    private final Map<String, String> trackCache = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracks = TrackScreen.listTracks(this, "1611409170_5f6e2dbbda");
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        showDialog(3);
        trackLookup = new TrackLookup(item.path, new ResultCallback(this, item));
        trackLookup.start();
    }

    /** Called on the lookup's thread: shows its outcome on the UI thread. */
    void handleLookupResult(AudioItem item, LookupResult result) {
        if (result == null) {
            runOnUiThread(new ToastTask(this));
        } else if (result.info == null) {
            runOnUiThread(new ShowDialogTask(this, item));
        } else {
            runOnUiThread(() -> new InfoCallback(this, item).onTrackInfo(result.info));
        }
    }

    /** Ends the lookup whose outcome is being shown. */
    void resetTrackInfoRetrievalStatus() {
        if (trackLookup != null) {
            trackLookup.cancel();
            trackLookup = null;
        }
    }

    /** Drops the current track's cached info and dialog 2, which is then built anew. */
    void removeTrackCache() {
        trackCache.remove(trackPath);
        removeDialog(2);
    }

    /** Caches the composed info of the current track under its path. */
    void addSongToTrackCache() {
        trackCache.put(trackPath, composeTrackInfo());
    }

    /** The cached info of the current track, or else its fields composed. */
    private String trackInfo() {
        String info = trackCache.get(trackPath);
        return info != null ? info : composeTrackInfo();
    }

    private String composeTrackInfo() {
        return "Title: " + trackTitle + "\nArtist: " + trackArtist
                + "\nAlbum: " + trackAlbum + "\nGenre: " + trackGenre
                + "\nComment: " + trackComment + "\nPath: " + trackPath;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = TrackScreen.createDialog(this, id, trackInfo());
        return dialog != null ? dialog : super.onCreateDialog(id);
    }
}
