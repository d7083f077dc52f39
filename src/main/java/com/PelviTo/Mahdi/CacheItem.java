package com.PelviTo.Mahdi;

/**
 * One entry of an AudioCacheMap: where the downloaded file is (or will be), whether it is there,
 * and how far its download got.
 */
final class CacheItem {
    enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean cached;
    Status status = Status.READY;
    int progress;

    /** A fresh item, also what a map returns for a uri it does not track. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
