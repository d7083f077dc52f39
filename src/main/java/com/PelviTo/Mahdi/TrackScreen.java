package com.PelviTo.Mahdi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * What the eight audio player screens share: their track list and their dialogs 2 and 3.
 */
final class TrackScreen {
    private TrackScreen() {
    }

    /** Builds the tracks of the four track arrays and lists their titles on the screen. */
    static List<AudioItem> listTracks(ListActivity screen, String id) {
        Resources res = screen.getResources();
        List<AudioItem> tracks = new Playlist.PlaylistExpander(id, screen.getTitle().toString())
                .addTracks(res.getStringArray(R.array.audio_files), res.getStringArray(R.array.audio_titles),
                        res.getStringArray(R.array.audio_descriptions), res.getStringArray(R.array.audio_track_types))
                .build().tracks;
        List<String> titles = new ArrayList<>();
        for (AudioItem item : tracks) {
            titles.add(item.title);
        }
        screen.setListAdapter(new ArrayAdapter<>(screen, android.R.layout.simple_list_item_1, titles));
        return tracks;
    }

    /** Dialog 2 (the track info, with an OK button) or dialog 3 (downloading track info); else null. */
    static Dialog createDialog(Context context, int id, String trackInfo) {
        switch (id) {
            case 2:
                return new AlertDialog.Builder(context).setMessage(trackInfo)
                        .setPositiveButton(android.R.string.ok, null).create();
            case 3:
                ProgressDialog progress = new ProgressDialog(context);
                progress.setMessage(context.getText(R.string.downloading_track_info));
                progress.setIndeterminate(true);
                return progress;
            default:
                return null;
        }
    }
}
