/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * Each step's status is recorded in private shared preferences, where other components read it
 * through the static helpers, and each outcome is announced by a local broadcast. Loading reads a
 * named file through a PlaylistLoader and keeps the result in the static loadedPlaylist. Expanding
 * builds a new playlist from that one plus tracks taken from resource string arrays, replaces it,
 * and can then save it. A CANCEL intent is caught in onStartCommand on the main thread and marks
 * any current loader or expander as cancelled.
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

public class Audioplayer_1611409175_ba90911a7a_PlaylistManager extends IntentService
{
  /**
   * Mirrors the last value passed to setStatus, so broadcasts can carry it in the STATUS extra;
   * volatile because onHandleIntent writes it on the worker thread and onDestroy reads it on the
   * main thread.
   */
  private volatile LoadStatus status;
  /**
   * Static, so an EXPAND or SAVE handled by a later instance of the service still sees what an
   * earlier LOAD stored; it lives only in memory.
   */
  private static Playlist loadedPlaylist;
  /**
   * Written on the worker thread and read on the main thread by onStartCommand and onDestroy to
   * cancel work in progress; savePlaylist also reuses this field for its saving loader.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set only by a CANCEL intent and never reset here, so any later LOAD or EXPAND on this instance
   * reports cancellation.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcast;

  public Audioplayer_1611409175_ba90911a7a_PlaylistManager()
  {
    super("Audioplayer_1611409175_ba90911a7a_PlaylistManager");
    this.status = LoadStatus.UNKNOWN;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; otherwise it turns the stored name back into
   * the enum, which works because writeStatus only ever stores enum names.
   */
  static LoadStatus readStatus(ContextWrapper wrapper)
  {
    LoadStatus result = LoadStatus.UNKNOWN;
    // This preferences name must match the one in writeStatus and getPrefsName, or readers and the
    // writer would use different files.
    SharedPreferences preferences = wrapper.getSharedPreferences("com.PelviTo.Mahdi.Audioplayer_1611409175_ba90911a7a.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
    {
      String name = preferences.getString("STATUS", LoadStatus.UNKNOWN.name());
      result = LoadStatus.valueOf(name);
    }
    return result;
  }

  /**
   * Gives other code the name of the preferences file that holds the STATUS key.
   */
  public static String getPrefsName()
  {
    return "com.PelviTo.Mahdi.Audioplayer_1611409175_ba90911a7a.PlaylistManager";
  }

  static void setLoadedPlaylist(Playlist playlist)
  {
    loadedPlaylist = playlist;
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == LoadStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    LoadStatus current = readStatus(wrapper);
    return (current == LoadStatus.LOADING) || (current == LoadStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    LoadStatus current = readStatus(wrapper);
    return (current == LoadStatus.SAVING) || (current == LoadStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcast = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The loader is left alone while status is SAVING, because the field then holds the loader
    // created by savePlaylist.
    if ((this.status != LoadStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))
      this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  /**
   * A maximum age of 0 turns off the age check in loadPlaylist; intents that lack this extra get
   * 86400000 ms (24 hours) as the default in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.PelviTo.Mahdi.Audioplayer_1611409175_ba90911a7a.PlaylistManager.action.LOAD", null, context, Audioplayer_1611409175_ba90911a7a_PlaylistManager.class);
    intent.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null for a stale file, a missing file, a failed read or a cancelled load. It sets
   * STALE, NOT_FOUND or ERROR_LOADING itself, but on cancellation it leaves status at LOADING for
   * onHandleIntent to change.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistLoader != null)
      try
      {
        // The time is taken before open, so the file's age is measured from when the request
        // began.
        long now = System.currentTimeMillis();
        this.playlistLoader.open(this, fileName);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          // Example with a maximum of 86400000: a file stamped 7200000 ms before now gives an age
          // of 7200000 and is read; a stamp 60000 ms after now gives an age of -60000 and the file
          // is marked STALE.
          long age = now - this.playlistLoader.timestamp;
          // a positive maximum age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(LoadStatus.STALE);
            return playlist;
          }
          playlist = this.playlistLoader.read(this);
          setStatus(LoadStatus.FRESH);
          // AudioService hears about the playlist before onHandleIntent stores it in
          // loadedPlaylist and broadcasts.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.playlistLoader.isFailed())
          setStatus(LoadStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException notFound)
      {
        setStatus(LoadStatus.NOT_FOUND);
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        setStatus(LoadStatus.ERROR_LOADING);
      }
    return playlist;
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService can pass a null intent; it is ignored and no status is written.
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.PelviTo.Mahdi.Audioplayer_1611409175_ba90911a7a.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is set before the file name is checked, so isLoadingOrExpanding is true for the
      // whole request.
      setStatus(LoadStatus.LOADING);
      String fileName = intent.getStringExtra("com.PelviTo.Mahdi.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("com.PelviTo.Mahdi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      // A null or empty file name fails at once; broadcastError then leaves out a null FILENAME
      // extra.
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(LoadStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Cancellation is checked after loading and wins over the result: even a playlist that was
      // read is dropped and loadedPlaylist keeps its old value. A cancelled expander left from an
      // earlier EXPAND on this instance also counts.
      if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
      {
        setStatus(LoadStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // Status here is already STALE, NOT_FOUND or ERROR_LOADING, and it goes out in the STATUS
      // extra so receivers can tell these cases apart.
      if (playlist == null)
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.PelviTo.Mahdi.Audioplayer_1611409175_ba90911a7a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.FILENAME", fileName);
        this.localBroadcast.sendBroadcast(notLoadedIntent);
        return;
      }
      Intent loadedIntent = new Intent();
      loadedIntent.setAction("com.PelviTo.Mahdi.Audioplayer_1611409175_ba90911a7a.PlaylistManager.broadcast.PLAYLIST_LOADED");
      loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The playlist is stored before the broadcast, so a receiver that calls getLoadedPlaylist
      // gets the new one.
      loadedPlaylist = playlist;
      loadedIntent.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.FILENAME", fileName);
      loadedIntent.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
      this.localBroadcast.sendBroadcast(loadedIntent);
      return;
    }
    if ("com.PelviTo.Mahdi.Audioplayer_1611409175_ba90911a7a.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(LoadStatus.EXPANDING);
      Playlist playlist = loadedPlaylist;
      // Expansion needs a playlist from an earlier LOAD or setLoadedPlaylist; without one the
      // error carries neither a file name nor a playlist id.
      if (playlist == null)
      {
        setStatus(LoadStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      // Each resource id, 0 by default, is passed to getStringArray, so it must name a string
      // array resource.
      int filesResId = intent.getIntExtra("com.PelviTo.Mahdi.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.PelviTo.Mahdi.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.PelviTo.Mahdi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.PelviTo.Mahdi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.PelviTo.Mahdi.PlaylistManager.extra.FILENAME");
      // A null file name passes this test, so with the flag set savePlaylist then reports
      // ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.PelviTo.Mahdi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist expandedPlaylist;
      // This check only sees a CANCEL that arrived before the expansion began; one that arrives
      // during the build is caught by the check after it.
      if (this.cancelled)
      {
        setStatus(LoadStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else if (playlist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The new expander starts with the loaded playlist's id and name, and the metadata
          // copied below carries the rest over to the built playlist.
          this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
          if (this.playlistExpander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.playlistExpander.author = playlist.author;
            this.playlistExpander.category = playlist.category;
            this.playlistExpander.description = playlist.description;
            this.playlistExpander.imageUrl = playlist.imageUrl;
            expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
          }
          else
            expandedPlaylist = null;
        }
        else
          expandedPlaylist = null;
      }
      else
        expandedPlaylist = null;
      // The expander is checked again after the build, so a cancel during addTracks discards even
      // a built playlist.
      if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
      {
        setStatus(LoadStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(LoadStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.PelviTo.Mahdi.Audioplayer_1611409175_ba90911a7a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // loadedPlaylist is replaced before the broadcast, so receivers read the expanded
          // playlist.
          loadedPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.localBroadcast.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding)
        {
          // savePlaylist sets its own status, so the final status is SAVED or ERROR_SAVING rather
          // than EXPANDED.
          savePlaylist(expandedPlaylist, fileName);
          return;
        }
      }
      else
      {
        setStatus(LoadStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.PelviTo.Mahdi.Audioplayer_1611409175_ba90911a7a.PlaylistManager.action.SAVE".equals(action))
    {
      // SAVING is set before the checks in savePlaylist; if no playlist is loaded, status becomes
      // ERROR_SAVING.
      setStatus(LoadStatus.SAVING);
      Playlist playlist = loadedPlaylist;
      String fileName = intent.getStringExtra("com.PelviTo.Mahdi.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, fileName);
      return;
    }
  }

  /**
   * Runs on the main thread when the intent arrives, before it is queued, so a CANCEL takes effect
   * while the worker is still busy with an earlier request.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.PelviTo.Mahdi.Audioplayer_1611409175_ba90911a7a.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      stopSelf();
    }
    // Every intent, CANCEL included, is still handed to super; in onHandleIntent a CANCEL matches
    // no action and does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A missing playlist or file name fails before any loader is created, and the error broadcast
    // omits FILENAME when it is null.
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(LoadStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(LoadStatus.SAVING);
    // The saving loader goes into playlistLoader, so a CANCEL can mark it cancelled, while
    // onDestroy skips it because status is SAVING.
    this.playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (this.playlistLoader == null)
      return;
    try
    {
      this.playlistLoader.save(this, fileName);
      setStatus(LoadStatus.SAVED);
      broadcastSaved(fileName);
      return;
    }
    catch (IOException ioException)
    {
      ioException.printStackTrace();
      setStatus(LoadStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * The field feeds the broadcast extras and the preference feeds readStatus; each call to this
   * method updates both.
   */
  private void setStatus(LoadStatus newStatus)
  {
    this.status = newStatus;
    writeStatus("STATUS", newStatus);
  }

  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.PelviTo.Mahdi.Audioplayer_1611409175_ba90911a7a.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.FILENAME", fileName);
    this.localBroadcast.sendBroadcast(intent);
  }

  private void writeStatus(String key, LoadStatus value)
  {
    SharedPreferences preferences = getSharedPreferences("com.PelviTo.Mahdi.Audioplayer_1611409175_ba90911a7a.PlaylistManager", MODE_PRIVATE);
    if (preferences == null)
      return;
    SharedPreferences.Editor editor = preferences.edit();
    if (editor == null)
      return;
    editor.putString(key, value.name());
    // commit writes before returning, so by the time a broadcast is sent, readStatus already
    // returns the new value.
    editor.commit();
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.PelviTo.Mahdi.Audioplayer_1611409175_ba90911a7a.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers tell failure kinds apart by this STATUS extra, since every failure uses the same
    // ERROR action.
    intent.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.localBroadcast.sendBroadcast(intent);
  }
}
