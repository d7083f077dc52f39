/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action:
 * load reads a file through a PlaylistLoader and checks its age, expand rebuilds the current
 * playlist from four string-array resources through a PlaylistExpander, and save writes the
 * current playlist through a loader. Progress is kept as a LoadStatus both in a field and in
 * private shared preferences, so the static getStatus helpers can read it from other components.
 * The loaded or expanded playlist lives in a static field shared with callers, and a cancel
 * request is caught in onStartCommand on the main thread so it can reach work that is already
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audioplayer_1611409147_6603d502f1_PlaylistManager extends IntentService {
	
	private static final String PREFS_NAME = "com.example.player.Audioplayer_1611409147_6603d502f1.PlaylistManager";
	/**
	 * Key under which putStatus writes the LoadStatus constant's name and getStatus reads it back.
	 */
	private static final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * The name of the prefs file that getStatus and putStatus open.
	 */
	public static String getPrefsName() {
		return PREFS_NAME;
	}

	/**
	 * onHandleIntent compares the request action with these; ACTION_CANCEL is also checked
	 * earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.example.player.Audioplayer_1611409147_6603d502f1.PlaylistManager.action.LOAD";
	private static final String ACTION_CANCEL = "com.example.player.Audioplayer_1611409147_6603d502f1.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.example.player.Audioplayer_1611409147_6603d502f1.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.player.Audioplayer_1611409147_6603d502f1.PlaylistManager.action.SAVE";

	// Broadcasted LoadStatus constant: a playlist was successfully loaded
	private static final String BCAST_PLAYLIST_LOADED = "com.example.player.Audioplayer_1611409147_6603d502f1.PlaylistManager.broadcast.PLAYLIST_LOADED";
	// Broadcasted LoadStatus constant: a playlist could not be loaded
	private static final String BCAST_PLAYLIST_NOT_LOADED = "com.example.player.Audioplayer_1611409147_6603d502f1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	// Broadcasted LoadStatus constant: A playlist was successfully expanded
	private static final String BCAST_PLAYLIST_EXPANDED = "com.example.player.Audioplayer_1611409147_6603d502f1.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	// Broadcasted LoadStatus constant: A playlist was successfully saved
	private static final String BCAST_PLAYLIST_SAVED = "com.example.player.Audioplayer_1611409147_6603d502f1.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Broadcasted load error constant
	private static final String BCAST_ERROR = "com.example.player.Audioplayer_1611409147_6603d502f1.PlaylistManager.broadcast.ERROR";

	/**
	 * This service reads EXTRA_FILENAME and the resource-id and save extras from requests, and
	 * writes EXTRA_FILENAME, EXTRA_PLAYLIST_ID and EXTRA_STATUS into its broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.example.player.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.example.player.PlaylistManager.extra.STATUS";

	/**
	 * Set in onCreate; every broadcast method depends on it being set first.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Builds an intent that asks this service to load the given playlist file,
	 * without any limit on the file's age.
	 * 
	 * @see IntentService
	 */
	static Intent loadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1611409147_6603d502f1_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 turns the age check off, because load accepts any file when maxAgeMillis
		// <= 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Static, so it is shared with callers through the getter and setter. LOAD and EXPAND replace
	 * it on success, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy mark it
	 * cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only in onStartCommand and never cleared here, so once set, every later load or expand
	 * handled by this service instance takes the cancelled branch.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the status; the broadcasts read status.name() from this field, not from
	 * preferences.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent. LoadStatus.valueOf throws IllegalArgumentException
	 * if the stored name is not a LoadStatus constant.
	 */
	static LoadStatus getStatus(ContextWrapper wrapper) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_STATUS_KEY)) {
				status = LoadStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, LoadStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Each of these helpers re-reads shared preferences, so the answer reflects the last committed
	 * status, even when asked from another component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		LoadStatus status = getStatus(wrapper);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		LoadStatus status = getStatus(wrapper);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == LoadStatus.EXPANDING;
	}

	public Audioplayer_1611409147_6603d502f1_PlaylistManager() {
		// The name passed to IntentService is used to name its worker thread.
		super("Audioplayer_1611409147_6603d502f1_PlaylistManager");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish: while the status is SAVING, loader is the one save
		// created, so it is not marked cancelled. Otherwise only a running or pending loader is
		// marked.
		if (status == LoadStatus.SAVING || loader == null || !(loader.isRunning() || loader.isPending())) {
			//nothing to cancel
		} else { 
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Sets the current status, and save it in shared preferences
	 * @param status the new status
	 */
	private void setStatus(LoadStatus status) {
		// The field is updated before preferences. broadcastError reads the field, so every error
		// path must call setStatus before broadcasting.
		this.status = status;
		putStatus(PREFS_STATUS_KEY, status);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
 @Override
 protected void onHandleIntent(Intent intent) {
  if (intent != null) {
   String action = intent.getAction();
   if (ACTION_LOAD.equals(action)) {
    setStatus(LoadStatus.LOADING);
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    // The default of 86400000 ms (24 hours) applies only when the extra is missing; loadIntent
    // always supplies 0.
    long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
    // A null or empty name fails at once with ERROR_LOADING, without creating a loader.
    if (filename != null && !"".equals(filename)) {
     Playlist playlist = load(filename, maxAgeMillis);
     // Any of the three cancel signals wins over the result, so a playlist that load did return is
     // discarded and currentPlaylist stays as it was.
     if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
      setStatus(LoadStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
     } else if (playlist != null) {
      if (playlist != null) {
       Intent loadedIntent = new Intent();
       loadedIntent.setAction(BCAST_PLAYLIST_LOADED);
       loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
       // currentPlaylist is replaced only on a successful, uncancelled load.
       currentPlaylist = playlist;
       loadedIntent.putExtra(EXTRA_FILENAME, filename);
       loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
       localBroadcastManager.sendBroadcast(loadedIntent);
      }
     } else {
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
      notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The status carried here is whatever load left behind: STALE, NOT_FOUND or ERROR_LOADING,
      // LOADING if open left the loader running, or FRESH if read returned null.
      notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
      notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
      localBroadcastManager.sendBroadcast(notLoadedIntent);
     }
    } else {
     setStatus(LoadStatus.ERROR_LOADING);
     broadcastError(filename, null);
    }
   } else if (ACTION_EXPAND.equals(action)) {
    setStatus(LoadStatus.EXPANDING);
    // Takes a snapshot of the static field, so a later write by another caller doesn't change the
    // playlist being expanded.
    Playlist original = currentPlaylist;
    if (original != null) {
     Playlist expanded = null;
     String playlistId = original.id;
     // Missing resource ids default to 0. All four ids must name string-array resources for
     // getStringArray to return them.
     int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
     int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
     int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
     int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
     String fileName = intent.getStringExtra(EXTRA_FILENAME);
     // Only the empty string is excluded, so a null fileName with the flag set still gives true;
     // save then reports ERROR_SAVING.
     boolean shouldSave = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
     if (cancelled) {
      setStatus(LoadStatus.CANCELLED_EXPANDING);
      broadcastError(null,original.id);
      return;
     } else {
      Resources resources = getResources();
      if (resources != null) {
       // Assigning the field before addTracks runs lets a cancel from onStartCommand reach this
       // expander while it works.
       expander = new Playlist.PlaylistExpander(original.id, original.name);
       if (expander != null) {
        String[] files = resources.getStringArray(filesResId);
        String[] titles = resources.getStringArray(titlesResId);
        String[] descriptions = resources.getStringArray(descriptionsResId);
        String[] trackTypes = resources.getStringArray(trackTypesResId);
        //Carry the original playlist's data over into the expander
        expander.description = original.description;
        expander.author = original.author;
        expander.imageUrl = original.imageUrl;
        expander.category = original.category;
        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
       }
      }
     }

     // Checked again after addTracks, because onStartCommand can cancel the expander while it runs.
     if (expander != null && expander.isCancelled()) {
      setStatus(LoadStatus.CANCELLED_EXPANDING);
      broadcastError(null,playlistId);
     } else if (expanded != null) {
      setStatus(LoadStatus.EXPANDED);
      // AudioService is given the original playlist, before currentPlaylist is replaced by the
      // expanded one.
      AudioService.onPlaylistExpanded(original);
      if (expanded != null) {
       Intent expandedIntent = new Intent();
       expandedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
       expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
       currentPlaylist = expanded;
       expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
       localBroadcastManager.sendBroadcast(expandedIntent);
      }
      // The save runs after the EXPANDED broadcast, so listeners get the expanded result first.
      // The status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
      if (shouldSave) {
       save(expanded,fileName);
      }
     } else {
      setStatus(LoadStatus.ERROR_EXPANDING);
      broadcastError(null,playlistId);
     }
    } else {
     // With no current playlist there is nothing to expand, so the error broadcast carries neither
     // a filename nor an id.
     setStatus(LoadStatus.ERROR_EXPANDING);
     broadcastError(null, null);
    }
   } else if (ACTION_SAVE.equals(action)) {
    // save sets SAVING again, or ERROR_SAVING if currentPlaylist or the filename is missing.
    setStatus(LoadStatus.SAVING);
    String filename = intent.getStringExtra(EXTRA_FILENAME);
    save(currentPlaylist, filename);
   } else if (ACTION_CANCEL.equals(action)) {
    //Cancel is handled globally in onStartCommand
   }
  }
 }

	/**
	 * Loads a playlist from file
	 * @param filename the full path to the playlist file
	 * @param maxAgeMillis max acceptible age for the file
	 * @return the loaded playlist, or null if it was stale or could not be loaded
	 */
	private Playlist load(String filename, long maxAgeMillis) {
		Playlist ret = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before open, so the age is measured from the start of the request rather
				// than from after the file was opened.
				long freshTimestamp = System.currentTimeMillis();
				loader.open(this, filename);
				// A failed open sets ERROR_LOADING. Read only when open left the loader neither
				// stopped nor still running; otherwise the status stays LOADING.
				if (loader.isFailed()) {
					setStatus(LoadStatus.ERROR_LOADING);
				} else if (!loader.isCancelled() && !loader.isRunning()) {
					long age = freshTimestamp - loader.timestamp;
					// Example with maxAgeMillis 86400000: a timestamp 1 h old gives an age of
					// 3600000, so the file is read and marked FRESH. One 25 h old gives 90000000,
					// which is STALE. A timestamp ahead of the clock gives a negative age, which
					// is STALE unless maxAgeMillis <= 0.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						ret = loader.read(this);
						setStatus(LoadStatus.FRESH);
						// AudioService is told of the load before onHandleIntent sends the LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(ret);
					} else {
						setStatus(LoadStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so its catch must come
				// first; it maps to NOT_FOUND instead of ERROR_LOADING.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	private void save(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(LoadStatus.SAVING);
			// Replaces the loader field with a loader that wraps the playlist; onDestroy skips
			// cancelling it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(LoadStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Receivers must treat filename and id as optional, since each is added only when non-null.
	 * The status extra always comes from the field, so it must already hold the failure status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(errorIntent);
	}

	private void putStatus(String key, LoadStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is persisted before the worker moves
				// on and getStatus elsewhere sees it.
				editor.commit();
			}
		}
	}

	/** 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents for its single worker, so a cancel handled only in
		// onHandleIntent would arrive after the running work finished. This method runs on the
		// main thread as soon as the intent arrives.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which again cancels any loader or expander
			// that is still running.
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent then treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
