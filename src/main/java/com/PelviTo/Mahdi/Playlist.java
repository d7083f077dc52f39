/*
 * Holds a playlist's fields and its AudioItem tracks, plus two helpers that fill or persist it.
 * PlaylistLoader writes a playlist as a JSON object with an extra "timestamp" entry to a private
 * app file, or reads such a file back and rebuilds the playlist, so callers open before they read.
 * PlaylistExpander builds a playlist from parallel string arrays, through addTracks and then
 * build. Both helpers track a LoaderState through a synchronized moveTo that never leaves
 * CANCELLED, so a cancel from another thread outlasts every later transition.
 */
package com.PelviTo.Mahdi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A saved playlist is a JSON file in the app's files dir that also
 * holds the time it was saved.
 */
final class Playlist {
    String id;
    String name;
    String description;
    String author;
    String imageUrl;
    String category;
    /**
     * Starts empty so that fromJson and build can append to it directly.
     */
    List<AudioItem> tracks = new ArrayList<>();

    /** Reads a saved playlist (open, then read) or saves one (save). */
    static final class PlaylistLoader {
        /**
         * PENDING until the first open, save or addTracks. FINISHED or FAILED after it, unless
         * CANCELLED was set first.
         */
        enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** The managers set CANCELLED from the main thread. */
        volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        private Playlist playlist;

        /**
         * Used for reading: playlist stays null, so read returns null until open succeeds.
         */
        PlaylistLoader() {
        }

        /**
         * Used for saving the given playlist.
         */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when it is missing. */
        void open(Context context, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies the whole stream in 8 KiB chunks before parsing, because JSONObject needs
                // the complete text.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                playlist = fromJson(json);
                // A file without "timestamp" throws JSONException here and ends as the IOException
                // below, with the state FAILED.
                timestamp = json.getLong("timestamp");
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                // Rethrown unchanged, so a missing file still reaches the caller as
                // FileNotFoundException.
                throw e;
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Unreadable playlist file " + filename, e);
            }
            moveTo(LoaderState.FINISHED);
        }

        /** The playlist that open read. */
        Playlist read(Context context) {
            return playlist;
        }

        /** Writes the playlist with the current time as its timestamp. */
        void save(Context context, String filename) throws IOException {
            moveTo(LoaderState.RUNNING);
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = toJson(playlist);
                // The time goes only into the file; the timestamp field of this loader is set only
                // by open.
                json.put("timestamp", System.currentTimeMillis());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                moveTo(LoaderState.FAILED);
                throw e;
            } catch (JSONException e) {
                moveTo(LoaderState.FAILED);
                throw new IOException("Playlist not writable to " + filename, e);
            }
            moveTo(LoaderState.FINISHED);
        }

        /** A CANCELLED state set meanwhile stays. */
        private synchronized void moveTo(LoaderState next) {
            // Example: a cancel during open sets CANCELLED, and the later moveTo(FINISHED) or
            // moveTo(FAILED) leaves it in place, so isCancelled stays true.
            if (state != LoaderState.CANCELLED) {
                state = next;
            }
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks) {
                // org.json drops a key whose value is null, so null track fields are simply absent
                // from the file.
                tracks.put(new JSONObject().put("path", item.path).put("title", item.title)
                        .put("description", item.description).put("type", item.type));
            }
            return new JSONObject().put("id", playlist.id).put("name", playlist.name)
                    .put("description", playlist.description).put("author", playlist.author)
                    .put("imageUrl", playlist.imageUrl).put("category", playlist.category)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            // A missing key yields null through the fallback, matching how toJson leaves null
            // fields out.
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.description = json.optString("description", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.category = json.optString("category", null);
            // "tracks" is required; toJson always writes it, even as an empty array.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.tracks.add(new AudioItem(track.optString("path", null),
                        track.optString("title", null), track.optString("description", null),
                        track.optString("type", null)));
            }
            return playlist;
        }
    }

    /** Builds a playlist from the entries of four parallel string arrays. */
    static final class PlaylistExpander {
        String description;
        String author;
        String imageUrl;
        String category;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Track i takes entry i of each array; stops early once cancelled. */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // titles, descriptions and trackTypes must each be at least as long as files, or the
            // indexing below throws. Example: with three files and a cancel after the first add,
            // the loop stops with one track.
            moveTo(PlaylistLoader.LoaderState.RUNNING);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Returns this so the call chains into build.
            return this;
        }

        /**
         * build may run after a cancel: it returns the tracks added so far, and the state stays
         * CANCELLED.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            // Copies the item references into the new playlist's own list.
            playlist.tracks.addAll(tracks);
            moveTo(PlaylistLoader.LoaderState.FINISHED);
            return playlist;
        }

        void cancel() {
            // Writes the volatile state directly; the loop in addTracks sees the change at its
            // next check.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        private synchronized void moveTo(PlaylistLoader.LoaderState next) {
            if (state != PlaylistLoader.LoaderState.CANCELLED) {
                state = next;
            }
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
