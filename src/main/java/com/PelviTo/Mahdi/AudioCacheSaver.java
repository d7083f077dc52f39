/*
 * Saves one registered cache map to the app's private file of the same name on the IntentService
 * worker thread, then reports the outcome by local broadcast. onStartCommand puts the service in
 * the foreground before the intent is queued. onHandleIntent then looks the map up through
 * AudioCacheService, writes it with AudioCacheMap.write and picks the broadcast action.
 * AudioCacheUpdater uses the same notification builder and the same notification id.
 */
package com.PelviTo.Mahdi;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the file of that name in the app's files dir and
 * broadcasts SAVED or ERROR with FILENAME. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.example.player.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the saver and the updater, on the "audio_cache" channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_cache_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on each start, before the intent is handled, so a service started with
        // startForegroundService reaches the foreground promptly. Repeated starts reuse the same
        // id.
        startForeground(R.id.audio_download_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // ERROR stays when no map is registered under the name or when opening or writing throws.
        String action = "com.example.player.AudioCacheSaver.broadcast.ERROR";
        if (cache != null) {
            // MODE_PRIVATE replaces any earlier contents, so the file holds only what write puts
            // out now.
            try (OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE)) {
                cache.write(out);
                action = "com.example.player.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
