package com.PelviTo.Mahdi;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by uri, least recently used first. Past its capacity the map drops the eldest
 * item, deletes that item's file and tells deleteCallback. Setting a status tells statusListener.
 * Synchronized, because the loader and the updater fill maps on their worker threads.
 */
class AudioCacheMap {
    interface DeleteCallback {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile StatusListener statusListener;
    volatile DeleteCallback deleteCallback;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                dropped(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    /** Deletes the file of an item the map drops; a file already gone counts as deleted. */
    private void dropped(String key, CacheItem item) {
        if (item.cached && (item.path.length() > 0)) {
            File file = new File(item.path);
            boolean success = file.delete() || !file.exists();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDeleted(key, item.path, success);
            }
        }
    }

    /** The item of the uri, added (as the most recently used) when the map lacks it. */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    private void statusChanged(String uri, CacheItem.Status status) {
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    void setStatus(String uri, CacheItem.Status status) {
        synchronized (this) {
            item(uri).status = status;
        }
        statusChanged(uri, status);
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    void setProgressAndStatus(String uri, int progress, CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = item(uri);
            item.progress = progress;
            item.status = status;
        }
        statusChanged(uri, status);
    }

    synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    /** Where FileDownloader writes the file before it renames it to the path. */
    synchronized String getPartialPath(String uri) {
        String path = getPath(uri);
        return (path.length() > 0) ? path + ".part" : "";
    }

    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    synchronized boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    /** A file name in the directory made from the whole uri, keeping its extension. */
    String createPath(String uri) {
        String name = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        String last = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        if ((dot >= 0) && (last.length() - dot <= 5)) {
            name += last.substring(dot);
        }
        return new File(getDirectory(), name).getPath();
    }

    String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
    }

    /** Copies the other map's items into this one, over this map's items of the same uri. */
    void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = item(entry.getKey());
                item.path = entry.getValue().path;
                item.cached = entry.getValue().cached;
                item.status = entry.getValue().status;
                item.progress = entry.getValue().progress;
            }
        }
    }

    /** Writes the items, eldest first: their count, then uri, path, cached, status and progress. */
    synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /** Adds the items that write wrote, in their order; they replace items of the same uri. */
    synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        for (int count = in.readInt(); count > 0; count--) {
            String uri = in.readUTF();
            CacheItem item = CacheItem.empty();
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            items.put(uri, item);
        }
    }
}
