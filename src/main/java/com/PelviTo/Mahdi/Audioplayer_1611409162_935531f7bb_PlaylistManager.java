/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each status change goes through setStatus, which
 * keeps it in a field and also commits it to SharedPreferences, so the static readStatus helpers
 * can query progress from any context. A successful load or expansion stores the resulting
 * playlist in the static currentPlaylist, which later expand and save requests read, so a load or
 * setCurrentPlaylist must come before them. Cancel intents are caught in onStartCommand on the
 * main thread, where they flag the shared loader and expander while a request may still be
 * running.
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
import java.util.concurrent.TimeUnit;

public class Audioplayer_1611409162_935531f7bb_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are appended to getPackagePrefix(), and onHandleIntent and
     * onStartCommand only match the prefixed form.
     */
    private static final String ACTION_LOAD = "action.LOAD";
    private static final String ACTION_EXPAND = "action.EXPAND";
    private static final String ACTION_SAVE = "action.SAVE";
    private static final String ACTION_CANCEL = "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";
    /**
     * Extra keys shared by request and result intents; FILENAME appears in both directions.
     */
    private static final String FILENAME = "com.example.musicapp.PlaylistManager.extra.FILENAME";
    private static final String FILES_RES_ID = "com.example.musicapp.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.example.musicapp.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.example.musicapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.example.musicapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String STATUS = "com.example.musicapp.PlaylistManager.extra.STATUS";
    private static final String MAX_AGE_MILLISECS = "com.example.musicapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String SAVE_AFTER_EXPANDING = "com.example.musicapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID = "com.example.musicapp.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Preferences file holding the persisted status, so the last status outlives this service
     * instance.
     */
    private static final String PREFS_NAME = "com.example.musicapp.Audioplayer_1611409162_935531f7bb.PlaylistManager";
    // key under which the current status is kept in the preferences
    private static final String STATUS_KEY = "STATUS";

    /**
     * Written on the worker thread and read in onDestroy and in broadcast payloads, hence
     * volatile.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Replaced on every load and save; onStartCommand and onDestroy cancel whichever instance is
     * current.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never cleared, so once set, any later load with a filename
     * or expand with a current playlist handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it survives between service instances within the process; expand and save
     * requests read it.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1611409162_935531f7bb_PlaylistManager() {
        super("Audioplayer_1611409162_935531f7bb_PlaylistManager");
    }

    /**
     * A max age of 0 disables the freshness check in loadPlaylist, so a file of any age loads;
     * without this extra onHandleIntent would apply a one-day limit.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(getPackagePrefix() + ACTION_LOAD, null, context, Audioplayer_1611409162_935531f7bb_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing or an
     * IOException occurs. On cancel the status stays as the caller left it (LOADING); a failure
     * sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The clock is read before opening, so the age compares the stored timestamp with
                // the moment the load began.
                long currentTime = System.currentTimeMillis();
                playlistStore.open(this, filename); // do the actual loading
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long playlistAge = currentTime - playlistStore.timestamp;
                    // Example: maxAgeMillisecs 86,400,000 and a timestamp 7,200,000 ms before the
                    // start gives age 7,200,000, within range, so FRESH; a timestamp after the
                    // start gives a negative age and STALE unless the max age is 0 or less.
                    if ((maxAgeMillisecs <= 0) || ((playlistAge >= 0) && (playlistAge <= maxAgeMillisecs))) {
                        // If read throws IOException, the status becomes ERROR_LOADING and
                        // AudioService is not notified.
                        playlist = playlistStore.read(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileEx) {
                setStatus(LoadStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
                playlist = null;
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status key is stored; a stored string that is not a LoadStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus readStatus(final ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            String statusStr = prefs.getString(STATUS_KEY, status.name());
            status = LoadStatus.valueOf(statusStr);
        }
        return status;
    }

    /**
     * Shared prefix for every action and broadcast name; senders, receivers and the handlers here
     * must all use the same value.
     */
    public static String getPackagePrefix() {return "com.example.musicapp.Audioplayer_1611409162_935531f7bb.PlaylistManager.";}

    /**
     * Lets callers supply the playlist that the next expand or save request works on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING with an
     * error broadcast carrying the filename; only a completed save sets SAVED and sends the saved
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(LoadStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename); // save the playlist
                    setStatus(LoadStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change is committed at once, so static readers in other components see it while the
     * request is still running.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, filename); // filename that was saved
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(final String statusKey, final LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(statusKey, status.name());
                // commit() writes synchronously on the worker thread, so the value is stored
                // before the next step runs.
                prefsEd.commit();
            }
        }
    }

    /**
     * The STATUS extra is read from the field when sent, so callers set the failing status before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME, filename); // filename that couldn't be handled
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted value, not a live instance, so they work from any
     * ContextWrapper even when the service is not running, and they report whatever status was
     * last committed.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        LoadStatus status = readStatus(contextWrapper);
        return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store busy with a save is left running; only a pending or running load is flagged
        // cancelled.
        if ((status != LoadStatus.SAVING) && (playlistStore != null) && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests arrive here one at a time on the worker thread, so a new request waits until
        // the previous one returns.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPackagePrefix() + ACTION_LOAD).equals(action)) {
                // load an existing playlist
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // The one-day default applies only when the extra is absent; buildLoadIntent
                // always sets 0.
                long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
                boolean loaded = false;
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any of the three cancellation signals turns the result into
                    // CANCELLED_LOADING, even if a playlist was read.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        loaded = true; // the outcome is reported by one of the broadcasts below
                        // A null result here means STALE, NOT_FOUND or ERROR_LOADING, which the
                        // not-loaded broadcast carries in its STATUS extra.
                        if (loadedPlaylist != null) {
                            broadcastPlaylistLoaded(loadedPlaylist, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        loaded = true; // don't proceed further below but it was cancelled so we aren't really loading it
                    }
                }
                // Reached only for a null or empty filename.
                if (!loaded) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((getPackagePrefix() + ACTION_EXPAND).equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Without a current playlist the request fails at once with ERROR_EXPANDING and an
                // error broadcast carrying no playlist id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    Playlist newPlaylist = null;
                    // All four resource ids default to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so callers must pass every array.
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpand = (!"".equals(filename)) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander takes the current playlist's description, author,
                                // image and category before the resource tracks are added.
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.imageUrl = playlist.imageUrl;
                                playlistExpander.category = playlist.category;
                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel arriving during addTracks is seen here after the build, so the
                    // expansion is reported as cancelled even if newPlaylist was produced.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(LoadStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (newPlaylist != null) {
                                // Broadcasting also replaces currentPlaylist with the expanded
                                // playlist, so the optional save below and later requests use it.
                                broadcastPlaylistExpanded(newPlaylist);
                            }
                            if (saveAfterExpand) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getPackagePrefix() + ACTION_SAVE).equals(action)) {
                // savePlaylist sets SAVING again and decides between SAVED and ERROR_SAVING; a
                // null currentPlaylist ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(FILENAME);
                savePlaylist(playlist, filename);
            } else if ((getPackagePrefix() + ACTION_CANCEL).equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Besides broadcasting, this makes the loaded playlist the current one used by later expand
     * and save requests.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(getPackagePrefix() + BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(FILENAME, filename);
            intent.putExtra(PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(getPackagePrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS, status.name());
        intent.putExtra(FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(getPackagePrefix() + BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = newPlaylist;
            intent.putExtra(PLAYLIST_ID, newPlaylist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is busy with an earlier request; the cancel intent is still passed to super and
     * queued, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getPackagePrefix() + ACTION_CANCEL).equals(action)) {
                // cancel a loading, expanding, or saving process
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
