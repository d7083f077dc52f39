package com.PelviTo.Mahdi;

/**
 * The outcome of a track lookup that read the file: its tags, or null when the file has none.
 */
final class LookupResult {
    final TrackInfo info;

    LookupResult(TrackInfo info) {
        this.info = info;
    }
}
