package com.PelviTo.Mahdi;

/** Told by an AudioCacheMap when the status of one of its items is set. */
interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
