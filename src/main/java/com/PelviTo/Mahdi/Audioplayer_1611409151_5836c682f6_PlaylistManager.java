/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, keeps one
 * current playlist in a static field, and reports each outcome through local broadcasts. Every
 * step's status goes into a volatile field and is also persisted to SharedPreferences, so the
 * static queries such as isLoading can read it from any context. LOAD reads a file through a
 * PlaylistLoader and checks its age. EXPAND builds a larger playlist from four string-array
 * resources and can then save it, and SAVE writes the current playlist. CANCEL is caught in
 * onStartCommand on the main thread, which flags the running loader or expander so the
 * worker-thread handler reports the cancellation.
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

public class Audioplayer_1611409151_5836c682f6_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and by the static accessors; it changes only after a successful
	 * load or expand, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These three fields are written on the main thread by onStartCommand and onDestroy and read
	 * on the worker thread, so each must be volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the persisted STATUS value; broadcasts send its name so receivers can tell why a
	 * step failed.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1611409151_5836c682f6_PlaylistManager() {
		super("Audioplayer_1611409151_5836c682f6_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
	 * extra gets 86400000 ms (one day) instead.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent i = new Intent(actionPrefix() + "action.LOAD", null, context, Audioplayer_1611409151_5836c682f6_PlaylistManager.class);
		
		i.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.FILENAME", fileName);
		i.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return i;
	}
    
    /**
     * Returns the read playlist only on the FRESH path, and only that path notifies AudioService;
     * a cancel, a failure, a stale file, a missing file or an IOException all return null.
     * Example: max age 86400000 and a file timestamp two days old give an age of 172800000, which
     * is above the limit, so the status is STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	this.loader = new Playlist.PlaylistLoader();
    	// A local copy keeps one reference for the whole load even if the field is reassigned.
    	final Playlist.PlaylistLoader loader = this.loader;
    	
    	if (loader == null) {
    		return null;
    	}
    	
    	Playlist playlist = null;
    	
    	try {
    		// The time is taken before open, so the age is measured from the start of this load.
    		long currentMillis = System.currentTimeMillis();
    		
			loader.open(this, filename);
			// Returns null. A failed open sets ERROR_LOADING; a cancelled one leaves LOADING to the caller.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) setStatus(LoadStatus.ERROR_LOADING);
				return playlist;
			}
			
			// With a positive maximum age, files that are too old or dated in the future are stale
			long ageMilliSecs = currentMillis - loader.timestamp;
			if (maxAgeMilliSecs > 0L && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs)) {
				setStatus(LoadStatus.STALE);
			} else {
				playlist = loader.read(this);
				setStatus(LoadStatus.FRESH);
				// AudioService hears about the playlist before onHandleIntent makes it the current
				// one.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(LoadStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}
		
		return playlist;
    }
        
	public static String actionPrefix() {
		return "com.PelviTo.Mahdi.Audioplayer_1611409151_5836c682f6.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving. Both read the persisted value,
	 * so they work while the service is not running.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		final LoadStatus status = getStatus(contextWrapper);
		
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == LoadStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final LoadStatus status = getStatus(contextWrapper);
		
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}
	
	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast.
	 * Otherwise this.loader is replaced with one wrapping the playlist; while the status is
	 * SAVING, onDestroy leaves that loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(LoadStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(LoadStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(actionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.STATUS", status.name());
		
		if (fileName != null) {
			intent.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(actionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.FILENAME", filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// onCreate runs before any intent is handled, so every broadcast method can rely on this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no action, so it is ignored.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		
		if ((actionPrefix() + "action.LOAD").equals(action)) {
			// LOADING is set before the filename check, so isLoading is true from the start of
			// handling.
			setStatus(LoadStatus.LOADING);
			final String filename = intent.getStringExtra("com.PelviTo.Mahdi.PlaylistManager.extra.FILENAME");
			final long maxFileAge = intent.getLongExtra("com.PelviTo.Mahdi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxFileAge);
			// A cancel wins even when loadPlaylist returned a playlist, so a cancelled load never
			// becomes current.
			if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
				setStatus(LoadStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The status extra tells receivers why no playlist was loaded, for example STALE,
			// NOT_FOUND or ERROR_LOADING.
			if (playlist == null) {
				final Intent message = new Intent();
				message.setAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				message.addCategory(Intent.CATEGORY_DEFAULT);
				message.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.STATUS", status.name());
				message.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(message);
				return;
			}
			if (playlist != null) {
				final Intent message = new Intent();
				message.setAction(actionPrefix() + "broadcast.PLAYLIST_LOADED");
				message.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is set before the broadcast, so receivers that call
				// getCurrentPlaylist see the new one.
				setCurrentPlaylist(playlist);
				message.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.FILENAME", filename);
				message.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(message);
			}
		} else if ((actionPrefix() + "action.EXPAND").equals(action)) {
			// EXPAND works on the current playlist, so a LOAD must have succeeded first; without
			// one it ends with ERROR_EXPANDING.
			setStatus(LoadStatus.EXPANDING);
			final Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = playlist.id;
			
			// Each of the four ids must name a string-array resource, and a missing extra leaves
			// the id at 0.
			final int filesId = intent.getIntExtra("com.PelviTo.Mahdi.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesId = intent.getIntExtra("com.PelviTo.Mahdi.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsId = intent.getIntExtra("com.PelviTo.Mahdi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int typesId = intent.getIntExtra("com.PelviTo.Mahdi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.PelviTo.Mahdi.PlaylistManager.extra.FILENAME");
			// An empty filename or an absent flag turns off saving. A null filename passes this
			// test, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.PelviTo.Mahdi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// The expander takes the id and name, then copies the description, author,
					// image URL and category, and the tracks come from the four resource arrays.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						final String[] filesArray = resources.getStringArray(filesId);
						final String[] titlesArray = resources.getStringArray(titlesId);
						final String[] descriptionsArray = resources.getStringArray(descriptionsId);
						final String[] typesArray = resources.getStringArray(typesId);
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						expander.category = playlist.category;
						expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).build();
					}
				}
			}
			// A cancel from onStartCommand or onDestroy during the build is reported as
			// CANCELLED_EXPANDING, even if a playlist was built.
			if (expander != null && expander.isCancelled()) {
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else {
				if (expandedPlaylist != null) {
					setStatus(LoadStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						final Intent message = new Intent();
						message.setAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						message.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one before the broadcast, as
						// in LOAD.
						setCurrentPlaylist(expandedPlaylist);
						message.putExtra("com.PelviTo.Mahdi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(message);
					}
					// The save runs after the EXPANDED broadcast, so the SAVING and SAVED statuses
					// follow EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else if ((actionPrefix() + "action.SAVE").equals(action)) {
			// When no playlist is current, savePlaylist gets null and reports ERROR_SAVING.
			setStatus(LoadStatus.SAVING);
			final Playlist playlist = getCurrentPlaylist();
			final String filename = intent.getStringExtra("com.PelviTo.Mahdi.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ((actionPrefix() + "action.CANCEL").equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public void onDestroy() {
		// The loader is cancelled by setting its state directly, except while SAVING, so a save in
		// progress is not interrupted; the expander is cancelled only if it is running or pending.
		if (status != LoadStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		
		final String action = intent.getAction();
		
		// This runs on the main thread before the intent is queued, so it can flag work already
		// running on the worker thread. The CANCEL intent is still queued through super, and
		// onHandleIntent does nothing with it.
		if ((actionPrefix() + "action.CANCEL").equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns UNKNOWN when no STATUS key has been stored. A stored string that is not a LoadStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static LoadStatus getStatus(ContextWrapper c) {
		LoadStatus status = LoadStatus.UNKNOWN;
		
		final SharedPreferences preferences = c.getSharedPreferences("com.PelviTo.Mahdi.Audioplayer_1611409151_5836c682f6.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = LoadStatus.valueOf(preferences.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * The field and the preference change together, so getStatus called from other components sees
	 * the same status.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, LoadStatus value) {
		final SharedPreferences preferences = getSharedPreferences("com.PelviTo.Mahdi.Audioplayer_1611409151_5836c682f6.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is on disk before the next step's
				// broadcast goes out.
				editor.commit();
			}
		}
	}
	
}
