package com.PelviTo.Mahdi;

/**
 * The tags of a track, as read from its ID3v1 tag.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;

    TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
