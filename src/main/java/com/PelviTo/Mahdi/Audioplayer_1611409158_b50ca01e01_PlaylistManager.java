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

/**
 * Loads, expands and saves playlists using a background Service
 *
 * The load Intent can be obtained using {@linkplain #createLoadIntent(Context, String)}
 *
 * Activity classes can obtain the status, filename and playlist id asynchronously by registering a
 * local BroadcastReceiver that accepts these Intents:
 * <ul>
 * <li>{@linkplain #PLAYLIST_LOADED}: The playlist has been loaded. The intent carries the filename and the
 * playlist id in the extra {@linkplain #EXTRA_PLAYLIST_ID}; the playlist can be accessed by a call to
 * {@linkplain #getLoadedPlaylist()}</li>
 * <li>{@linkplain #PLAYLIST_NOT_LOADED}: The playlist has not been loaded; the reason is in the extra
 * {@linkplain #EXTRA_STATUS}, see {@linkplain LoadStatus} for details</li>
 * <li>{@linkplain #PLAYLIST_EXPANDED}: The playlist has been expanded</li>
 * <li>{@linkplain #PLAYLIST_SAVED}: The playlist has been saved</li>
 * <li>{@linkplain #ERROR}: Loading, expanding or saving failed or was cancelled</li>
 * </ul>
 */
public class Audioplayer_1611409158_b50ca01e01_PlaylistManager extends IntentService {

