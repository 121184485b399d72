/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every status change is also written to private
 * shared preferences, so other components can poll it through readStatus. LOAD reads a file
 * through a PlaylistLoader and keeps the result in the static lastPlaylist. EXPAND builds a fuller
 * playlist from that stored playlist plus four string-array resources, and SAVE writes
 * lastPlaylist to a file, so both depend on an earlier LOAD or setLastPlaylist. Cancellation
 * arrives on the main thread through onStartCommand and reaches the worker through the volatile
 * fields.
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
 * Performs loading, expanding and saving of playlists
 * on a background worker thread
 */
public class Radio249344_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and is the handoff between LOAD, EXPAND and
	 * SAVE requests and callers of getLastPlaylist.
	 */
	private static Playlist lastPlaylist;

	private LocalBroadcastManager lbm;

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile; nothing here sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Replaced for each load or save, and read from the main thread by onStartCommand and
	 * onDestroy so they can cancel the task in progress.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the value last stored under STATUS; broadcastError and the not-loaded broadcast copy
	 * its name into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio249344_PlaylistManager() {
		super("Radio249344_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist applies it only when
	 * maxAgeMS is above zero.
	 */
	static Intent createLoadIntent(Context c, String fileName) {
		Intent load = new Intent("com.PelriTix.Radio249344.PlaylistManager.action.LOAD", null, c,
			        Radio249344_PlaylistManager.class);
		load.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", fileName);
		load.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return load;
	}

	/**
	 * @return the prefix shared by the names used by this service
	 */
	public static String getNamePrefix() {
		return "com.PelriTix.Radio249344.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();

		lbm = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// A loader that is saving is left alone so a write in progress is not abandoned; only
		// running or pending tasks are marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isRunning() || storage.isPending()))
			storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		if ((expander != null) && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread before the intent is queued, so CANCEL can stop
		// work while the worker is busy; the intent is still queued and later ignored by
		// onHandleIntent.
		if ((intent != null) && ("com.PelriTix.Radio249344.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {

			cancelled = true;

			if (storage != null)
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null)
			return;

		String action = intent.getAction();

		if ("com.PelriTix.Radio249344.PlaylistManager.action.LOAD".equals(action)) {

			setStatus(PlaylistStatus.LOADING);

			String fileName;
			long maxAge;
			Playlist loadedPlaylist;

			fileName = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
			// Without the extra the limit is 86400000 ms, which is 24 hours.
			maxAge = intent.getLongExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			// A null name sends an ERROR broadcast with no FILENAME extra, since broadcastError
			// skips null values.
			if ((fileName == null) || ("".equals(fileName))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}

			// Returns null on any failure, with status already set to NOT_FOUND, STALE or
			// ERROR_LOADING, or on cancellation, which the next check catches.
			loadedPlaylist = loadPlaylist(fileName, maxAge);

			// check for cancellation at any step
			if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {

				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}

			if (loadedPlaylist != null) {

					if (loadedPlaylist != null) {

						Intent loaded = new Intent();
						loaded.setAction("com.PelriTix.Radio249344.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers that call getLastPlaylist see
						// the new playlist.
						lastPlaylist = loadedPlaylist;
						loaded.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", fileName);
						loaded.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
						lbm.sendBroadcast(loaded);
					}

			}
			else {
				// The STATUS extra is whatever loadPlaylist left, letting receivers tell a missing
				// file from a stale or unreadable one.
				Intent invalid = new Intent();
				invalid.setAction("com.PelriTix.Radio249344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				invalid.addCategory(Intent.CATEGORY_DEFAULT);
				invalid.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
				invalid.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", fileName);
				lbm.sendBroadcast(invalid);
			}

			return;
		}

		if ("com.PelriTix.Radio249344.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			int tracksResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			String filename;
			boolean save;
			String playlistId;
			Playlist toExpand;
			Playlist expandedPlaylist;

			// Read once into a local, so a setLastPlaylist call during expansion does not change
			// the playlist being expanded.
			toExpand = lastPlaylist;
			if (toExpand != null) {
				playlistId = toExpand.id;
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// retrieve values from intent
			expandedPlaylist = null;
			// All four ids must be supplied; a missing one stays 0, and Resources.getStringArray
			// throws for an id that does not exist.
			tracksResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", 0);
			titlesResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", 0);
			descriptionsResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			trackTypesResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, but savePlaylist then rejects it and broadcasts
			// ERROR_SAVING.
			save = (!"".equals(filename) && intent.getBooleanExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

			// check for cancellation requested through onStartCommand()
			if (cancelled) {

				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, toExpand.id);
				return;
			}
			// begin expanding
			else {

				if (toExpand != null) {

					Resources res = getResources();
					String[] fileArray;
					String[] trackArray;
					String[] descriptionArray;
					String[] trackTypeArray;
					if (res != null) {

				    	// Kept in the field so onStartCommand or onDestroy can cancel it while
				    	// expand runs.
				    	expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);

				    	if (expander != null) {

							fileArray = res.getStringArray(tracksResId);
							trackArray = res.getStringArray(titlesResId);
							descriptionArray = res.getStringArray(descriptionsResId);
							trackTypeArray = res.getStringArray(trackTypesResId);

					        // Playlist metadata is copied from the source; only the track data
					        // comes from the resource arrays.
					        expander.title = toExpand.title;
					        expander.author = toExpand.author;
					        expander.description = toExpand.description;
					        expander.genre = toExpand.genre;

					        expandedPlaylist = expander.expand(fileArray,
					    										trackArray,
					    										descriptionArray,
					    										trackTypeArray).build();

					   }
				   }
				}
			}

			// check for cancellation of expander
			if ((expander != null) && (expander.isCancelled())) {

				// Cancellation during expand is reported as CANCELLED_EXPANDING, not as an expand
				// error.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {

				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is given the playlist as it was before expansion; lastPlaylist is
				// replaced only afterwards.
				AudioService.onPlaylistExpanded(toExpand);

				Intent loaded = new Intent();
				loaded.setAction("com.PelriTix.Radio249344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				// Replacing lastPlaylist means a later SAVE request writes the expanded playlist.
				lastPlaylist = expandedPlaylist;
				loaded.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

				lbm.sendBroadcast(loaded);

				if (save) {

					// savePlaylist sends its own SAVED or ERROR broadcast after the EXPANDED one.
					savePlaylist(expandedPlaylist, filename);
				}

			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}

			return;
		}

		if ("com.PelriTix.Radio249344.PlaylistManager.action.SAVE".equals(action)) {

			// The SAVING status also stops onDestroy from cancelling the loader that savePlaylist
			// creates.
			setStatus(PlaylistStatus.SAVING);

			String filename;
			Playlist savePlaylist;

			savePlaylist = lastPlaylist;
			filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");

			// If no playlist was loaded or the filename is missing, this ends in ERROR_SAVING and
			// an ERROR broadcast.
			savePlaylist(savePlaylist, filename);
			return;
		}

		if ("com.PelriTix.Radio249344.PlaylistManager.action.CANCEL".equals(action)) {

			// cancellation is handled in onStartCommand()
			return;
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMS) {

		long now;
		long fileAge;

		Playlist loadedPlaylist = null;

		storage = new Playlist.PlaylistLoader();
		if (storage != null) {

			try {

				// Taken before the load so the age is measured against the request time, not the
				// time the read finished.
				now = System.currentTimeMillis();
				storage.load(this, filename);

				// No status is set here; onHandleIntent detects the cancellation and sets
				// CANCELLED_LOADING.
				if (storage.isCancelled())
						return null;

				if (storage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				// Example: with timestamp 1000 ms before now and the 86400000 default, fileAge is
				// 1000 and the playlist is fresh.
				fileAge = now - storage.timestamp;

				// A negative age, meaning a timestamp in the future, is treated as stale like one
				// older than the limit.
				if ((maxAgeMS > 0L) && ((fileAge < 0L) || (fileAge > maxAgeMS))) {

					setStatus(PlaylistStatus.STALE);
					return null;
				}

				loadedPlaylist = storage.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);

				return loadedPlaylist;

			} catch (FileNotFoundException e) {

				// FileNotFoundException extends IOException, so this catch must come first to give
				// NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {

				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	private void savePlaylist(Playlist toSave, String filename) {

		if ((toSave != null) &&
			(filename != null) &&
			(!"".equals(filename))	) {

			setStatus(PlaylistStatus.SAVING);

			// The loader wraps the playlist to write it, replacing any loader left from an earlier
			// load.
			storage = new Playlist.PlaylistLoader(toSave);

			if (storage != null){

				try {
					storage.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					// send broadcast intent indicating playlist was successfully saved
					Intent saved = new Intent();
					saved.setAction("com.PelriTix.Radio249344.PlaylistManager.broadcast.PLAYLIST_SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
					lbm.sendBroadcast(saved);
					return;
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}

		// Reached for a null playlist, a null or empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.PelriTix.Radio249344.PlaylistManager", MODE_PRIVATE);

		SharedPreferences.Editor ed;

		if (prefs == null)
			return;

		ed = prefs.edit();

		if (ed == null)
			return;

		ed.putString("STATUS", newStatus.name());
		// commit writes synchronously, so a readStatus call made just after sees the new value.
		ed.commit();
	}

	private void broadcastError(String filename, String playlistId) {

		Intent error = new Intent();
		error.setAction("com.PelriTix.Radio249344.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers tell error kinds apart by this status; filename and playlist id are added only
		// when known.
		error.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
			error.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);

		if (playlistId != null)
			error.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		lbm.sendBroadcast(error);
	}

	/**
	 * @return the lastPlaylist
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * @param lastPlaylist the lastPlaylist to set
	 */
	static void setLastPlaylist(Playlist lastPlaylist) {
		Radio249344_PlaylistManager.lastPlaylist = lastPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper info) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = info.getSharedPreferences("com.PelriTix.Radio249344.PlaylistManager", MODE_PRIVATE);

		if ((prefs != null) &&
			(prefs.contains("STATUS")) ) {

			// The stored string is always an enum name written by setStatus, and is parsed back
			// with valueOf.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * @return true if the service is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper info) {

		PlaylistStatus status = readStatus(info);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if the service is expanding
	 */
	static boolean isExpanding(ContextWrapper info) {

		return (readStatus(info) == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return true if the service is saving or expanding (to be saved)
	 */
	static boolean isSavingOrExpanding(ContextWrapper info) {

		PlaylistStatus status = readStatus(info);
		// EXPANDING counts here because an expand request may end by saving its result.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
