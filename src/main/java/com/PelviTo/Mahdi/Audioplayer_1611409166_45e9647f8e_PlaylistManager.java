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
 * IntentService that loads, expands and saves playlists on one worker thread, one intent at a
 * time. Cancel requests are caught in onStartCommand on the main thread, so they can reach work
 * that is already running. The status is copied to shared preferences so that other components can
 * read it through readStatus.
 */
public class Audioplayer_1611409166_45e9647f8e_PlaylistManager extends IntentService {

	/**
	 * Volatile because the worker thread replaces these objects while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	// local broadcast manager used to publish the results
	private LocalBroadcastManager broadcastManager;
	// flag to allow cancelling of loading and expanding operations
	private volatile boolean cancelled;	
	// last status code
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	// reference to the currently loaded playlist
	private static Playlist currentPlaylist;
	// key constants
	public static final String PlaylistManager_ACTION_LOAD = "com.PelviTo.Mahdi.Audioplayer_1611409166_45e9647f8e.PlaylistManager.action.LOAD";
	public static final String PlaylistManager_ACTION_EXPAND = "com.PelviTo.Mahdi.Audioplayer_1611409166_45e9647f8e.PlaylistManager.action.EXPAND";
	public static final String PlaylistManager_ACTION_SAVE = "com.PelviTo.Mahdi.Audioplayer_1611409166_45e9647f8e.PlaylistManager.action.SAVE";
	public static final String PlaylistManager_ACTION_CANCEL = "com.PelviTo.Mahdi.Audioplayer_1611409166_45e9647f8e.PlaylistManager.action.CANCEL";
	public static final String PlaylistManager_BROADCAST_PLAYLIST_LOADED = "com.PelviTo.Mahdi.Audioplayer_1611409166_45e9647f8e.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED = "com.PelviTo.Mahdi.Audioplayer_1611409166_45e9647f8e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PlaylistManager_BROADCAST_PLAYLIST_EXPANDED = "com.PelviTo.Mahdi.Audioplayer_1611409166_45e9647f8e.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PlaylistManager_BROADCAST_PLAYLIST_SAVED = "com.PelviTo.Mahdi.Audioplayer_1611409166_45e9647f8e.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PlaylistManager_BROADCAST_ERROR = "com.PelviTo.Mahdi.Audioplayer_1611409166_45e9647f8e.PlaylistManager.broadcast.ERROR";
	public static final String PlaylistManager_EXTRA_FILENAME = "com.PelviTo.Mahdi.PlaylistManager.extra.FILENAME";
	public static final String PlaylistManager_EXTRA_FILES_RES_ID = "com.PelviTo.Mahdi.PlaylistManager.extra.FILES_RES_ID";
	public static final String PlaylistManager_EXTRA_TITLES_RES_ID = "com.PelviTo.Mahdi.PlaylistManager.extra.TITLES_RES_ID";
	public static final String PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID = "com.PelviTo.Mahdi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String PlaylistManager_EXTRA_TRACK_TYPES_RES_ID = "com.PelviTo.Mahdi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String PlaylistManager_EXTRA_PLAYLIST_ID = "com.PelviTo.Mahdi.PlaylistManager.extra.PLAYLIST_ID";
	public static final String PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING = "com.PelviTo.Mahdi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String PlaylistManager_EXTRA_STATUS = "com.PelviTo.Mahdi.PlaylistManager.extra.STATUS";
	public static final String PlaylistManager_EXTRA_MAX_AGE_MILLISECS = "com.PelviTo.Mahdi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Default maximum age for a load intent that carries no max-age extra. createLoadIntent always
	 * sets 0 instead, which means no limit.
	 */
	private static final int MILLISECS_IN_DAY = 86400000;	// 1 day