    /** @return android.content.Intent with the filename extra and a max age of 0, i.e. no age limit */
    static Intent createLoadIntent(
            Context context,
            String filename
    ){
        // The explicit component routes this intent to this service only, regardless of other
        // receivers of the same action.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611409158_b50ca01e01_PlaylistManager.class );
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only checks when the
        // age is above 0. Without this extra, onHandleIntent would apply its one-day default.
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, cancelled, failed, missing or unreadable; status tells
     * which.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // The time is taken before reading, so the time spent reading does not count
                // toward the file's age.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {

                    final long age = now - loader.timestamp;
                    // A negative age means the timestamp lies in the future, and such a file also
                    // counts as stale. Example: with a max age of 86400000 ms, a file stamped
                    // 90000000 ms ago is STALE.
                    if (maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)){
                        setStatus(LoadStatus.STALE);
                    }else {
                        playlist = loader.read(this);
                        setStatus(LoadStatus.FRESH);
                        // AudioService is told only about fresh loads, never about stale ones.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before IOException, because FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** Reads the status of the last operation from the SharedPreferences */
    static  LoadStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when no status has been stored yet. Stored values are enum names, so
        // renaming a LoadStatus constant makes valueOf throw for a status saved earlier.
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS)) {
                String name = sharedPreferences.getString(STATUS, LoadStatus.UNKNOWN.name());
                loadStatus = LoadStatus.valueOf(name);
            }
        }
        return loadStatus;
    }

    public static  String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Names of the actions, broadcasts and extras of the Intents sent to and from the PlaylistManager
     */
    private static  final String PACKAGE_PREFIX = "com.PelviTo.Mahdi.Audioplayer_1611409158_b50ca01e01.PlaylistManager.";
    private static  final String EXTRA_PREFIX = "com.PelviTo.Mahdi.PlaylistManager.extra.";
    /**
     * The status is persisted under this file and key, so the static queries can see it from other
     * components. Changing either name loses the stored status.
     */
    private static  final String PREFS_NAME = "com.PelviTo.Mahdi.Audioplayer_1611409158_b50ca01e01.PlaylistManager";
    private static  final String STATUS = "STATUS";

    public static  final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    public static  final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static  final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    public static  final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    public static  final String PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static  final String PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static  final String PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static  final String PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static  final String ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    public static  final String EXTRA_FILES_RES_ID             = EXTRA_PREFIX + "FILES_RES_ID";
    public static  final String EXTRA_TITLES_RES_ID            = EXTRA_PREFIX + "TITLES_RES_ID";
    public static  final String EXTRA_DESCRIPTIONS_RES_ID      = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static  final String EXTRA_TRACK_TYPES_RES_ID       = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static  final String EXTRA_FILENAME                 = EXTRA_PREFIX + "FILENAME";
    public static  final String EXTRA_PLAYLIST_ID              = EXTRA_PREFIX + "PLAYLIST_ID";
    public static  final String EXTRA_STATUS                   = EXTRA_PREFIX + "STATUS";
    public static  final String EXTRA_SAVE_AFTER_EXPANDING     = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Senders and receivers match on this string, not on the constant's name.
     */
    public static  final String EXTRA_MAX_AGE_IN_MILLISECS      = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /** The current or last load operation(s) status */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * This is static so the playlist outlives the service instance and can be read by activities
     * through getLoadedPlaylist.
     */
    private static  Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * This is only ever set to true, so once a cancel arrives, every intent still handled by this
     * instance is treated as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * The Playlist manager that is used to load playlists in a background service thread
     */
    public Audioplayer_1611409158_b50ca01e01_PlaylistManager() {
        super("Audioplayer_1611409158_b50ca01e01_PlaylistManager");
    }

    static  Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Set the playlist that is current loaded and to be manipulated by the PlaylistManager
     * @param playlist the currently loaded playlist
     */
    static  void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Are we saving or expanding the playlist?
     * @param contextWrapper we need a context
     * @return true if the last saved status is SAVING or EXPANDING
     */
    static  boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // These checks read the last committed status, not whether the service is running.
        final LoadStatus status = readStatus(contextWrapper);
        return   (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);

    }

    /**
     * Are we expanding the playlist?
     * @param contextWrapper we need a context
     * @return true if the last saved status is EXPANDING
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final LoadStatus status = readStatus(contextWrapper);
        return status == LoadStatus.EXPANDING;
    }

    /**
     * Are we loading or expanding the playlist?
     * @param contextWrapper we need a context
     * @return true if the last saved status is LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper){
        final LoadStatus status = readStatus(contextWrapper);
        return  status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //
        // if not saving, cancel any load in progress
        // cancel any expansion in progress
        //
        if (status != LoadStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent theIntent) {
        if (theIntent != null){
            String action = theIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                //
                // loading a new playlist from file
                //
                setStatus(LoadStatus.LOADING);
                final String filename = theIntent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeInMillisecs = theIntent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS,
                        86400000L);
                Playlist playlist = null;

                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }else {
                    playlist = loadPlaylist(filename, maxAgeInMillisecs);

                    // Maybe the user wanted to cancel the loading operation....
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())
                            ) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // Or maybe the loading operation was successful...
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent intent = new Intent();
                            intent.setAction(PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the intent is handed on, so a receiver
                            // calling getLoadedPlaylist sees the new one.
                            setLoadedPlaylist(playlist);
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(intent);
                        }

                    }
                    //
                    // Or maybe the file was stale, not found or could not be read
                    //
                    else {
                        //
                        // no playlist loaded and no playlist id to be broadcast, the status tells why
                        //
                        final Intent intent = new Intent();
                        intent.setAction(PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)){
                //
                //  expanding the playlist from playlist in memory
                //
                setStatus(LoadStatus.EXPANDING);

                // Expanding works only on a playlist already in memory, from an earlier load or
                // setLoadedPlaylist.
                Playlist playlist = getLoadedPlaylist();

                if (playlist == null){
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }else {
                    // Callers must supply all four array ids; 0 is not a valid resource id.
                    final int filesResId      = theIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId     = theIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = theIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = theIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = theIntent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty filename. A null filename still passes
                    // here, but savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ! "".equals(filename) && theIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // Has the user cancelled the operation while we were loading
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    // Or should we continue expanding the playlist.
                    else if (playlist != null){
                        Resources resources = getResources();
                        if (resources != null){
                            // The expander is kept in a field so onStartCommand and onDestroy can
                            // cancel it while addTracks runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                    final String[] resource_filenames      = resources.getStringArray(filesResId);
                                    final String[] resource_titles         = resources.getStringArray(titlesResId);
                                    final String[] resource_descriptions   = resources.getStringArray(descriptionsResId);
                                    final String[] resource_track_types    = resources.getStringArray(trackTypesResId);

                                    // Copies the metadata so the expanded playlist keeps the
                                    // author, image, description and category.
                                    expander.author   = playlist.author;
                                    expander.imageUrl = playlist.imageUrl;
                                    expander.description = playlist.description;
                                    expander.category = playlist.category;

                                    expandedPlaylist = expander.addTracks(
                                            resource_filenames,
                                            resource_titles,
                                            resource_descriptions,
                                            resource_track_types
                                    ).build();

                            }
                        }

                    }
                    // Has the user finally cancelled the operation while we were expanding
                    if (expander != null && expander.isCancelled()) {

                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);

                    }
                    // if we have expanded successfully
                    else if (expandedPlaylist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService receives the playlist as loaded, before it is replaced by
                        // the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            final Intent intent = new Intent();
                            intent.setAction(PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(expandedPlaylist);
                            intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intent);
                            // The save runs after the expanded playlist is published, on the same
                            // worker thread. Status then moves from EXPANDED to SAVED or
                            // ERROR_SAVING.
                            if (saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    // or the expansion failed
                    else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }

                }
            }
            //
            // saving the expanded playlist to a file
            //
            else if (ACTION_SAVE.equals(action)){
                setStatus(LoadStatus.SAVING);

                Playlist playlist = getLoadedPlaylist();
                final String filename = theIntent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is loaded. A null playlist or an empty filename ends in
                // ERROR_SAVING.
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                //
                // cancellation is handled in onStartCommand()
                //
            }

        }
    }

    @Override
    public int onStartCommand(Intent theIntent, int flags, int startId) {
        //
        // This method is called everytime startService is called
        // a cancel request stops any load or expansion in progress and the service
        //
        if (theIntent != null && ACTION_CANCEL.equals(theIntent.getAction())){
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
               expander.cancel();
            stopSelf();
        }
        // super queues the intent, so a cancel also reaches onHandleIntent, which ignores it.
        return super.onStartCommand(theIntent, flags, startId);
    }

    /**
     * The in-memory copy feeds the broadcasts; the persisted copy feeds the static status queries.
     */
    private  void setStatus(LoadStatus loadStatus) {
        status = loadStatus;
        saveStatus(STATUS, loadStatus);
    }

    private  void saveStatus(String key, LoadStatus status){
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)){
            setStatus(LoadStatus.SAVING);

            // This replaces any loader left from a load, and onDestroy relies on the SAVING status
            // to leave it running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The return skips the error path below, which covers both rejected input and a
                // failed write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    private void broadcastPlaylistSaved(String filename){
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

    }


    private void broadcastError(String filename, String playlist_id){
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status current at broadcast time tells receivers why the operation failed or
        // stopped.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlist_id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        broadcastManager.sendBroadcast(intent);
    }
}
