package com.PelriTix;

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
 * Radio249331_PlaylistManager handles background tasks on playlists: loading, expanding (turning a minimal
 * playlist into a full one built from resource arrays) and saving.
 */
public class Radio249331_PlaylistManager extends IntentService {
	// The current playlist - used during expansion and saving
	private static Playlist currentPlaylist;

	// Loader for loading and saving playlists
	private volatile Playlist.PlaylistLoader loader;

	// Expander for expanding playlists
	private volatile Playlist.PlaylistExpander expander;

	// Broadcasts messages to notify other components of status changes
	private LocalBroadcastManager broadcaster;

	// The status of this service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Set when a cancel action is received
	private volatile boolean cancelled = false;

	// Constants that make up the intent action names.
	private static final String ACTION_PREFIX = "com.PelriTix.Radio249331.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Constants for the broadcast intent action names
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	// Constants to package parameters with intents to this service
	private static final String EXTRA_FILENAME = "com.PelriTix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.PelriTix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.PelriTix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Constants to package parameters with broadcast intents from this service
	private static final String EXTRA_STATUS = "com.PelriTix.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.PelriTix.PlaylistManager.extra.PLAYLIST_ID";


	/**
	 * Create an intent to load a playlist from storage.
	 * @param c A Context of the application package that is used to access this Service class.
	 * @param filename The name of the playlist file.
	 * @return The intent.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Radio249331_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Sending 0 makes loadPlaylist accept a file of any age; without this extra onHandleIntent
		// would fall back to a one-day limit.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return i;
	}
	
	/**
	 * Loads a playlist from the specified filename.
	 * @param filename The filename of the playlist to load.
	 * @param maxAge The maximum age in milliseconds; 0 or less accepts any age.
	 * @return The loaded playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the load.
				// For example, a file modified 90,000,000 ms earlier with maxAge 86,400,000 is
				// STALE.
				long timestamp = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Calculate the age of the playlist
					long age = timestamp - loader.timestamp;
					// Check if its age is older than the specified maximum age
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// When maxAge > 0, a negative age (a file timestamp later than now) also
						// counts as stale. A stale file yields a null playlist.
						setStatus(PlaylistStatus.STALE);
					} else {
						// A playlist is built and AudioService notified only for a fresh file. A
						// cancelled load returns null and leaves the status as it was.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status of this service from the SharedPreferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preferences file is named by ACTION_PREFIX and the key is "STATUS". Both must match
		// setStatus, or the stored status is never found.
		SharedPreferences prefs = c.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name, so renaming a constant breaks statuses already stored.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Returns the action intent name used to send intents to Radio249331_PlaylistManager.
	 * @return The intent action prefix.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Sets the current playlist.
	 * @param playlist Current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save the playlist to a file.
	 * @param playlist The playlist to save.
	 * @param filename The filename to save the playlist as.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		// A null playlist or a null or empty filename skips saving and ends in ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a cancel or onDestroy now acts on the save loader
			// rather than an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
				} catch (IOException e) {
					success = false;
					e.printStackTrace();
				}
			}
		}

		if (success) {
			setStatus(PlaylistStatus.SAVED);

			// Send out a broadcast message so that interested receivers know about the saved playlist
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets and stores the current status of this service in the SharedPreferences file.
	 * @param status The status.
	 */
	private void setStatus(PlaylistStatus status) {
		// Set the current status
		this.status = status;

		// Save the current status to preferences so that other activities can get the current status of this service
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so the new status is stored before this method
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Send a broadcast message with the current status and an optional filename or a playlist id.
	 * @param filename The filename. If this is passed as null, it is ignored.
	 * @param playlistId The playlist ID. If this is passed as null, it is ignored.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus before broadcastError
		// for receivers to get the right status.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Returns the current playlist.
	 * @return The current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper c) {
		// EXPANDING counts as loading here and also as saving in isSaving, since an expansion can
		// end with savePlaylist.
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Radio249331_PlaylistManager() {
		super("Radio249331_PlaylistManager");
	}
	
	@Override
    public void onCreate() {
        super.onCreate();

		// Every broadcast in this class goes through this instance, so it must be set before any
		// intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
	@Override
	public void onDestroy()
	{
		// Stop any running loader (unless saving) or expander
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents run one at a time on the IntentService worker thread. That is why cancelling is
		// done in onStartCommand, which runs before the intent is queued.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms (24 h) applies only when the extra is missing;
				// createLoadIntent always sends 0, meaning no age limit.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load the playlist file
					Playlist playlist = loadPlaylist(filename, maxAge);
					
					// If the load was cancelled OR the playlist loader was stopped externally OR the expander was stopped
					// externally, set a cancelled status.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// If there was no problem loading the file, broadcast a PLAYLIST_LOADED intent
						if (playlist != null) {
							if (playlist != null) {
								Intent intentSendPlaylist = new Intent();
								intentSendPlaylist.setAction(BROADCAST_PLAYLIST_LOADED);
								intentSendPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast, so receivers
								// calling getCurrentPlaylist see the new one.
								setCurrentPlaylist(playlist);  // Set current playlist
								intentSendPlaylist.putExtra(EXTRA_FILENAME, filename);
								intentSendPlaylist.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(intentSendPlaylist);
							}
						} else {
							// No playlist could be loaded, so broadcast a PLAYLIST_NOT_LOADED intent
							Intent intentSendPlaylist = new Intent();
							intentSendPlaylist.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							intentSendPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							intentSendPlaylist.putExtra(EXTRA_STATUS, status.name());
							intentSendPlaylist.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(intentSendPlaylist);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Work on the playlist that is current when the expansion starts
				final Playlist minimalPlaylist = currentPlaylist;
				if (minimalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = minimalPlaylist.id;
					// All four ids must name string-array resources. getStringArray throws
					// Resources.NotFoundException for 0 or an unknown id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only if the extra is true and the filename is not empty. A
					// null filename passes this check, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
					
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, minimalPlaylist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(minimalPlaylist.id, minimalPlaylist.name);
							if (expander != null) {
								// Get the arrays of files, track titles, descriptions and track types for expanding the loaded playlist
								String[] fileUrls = resources.getStringArray(filesResId);
								String[] trackTitles = resources.getStringArray(titlesResId);
								String[] trackDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Using PlaylistExpander to expand the minimal playlist into a full one
								expander.description = minimalPlaylist.description;
								expander.author = minimalPlaylist.author;
								expander.category = minimalPlaylist.category;
								expander.version = minimalPlaylist.version;
								playlist = (expander.expand(fileUrls, trackTitles, trackDescriptions, trackTypes)).build();
							}
						}
					}

					// Cancellation is checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						// The expansion was interrupted before completing
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(minimalPlaylist);
						
						// If there was no problem expanding the loaded file, broadcast a PLAYLIST_EXPANDED intent
						if (playlist != null) {
							Intent intentSendPlaylist = new Intent();
							intentSendPlaylist.setAction(BROADCAST_PLAYLIST_EXPANDED);
							intentSendPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the minimal one before the broadcast
							// and before any save.
							setCurrentPlaylist(playlist);  // Set current playlist
							intentSendPlaylist.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(intentSendPlaylist);
						}
						// Now that we've expanded, save the expanded playlist if specified
						if (saveAfterExpanding) {
							// The save reports its own result afterwards, either as PLAYLIST_SAVED
							// or as an ERROR broadcast.
							savePlaylist(playlist, filename);
						}
					} else {
						// Something went wrong.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null or empty filename, or no current playlist, ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while a load or expansion may be running on the
				// worker thread. The volatile fields make the flag and states visible there. The
				// flag is never cleared in this instance.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which stops a running expander and any
				// loader that is not saving.
				this.stopSelf();
			}
		}
		
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
    }
}