	/**
	 * Common prefix of the action and broadcast strings, e.g. PlaylistManager_ACTION_LOAD is this
	 * prefix plus "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.PelviTo.Mahdi.Audioplayer_1611409166_45e9647f8e.PlaylistManager.";
	}

	public Audioplayer_1611409166_45e9647f8e_PlaylistManager() {
		super("Audioplayer_1611409166_45e9647f8e_PlaylistManager");
	}

	/**
	 * Gets a reference to the currently-active playlist.
	 * 
	 * @return The currently-active playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the currently-active playlist.
	 * 
	 * @param playlist The currently-active playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Creates an Intent to instruct this PlaylistManager to load a playlist file and return a Playlist object.
	 * 
	 * @param context The Context for this Intent.
	 * 
	 * @param fileName The file name of the playlist.
	 * 
	 * @return An Intent with the appropriate action (to load) and data (a filename)
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(PlaylistManager_ACTION_LOAD, null, context, Audioplayer_1611409166_45e9647f8e_PlaylistManager.class);
		intent.putExtra(PlaylistManager_EXTRA_FILENAME, fileName);
		// 0 switches off the staleness check in loadPlaylist, so loads started with this intent
		// never report STALE.
		intent.putExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a playlist from storage.
	 * 
	 * @param fileName The file name of the playlist.
	 * @param maxAge The maximum acceptable age that a loaded playlist can be (in milliseconds from the current time); a value of 0 or less indicates no maximum
	 * @return The loaded Playlist object, or null if a problem occurred.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so load duration does not count towards the
				// age.
				long currentDateTime = System.currentTimeMillis();
				playlistLoader.open(this, fileName);
				// A cancelled load leaves the status unchanged (LOADING, set by onHandleIntent), a
				// failed one sets ERROR_LOADING; both return null.
				if (playlistLoader.isCancelled()) {
					/* loading was cancelled; nothing to return */
				} else if (playlistLoader.isFailed()) {
					/* nothing usable was loaded */
					setStatus(LoadStatus.ERROR_LOADING);
				} else {
					// Example: maxAge 86400000 and a playlist saved 90000000 ms earlier gives age
					// 90000000, which is STALE. A negative age (timestamp in the future) is also
					// STALE whenever maxAge > 0.
					long age = currentDateTime - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(LoadStatus.STALE);
					} else {
						// loaded playlist is not stale
						playlist = playlistLoader.read(this);
						setStatus(LoadStatus.FRESH);	
						// AudioService hears about the playlist here, before the broadcast that
						// onHandleIntent sends afterwards.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Must stay ahead of the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// problem loading input stream from storage
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the current load status from the shared preferences.
	 * 
	 * @param context ContextWrapper object (such as an activity or service) that can be used to get a reference to the 
	 * applicable SharedPreferences object
	 * 
	 * @return The current status
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		// UNKNOWN when nothing has been saved yet. valueOf throws if the stored string is not a
		// LoadStatus name.
		LoadStatus status = LoadStatus.UNKNOWN;

		// Must match the preferences name used in saveStatus, or readers will never see the
		// written status.
		String keyName = "com.PelviTo.Mahdi.Audioplayer_1611409166_45e9647f8e.PlaylistManager";
		SharedPreferences storedValues = context.getSharedPreferences(keyName, MODE_PRIVATE);
		if (storedValues != null && storedValues.contains("STATUS")) {
			status = LoadStatus.valueOf(storedValues.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Determines if a playlist is currently being expanded.
	 * 
	 * @return true if a playlist is currently being expanded; false if not
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean running = false;

		LoadStatus status = readStatus(context);
		if (status == LoadStatus.EXPANDING)
			running = true;

		return running;
	}

	/**
	 * Determines if a playlist is currently being loaded or expanded.
	 * 
	 * @return true if a playlist is currently being loaded or expanded; false if not
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean running = false;

		LoadStatus status = readStatus(context);
		if (status == LoadStatus.LOADING)
			running = true;
		if (status == LoadStatus.EXPANDING)
			running = true;

		return running;
	}

	/**
	 * Determines if a playlist is currently being saved or expanded.
	 * 
	 * @return true if a playlist is currently being saved or expanded; false if not
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean running = false;

		LoadStatus status = readStatus(context);
		if (status == LoadStatus.SAVING)
			running = true;
		if (status == LoadStatus.EXPANDING)
			running = true;

		return running;
	}

	/**
	 * Writes the provided load status to the class variable and to the shared preferences.
	 * 
	 * @param status The new status
	 */
	private void setStatus(LoadStatus status) {
		// The field feeds broadcasts and onDestroy. The preferences copy serves the static
		// readers.
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Saves a status value to shared preferences using the specified key.
	 * 
	 * @param key The key name with which to associate a value 
	 * @param value The value to store
	 */
	private void saveStatus(String key, LoadStatus value) {
		String keyName = "com.PelviTo.Mahdi.Audioplayer_1611409166_45e9647f8e.PlaylistManager";
		SharedPreferences storedValues = getSharedPreferences(keyName, MODE_PRIVATE);
		if (storedValues != null) {
			SharedPreferences.Editor editor = storedValues.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	/* Broadcast Intents */

	/**
	 * Broadcasts a message of an error on loading, expansion, or saving.
	 * 
	 * @param fileName Optional file name of the playlist
	 * @param playlistId Optional playlist ID to which the error applies
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(PlaylistManager_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, so callers must call setStatus before broadcasting.
		broadcast.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
		if (null != fileName)
			broadcast.putExtra(PlaylistManager_EXTRA_FILENAME, fileName);
		if (null != playlistId)
			broadcast.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Sends a broadcast to notify other components that a playlist was saved.
	 * 
	 * @param fileName The file name to which the playlist was saved
	 */
	private void broadcastPlaylistSaved(String fileName) {
		Intent broadcast = new Intent();
		broadcast.setAction(PlaylistManager_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(PlaylistManager_EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction(PlaylistManager_BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Set before sending, so receivers that call getCurrentPlaylist get the expanded playlist.
		currentPlaylist = playlist;
		broadcast.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(broadcast);			
	}

	/* Service Abstract Overrides */

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancel any file I/O in progress, unless a save is running
		if (status != LoadStatus.SAVING) {
			if (null != playlistLoader && (playlistLoader.isRunning() || playlistLoader.isPending()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != playlistExpander && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if (PlaylistManager_ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);
				String fileName = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
				// Without the extra the limit is one day.
				long maxAge = intent.getLongExtra(PlaylistManager_EXTRA_MAX_AGE_MILLISECS, (MILLISECS_IN_DAY));
				if (null == fileName || "".equals(fileName)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// The cancel flag can be set after loading has already finished. In that case
					// the loaded playlist is dropped and CANCELLED_LOADING replaces FRESH. The
					// flag stays true for the life of this service instance.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(LoadStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (null == playlist) {
						// playlist wasn't loaded
						Intent broadcast = new Intent();
						broadcast.setAction(PlaylistManager_BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
						// the loader reported an error or cancellation.
						broadcast.putExtra(PlaylistManager_EXTRA_STATUS, status.name());
						broadcast.putExtra(PlaylistManager_EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(PlaylistManager_BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(PlaylistManager_EXTRA_FILENAME, fileName);
						broadcast.putExtra(PlaylistManager_EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);			
					}
				}
			} else if (PlaylistManager_ACTION_EXPAND.equals(action)) {
				setStatus(LoadStatus.EXPANDING);
				// Expansion always works on the playlist most recently loaded or expanded, never
				// on one named by the intent.
				Playlist sourcePlaylist = currentPlaylist; 
				String playlistId = null;
				Playlist expandedPlaylist = null;

				if (sourcePlaylist == null) {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					playlistId = sourcePlaylist.id;
					// All four resource ids must be supplied. The default 0 makes getStringArray
					// throw Resources.NotFoundException.
					int fileResId = intent.getIntExtra(PlaylistManager_EXTRA_FILES_RES_ID, 0);
					int titleResId = intent.getIntExtra(PlaylistManager_EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(PlaylistManager_EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(PlaylistManager_EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(PlaylistManager_EXTRA_FILENAME);
					// A null file name still passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!("".equals(fileName)) && intent.getBooleanExtra(PlaylistManager_EXTRA_SAVE_AFTER_EXPANDING, false)); 
					if (cancelled) {
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// this expander is used to hold state to indicate whether a user cancelled an expansion 
							playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
							if (null != playlistExpander) {
								String[] fileStrings = resources.getStringArray(fileResId);
								String[] titleStrings = resources.getStringArray(titleResId);
								String[] descriptionStrings = resources.getStringArray(descriptionsResId);
								String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

								// copy the source playlist's details to the expander
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.category = sourcePlaylist.category;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.imageUrl = sourcePlaylist.imageUrl;

								expandedPlaylist = playlistExpander.addTracks(fileStrings, titleStrings, descriptionStrings, trackTypeStrings).build();
							}
						}
					}
					// The expander's cancelled state may have been set from onStartCommand while
					// addTracks was running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						/* expansion was cancelled */
						setStatus(LoadStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist == null) {
						setStatus(LoadStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(LoadStatus.EXPANDED);

						// let the audio service know that the source playlist was expanded
						AudioService.onPlaylistExpanded(sourcePlaylist);

						// notify other components that the playlist was expanded
						if (null != expandedPlaylist) {
							// This also replaces currentPlaylist with the expanded playlist,
							// although AudioService was given the source.
							broadcastPlaylistExpanded(expandedPlaylist);
						}
						// When saving follows, the final status is SAVED or ERROR_SAVING, not
						// EXPANDED.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, fileName);
					}
				}	
			} else if (PlaylistManager_ACTION_SAVE.equals(action)) {
				setStatus(LoadStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded. A null playlist or a
				// missing name ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(PlaylistManager_EXTRA_FILENAME));
			} else if (PlaylistManager_ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Save a playlist to storage.
	 * 
	 * @param playlist The Playlist object to save
	 * @param fileName A file name where the playlist should be saved
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// Invalid input broadcasts an error and makes no save attempt.
		if (null == playlist || null == fileName || "".equals(fileName)) {
			{
				setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		} else {
			setStatus(LoadStatus.SAVING);
			// The new loader replaces the field so that a cancel request reaches this save.
			// onDestroy leaves it alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (null == playlistLoader) {
			} else {
				try {
					playlistLoader.save(this, fileName);
					setStatus(LoadStatus.SAVED);
					// notify other components that the playlist was saved
					broadcastPlaylistSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		}
	}

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (PlaylistManager_ACTION_CANCEL.equals(action)) {
				// Runs on the main thread as soon as the intent arrives, not after the queued
				// work. The CANCEL intent itself still reaches onHandleIntent, which ignores it.
				cancelled = true;
				if (playlistLoader != null) // only cancel file I/O
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
				if (playlistExpander != null)
					playlistExpander.cancel(); 
				// Once stopped, the service does not process intents still waiting in the queue.
				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId); 
	}
}
