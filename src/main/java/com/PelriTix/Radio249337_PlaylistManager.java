/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports results through local broadcasts and a status name kept in shared preferences.
 * onHandleIntent dispatches by action: a load reads a file through Playlist.PlaylistLoader into
 * the static lastPlaylist, an expand rebuilds lastPlaylist from four string-array resources and
 * may then save it, and a save writes lastPlaylist out. Cancel requests are caught in
 * onStartCommand on the main thread, which sets flags the worker checks after loading or
 * expanding. Static helpers let other components read the persisted status.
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

public class Radio249337_PlaylistManager extends IntentService {
	/**
	 * Besides building every action name, this prefix is trimmed to form the shared preferences
	 * file name.
	 */
	private static final String ACTION_PREFIX = "com.PelriTix.Radio249337.PlaylistManager.";
	// intent actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	// broadcast actions
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	// extras
	private static final String EXTRA_FILES_RES_ID = "com.PelriTix.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.PelriTix.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.PelriTix.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.PelriTix.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.PelriTix.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	// shared preferences
	private static final String PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1);
	private static final String PREF_STATUS = "STATUS";
	// messages are sent via LocalBroadcastManager
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * The in-memory copy of the status that broadcastError reports; setStatus keeps it in step
	 * with the preferences copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// workers
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	// memory cache for last playlist (temporary until a new one is loaded/expanded)
	private static Playlist lastPlaylist;

	public Radio249337_PlaylistManager() {
		super("Radio249337_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
	 * maxAge is positive.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent(Radio249337_PlaylistManager.ACTION_LOAD, null, ctx, Radio249337_PlaylistManager.class);
		i.putExtra(Radio249337_PlaylistManager.EXTRA_FILENAME, filename);
		i.putExtra(Radio249337_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, has no file or hits an IO error.
	 * On cancel the status stays LOADING; a loader failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or error loading
					return playlist;
				}
				// check if playlist is stale
				long age = now - loader.timestamp;
				// A timestamp in the future gives a negative age and also counts as stale; with
				// maxAge 86,400,000 and a file 90,000,000 ms old, the status becomes STALE and
				// null is returned.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					// the playlist is too old
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// notify the audio service
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e1) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * without a service instance; it is UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(PREFS, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			String statusIndex = sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// Enum valueOf throws IllegalArgumentException if the stored name is not a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(statusIndex);
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING plus
	 * an error broadcast; only a completed save broadcasts PLAYLIST_SAVED and returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// only save a playlist that has a filename
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_SAVED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(i);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}	
		// The status is set before broadcasting because broadcastError copies the current status
		// field into the intent.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made right after returning sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// update our status flag in shared preferences
		SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist id are added only when non-null, so receivers must handle either extra
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * These checks read the persisted status, so they reflect the last state the service wrote
	 * even after it has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while the status is SAVING, because the loader field then holds the
	 * loader doing the save.
	 */
	@Override
	public void onDestroy() {
		// a running save is not cancelled here
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isRunning() || loader.isPending()) {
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
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit defaults to one day (1000 × 60 × 60 × 24 =
				// 86,400,000 ms); intents from createLoadIntent pass 0 instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				if (filename != null && !"".equals(filename)) {
					// A cancel during the load leaves the status at LOADING and returns null, so
					// the cancel checks must come before the null check to report
					// CANCELLED_LOADING rather than not loaded.
					Playlist playlist = loadPlaylist(filename, maxAge);
					// abort because the load was cancelled
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// broadcast that we have a playlist
						if (playlist != null) {
							Intent msg = new Intent();
							msg.setAction(ACTION_PLAYLIST_LOADED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							msg.putExtra(EXTRA_FILENAME, filename);
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(msg);
						}
					} else {
						// broadcast that we failed to load a playlist
						Intent msg = new Intent();
						msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						msg.putExtra(EXTRA_STATUS, status.name());
						msg.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(msg);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The expand input is whatever the last load, expand or setLastPlaylist left; with
				// none, the expand fails at once with ERROR_EXPANDING and no id.
				Playlist unexpanded = lastPlaylist;
				String playlistId = null;
				if (unexpanded != null) {
					playlistId = unexpanded.id;
					// Each id defaults to 0 when absent, and each must name a string-array
					// resource for the getStringArray calls below.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean shouldSaveAfter = false;
					// A null filename still passes this test, so saving can be requested;
					// savePlaylist then rejects the null name and reports ERROR_SAVING.
					if (!"".equals(filename)) {
						shouldSaveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					// abort because the expand was cancelled
					if (cancelled) {
						// This check only sees a cancel that arrived before expanding began; a
						// cancel during expansion is caught through expander.isCancelled() below.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
						return;
					} else if (unexpanded != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = unexpanded.description;
								expander.category = unexpanded.category;
								expander.genre = unexpanded.genre;
								expander.source = unexpanded.source;
								// expander has the same id as unexpanded
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// abort because the expand was cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// notify the AudioService
						AudioService.onPlaylistExpanded(unexpanded);
						if (playlist != null) {
							// broadcast that we have an expanded playlist
							Intent msg = new Intent();
							msg.setAction(ACTION_PLAYLIST_EXPANDED);
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = playlist;
							msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(msg);
						}
						// The save runs after the EXPANDED broadcast, so receivers hear of the
						// expansion even if the save then fails.
						if (shouldSaveAfter) {
							// save the expanded playlist
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself, so the status is the same whether a save
				// comes from this action or follows an expand.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel is handled right away instead of being queued
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Marks the workers cancelled directly so a load or expand already running on the
			// worker thread can see it without waiting in the queue.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent still goes to the base class and so is queued, but onHandleIntent does
		// nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
