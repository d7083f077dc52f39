/*
 * Records a finished download in a cache file on a worker thread. For the SET_DOWNLOADED action it
 * takes the map registered under the filename, or a new map filled from that file. It sets the
 * key's path, cached flag and DOWNLOADED status, then rewrites the whole file from the map. Like
 * AudioCacheSaver it goes to the foreground on each start, and it answers with a local broadcast
 * that carries all the incoming extras.
 */
package com.PelviTo.Mahdi;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: marks KEY cached at PATH in the cache file AUDIO_CACHE_FILENAME (in the map
 * registered under that name, or else in the file's own items) and saves that file; broadcasts
 * SAVED or ERROR with the extras it got (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 * Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.example.player.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends here, with no broadcast.
        if (!"com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // This map has the default capacity and is never registered. It is filled from the
                // file so that the file's other items survive the rewrite.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                File file = getFileStreamPath(filename);
                // With no file yet, the map starts empty and the written file holds just this
                // item.
                if (file.exists()) {
                    try (InputStream in = new FileInputStream(file)) {
                        cache.read(in);
                    }
                }
            }
            cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setCached(key, true);
            // setStatus also tells the map's status listener, when one is set.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                cache.write(out);
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.player.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all the extras returns KEY, PATH and the autoplay extras to the receiver
        // unchanged.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
