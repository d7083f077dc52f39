/*
 * Declares the calls a bound client makes on the audio cache: reading and updating items by uri,
 * choosing and merging cache files, and starting, cancelling or deleting downloads.
 */
package com.PelviTo.Mahdi;

import android.app.PendingIntent;

/** What a client bound to AudioCacheService may call. */
interface AudioCacheInterface {
    void setItemStatus(String uri, CacheItem.Status status);

    void setItemProgress(String uri, int progress);

    void setItemProgressStatus(String uri, int progress, CacheItem.Status status);

    void setItemCached(String uri, boolean isCached);

    boolean isTracked(String uri);

    boolean isCached(String uri);

    String getFilePath(String uri);

    /**
     * In AudioCacheMap the partial path is the item's path plus ".part", or an empty string when
     * the item has no path.
     */
    String getPartialPath(String uri);

    CacheItem getItem(String uri);

    void selectCache(String filename);

    void mergeAndDelete(String filename);

    String getCacheDirectory();

    boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String uri);

    void cancelDownload(String uri);

    boolean deleteCacheFile(String uri);
}
