/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load opens the file through a
 * Playlist.PlaylistLoader and rejects it as stale when it is older than the requested age. On
 * success it publishes the playlist as the shared static current playlist. An expand builds a new
 * playlist from string-array resources plus the current playlist's metadata, and may then save it;
 * a save writes the current playlist. Every step records a LoadStatus both in a field and in
 * private shared preferences, which the static is-methods read from any context. A cancel intent
 * is caught in onStartCommand on the main thread, which flags the worker and the running loader or
 * expander through volatile fields.
 */
package com.PelviTo.Mahdi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1611409155_e887cacaed_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.example.player.Audioplayer_1611409155_e887cacaed.PlaylistManager.action.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    private static final String BROADCAST_PREFIX = "com.example.player.Audioplayer_1611409155_e887cacaed.PlaylistManager.broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.example.player.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it is used only when a load intent carries no
     * max-age extra, and createLoadIntent always sets 0 instead.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Preferences file that holds the last LoadStatus name under STATUS_KEY, so the status can be
     * read through any ContextWrapper without a reference to the service.
     */
    private static final String STATUS_SHARED_PREF_NAME = "com.example.player.Audioplayer_1611409155_e887cacaed.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile; a new loader replaces it on every load and every save.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set by a cancel intent on the main thread; the worker checks it after a load and before
     * building an expansion.
     */
    private volatile boolean cancelled;

    /**
     * Static so other classes reach it through getCurrentPlaylist; it is written by the loaded and
     * expanded broadcasts and by setCurrentPlaylist, and read when expanding or saving.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * In-memory copy of the last status; it fills EXTRA_STATUS in broadcasts and decides in
     * onDestroy whether the loader may be cancelled.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    static LoadStatus readStatus(final ContextWrapper context) {
        final SharedPreferences sharedPref =
                context.getSharedPreferences(STATUS_SHARED_PREF_NAME,
                        Context.MODE_PRIVATE);

        // The contains check means a missing key gives UNKNOWN; a stored name is turned back into
        // the enum with valueOf.
        if(sharedPref != null && sharedPref.contains(STATUS_KEY)) {
            return LoadStatus.valueOf(sharedPref.getString(STATUS_KEY, LoadStatus.UNKNOWN.name()));
        }

        return LoadStatus.UNKNOWN;
    }

    static boolean isLoading(final ContextWrapper context) {
        final LoadStatus existingStatus = readStatus(context);

        // EXPANDING counts as loading here and also counts as saving in isSaving.
        return existingStatus == LoadStatus.LOADING || existingStatus == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        final LoadStatus existingStatus = readStatus(context);

        return existingStatus == LoadStatus.SAVING || existingStatus == LoadStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Creates an intent that can be used to load a playlist from storage.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent result = new Intent(ACTION_LOAD,
                null, context, Audioplayer_1611409155_e887cacaed_PlaylistManager.class);

        result.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 disables the staleness check in loadPlaylist, so a playlist opened
        // through this intent is read whatever its timestamp.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return result;
    }

    public Audioplayer_1611409155_e887cacaed_PlaylistManager() {
        super("Audioplayer_1611409155_e887cacaed_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left untouched; otherwise a pending or running
        // load is stopped by setting its state to CANCELLED.
        if(status != LoadStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DEFAULT_MAX_AGE_MILLISECS);

                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if(filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAgeMilliSecs);

                    // The load counts as cancelled if the flag is set, or if the loader or an
                    // expander left from an earlier expand reports cancellation; then
                    // CANCELLED_LOADING is sent instead of a loaded or not-loaded broadcast.
                    if(!cancelled && (playlistStore == null || !playlistStore.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {

                        if (result != null) {
                            broadcastPlaylistLoaded(filename, result);
                        } else {
                            // A null result carries the status that loadPlaylist set, such as
                            // STALE, NOT_FOUND or ERROR_LOADING, in EXTRA_STATUS.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                final Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist != null) {
                    Playlist currentPlaylistExpanded = null;
                    final String currentPlaylistId = currentPlaylist.id;

                    // Missing resource IDs default to 0 and are passed straight to getStringArray.
                    final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename passes the empty check, so the flag follows the
                    // extra, and savePlaylist then reports ERROR_SAVING for the null name; an
                    // empty filename forces the flag to false.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point ends the expand without building
                    // anything.
                    if(cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.name);

                            if (playlistExpander != null) {
                                String[] audioFiles = resources.getStringArray(filesRes);
                                String[] titles = resources.getStringArray(titlesRes);
                                String[] descriptions = resources.getStringArray(descriptionsRes);
                                String[] trackTypes = resources.getStringArray(trackTypesRes);

                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                playlistExpander.category = currentPlaylist.category;

                                // The expander takes the description, author, image URL and
                                // category from the current playlist, then appends the four
                                // parallel resource arrays as tracks.
                                currentPlaylistExpanded = playlistExpander.addTracks(audioFiles, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }

                    // Stop here if the expansion was cancelled.

                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (currentPlaylistExpanded != null) {
                        // The status becomes EXPANDED first; the broadcast then makes the expanded
                        // playlist current, and any save happens only after receivers have been
                        // notified.
                        setStatus(LoadStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        broadcastPlaylistExpanded(currentPlaylistId, currentPlaylistExpanded);

                        if (saveAfterExpanding) {
                            savePlaylist(currentPlaylistExpanded, filename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);

                Playlist currentPlaylist = getCurrentPlaylist();
                // Saves whatever playlist is current, which may be null; savePlaylist turns a null
                // playlist or filename into ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    static public String getPackagePrefix() {
        return "com.example.player.Audioplayer_1611409155_e887cacaed.PlaylistManager.";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued for onHandleIntent,
        // so a cancel takes effect while an earlier intent is still being processed.
        final String action = intent == null ? null : intent.getAction();

        if(intent != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;

            // Break out of both the loading and expanding
            // code paths, if possible.

            if(playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if(playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf leads to onDestroy, which again cancels a pending or running expander and,
            // unless saving, the loader.
            stopSelf();
        }

        // The cancel intent is still handed to the superclass and queued, and onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        playlistStore = new Playlist.PlaylistLoader();

        Playlist result = null;

        if(playlistStore != null) {
            try {
                // The time is taken before open, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();

                playlistStore.open(Audioplayer_1611409155_e887cacaed_PlaylistManager.this, filename);

                if(!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long ageMilliSecs = now - playlistStore.timestamp;

                    // Example: with a max age of 86,400,000 ms, a file stamped 90,000,000 ms ago
                    // is STALE and is not read; a timestamp in the future gives a negative age and
                    // is also STALE; a max age of 0 always reads.
                    if(maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        result = playlistStore.read(Audioplayer_1611409155_e887cacaed_PlaylistManager.this);
                        setStatus(LoadStatus.FRESH);

                        // AudioService is told about the playlist here, before the caller sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if(playlistStore.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(LoadStatus.SAVING);

            // The loader is rebuilt around the playlist to be written, replacing any loader left
            // from a load.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if(playlistStore != null) {
                try {
                    playlistStore.save(this, filename);

                    setStatus(LoadStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();

                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the field that the broadcasts read and persists the same value for the static
     * readers.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;

        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if(playlist != null) {
            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The playlist is made current before sending, so receivers that call
            // getCurrentPlaylist see the new one.
            setCurrentPlaylist(playlist);

            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(String originalPlaylistId,
                                           Playlist expandedPlaylist) {

        if(expandedPlaylist != null) {
            final Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // As with a load, the expanded playlist becomes current before receivers are notified.
            setCurrentPlaylist(expandedPlaylist);

            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

            localBroadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Always includes the current status; filename and playlist ID are added only when non-null,
     * so receivers must expect either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, LoadStatus status) {
        SharedPreferences sharedPref =
                getSharedPreferences(STATUS_SHARED_PREF_NAME,
                        Context.MODE_PRIVATE);

        if(sharedPref != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

            if(sharedPrefEditor != null) {
                sharedPrefEditor.putString(key, status.name());

                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                sharedPrefEditor.commit();
            }
        }
    }
}
