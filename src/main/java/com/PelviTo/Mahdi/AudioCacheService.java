/*
 * Runs as an Android service that keeps one AudioCacheMap of downloaded audio items as the current
 * cache, chosen by a file name, while other named maps sit in a static registry. Work goes to
 * other services by intent: AudioCacheLoader reads a cache file, AudioCacheSaver writes one,
 * FileDownloader fetches a uri, and AudioCacheUpdater records a download in a cache file that is
 * not current. Their results return as local broadcasts to four inner receivers registered in
 * onCreate, which update the current map, the pending-uri set and a foreground count, and then
 * re-broadcast AudioCache events for clients.
 */
package com.PelviTo.Mahdi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves AudioCacheInterface both to bound clients, through the ServiceBinder returned by onBind,
 * and to started commands handled in onStartCommand. The static registry is a ConcurrentHashMap;
 * the other fields carry no synchronization.
 */
public class AudioCacheService extends Service implements AudioCacheInterface
{
    /**
     * Each receiver is created and registered with the local broadcast manager in onCreate only
     * while still null, and is unregistered and cleared in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When set, it is told of every status change after the local STATUS_CHANGE broadcast has gone
     * out.
     */
    private StatusListener externalListener;

    /**
     * Wall-clock milliseconds. lastUsedTime moves on every status change, successful load and
     * merge; lastSavedTime moves on each SAVED result for the name being saved. hasUnsavedChanges
     * compares the two, so while both are still zero nothing counts as changed.
     */
    private long lastUsedTime;
    private long lastSavedTime;
    /**
     * Name of the cache file the current map belongs to. It stays empty until a file is selected,
     * and it is stamped on each download request so that results can be matched back to this map.
     */
    private String currentFilename = "";
    /**
     * Name of the save in flight. saveCache drops a second request for the same name until a saver
     * result clears this back to empty.
     */
    private String savingFilename;
    /**
     * Name of the load in flight. loadFile skips a repeat request for the same name until a
     * matching loader result clears it.
     */
    private String loadingFilename;
    /**
     * A file waiting to be loaded after the current save. Each saver result loads it and clears
     * it, and loadFile clears it when that name is loaded directly.
     */
    private String pendingFilename = "";

    /**
     * Number of downloads counted by showForegroundNotification whose result has not yet been
     * handled. Each result lowers it, it is clamped at zero, and reaching zero saves changes and
     * drops the foreground notification.
     */
    private int foregroundCount;
    /**
     * Uris that are queued or reported as downloading. The set is created lazily and reset to null
     * once emptied, so null means nothing is pending.
     */
    private Set<String> pendingUrls;
    /**
     * Static, and public through getCache and registerCache, so code outside this instance can
     * reach a map by the file name carried in an intent; it outlives any one service instance.
     */
    private static Map<String, AudioCacheMap> cachesByName; //caches kept in memory, by file name
    LocalBroadcastManager broadcastManager; //used for sending and receiving local broadcasts

    static int getDefaultCapacity() //default capacity used for init of a new cache map
    {
        return 1024;
    }

