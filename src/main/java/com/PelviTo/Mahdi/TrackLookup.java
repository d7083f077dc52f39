/*
 * start runs run on a new named thread. run calls readTail, which returns the tail bytes, or null
 * once cancel has set the volatile flag. parse then hands those bytes to mp3agic's ID3v1Tag. The
 * ErrorListener is called on that background thread, not on the caller's.
 */
package com.PelviTo.Mahdi;

import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.NoSuchTagException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Looks up the tags of a track on a background thread: reads the last 128 bytes of its file (an
 * http(s) or file URL) and parses them as an ID3v1 tag. Each lookup ends in exactly one onResult;
 * a failure first calls onError with -1 (I/O error), -2 (cancelled) or -3 (HTTP status not 200 or
 * 206), then onResult(null).
 */
final class TrackLookup {
    interface ErrorListener {
        void onResult(LookupResult result);

        void onError(String message, int code);
    }

    private static final int TAG_LENGTH = 128;

    private final String path;
    private final ErrorListener listener;
    /**
     * Set by cancel from another thread. readTail checks it before connecting, after each chunk
     * and after the stream ends.
     */
    private volatile boolean cancelled;

    TrackLookup(String path, ErrorListener listener) {
        this.path = path;
        this.listener = listener;
    }

    void start() {
        new Thread(this::run, "TrackLookup").start();
    }

    void cancel() {
        cancelled = true;
    }

    private void run() {
        LookupResult result = null;
        try {
            byte[] tail = readTail();
            if (tail == null) {
                listener.onError("Lookup of " + path + " cancelled", -2);
            } else {
                result = new LookupResult(parse(tail));
            }
        } catch (HttpStatusException e) {
            listener.onError(e.getMessage(), -3);
        } catch (IOException e) {
            listener.onError(path + ": " + e, -1);
        }
        // result stays null on every error path, so onResult(null) follows each onError.
        listener.onResult(result);
    }

    /** The last bytes of the file, at most 128; null once cancelled. */
    private byte[] readTail() throws IOException {
        if (cancelled) {
            return null;
        }
        URLConnection connection = new URL(path).openConnection();
        if (connection instanceof HttpURLConnection) {
            // Asks for the last 128 bytes. A server that honors the range answers 206 with just
            // those bytes; one that ignores it answers 200 with the whole file.
            connection.setRequestProperty("Range", "bytes=-" + TAG_LENGTH);
            int status = ((HttpURLConnection) connection).getResponseCode();
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                ((HttpURLConnection) connection).disconnect();
                throw new HttpStatusException("HTTP " + status + " for " + path);
            }
        }
        // Ring buffer: byte k of the stream lands at index k % 128, so after a 200 response only
        // the last 128 bytes remain.
        byte[] ring = new byte[TAG_LENGTH];
        long total = 0;
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (cancelled) {
                    return null;
                }
                for (int i = 0; i < n; i++) {
                    ring[(int) (total++ % TAG_LENGTH)] = buffer[i];
                }
            }
        }
        if (cancelled) {
            return null;
        }
        int length = (int) Math.min(total, TAG_LENGTH);
        byte[] tail = new byte[length];
        for (int i = 0; i < length; i++) {
            // Example: total = 300 gives length 128, and tail[0] = ring[172 % 128] = ring[44],
            // which holds byte 172, the first of the last 128. With total = 50, length is 50 and
            // tail[i] = ring[i].
            tail[i] = ring[(int) ((total - length + i) % TAG_LENGTH)];
        }
        return tail;
    }

    private static TrackInfo parse(byte[] tail) {
        try {
            ID3v1Tag tag = new ID3v1Tag(tail);
            return new TrackInfo(tag.getArtist(), tag.getAlbum(), tag.getYear(), tag.getGenreDescription());
        } catch (NoSuchTagException e) {
            return null;
        }
    }

    private static final class HttpStatusException extends IOException {
        HttpStatusException(String message) {
            super(message);
        }
    }
}
