/*
 * Loads, expands and saves playlists on the IntentService worker thread, one request at a time.
 * Each step writes a PlaylistStatus to private shared preferences, which the static helpers read
 * from any context. Results go out as local broadcasts. LOAD stores its result in the static
 * lastPlaylist. EXPAND and SAVE then work on that playlist, so they need a prior LOAD or
 * setLastPlaylist. A CANCEL request is handled in onStartCommand before it is queued, through the
 * shared loader, expander and cancelled fields.
 */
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
import com.PelriTix.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio249334_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while the worker
	 * thread replaces it for each load or save.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	private volatile boolean cancelled;
	/**
	 * Puts a max age of 0, which loadPlaylist treats as no age limit, so a playlist loaded this
	 * way is never STALE.
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		Intent intent = new Intent("com.PelriTix.Radio249334.PlaylistManager.action.LOAD",
				null, context, Radio249334_PlaylistManager.class);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
		return intent;
	}
	/**
	 * Returns the loaded playlist only when the read succeeds and is young enough. It returns null
	 * for stale, failed, missing or cancelled reads, and it records the reason in status, except
	 * after a cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist ret = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the load, so the age is measured from the start of the
				// request, not its end.
				long calendarNow = System.currentTimeMillis();
				Context context = this;
				loader.load(context, filename);
				// A cancelled or failed read throws nothing; a failed read sets ERROR_LOADING here,
				// a cancelled one sets no status, and null is returned.
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {
					// Example with the one-day default of 86400000: a timestamp two hours old
					// gives 7200000, which is FRESH. A timestamp in the future gives a negative
					// age, which is STALE.
					long playlistAge = calendarNow - loader.timestamp;
					if (maxAgeMillis <= 0
							|| (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						ret = loader.getPlaylist(context);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					} else {
						setStatus(PlaylistStatus.STALE);
						ret = null;
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}
	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.PelriTix.Radio249334.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return ret;
	}
	public static String getPrefix() { return "com.PelriTix.Radio249334.PlaylistManager."; }
	/**
	 * In-memory copy of the persisted status. broadcastError and the LOAD branch read it to fill
	 * the STATUS extra, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives a single service instance within the process. It is written by a
	 * successful LOAD or EXPAND and by setLastPlaylist.
	 */
	private static Playlist lastPlaylist;
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	/**
	 * badNews stays true unless save returns normally. So a null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean badNews = true;
		if (playlist != null
				&& filename != null && !(filename.equals(""))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					badNews = false;
					setStatus(PlaylistStatus.SAVED);
					Intent bi = new Intent();
					bi.setAction("com.PelriTix.Radio249334.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
					this.localBroadcastManager.sendBroadcast(bi);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (badNews) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		return;
	}
	/**
	 * commit writes synchronously, so readStatus on another thread sees the new value as soon as
	 * this returns. Storing name() keeps valueOf in readStatus able to parse it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.PelriTix.Radio249334.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bi = new Intent();
		bi.setAction("com.PelriTix.Radio249334.PlaylistManager.broadcast.ERROR");
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bi.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bi.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.localBroadcastManager.sendBroadcast(bi);
	}
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}
	/**
	 * Returns true during EXPANDING as well as SAVING, as isLoading does.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}
	public Radio249334_PlaylistManager() {
		super("Radio249334_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	@Override public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every branch of onHandleIntent and
		// savePlaylist broadcasts through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override public void onDestroy() {
		// While status is SAVING the loader is left running, so only loads are cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning()
						|| loader.isPending()) {
					loader.state = LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning()
					|| expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link
	 *            android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.PelriTix.Radio249334.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is written before the filename check, so an empty name moves LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || filename.equals("")) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked before the null test because loadPlaylist also returns null on cancel. A
				// cancelled load is therefore reported as an ERROR broadcast with
				// CANCELLED_LOADING, not as PLAYLIST_NOT_LOADED.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (this.expander != null && this.expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					// status here is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					Intent bi = new Intent();
					bi.setAction("com.PelriTix.Radio249334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					bi.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
					bi.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(bi);
				} else if (playlist != null) {
					Intent bi = new Intent();
					bi.setAction("com.PelriTix.Radio249334.PlaylistManager.broadcast.PLAYLIST_LOADED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast, so receivers that call getLastPlaylist get this
					// playlist.
					lastPlaylist = playlist;
					bi.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
					bi.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					localBroadcastManager.sendBroadcast(bi);
				}
			} else if ("com.PelriTix.Radio249334.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist result = null;
				boolean saving = false;
				String filename = null;
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a setLastPlaylist call during expansion does not change the
				// source.
				Playlist lastPlaylist_ = lastPlaylist;
				if (lastPlaylist_ == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String sourceName = lastPlaylist_.id;
				// A missing extra leaves id 0, and getStringArray(0) throws
				// Resources.NotFoundException.
				int fileListArrayResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesArrayResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsArrayResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesArrayResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
				// A null filename passes this test. If SAVE_AFTER_EXPANDING is set, savePlaylist
				// then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saving = intent.getBooleanExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceName);
					return;
				} else if (lastPlaylist_ != null) {
					Resources resources = getResources();
					if (resources != null) {
						this.expander = new PlaylistExpander(lastPlaylist_.id, lastPlaylist_.name);
						if (expander != null) {
							String[] fileList = resources.getStringArray(fileListArrayResId);
							String[] namesList = resources.getStringArray(titlesArrayResId);
							String[] lyricsList = resources.getStringArray(descriptionsArrayResId);
							String[] typesList = resources.getStringArray(trackTypesArrayResId);
							this.expander.author = lastPlaylist_.author;
							this.expander.description = lastPlaylist_.description;
							this.expander.category = lastPlaylist_.category;
							this.expander.comment = lastPlaylist_.comment;
							result = expander.expand(fileList, namesList, lyricsList, typesList).build();
						}
					}
				}
				// A cancel during expand wins over any result built.
				if (this.expander != null
						&& this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourceName);
				} else if (result == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourceName);
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist. lastPlaylist is replaced with the
					// expanded one just after.
					AudioService.onPlaylistExpanded(lastPlaylist_);
					Intent bi = new Intent();
					bi.setAction("com.PelriTix.Radio249334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					lastPlaylist = result;
					bi.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", result.id);
					localBroadcastManager.sendBroadcast(bi);
					// The save runs after the EXPANDED broadcast, so status goes EXPANDED, then
					// SAVING, then SAVED or ERROR_SAVING.
					if (saving) {
						savePlaylist(result, filename);
					}
				}
			} else if ("com.PelriTix.Radio249334.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
				// If no playlist was loaded or expanded, lastPlaylist is null and the save ends in
				// ERROR_SAVING.
				savePlaylist(lastPlaylist, filename);
			} else if ("com.PelriTix.Radio249334.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int action = 0;
		if (intent != null) {
			String actionString = intent.getAction();
			if ("com.PelriTix.Radio249334.PlaylistManager.action.CANCEL".equals(actionString)) {
				action = 1;
			}
		}
		if (action != 0) {
			cancelled = true;
			if (loader != null) {
				loader.state = LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy.
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}

}
