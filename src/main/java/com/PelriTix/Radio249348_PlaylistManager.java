/*
 * Runs playlist load, expand and save requests one at a time on a background thread and reports
 * each outcome through local broadcasts. Each request first records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static query methods can read progress
 * from any component and broadcastError can attach the current status. A successful load or expand
 * stores the result in the static loadedPlaylist, which a later EXPAND or SAVE request works on,
 * so a LOAD (or setLoadedPlaylist) must come before either. CANCEL is caught in onStartCommand on
 * the calling thread and flags the running loader or expander, which onHandleIntent checks once
 * the work returns.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Radio249348_PlaylistManager extends IntentService {

	/**
	 * Builds a LOAD request for the given path with a maximum age of 0, which makes loadPlaylist
	 * skip the staleness check; without that extra, onHandleIntent falls back to one day (86400000
	 * ms).
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(context, Radio249348_PlaylistManager.class);
		intent.setAction("com.PelriTix.Radio249348.PlaylistManager.action.LOAD");
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", path);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		
		return intent;
	}
	
	/**
	 * Returns the prefix that every action and broadcast name in this class starts with; the extra
	 * keys use a shorter prefix.
	 */
	static public String getActionPrefix() {
		return "com.PelriTix.Radio249348.PlaylistManager.";
	}
	
	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile; nothing here resets it, so once set, every later LOAD in this instance
	 * reports CANCELLED_LOADING, and so does every later EXPAND with CANCELLED_EXPANDING when a
	 * playlist is loaded.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirror of the last status written by setStatus; broadcastError and the NOT_LOADED broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Current loader, used for both loading and saving; replaced on each load or save and kept so
	 * onDestroy and onStartCommand can cancel it.
	 */
	private volatile Playlist.PlaylistLoader fileWorker;
	private volatile Playlist.PlaylistExpander expander;

	private static final String PLAYLISTMANAGER_PREFS_NAME = "com.PelriTix.Radio249348.PlaylistManager";
	private static final String STATUS = "STATUS";
	/**
	 * Static, so the result of one request outlives this service instance within the process and
	 * is seen by later requests and by getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	private LocalBroadcastManager broadcastManager;

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every outcome is sent through this manager, so it must exist before any request is
		// handled; broadcasts stay within the app process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A loader that is still running or pending is marked CANCELLED unless the status is
		// SAVING, so a save in progress is not interrupted.
		if (status != PlaylistStatus.SAVING && fileWorker != null) {
			if (fileWorker.isRunning() || fileWorker.isPending()) {
				fileWorker.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	public Radio249348_PlaylistManager() {
		super("Radio249348_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one queued intent at a time, so a
		// long load delays any later EXPAND or SAVE.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.PelriTix.Radio249348.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String path = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
				final long maxAge = intent.getLongExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty path fails at once with ERROR_LOADING, and the ERROR broadcast
				// carries the filename only when it is not null.
				if (path == null || "".equals(path)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(path, null);
				} else {
					Playlist playlist = loadPlaylist(path, maxAge);
					// Cancellation is checked only after loadPlaylist returns, through the
					// service-wide flag or either worker's own state; a cancelled load sends ERROR
					// rather than NOT_LOADED even if a playlist was read.
					if (cancelled || (fileWorker != null && fileWorker.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(path, null);
					} else {
						// Ok, loaded.
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
								.setAction("com.PelriTix.Radio249348.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast is sent, so a receiver can fetch it
								// through getLoadedPlaylist using the id in the extra.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", path);
								broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// loadPlaylist returned null, so status holds the reason it set, such
							// as STALE, NOT_FOUND or ERROR_LOADING, which is sent for the receiver
							// to tell the cases apart.
							Intent broadcastIntent = new Intent();
							broadcastIntent
							.setAction("com.PelriTix.Radio249348.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", path);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if ("com.PelriTix.Radio249348.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist left by an earlier LOAD, EXPAND or
				// setLoadedPlaylist; with none, it fails with ERROR_EXPANDING and neither filename
				// nor id.
				final Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// The four extras are resource ids of string arrays (files, titles,
					// descriptions, track types); each defaults to 0 when absent, so a caller must
					// supply all four.
					final int filesId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String path = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
					// Saving is skipped for an empty path; a missing path (null) still passes this
					// test, and savePlaylist then reports ERROR_SAVING.
					final boolean save = "".equals(path) ? false : intent.getBooleanExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								// Copies the metadata so the built playlist keeps the loaded
								// playlist's version, author and created and updated values.
								expander.version = playlist.version;
								expander.author = playlist.author;
								expander.created = playlist.created;
								expander.updated = playlist.updated;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// The expander can be cancelled from onStartCommand while expand runs; this is
					// checked first, so a result built after cancellation is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
							.setAction("com.PelriTix.Radio249348.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
							.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the loaded playlist before broadcasting, so later SAVE
							// requests and getLoadedPlaylist see the expanded version.
							loadedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, path);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.PelriTix.Radio249348.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever loadedPlaylist holds at that moment; savePlaylist itself
				// handles a null playlist or path.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME"));
			} else if ("com.PelriTix.Radio249348.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// CANCEL is handled here, on the main thread, because IntentService would only deliver
			// it to onHandleIntent after the current request finished; flagging the workers lets
			// onHandleIntent see the cancellation when the running work returns.
			if ("com.PelriTix.Radio249348.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (fileWorker != null) {
					fileWorker.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// After stopping, the intent still goes to super.onStartCommand below, and
				// onHandleIntent does nothing for CANCEL if it receives it.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the persisted status so any component can check progress without binding to the
		// service; UNKNOWN when nothing has been stored yet.
		SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(
								STATUS, 
								PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				// commit writes synchronously, so the stored status is current before the caller
				// broadcasts; every call comes from onHandleIntent or its helpers, on the worker
				// thread.
				editor.commit();
			}
		}
	}

	private Playlist loadPlaylist(String path, long maxAge) {
		Playlist playlist = null;
		fileWorker = new Playlist.PlaylistLoader();
		if (fileWorker != null) {
			try {
				// Time is taken before the load, so age is measured from the start of the request.
				// Example: maxAge 86400000 and a timestamp 90000000 ms before now give age
				// 90000000, so the status is STALE and null is returned; a negative age, from a
				// timestamp in the future, is stale too, and maxAge 0 turns the check off.
				final long now = System.currentTimeMillis();
				fileWorker.load(this, path);
				if (fileWorker.isCancelled() || fileWorker.hasFailed()) {
					// Cancelled or failed: nothing to return.
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long age = now - fileWorker.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a playlist that passed the age check is built and handed to
						// AudioService; every other path leaves playlist null with the status
						// giving the reason.
						playlist = fileWorker.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, apart from other read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String path) {
		if (playlist == null || path == null || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// A new loader wraps the playlist for writing and replaces any previous loader; with
			// status SAVING, onDestroy leaves it running.
			fileWorker = new Playlist.PlaylistLoader(playlist);
			if (fileWorker != null) {
				try {
					fileWorker.save(this, path);
					setStatus(PlaylistStatus.SAVED);
					// Ok, saved.
					if (true) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
						.setAction("com.PelriTix.Radio249348.PlaylistManager.broadcast.PLAYLIST_SAVED");
						broadcastIntent
						.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", path);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(path, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(path, null);
			}
		}
	}
	
	/**
	 * Sends the generic ERROR broadcast with the current status name; filename and playlist id are
	 * added only when not null, so receivers must allow for either extra to be missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.PelriTix.Radio249348.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
			loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
			return loadedPlaylist;
	}

	/**
	 * These three checks read only the persisted status, so they work from any context even while
	 * the service is not running, and reflect the last status written.
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		result = (status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = Radio249348_PlaylistManager.getStatus(context);
		result = (status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING);
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = Radio249348_PlaylistManager.getStatus(context);
		result = (status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING);
		return result;
	}

}
