package com.PelviTo.Mahdi;

/**
 * A stand-in for the player, which the playlist managers tell of their playlists: it keeps the
 * playlist it would play. No Android service and no playback stand behind it here.
 */
final class AudioService {
    private static Playlist playlist;

    private AudioService() {
    }

    static synchronized void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** The given playlist is being replaced by its expansion, so it is let go when held. */
    static synchronized void onPlaylistExpanded(Playlist replaced) {
        if (playlist == replaced) {
            playlist = null;
        }
    }
}
