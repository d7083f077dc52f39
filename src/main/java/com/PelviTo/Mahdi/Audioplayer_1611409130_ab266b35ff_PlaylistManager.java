/*
 * Runs playlist loading, saving and expanding on an IntentService worker thread, choosing the work
 * by the intent's action. Each step records its progress through setStatus, which sets the status
 * field and also writes it to SharedPreferences, so the static isExpanding-style checks can read
 * it from any ContextWrapper. Results go out as LocalBroadcastManager broadcasts carrying the
 * filename, playlist id or status name. The playlist is held in a static field shared with other
 * classes, so SAVE and EXPAND act on whatever was last stored there. A CANCEL intent is caught in
 * onStartCommand before it is queued and flags the running loader or expander.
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

public class Audioplayer_1611409130_ab266b35ff_PlaylistManager
        extends IntentService {
    /**
     * Set only in onStartCommand and never cleared, so once a CANCEL arrives, later LOAD and
     * EXPAND requests on this instance end as cancelled when they reach their cancel checks.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the last value given to setStatus; the error and not-loaded broadcasts send its name,
     * so it must be set before they are sent.
     */
    private volatile LoadStatus status;
    /**
     * Volatile because it is written on the worker thread and read by onStartCommand and onDestroy
     * on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it is shared by every instance and read through getLoadedPlaylist; it changes
     * after a successful load or expand, or through setLoadedPlaylist.
     */
    private static Playlist currentPlaylist;

    public static String actionPrefix() {
        return "com.example.player.Audioplayer_1611409130_ab266b35ff.PlaylistManager.";
    }

    private static final String ACTION_CANCEL = actionPrefix() + "action.CANCEL";
    private static final String ACTION_LOAD = actionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = actionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = actionPrefix() + "action.EXPAND";

    public static final String BROADCAST_ERROR = actionPrefix()  + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix()  + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = actionPrefix()  + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix()  + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = actionPrefix()  + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_DESCRIPTIONS_RESOURCE = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RESOURCE = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Preferences file used by both saveStatus and readStatus; the status is kept under the
     * PREF_STATUS key.
     */
    private static final String PREF_FILENAME_PLAYLIST = "com.example.player.Audioplayer_1611409130_ab266b35ff.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Audioplayer_1611409130_ab266b35ff_PlaylistManager() {
        super("Audioplayer_1611409130_ab266b35ff_PlaylistManager");
        // Set in memory only; nothing is written to preferences until the first setStatus call.
        status = LoadStatus.UNKNOWN;
    }

    static Playlist getLoadedPlaylist() {
        return currentPlaylist;
    }

    static Intent loadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1611409130_ab266b35ff_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // A max age of 0 makes loadPlaylist skip the age check. The 86400000 default in
        // onHandleIntent applies only to intents that lack this extra.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }
	
    /**
     * The filename and id extras are added only when not null, so receivers see a missing extra
     * rather than a null value.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String playlistFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null when the playlist is stale, missing or unreadable, or the open was cancelled or
     * failed. A cancelled open leaves the status unchanged; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field before open so that a CANCEL handled in onStartCommand can mark this
        // loader cancelled while it opens.
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                long loadStart = System.currentTimeMillis();
                loader.open(this,
                        playlistFilename);
                if (!loader.isCancelled() &&
                        !loader.isFailed()) {
                    // Example: loadStart 10000 and timestamp 4000 give an age of 6000; with maxAge
                    // 5000 the playlist is STALE and null is returned. A timestamp later than
                    // loadStart gives a negative age, which is also STALE when maxAge is positive.
                    long age = loadStart - loader.timestamp;
                    // A positive maxAge rejects playlists older than that age
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.read(this);
                        setStatus(LoadStatus.FRESH);
                        // Runs inside loadPlaylist, before onHandleIntent's cancel check.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(LoadStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            }
        }
        catch(FileNotFoundException f) {
            setStatus(LoadStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * These read the stored status rather than the field, so callers need no reference to the
     * running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    { return readStatus(contextWrapper) == LoadStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        LoadStatus read = readStatus(contextWrapper);
        return read == LoadStatus.LOADING
                || read == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        LoadStatus read = readStatus(contextWrapper);
        return read == LoadStatus.SAVING
                || read == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers depend on this; onCreate runs before any onHandleIntent call.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while SAVING because savePlaylist puts its saver in this same
        // field.
        if (status != LoadStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored first so isLoadingOrExpanding reports true for the whole read.
                setStatus(LoadStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                // A missing or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Checked after the load, so a CANCEL that came in during open overrides
                    // whatever status loadPlaylist set, FRESH included, and the playlist is
                    // dropped without being stored.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist changes only on success; a stale, missing or
							// failed load keeps the one already there.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when
                // that is null or the filename is missing or empty.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // A local copy, so the whole expansion works from one playlist even if
                // setLoadedPlaylist replaces the shared one meanwhile.
                Playlist saveLoaded = currentPlaylist;
                if (saveLoaded == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist newPlaylist = null;
                String checkPlaylistId = null;
                if (saveLoaded != null) { checkPlaylistId = saveLoaded.id; }
                // All four ids default to 0 when absent; the caller must supply them, since
                // getStringArray throws Resources.NotFoundException for an id that does not exist.
                int filesRes = intent.getIntExtra(EXTRA_FILES_RES, 0);
                int titlesRes = intent.getIntExtra(EXTRA_TITLES_RESOURCE, 0);
                int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE, 0);
                int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean save = false;
                // Saving is asked for only with a non-empty filename; a null filename still passes
                // this test, and savePlaylist then reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, saveLoaded.id);
                    return;
                } else if (saveLoaded != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        // Kept in the field so that a CANCEL handled in onStartCommand can call
                        // cancel() while tracks are added and built.
                        expander = new Playlist.PlaylistExpander(saveLoaded.id, saveLoaded.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesRes);
                            String[] titles = res.getStringArray(titlesRes);
                            String[] descriptions = res.getStringArray(descriptionsRes);
                            String[] trackTypes = res.getStringArray(trackTypesRes);
                            // Carries the playlist's details over to the expanded playlist.
                            expander.description = saveLoaded.description;
                            expander.author = saveLoaded.author;
                            expander.imageUrl = saveLoaded.imageUrl;
                            expander.category = saveLoaded.category;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after build, so a cancel during expansion wins even when build returned
                // a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, checkPlaylistId);
                } else {
                    if (newPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expanding; the
                        // shared field switches to the expanded one just below.
                        AudioService.onPlaylistExpanded(saveLoaded);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// The save moves the status from EXPANDED through SAVING to SAVED or
						// ERROR_SAVING, and sends its own broadcast after the EXPANDED one.
						if (save) {
                            savePlaylist(newPlaylist, filename);
						}
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, checkPlaylistId);
                    }
                }
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancelling happens here on the main thread because onHandleIntent runs requests one at a
		// time and would reach this CANCEL only after the current work ends; the queued intent
		// then lands in the empty branch.
		if (intent != null && ACTION_CANCEL.equals(
                intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns UNKNOWN when no status was ever written. A stored string that is not a
     * LoadStatus name makes valueOf throw IllegalArgumentException.
     */
    static LoadStatus readStatus(ContextWrapper contextWrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREF_FILENAME_PLAYLIST, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = LoadStatus.valueOf(prefs.getString(PREF_STATUS,
                    LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        Playlist.PlaylistLoader saver = null;
        // A null playlist or a missing or empty filename fails before any file is touched.
        if (playlist == null || playlistFilename == null || "".equals
                (playlistFilename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            // Needed for the EXPAND path, which arrives here with status EXPANDED; onDestroy also
            // checks for SAVING so it leaves this loader alone.
            setStatus(LoadStatus.SAVING);
            // Reuses the loader field, which makes this saver the one onStartCommand would mark
            // cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            saver = loader;
        }
        if (saver == null) {
            return;
        }
        try {
            saver.save(this, playlistFilename);
            setStatus(LoadStatus.SAVED);
            broadcastSaved(playlistFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }

    private void saveStatus(String name, LoadStatus status) {
        final SharedPreferences prefs =
                this.getSharedPreferences(PREF_FILENAME_PLAYLIST, Context.MODE_PRIVATE);
        if (prefs != null) { SharedPreferences.Editor editor =
                prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes before it returns, so a readStatus call made afterwards sees the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, keeping the field and the stored value the same.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    /**
     * Lets other classes set the playlist that SAVE and EXPAND will use without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