    /**
     * Each call counts one more download and posts the notification under a single id. Repeated
     * calls replace that one foreground notification rather than adding new ones.
     */
    private void showForegroundNotification(Notification notification)
    {
        foregroundCount += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Null or empty names are ignored. The registry is created on first use; a ConcurrentHashMap
     * accepts no null values, which is why a null cache removes the entry instead of being stored.
     */
    public static void registerCache(String cacheName, AudioCacheMap cache) //a null cache removes the entry
    {
        if ((cacheName != null) && (cacheName.length() > 0))
        {
            if (cachesByName == null)
                cachesByName = new ConcurrentHashMap<>();
            if (cachesByName != null)
            {
                if (cache != null)
                    cachesByName.put(cacheName, cache);
                else
                    cachesByName.remove(cacheName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under that name.
     */
    public static AudioCacheMap getCache(String cacheName)
    {
        AudioCacheMap result = null;
        if ((cacheName != null) && (cacheName.length() > 0) && (cachesByName != null))
        {
            result = cachesByName.get(cacheName);
        }
        return result;
    }

    /**
     * Stores a true flag under the key notfound_ plus the file name in the private
     * AudioCacheService preferences; isNotFound reads the same key, and mergeAndDelete returns
     * early once it is set. apply writes the change asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs!=null)
            {
                SharedPreferences.Editor prefsEdit = prefs.edit();
                if (prefsEdit != null)
                {
                    String key = "notfound_" + filename;
                    prefsEdit.putBoolean(key,true);
                    prefsEdit.apply();
                }
            }
        }
    }

    /**
     * The map is registered under the name before AudioCacheSaver is started as a foreground
     * service, so it can be found by the name passed in the FILENAME extra. A request for the name
     * already being saved is dropped, so two requests before a result arrives start only one save.
     */
    private void saveCache(String filename, AudioCacheMap cache)
    {
        if ((filename != null) && (filename.length() > 0) &&
            (cache != null) && (filename.equals(savingFilename)==false))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra("com.example.player.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // called by the cache when it deletes the file of an item
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        // On failure the path is put into the unable_to_delete_file message and sent as an ERROR
        // broadcast, with the key in the FILE extra.
        @Override
        public final void onDeleted(String key, String path, boolean success)
        {
            if(success)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Starts as an empty map of default capacity so items can be recorded before any file is
     * selected; it gets its status listener in onCreate. Field initializers run in order, so
     * deleteCallback is already assigned here.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteCallback);

    //internal function to be called by the cache when there is a status change
    private StatusListener statusCallback = new StatusListener()
    {
        // Every status change counts as a modification: the new lastUsedTime makes
        // hasUnsavedChanges true until the next SAVED result. The status travels as the enum
        // constant's name, such as QUEUED, with the item key in FILE.
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            lastUsedTime = System.currentTimeMillis();
            //send status change broadcast
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.example.player.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.example.player.extra.STATUS", status.name());
            statusIntent.putExtra("com.example.player.extra.FILE", key);
            broadcastManager.sendBroadcast(statusIntent);
            if (externalListener != null)
                externalListener.onStatusChanged(key, status);
        }
    };

    /**
     * This setter and the two after it pass straight to the current map, and they do nothing once
     * onDestroy has set the map to null.
     */
    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (currentMap != null)
            currentMap.setStatus(uri, status);
    }

    public final void setItemProgress(String uri, int progress) {
        if (currentMap != null)
            currentMap.setProgress(uri, progress);
    }

    public final void setItemProgressStatus(String uri, int progress, CacheItem.Status status) {
        if(currentMap != null)
            currentMap.setProgressAndStatus(uri, progress, status);
    }

    /**
     * With no map registered under the new name, a fresh map becomes current, is registered at
     * once and is filled by the loader; the LOADED broadcast later finishes the switch. Otherwise
     * the registered map is reused, rewired to this service's callbacks and, with merge set, takes
     * in the items of the map being left. In both cases currentFilename changes at once, so later
     * downloads carry the new name.
     */
    private void switchCache(String newFilename, boolean merge)
    {
        AudioCacheMap saved = AudioCacheService.getCache(newFilename);
        if (saved == null)
        {
            currentMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteCallback); //replace current cache
            currentMap.statusListener = statusCallback;
            AudioCacheService.registerCache(newFilename, currentMap); //register on creation, before it is even loaded
            loadFile(newFilename);
        }
        else //reuse old cache
        {
            // Callbacks are reattached because a map taken from the registry may have had them
            // cleared when an earlier instance was destroyed.
            saved.deleteCallback = deleteCallback;
            saved.statusListener = statusCallback;
            // Merging is skipped when the registered map is already the current one, so a map
            // never merges into itself.
            if (merge && (currentMap != null) && (saved != currentMap))
                saved.mergeFrom(currentMap);
            currentMap = saved;
        }
        this.currentFilename = newFilename;
    }

    /**
     * Example: a status change at 5000 ms after a save at 4000 ms gives true; a SAVED result at
     * 6000 ms makes it false again.
     */
    private boolean hasUnsavedChanges()
    {
        return (lastUsedTime > lastSavedTime);
    }

    private void saveIfModified()
    {
        if (hasUnsavedChanges())
        {
            saveCache(currentFilename, currentMap);
        }
    }

    /**
     * Starts AudioCacheLoader for the name unless that same name is already being loaded. A
     * waiting pendingFilename of the same name is cleared, because that load has now begun.
     */
    final void loadFile(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (filename.equals(loadingFilename) == false))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.example.player.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * Called once the loader reports that the current file has loaded, when a map is registered
     * under the name. If that map differs from the current one, items recorded in the current map
     * meanwhile are merged into it; if it is the same map, only its callbacks are set again.
     */
    private void switchCacheOnly(String filename)
    {
        switchCache(filename, true);
    }

    /**
     * The broadcast helpers send on the local broadcast manager with the default category, so only
     * receivers in this process registered for that action and category get them. FROM_URI and
     * TO_PATH carry the item's uri and its file path.
     */
    final void broadcastDownloaded(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", url);
        intent.putExtra("com.example.player.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", url);
        intent.putExtra("com.example.player.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the item is already cached and its file still
     * exists.
     */
    private void broadcastAlreadyInCache(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FROM_URI", url);
        intent.putExtra("com.example.player.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no message. It is used for loader and saver
     * failures and for download errors that come without a message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.player.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.player.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * An ArraySet keeps out duplicates, so a uri added when it is queued and again on its
     * DOWNLOADING broadcast is held only once.
     */
    private void addPending(String uri)
    {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(uri);
    }

    /**
     * Fetched in onCreate and used to push progress updates to the foreground notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The builder is made once and reused, so each build keeps whatever settings the previous
     * caller left. Queueing resets the text but not the progress bar, which keeps its last value
     * until the next PROGRESS update. The channel id matches the channel created in onCreate on
     * Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * False for a null uri or when nothing is pending.
     */
    final boolean isPending(String uri)
    {
        return (pendingUrls != null) && (uri != null) && (pendingUrls.contains(uri));
    }

    public final void setItemCached(String uri, boolean isCached) {
        if(currentMap != null)
            currentMap.setCached(uri, isCached);
    }

    /**
     * These queries fall back to false, an empty string or CacheItem.empty() once the current map
     * is null.
     */
    public final boolean isTracked(String uri)
    {
        return (currentMap!=null) ? currentMap.contains(uri) : false;
    }

    public final boolean isCached(String uri) {
        return (currentMap!=null) ? currentMap.isCached(uri) : false;
    }

    public final String getFilePath(String uri) {
        return (currentMap != null) ? currentMap.getPath(uri) : "";
    }

    public final String getPartialPath(String uri) { return (currentMap != null) ? currentMap.getPartialPath(uri) : ""; }

    public final CacheItem getItem(String uri)
    {
        return currentMap != null ? currentMap.getItem(uri) : CacheItem.empty();
    }

    /**
     * There are three cases. The same name returns at once. When no name was selected yet, the map
     * in hand is kept by merging it into the new one. Otherwise the old map is registered and
     * saved under its own name, and the new one is switched in without merging. filename must not
     * be null; an empty name does nothing.
     */
    public final void selectCache(String filename)
    {
        if (filename.length() > 0)
        {
            if (currentMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    switchCache(filename, true);
                    return;
                }
                // saveCurrent has to run before switchCache, because it saves currentMap, which
                // switchCache then replaces.
                registerCache(currentFilename, currentMap); //ensures old one retained in memory before saving
                saveCurrent(currentFilename);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Starts a loader request marked MERGE_AND_DELETE for another cache file; when LOADED comes
     * back, the loader receiver merges that file into the current cache, deletes it and marks it
     * not found. A name already marked not found, or the current file's own name, starts nothing.
     */
    public final void mergeAndDelete(String filename)
    {
        if (filename.length() > 0)
        {
            if ((filename.length()>0) ? isNotFound(getApplicationContext(), filename) : false)
                return;
            if (filename.equals(currentFilename) == false)
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.player.extra.FILENAME", filename);
                intent.putExtra("com.example.player.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }


    public final String getCacheDirectory()
    {
        return currentMap != null ? currentMap.getDirectory() : "";
    }

    private void saveCurrent(String filename)
    {
        saveCache(filename, currentMap);
    }

    /**
     * Returns true when the uri is already pending, is cached with its file still on disk, or a
     * download was started. It returns false for a null or empty uri, when there is no current
     * map, or when no connection is available.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(uri)) //already queued
            return true;
        if (currentMap != null)
        {
            if ((uri != null) && (uri.length() > 0))
            {
                if ((overwrite == false) && currentMap.isCached(uri))
                {
                    String path = currentMap.getPath(uri);
                    if (new File(path).exists()) //broadcast that already in cache
                    {
                        currentMap.setStatus(uri, CacheItem.Status.READY); //not downloading
                        broadcastAlreadyInCache(uri, path);
                        return true;
                    }
                    //do not return - since file disappeared, need to download again
                }
                // When offline nothing is marked queued, so the item keeps its previous status and
                // the method returns false.
                if (ConnectivityChecker.isAvailable()) //otherwise do nothing
                {
                    currentMap.setStatus(uri, CacheItem.Status.QUEUED);
                    // Makes sure the cache directory exists before a path inside it is handed to
                    // the downloader.
                    new File(currentMap.getDirectory()).mkdirs();
                    // A new path is created even for a re-download, and TO_PATH reads it back from
                    // the map so the intent carries exactly what the map stores.
                    String path = currentMap.createPath(uri);
                    currentMap.setPath(uri, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.example.player.extra.FROM_URI", uri);
                    intent.putExtra("com.example.player.extra.TO_PATH", currentMap.getPath(uri));
                    intent.putExtra("com.example.player.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.example.player.extra.AUTOPLAY", autoplay);
                    // Results carry this name back. If the current file has changed by the time
                    // DOWNLOADED arrives, the handler forwards the update for this file to
                    // AudioCacheUpdater.
                    intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // The downloader is always told OVERWRITE false; the overwrite argument only
                    // decides whether the cached-file check above is skipped.
                    intent.putExtra("com.example.player.extra.OVERWRITE", false);
                    // Responses with type text/html are listed as unacceptable for the downloader.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.example.player.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // Only a queued download raises foregroundCount; its downloader's result lowers it.
                    showForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    startService(intent);
                    // The uri becomes pending only after the downloader has been started;
                    // isPending at the top turns away any later request for it while it is
                    // pending.
                    addPending(uri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles loader results. A merge LOADED folds the current map into the loaded one, which then
     * becomes current under the current file name; after that, the merged file is deleted and
     * marked not found. A plain LOADED completes the switch only for the current file. CANCELLED,
     * FILE_NOT_FOUND and ERROR matter only for the name being loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0))
                {
                    boolean merge = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                    boolean handled = false;
                    if (merge)
                    {
                        if (filename.equals(currentFilename) == false) //only used if different
                        {
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null)
                            {
                                if (cache != null) {
                                    cache.deleteCallback = deleteCallback;
                                    cache.statusListener = statusCallback;
                                    // The loaded map takes over the current map's items and is
                                    // registered under currentFilename rather than under the
                                    // merged file's name, so later saves of the current file write
                                    // the merged contents.
                                    if ((cache != currentMap) && (currentMap != null)) {
                                        cache.mergeFrom(currentMap);
                                    }
                                    currentMap = cache;
                                    registerCache(currentFilename, currentMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in a FileDeleteTask and its
                                // outcome is not used.
                                File cacheFile = getFileStreamPath(filename);
                                String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                    {
                                        @Override
                                        public final void onDeleteFinished(boolean success)
                                        {
                                            //result is not needed
                                        }
                                    }).execute(new String[]{cachePath});
                                }
                                // Marking the name not found makes mergeAndDelete skip it from now
                                // on, even while the delete may still be running; the registry
                                // entry under that name is then dropped.
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length()>0) && (cachesByName != null))
                                    cachesByName.remove(filename);
                                handled = true;
                            }
                        }
                        if (handled)
                        {
                            // The new lastUsedTime marks the merged map as changed, so the next
                            // save check writes it.
                            lastUsedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // Only a result for the current file is applied here.
                        if (filename.equals(currentFilename))
                        {
                            switchCacheOnly(filename);
                            //clear pending filename if this is the same filename
                            if (filename.equals(pendingFilename))
                                pendingFilename = "";
                            // A load counts as a change, so hasUnsavedChanges is true after a load
                            // until the next save.
                            lastUsedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if (filename != null)
                {
                    if (filename.equals(loadingFilename))
                    {
                        broadcastCancelled(filename);
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // For a merge request a missing file is marked not found, so mergeAndDelete will
                // not ask for it again. For a plain load it is reported as a generic error.
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                if (merge)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null)
                {
                    if (filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.player.extra.MERGE_AND_DELETE", false);
                // An ERROR that belongs to a merge request is not reported.
                if (!merge && (filename != null))
                {
                    if (filename.equals(loadingFilename))
                    {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Each saver result for the name being saved clears savingFilename and starts any load waiting
     * in pendingFilename; only SAVED records lastSavedTime and re-broadcasts SAVED. Results for
     * other names are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        public AudioCacheSaverReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename))
                {
                    // The time is taken when the result arrives. Example: a change at 5000 ms
                    // followed by this result at 6000 ms leaves hasUnsavedChanges false.
                    lastSavedTime = System.currentTimeMillis();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.player.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.example.player.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.example.player.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if ((pendingFilename != null) && (pendingFilename.length() > 0)) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles results from AudioCacheUpdater, which records a download in a cache file other than
     * the current one. SAVED fires the autoplay intent if one was asked for and re-broadcasts
     * DOWNLOADED; for a pending uri every result also releases one foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.player.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String uri = intent.getStringExtra("com.example.player.extra.KEY");
                if ((uri != null) && (uri.length() > 0))
                {
                    String path = intent.getStringExtra("com.example.player.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = null;
                    if (autoplay)
                    {
                        autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                // A cancelled PendingIntent is ignored, and the downloaded
                                // broadcast still goes out.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException cee)
                            {
                            }
                        }
                    }
                    if (isPending(uri)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(uri, path);
                        foregroundCount -= 1;
                        // Clamping keeps the count from going below zero. Reaching zero saves any
                        // changes before the foreground notification is removed.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("com.example.player.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.example.player.extra.KEY");
                if (((uri != null) && uri.length() > 0) && isPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.example.player.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.example.player.extra.KEY");
                if (((uri != null) && uri.length() > 0) && isPending(uri)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(uri);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    foregroundCount -= 1;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfModified();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    /**
     * A downloader result is applied to the current map when it names the current cache file or
     * when its uri is already in the map; PROGRESS only updates the notification. A DOWNLOADED
     * result for a different cache file is also forwarded to AudioCacheUpdater so that file
     * records it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
            // Computed once per broadcast from the AUDIO_CACHE_FILENAME extra that the request
            // carried.
            boolean currentFile = ((filename != null) && filename.equals(currentFilename));
            if ("com.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if ((uri != null) && uri.length() > 0)
                {
                    if (currentFile || currentMap.contains(uri))
                    {
                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // DOWNLOADING also adds the uri to the pending set, so a uri downloading
                        // for this map is pending even if it was not queued through
                        // enqueueDownload here.
                        currentMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        addPending(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.player.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.player.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.example.player.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if ((uri != null) && uri.length() > 0) {
                    if (currentFile || currentMap.contains(uri)) {
                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        //update map, then broadcast downloaded in either case
                        currentMap.setCached(uri, true);
                        currentMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
                        PendingIntent autoplayIntent = null;
                        if (autoplay) {
                            autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cee) {
                                }
                            }
                        }
                        // pending is read before the uri leaves the set, because isPending would
                        // be false afterwards; a result for the current file always counts.
                        boolean pending = (currentFile || isPending(uri));
                        if (pendingUrls != null) {
                            pendingUrls.remove(uri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(uri, path);
                        if (pending) {
                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs after the block above when the uri was only found in the
                    // current map, since the file named in the result is not current.
                    if (!currentFile) //non-current file downloaded - update the item in its cache file in the background
                    {
                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        if (((filename != null) && !filename.isEmpty()) && ((uri != null) && !uri.isEmpty()) && ((path != null) && !path.isEmpty())) {
                            Intent updaterIntent = new Intent("com.example.player.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first, and the explicit extras set after them win for any
                            // shared key.
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras()); //preserve any extras passed in
                            updaterIntent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.example.player.extra.KEY", uri);
                            updaterIntent.putExtra("com.example.player.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if ((uri != null) && uri.length() > 0)
                {
                    if (currentFile || currentMap.contains(uri))
                    {
                        long progressBytes = intent.getLongExtra("com.example.player.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.player.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.example.player.extra.TO_PATH");
                        // Example: a TO_PATH of /data/cache/track.mp3 shows as track.mp3. A path
                        // holding only backslashes is split at its last backslash, and a path with
                        // neither separator is shown whole.
                        String displayFilename = "";
                        if (path != null)
                        {
                            displayFilename = path;
                            int idxFilename = displayFilename.lastIndexOf("/");
                            //look for windows path separator if linux one is not found
                            if (idxFilename < 0)
                                idxFilename = displayFilename.lastIndexOf("\\");
                            if (idxFilename >= 0)
                                displayFilename = displayFilename.substring(idxFilename + 1);
                        }
                        // Byte counts are cast to int for setProgress, and false asks for a bar
                        // with a set maximum; a missing TOTAL_BYTES extra gives a maximum of zero.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayFilename)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build() ;
                        // Notifying with the id used by startForeground updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if ((uri != null) && uri.length() > 0)
                {
                    if (currentFile || currentMap.contains(uri))
                    {
                        // A cancelled item is marked CANCELLED; if it counted as pending it leaves
                        // the set and releases one foreground count.
                        currentMap.setStatus(uri, CacheItem.Status.CANCELLED);
                        boolean pending = (currentFile || isPending(uri));
                        if (pending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(uri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.example.player.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
                if ((uri != null) && uri.length() > 0)
                {
                    if (currentFile || currentMap.contains(uri))
                    {
                        // The item is marked ERROR before any broadcast, so listeners on
                        // STATUS_CHANGE hear of it first.
                        currentMap.setStatus(uri, CacheItem.Status.ERROR);
                        // A non-empty message is sent in the ERROR_MESSAGE extra, with the uri in FILE.
                        // Otherwise a generic error with an empty FILE extra is sent.
                        String errorMessage = intent.getStringExtra("com.example.player.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0))
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.player.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.player.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.example.player.extra.FILE", uri);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else
                            broadcastError();
                        // As with DOWNLOADED, a result for the current file always releases one
                        // foreground count, and any other uri releases one only if it was pending.
                        boolean pending = (currentFile || isPending(uri));
                        if (pending) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(uri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            foregroundCount -= 1;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean downloadFile(String uri)
    {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Only items that are QUEUED or DOWNLOADING are cancelled. The request goes to FileDownloader
     * with this cache file's name, and the map and counts change only when its CANCELLED broadcast
     * returns.
     */
    public final void cancelDownload(String uri)
    {
        if (currentMap != null)
        {
            if ((uri != null) && uri.length() > 0)
            {
                CacheItem.Status status = currentMap.getStatus(uri);
                if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                    Intent intent = new Intent("com.example.player.FileDownloader.action.CANCEL", null,
                            getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.example.player.extra.FROM_URI", uri);
                    intent.putExtra("com.example.player.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.example.player.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound; false for a null or empty name or when the key is
     * absent.
     */
    private boolean isNotFound(Context context, String filename)
    {
        boolean result = false;
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs!=null)
            {
                String key = "notfound_" + filename;
                result = prefs.getBoolean(key,false);
            }
        }
        return result;
    }

    /**
     * Returns true whenever the device is online and the item is cached, even when its path is
     * empty and nothing is done; otherwise false. A file already gone from disk is simply marked
     * uncached and READY.
     */
    public final boolean deleteCacheFile(final String uri)
    {
        if ((currentMap != null) && (uri != null) && (uri.length() > 0) && ConnectivityChecker.isAvailable() && currentMap.isCached(uri))
        {
            final String path = currentMap.getPath(uri);
            if ((path != null) && (path.length() > 0))
            {
                File file = new File(path);
                if (file.exists())
                {
                    // Deletion runs in the background. The map is changed only when the callback
                    // reports success, and a failure leaves the entry marked cached. The callback
                    // changes this map, even when the service has been destroyed meanwhile.
                    final AudioCacheMap map = currentMap;
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                    {
                        @Override
                        public final void onDeleteFinished(boolean success)
                        {
                            if (success)
                            {
                                map.setCached(uri, false);
                                map.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, path);
                            }
                            else
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(new String[]{path});
                }
                else //file no longer exists on the filesystem
                {
                    currentMap.setCached(uri, false);
                    currentMap.setStatus(uri, CacheItem.Status.READY); //not downloading
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service as an AudioCacheInterface.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheInterface>(this);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    /**
     * Creates the notification channel before any foreground notification can use it, makes sure a
     * map exists and reports its status changes, then registers the four receivers, each filtering
     * on its actions and the default category.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible name of the channel.
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false); //no badge
            mChannel.enableLights(false); //no lights
            mChannel.enableVibration(false); //no vibration
            notificationManager.createNotificationChannel(mChannel);
        }
        // Whether the map is missing or is AudioCacheMap.EMPTY, a fresh one of default capacity is
        // used instead.
        if ((currentMap == null) || (currentMap == AudioCacheMap.EMPTY))
        {
            currentMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteCallback);
        }
        currentMap.statusListener = statusCallback;
        if (downloaderReceiver == null)
        {
            IntentFilter intentDownloadedFilter = new IntentFilter("com.example.player.FileDownloader.broadcast.DOWNLOADED");
            intentDownloadedFilter.addAction("com.example.player.FileDownloader.broadcast.DOWNLOADING");
            intentDownloadedFilter.addAction("com.example.player.FileDownloader.broadcast.PROGRESS");
            intentDownloadedFilter.addAction("com.example.player.FileDownloader.broadcast.CANCELLED");
            intentDownloadedFilter.addAction("com.example.player.FileDownloader.broadcast.ERROR");
            intentDownloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, intentDownloadedFilter);
        }
        if (saverReceiver == null) //register for saved, cancelled, or error
        {
            IntentFilter intentSavedFilter = new IntentFilter("com.example.player.AudioCacheSaver.broadcast.SAVED");
            intentSavedFilter.addAction("com.example.player.AudioCacheSaver.broadcast.CANCELLED");
            intentSavedFilter.addAction("com.example.player.AudioCacheSaver.broadcast.ERROR");
            intentSavedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, intentSavedFilter);
                // savingFilename starts empty, so the first save request for any name is accepted.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter intentLoadedFilter = new IntentFilter("com.example.player.AudioCacheLoader.broadcast.LOADED");
            intentLoadedFilter.addAction("com.example.player.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentLoadedFilter.addAction("com.example.player.AudioCacheLoader.broadcast.CANCELLED");
            intentLoadedFilter.addAction("com.example.player.AudioCacheLoader.broadcast.ERROR");
            intentLoadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, intentLoadedFilter);
                // loadingFilename starts empty, so the first load request for any name starts a
                // loader.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter intentUpdaterFilter = new IntentFilter("com.example.player.AudioCacheUpdater.broadcast.SAVED");
            intentUpdaterFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.CANCELLED");
            intentUpdaterFilter.addAction("com.example.player.AudioCacheUpdater.broadcast.ERROR");
            intentUpdaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, intentUpdaterFilter);
            }
        }
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, so no result changes the map while it is torn down.
     * Pending changes are then saved, and the map's callbacks are cleared so a map kept in the
     * registry stops calling into this instance.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run while currentMap is still set, because it passes that map to saveCache,
        // which also registers it, so the map stays reachable by name after currentMap is nulled.
        saveIfModified();
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action string; the intent and its action must be non-null.
     * START_NOT_STICKY means the system does not restart the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.example.player.AudioCache.action.START")) {
            //nothing to do; starting the service is enough
        }
        else if (action.equals("com.example.player.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            // Example: SAVE_CACHE with an empty FILENAME while the current name is set saves under
            // the current name; with no current name either, saveCache ignores the empty name.
            if (((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0))) //use current filename if null passed or blank filename passed
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.player.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save runs only when hasUnsavedChanges is true. The current
            // map is saved under the resolved name even if that differs from currentFilename.
            boolean needSave = onlyIfChanged ? hasUnsavedChanges() : true;
            if (needSave)
            {
                saveCurrent(filename);
            }
        }
        else if (action.equals("com.example.player.AudioCache.action.LOAD_CACHE") ) {
            String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) && ((currentFilename != null) && (currentFilename.length() > 0))) //use current filename if null passed or blank filename passed
                filename = currentFilename;
            loadFile(filename);
        }
        else if (action.equals("com.example.player.AudioCache.action.SET_ITEM") ) {
            //not handled
        }
        else if (action.equals("com.example.player.AudioCache.action.DOWNLOAD") ) {
            String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.player.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.player.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = null;
            // The autoplay intent is read even when AUTOPLAY is false, and enqueueDownload
            // forwards it whenever it is non-null.
            autoplayIntent = intent.getParcelableExtra("com.example.player.extra.AUTOPLAY_INTENT");
            enqueueDownload(uri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.player.AudioCache.action.DELETE") ) {
            String uri = intent.getStringExtra("com.example.player.extra.FROM_URI");
            deleteCacheFile(uri);
        }
        return START_NOT_STICKY;
    }

}
