/*
 * Each stage of a download is reported by local broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR. onStartCommand records CANCEL requests by uri and time in cancelTimes on the
 * main thread. The worker reads that map before, during and after copying, so a cancel can stop a
 * download already running.
 */
package com.PelviTo.Mahdi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, writing to TO_PATH plus ".part" and renaming
 * it over TO_PATH when done; a queued download always fetches. Every broadcast carries the extras of the intent it answers.
 */
public class FileDownloader extends IntentService {
    /**
     * onHandleIntent returns at once for this action, since onStartCommand has already recorded
     * it.
     */
    private static final String ACTION_CANCEL = "com.example.player.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.player.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.player.extra.";

    /** Time of the latest CANCEL by uri; set on the main thread, read on the worker. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate and used by every broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /** A CANCEL takes effect here, on the main thread, not behind the download it stops. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null) {
                // A CANCEL without TIMESTAMP uses the current time. A cancel stamped 5000 stops
                // downloads stamped 5000 or earlier, but not one stamped 5001.
                cancelTimes.put(uri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // Still passed on, so the intent is queued and reaches onHandleIntent, which ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /** True when a CANCEL for the download's uri came with a time not before the download's. */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        // A download intent without TIMESTAMP reads as 0, so any recorded CANCEL for its uri stops
        // it.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private Intent broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra lets receivers match a broadcast to its FROM_URI and
        // TO_PATH.
        intent.putExtras(request);
        return intent;
    }

    private void sendError(Intent request, String message) {
        broadcastManager.sendBroadcast(broadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        if (isCancelled(uri, timestamp)) {
            broadcastManager.sendBroadcast(broadcast("CANCELLED", intent));
            return;
        }
        File file = new File(path);
        broadcastManager.sendBroadcast(broadcast("DOWNLOADING", intent));
        // Data goes to the .part file, so TO_PATH only receives a complete download through the
        // rename.
        File partFile = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code other than 200, such as 206 or 404, ends with an ERROR broadcast and no
            // file written.
            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " for " + uri);
                return;
            }
            String type = connection.getContentType();
            // Parameters after ';' are dropped, so "audio/mpeg; charset=x" gives "audio/mpeg". The
            // lowercased type is then matched, so refused entries must be lowercase to match.
            String mimeType = (type != null) ? type.split(";")[0].trim() : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((refused != null) && refused.contains(mimeType.toLowerCase())) {
                sendError(intent, "Refused MIME type " + mimeType + " for " + uri);
                return;
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long progress = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    if (isCancelled(uri, timestamp)) {
                        // Breaking leaves a partial .part file, which the check after the loop
                        // deletes.
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    // At most one progress broadcast per 64 KiB, and one at the end.
                    if (progress - reported >= 65536) {
                        reported = progress;
                        // With full 8192-byte reads, the eighth read brings progress to 65536 and
                        // broadcasts, and the next broadcast comes at 131072.
                        sendProgress(intent, progress, total);
                    }
                }
            }
            // Checked again after the streams close, so a cancel during the last read still
            // removes the part file and no rename happens.
            if (isCancelled(uri, timestamp)) {
                partFile.delete();
                broadcastManager.sendBroadcast(broadcast("CANCELLED", intent));
                return;
            }
            sendProgress(intent, progress, total);
            if (!partFile.renameTo(file)) {
                // Throwing here routes a failed rename to the catch, which deletes the .part file
                // and broadcasts ERROR.
                throw new IOException("Unable to rename " + partFile + " to " + file);
            }
            broadcastManager.sendBroadcast(broadcast("DOWNLOADED", intent));
        } catch (IOException e) {
            // Also reached on a bad URL, connection, read or write failure; deleting a part file
            // that was never created does nothing.
            partFile.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path out of the try, including the early ERROR returns.
                connection.disconnect();
            }
        }
    }

    private void sendProgress(Intent request, long progress, long total) {
        broadcastManager.sendBroadcast(broadcast("PROGRESS", request)
                .putExtra(EXTRA + "PROGRESS_BYTES", progress)
                .putExtra(EXTRA + "TOTAL_BYTES", total));
    }
}
