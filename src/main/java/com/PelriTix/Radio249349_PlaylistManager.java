package com.PelriTix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.PelriTix.Playlist.PlaylistExpander;
import com.PelriTix.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each queued intent one at a time on a single worker thread. Status is
 * persisted to shared preferences so the static getters can read it without a service instance.
 */
public class Radio249349_PlaylistManager extends IntentService {

	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while the worker
	 * thread writes it. broadcastError reports this value, not a parameter.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives a single service instance and can be read through the static
	 * getter.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set on the main thread by onStartCommand and read by the worker. Nothing in this class
	 * clears it, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for both loading and saving; savePlaylist replaces it. onDestroy relies on
	 * status SAVING to leave a save running.
	 */
	private volatile PlaylistLoader loadTask;
	private volatile PlaylistExpander expandTask;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A constructor is required, and must call the super IntentService(String)
	 * constructor with a name for the worker thread.
	 */
	public Radio249349_PlaylistManager() {
		// The name is used for the worker thread.
		super("Radio249349_PlaylistManager");
	}

	//
	// --------------- Public and package public methods -----------------------
	//

	/**
	 * get the action prefix
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		return "com.PelriTix.Radio249349.PlaylistManager.";
	}

	/**
	 * Get an Intent to start this service for loading a local playlist file
	 * 
	 * @param context
	 *            Context from the caller
	 * @param filename
	 *            name of the playlist to load
	 * @return Intent to use with calls to startService
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent("com.PelriTix.Radio249349.PlaylistManager.action.LOAD", null, context,
				Radio249349_PlaylistManager.class);
		// This always sends a maximum age of 0, so the one-day default in onHandleIntent applies
		// only to LOAD intents that omit the extra.
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
		// Maximum age of playlist file to load, 0 accepts any age
		intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Read the status from preferences
	 * 
	 * @param context
	 *            Context from the caller
	 * 
	 * @return the status or UNKNOWN if the status could not be read
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Prepare to read status from shared preferences
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.PelriTix.Radio249349.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Read the stored status
			if (prefs.contains("STATUS")) {
				// The default only covers a missing key, which contains() already rules out. A
				// stored name that matches no constant makes valueOf throw
				// IllegalArgumentException instead of returning UNKNOWN.
				result = PlaylistStatus.valueOf(prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Store the current playlist for later reference
	 * 
	 * @param playlist
	 *            the playlist object
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Get the current playlist object, if any.
	 * 
	 * @return playlist object or null of none
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Test whether the playlist is expanding.
	 * 
	 * @param context
	 *            Context from the caller
	 * 
	 * @return true if expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;

		// Get the status
		PlaylistStatus status = getStatus(context);

		// Expanding ?
		if (status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Test whether the playlist is loading or expanding.
	 * 
	 * @param context
	 *            Context from the caller
	 * 
	 * @return true if loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// All three checks read the persisted status, so they reflect the last setStatus call of
		// any instance.
		boolean result = false;

		// Get the status
		PlaylistStatus status = getStatus(context);

		// Loading or expanding ?
		if (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	/**
	 * Test whether the playlist is expanding or saving.
	 * 
	 * @param context
	 *            Context from the caller
	 * 
	 * @return true if expanding or saving
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;

		// Get the status
		PlaylistStatus status = getStatus(context);

		// Saving or expanding ?
		if (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	//
	// -------------------------------------------------------------------------
	//

	/**
	 * Load a playlist file
	 * 
	 * @param filename
	 *            name of the playlist file (without path)
	 * @param maxAge
	 *            maximum age in milliseconds, 0 or less accepts any age
	 * 
	 * @return Playlist object, might be incomplete
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// Create the task
		loadTask = new PlaylistLoader();
		if (loadTask != null) {
			// Runs once; break jumps to the return with result still null.
			do {
				// Load the playlist file if possible and necessary
				try {
					// Use the current time to check the age of the playlist
					long now = System.currentTimeMillis();

					// Load the playlist file
					loadTask.load(this, filename);

					// Stop if the task was cancelled or failed
					if (loadTask.isCancelled() || loadTask.hasFailed()) {
						// Marks the status ERROR_LOADING. The caller then reports CANCELLED_LOADING,
						// or PLAYLIST_NOT_LOADED with status ERROR_LOADING.
						setStatus(PlaylistStatus.ERROR_LOADING);
						break;
					}

					// Calculate the age of the playlist
					long age = now - loadTask.timestamp;

					// Check whether the playlist is too old
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Too old: mark it as stale
						setStatus(PlaylistStatus.STALE);
						break;
					}

					// Parse the playlist file
					result = loadTask.getPlaylist(this);
					// Set the status
					setStatus(PlaylistStatus.FRESH);

					// Pass the loaded playlist to the audio service
					AudioService.onPlaylistLoaded(result);
				} catch (FileNotFoundException e) {
					// This catch must stay before IOException, since FileNotFoundException is a
					// subclass and would otherwise be unreachable.
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} while (false);
		}

		return result;
	}

	/**
	 * Expand the current playlist
	 * 
	 * @param resId_filenames
	 *            ID of resource with filenames
	 * @param resId_titles
	 *            ID of resource with titles
	 * @param resId_descriptions
	 *            ID of resource with descriptions
	 * @param resId_trackTypes
	 *            ID of resource with track types
	 * @param filename
	 *            name of the playlist file
	 * @param saveAfterExpanding
	 *            whether the expanded playlist should be saved
	 */
	private void expandPlaylist(int resId_filenames, int resId_titles,
			int resId_descriptions, int resId_trackTypes, String filename,
			boolean saveAfterExpanding) {

		// Expand the current playlist
		setStatus(PlaylistStatus.EXPANDING);

		Playlist playlist = null;
		Playlist source = getCurrentPlaylist();
		String id = null;

		// Nothing to expand?
		if (source == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			// Broadcast the error
			broadcastError((String) null, (String) null);
			return;
		}

		// Store id for error handling
		id = source.id;

		// plChanged indicates whether the new playlist.xml should be saved
		boolean plChanged = saveAfterExpanding;

		// Playlist has changed but no filename is provided.
		if ("".equals(filename)) {
			// Only an empty name turns saving off. A null name still reaches savePlaylist, which
			// rejects it with ERROR_SAVING.
			plChanged = false;
		}

		do {
			// Bail out if cancelled
			if (cancelled) {
				// Cancellation is checked only here, before the expander is built. Later
				// cancellation is caught through expandTask.isCancelled().
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				// Broadcast the error
				broadcastError((String) null, source.id);
				return;
			}

			// Any object to work with ?
			if (source == null) {
				break;
			}

			// Get the resources of the service
			Resources resources = getResources();
			// Haven't got the resources?
			if (resources == null) {
				break;
			}
			// Create the task that will expand the stream info
			expandTask = new PlaylistExpander(source.id, source.name);
			// OK?
			if (expandTask != null) {
				// Read the resource arrays
				String[] urls = resources.getStringArray(resId_filenames);
				// An extra left at its default 0 makes getStringArray throw
				// Resources.NotFoundException.
				String[] titles = resources.getStringArray(resId_titles);
				String[] descriptions = resources
						.getStringArray(resId_descriptions);
				String[] trackTypes = resources
						.getStringArray(resId_trackTypes);
				// Copy the playlist information
				expandTask.artist = source.artist;
				expandTask.album = source.album;
				expandTask.genre = source.genre;
				expandTask.coverArt = source.coverArt;

				// Expand the stream info
				playlist = expandTask.expand(urls, titles, descriptions, trackTypes)
						.build();
			}
		} while (false);

		// Check task status
		if (expandTask != null && expandTask.isCancelled()) {
			// Task has been cancelled
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			// Broadcast the error
			broadcastError((String) null, id);
			// Return without playlist
			return;
		}

		// Was the new playlist successfully created?
		if (playlist != null) {
			// Set the status and store the current playlist
			setStatus(PlaylistStatus.EXPANDED);
			// Hand the source playlist to the audio service
			AudioService.onPlaylistExpanded(source);

			// Notify the activity
			if (playlist != null) {
				// The current playlist is replaced only after AudioService has been handed the
				// source. The broadcast carries the id of the expanded playlist.
				Intent localIntent = new Intent();
				localIntent.setAction("com.PelriTix.Radio249349.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				// Puts the status into the Intent
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Store the current playlist object
				setCurrentPlaylist(playlist);
				// Include the id of the playlist in the broadcast
				localIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
				// Broadcast the result
				broadcastManager.sendBroadcast(localIntent);
			}
			// Save updated playlist object?
			if (plChanged) {
				// Runs after the EXPANDED broadcast, so the status then moves on to SAVING and
				// then SAVED or ERROR_SAVING.
				savePlaylist(playlist, filename);
			}
		} else {
			// Set the error and broadcast it
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			// Broadcast the error
			broadcastError((String) null, source.id);
		}
	}

	/**
	 * Save a playlist file
	 * 
	 * @param playlist
	 *            the current playlist object
	 * @param filename
	 *            the name of the playlist file to save
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Playlist and file name provided?
		if (null != playlist && null != filename && !"".equals(filename)) {
			// Set the status accordingly
			setStatus(PlaylistStatus.SAVING);
			// Create the task
			loadTask = new PlaylistLoader(playlist);
			// Runs once; an IOException falls out of the loop into the error path below.
			do {
				// Object created?
				if (null == loadTask) {
					return;
				}
				// Save the playlist file, replacing the old version
				try {
					// Overwrites any existing file of that name.
					loadTask.save(this, filename);
					// Set the status and broadcast it
					setStatus(PlaylistStatus.SAVED);

					Intent localIntent = new Intent();
					localIntent
							.setAction("com.PelriTix.Radio249349.PlaylistManager.broadcast.PLAYLIST_SAVED");
					// Puts the status into the Intent
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Inform the activity about the file name
					localIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME",
							filename);
					// Broadcast the result
					broadcastManager.sendBroadcast(localIntent);
					// Return without setting the error status
					return;
				} catch (IOException e) {
					// No return here, so execution continues to ERROR_SAVING.
					e.printStackTrace();
				}
			} while (false);
		}
		// Set the error and broadcast it
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Broadcast the error
		broadcastError(filename, (String) null);
	}

	/**
	 * Broadcast an error status to a receiver in the app
	 * 
	 * @param filename
	 *            file name of the playlist
	 * @param id
	 *            id of the playlist
	 */
	private void broadcastError(String filename, String id) {
		// Notify the activity about the new status
		Intent localIntent = new Intent();
		// The status is read from the field, so callers must call setStatus before calling this.
		localIntent.setAction("com.PelriTix.Radio249349.PlaylistManager.broadcast.ERROR");
		// Puts the status into the Intent
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Include the status
		localIntent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
		// Any file name ?
		if (filename != null) {
			// Include the playlist file name in the broadcast
			localIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
		}
		// Any id ?
		if (id != null) {
			// Include the id of the playlist in the broadcast
			localIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		// Broadcast the status
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Store the status in local storage
	 * 
	 * @param status
	 *            the new status
	 */
	private void setStatus(PlaylistStatus status) {
		// Set the status
		this.status = status;
		// Prepare to write status to shared preferences
		SharedPreferences prefs = getSharedPreferences(
				"com.PelriTix.Radio249349.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			// Prepare to write
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Write the status to preferences
				editor.putString("STATUS",
						status.name());
				// commit() writes synchronously, so a getStatus call made after this returns sees
				// the new value. Blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * broadcastManager must be set here; onHandleIntent and its helpers use it without a null
	 * check.
	 */
	@Override
	public void onCreate() {
		// Let the base class to its job
		super.onCreate();
		// Get a handle to the LocalBroadcastManager
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * A loader that is saving is not cancelled, so a file write in progress can finish.
	 */
	@Override
	public void onDestroy() {
		// Request that loading should stop unless saving
		if (status != PlaylistStatus.SAVING && loadTask != null
				&& (loadTask.isRunning() || loadTask.isPending())) {
			// The loader is cancelled by setting its state, while the expander uses cancel().
			loadTask.state = PlaylistLoader.LoadState.CANCELLED;
		}
		// Request that processing should stop
		if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
			expandTask.cancel();
		}

		// Finish common tasks
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, so a queued intent waits until the previous one has finished.
	 */
	@Override
	protected void onHandleIntent(Intent passedIntent) {
		Intent intent = passedIntent;

		// Bail out if the parameter is faulty
		if (intent == null) {
			return;
		}
		// Get the action from the Intent
		String action = intent.getAction();

		// Load a playlist file?
		if ("com.PelriTix.Radio249349.PlaylistManager.action.LOAD".equals(action)) {
			// Set before the filename is checked, so an empty name goes from LOADING to
			// ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			// Get the file name of the playlist
			String filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
			// Get the maximum age of the file that can be used, one day by default
			long maxAge = intent.getLongExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L);

			// Runs once; each break skips to the return.
			do {
				// Any filename ?
				if (filename == null || "".equals(filename)) {
					// No file name: report an error
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Broadcast the error
					broadcastError(filename, (String) null);
					break;
				}
				// Create a Playlist from the fresh playlist file if possible
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancelled ?
				if (cancelled || (loadTask != null && loadTask.isCancelled())
						|| (expandTask != null && expandTask.isCancelled())) {
					// Loading was cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					// Broadcast the error
					broadcastError(filename, (String) null);
					break;
				}

				// Received a playlist?
				if (playlist == null) {
					// Inform the activity that no playlist was loaded
					Intent localIntent = new Intent();
					// Status here can be STALE, NOT_FOUND or ERROR_LOADING, including when
					// the loader failed.
					localIntent.setAction("com.PelriTix.Radio249349.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					// Puts the status into the Intent
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Include the status
					localIntent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS",
							status.name());
					// Include the file name of the playlist
					localIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME",
							filename);
					// Broadcast the status
					broadcastManager.sendBroadcast(localIntent);
					break;
				}

				// Broadcast the loaded playlist
				if (playlist != null) {
					// Notify the activity
					Intent localIntent = new Intent();
					// The playlist is stored before the broadcast, so receivers calling
					// getCurrentPlaylist see the new one.
					localIntent.setAction("com.PelriTix.Radio249349.PlaylistManager.broadcast.PLAYLIST_LOADED");
					// Puts the status into the Intent
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Store the current playlist object
					setCurrentPlaylist(playlist);
					// Include the file name of the playlist
					localIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME",
							filename);
					// Include the id of the playlist in the broadcast
					localIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					// Broadcast the result
					broadcastManager.sendBroadcast(localIntent);
				}
			} while (false);
			return;
		}
		// Expand the current playlist ?
		else if ("com.PelriTix.Radio249349.PlaylistManager.action.EXPAND".equals(action)) {
			// Handle the processing of the current playlist
			int resId_filenames = intent.getIntExtra(
					"com.PelriTix.PlaylistManager.extra.FILES_RES_ID", 0);
			int resId_titles = intent.getIntExtra(
					"com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", 0);
			int resId_descriptions = intent.getIntExtra(
					"com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int resId_trackTypes = intent.getIntExtra(
					"com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(
					"com.PelriTix.PlaylistManager.extra.FILENAME");
			// Save the playlist after expanding it?
			boolean saveAfterExpanding = intent.getBooleanExtra(
					"com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			// Handle the expansion of the playlist
			expandPlaylist(resId_filenames, resId_titles, resId_descriptions,
					resId_trackTypes, filename, saveAfterExpanding);
		} else if ("com.PelriTix.Radio249349.PlaylistManager.action.SAVE".equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING if there is no current playlist or
			// no filename.
			setStatus(PlaylistStatus.SAVING);
			// Get the file name of the playlist
			String filename = intent.getStringExtra(
					"com.PelriTix.PlaylistManager.extra.FILENAME");
			// Handle the processing of the current playlist
			savePlaylist(getCurrentPlaylist(), filename);
			return;
		} else if ("com.PelriTix.Radio249349.PlaylistManager.action.CANCEL".equals(action)) {
			// All cancel work is done in onStartCommand; this queued copy has nothing left to do.
			return;
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so CANCEL can stop a job already
	 * running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Is this a cancellation ?
		if (intent != null
				&& "com.PelriTix.Radio249349.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			// Set the cancelled flag
			cancelled = true;
			// Request that processing should stop
			if (loadTask != null) {
				loadTask.state = PlaylistLoader.LoadState.CANCELLED;
			}
			// Request that processing should stop
			if (expandTask != null) {
				expandTask.cancel();
			}
			// Stop the service
			stopSelf();
		}

		// CANCEL is still passed on, so it is also queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
