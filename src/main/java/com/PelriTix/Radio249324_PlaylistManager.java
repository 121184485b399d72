/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome through local broadcasts. Each step
 * records its progress in the status field and in shared preferences, so other components can poll
 * it through readStatus and the isLoading, isSaving and isExpanding helpers. The playlist most
 * recently loaded or expanded is kept in a static field shared with callers. EXPAND and SAVE work
 * on that playlist, so a LOAD or setCurrentPlaylist must come first. A CANCEL intent is handled in
 * onStartCommand on the main thread, which flags the worker through volatile fields.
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

public class Radio249324_PlaylistManager extends IntentService {
	
	/**
	 * Shared by all instances and callers; replaced on each successful load or expansion and read
	 * by EXPAND and SAVE.
	 */
	private static Playlist lastLoadedPlaylist;
	/**
	 * Mirrors the value last written to shared preferences; volatile because onDestroy reads it on
	 * the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared on this instance, so later LOAD and EXPAND requests
	 * handled by the same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Builds a LOAD request whose max age of 0 turns off the age check in loadPlaylist, so any
	 * readable saved playlist is accepted.
	 */
	final static Intent createLoadIntent(Context context, String filePrefix) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Radio249324_PlaylistManager.class);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filePrefix);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
		return intent;
	}
	
	public Radio249324_PlaylistManager() {
		super(Radio249324_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, each with its own status. If the
	 * header read is cancelled, the status stays as it was.
	 */
	private Playlist loadPlaylist(String filePrefix, long maxAgeMillis) {
		// Kept in the field so onStartCommand and onDestroy can cancel the read while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {
			// Taken before the read, so age is measured from the saved timestamp to the start of
			// this request.
			long now = System.currentTimeMillis();
			loader.load(this, filePrefix);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long timestamp = loader.timestamp;
				// With the default max age of 86,400,000 ms, a file saved 90,000,000 ms ago gives
				// an age above the limit and is STALE; a max age of 0 or less skips the check.
				long age = now - timestamp;
				// A saved playlist older than the allowed age (or dated in the future) is not used
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} else {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException other than FileNotFoundException.
		setStatus(PlaylistStatus.ERROR_LOADING);
		return null;
	}

	final static Playlist getCurrentPlaylist() {
		return lastLoadedPlaylist;
	}

	final static void setCurrentPlaylist(Playlist playlist) {
		lastLoadedPlaylist = playlist;
	}

	/**
	 * Reads the status written by setStatus and returns UNKNOWN when nothing is stored yet;
	 * valueOf throws if the stored text is not a PlaylistStatus name.
	 */
	final static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences =
				context.getSharedPreferences("com.PelriTix.Radio249324.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	final static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	final static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	final static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return "com.PelriTix.Radio249324.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a load is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.PelriTix.Radio249324.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status, which tells receivers which step failed or was cancelled; file
	 * and id extras are added only when known.
	 */
	private void broadcastError(String filePrefix, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
		if (filePrefix != null) {
			intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filePrefix);
		}
		if (playlistId != null) {
			intent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null playlist or a null or empty prefix skips saving and goes straight to ERROR_SAVING
	 * with an error broadcast; an IOException from the write ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String filePrefix) {
		if (playlist != null && filePrefix != null && !"".equals(filePrefix)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filePrefix);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filePrefix);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filePrefix, null);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final boolean SAVE_AFTER_EXPANDING_DEFAULT = false;
		// One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000; used only when the LOAD
		// intent has no max-age extra.
		final long MAX_AGE_MILLISECS_DEFAULT = 1000 * 60 * 60 * 24;
		
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filePrefix = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS",
					MAX_AGE_MILLISECS_DEFAULT);
				if (filePrefix == null || "".equals(filePrefix)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePrefix, null);
					return;
				}
				Playlist playlist = loadPlaylist(filePrefix, maxAgeMillis);
				// Checked after the read, so a CANCEL that arrives mid-load replaces whatever
				// status loadPlaylist set with CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filePrefix, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist see
						// the new playlist.
						lastLoadedPlaylist = playlist;
						intent2.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filePrefix);
						intent2.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(intent2);
					}
					return;
				} else {
					Intent intent2 = new Intent();
					intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					// The status gives the reason: STALE, NOT_FOUND, ERROR_LOADING, or still
					// LOADING after a cancelled header read.
					intent2.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
					intent2.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filePrefix);
					broadcastManager.sendBroadcast(intent2);
					return;
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = lastLoadedPlaylist, expandedPlaylist = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// Callers must supply all four string-array ids; the default 0 names no resource.
				int resIdStringArrayFiles = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", 0),
				  resIdStringArrayTitles = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", 0),
				  resIdStringArrayDescriptions = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
				  resIdStringArrayTrackTypes = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filePrefix = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
				// A null prefix passes this test, and savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean save = !"".equals(filePrefix) &&
						intent.getBooleanExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								SAVE_AFTER_EXPANDING_DEFAULT);
				Resources resources;
				// A cancel seen before expanding starts reports CANCELLED_EXPANDING without
				// touching resources.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null
						&& (resources = getResources()) != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = resources.getStringArray(resIdStringArrayFiles),
								titles = resources.getStringArray(resIdStringArrayTitles),
								descriptions = resources.getStringArray(resIdStringArrayDescriptions),
								trackTypes = resources.getStringArray(resIdStringArrayTrackTypes);
						// The expander takes the source playlist's settings so the built playlist
						// keeps them.
						expander.source = playlist.source;
						expander.location = playlist.location;
						expander.format = playlist.format;
						expander.options = playlist.options;
						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				// A cancel during expansion discards any playlist already built, and
				// lastLoadedPlaylist keeps the unexpanded one.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						lastLoadedPlaylist = expandedPlaylist;
						intent2.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(intent2);
					}
					// Saving runs after the EXPANDED broadcast, so the status moves EXPANDED,
					// SAVING, then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filePrefix);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist sets SAVING again itself and reports ERROR_SAVING when no playlist
				// has been loaded.
				savePlaylist(lastLoadedPlaylist, intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can reach a load or
			// expansion already running on the worker.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
