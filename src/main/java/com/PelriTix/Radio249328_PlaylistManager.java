/*
 * Runs playlist work on a background service: loading a playlist file, expanding the loaded
 * playlist from string-array resources, and saving it back to a file, each chosen by the intent
 * action. The current playlist lives in a static field that outlives any one service instance.
 * Each step's status is both kept in memory and written to shared preferences, so the static query
 * methods can read it from any component. Results go out as local broadcasts whose actions start
 * with the shared prefix, and a cancel request sets flags that the worker thread checks after
 * loading or expanding.
 */
package com.PelriTix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio249328_PlaylistManager extends IntentService {

	/**
	 * Static so the playlist survives the service being destroyed; it is replaced only after a
	 * successful load or expand and is what a SAVE action writes.
	 */
	private static Playlist loadedPlaylist = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These three are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Radio249328_PlaylistManager() {
		super("Radio249328_PlaylistManager");
	}
	
	// Read the status from the PlaylistManager instance that last updated it
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when no instance has stored a status yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.PelriTix.Radio249328.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				return PlaylistStatus.valueOf(name);
			}
		} 
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.PelriTix.Radio249328.PlaylistManager.action.LOAD", null, 
				context, Radio249328_PlaylistManager.class);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.PelriTix.Radio249328.PlaylistManager" + ".";
	}

	/**
	 * commit() writes synchronously, so a readStatus call made right after this returns already
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		
		SharedPreferences preferences = this.getSharedPreferences("com.PelriTix.Radio249328.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			android.content.SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so receivers can tell which failure (cancelled, not found,
	 * expand or save error) caused the ERROR broadcast.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any onHandleIntent work, since every result path sends through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load is marked cancelled on destroy only when the service is not saving; an expander
		// still pending or running is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the calling thread so the flags take effect at once instead of
			// waiting behind queued work on the worker thread.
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
		// The CANCEL intent is still queued by the superclass; its onHandleIntent branch does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
				// Without the extra the limit is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day;
				// createLoadIntent instead passes 0.
				final long maxAgeMillisecs = intent.getLongExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);

				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked before the null test, so a cancelled load reports CANCELLED_LOADING
					// through the ERROR broadcast rather than PLAYLIST_NOT_LOADED.
					if (cancelled || 
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					// A null result covers stale, not found and failed loads; the STATUS extra set
					// by loadPlaylist tells them apart.
					if (playlist == null) {
						Intent newIntent = new Intent();
						newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
						newIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(newIntent);
						return;
					}
				} else {
					// A null or empty filename fails straight away, with no loader created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					Intent newIntent = new Intent();
					newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					newIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
					newIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(newIntent);
				}
			} else {
				if ((getActionPrefix() + "action.EXPAND").equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					// The expansion always starts from the currently loaded playlist; without one
					// it fails with ERROR_EXPANDING.
					final Playlist before = loadedPlaylist;
					String id = null;
					if (before != null) {
						id = before.id;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
						return;
					}
					// Each resource id defaults to 0 when its extra is absent.
					final int files = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titles = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptions = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypes = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpand = false;
					// The save flag is read only for a non-empty filename; savePlaylist rejects a
					// null or empty name on its own.
					if (!"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					Playlist after = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, before.id);
						return;
					} else if (before != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The expander starts from the old playlist's id and name and copies
							// its url, description, folder and type before expanding.
							expander = new Playlist.PlaylistExpander(before.id, before.name);
							if (expander != null) {
								String[] fileNames = res.getStringArray(files);
								String[] titleNames = res.getStringArray(titles);
								String[] descriptionNames = res.getStringArray(descriptions);
								String[] trackTypeNames = res.getStringArray(trackTypes);
								expander.url = before.url;
								expander.description = before.description;
								expander.folder = before.folder;
								expander.type = before.type;
								after = expander.expand(fileNames, titleNames, descriptionNames, trackTypeNames)
										.build();
							}
						}
					}

					// Checked after expand returns, because a cancel may arrive while it runs.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, before.id);
						return;
					}

					if (after != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the old playlist before loadedPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(before);
						
						if (after != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = after; 
							newIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", after.id);
							broadcaster.sendBroadcast(newIntent);
						}

						// Saving changes the status from EXPANDED to SAVING and then SAVED or
						// ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(after, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					if ((getActionPrefix() + "action.SAVE").equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						String filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
						// Saves whatever is loaded at this moment; with nothing loaded
						// savePlaylist reports ERROR_SAVING.
						savePlaylist(loadedPlaylist, filename);
					} else {
						if ((getActionPrefix() + "action.CANCEL").equals(action)) {
							// Cancellation is handled in onStartCommand
						}
					}
				}
			}
		}
	}

	/**
	 * Replaces the shared loader so a cancel or destroy can reach it, then accepts the file only
	 * if it is fresh enough. For example, with the one-day limit of 86,400,000 ms and a timestamp
	 * 90,000,000 ms old, age exceeds the limit, the status becomes STALE and null is returned. A
	 * timestamp in the future gives a negative age, which also counts as stale unless the limit is
	 * 0 or below.
	 */
	private Playlist loadPlaylist(String url, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load() so time spent loading does not count toward the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, url);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					/* Use the file only if it isn't older than maxAgeMillis; a non-positive limit accepts any age */
					final long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
						return null;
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
		return playlist;
	}

	/**
	 * Reports exactly one outcome: a PLAYLIST_SAVED broadcast on success, otherwise ERROR_SAVING
	 * with an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced with one wrapping the playlist to save, so onDestroy
			// then sees this loader.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			}
		}
		// Also reached for a null playlist or a null or empty filename, where no save was tried.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
