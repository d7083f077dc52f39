package com.PelviTo.Mahdi;

/**
 * Receives the tags of a track, or null when it has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
