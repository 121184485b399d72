/*
 * Runs playlist load, expand and save requests as an IntentService, whose worker thread handles
 * queued intents one at a time in onHandleIntent. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, so the static readStatus helpers can check progress from
 * elsewhere. Results go out as local broadcasts; a loaded or expanded playlist also replaces the
 * static currentPlaylist, which EXPAND reads and SAVE writes. CANCEL is acted on in onStartCommand
 * by flagging the shared loader and expander.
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

public class Radio249353_PlaylistManager extends IntentService {

	/**
	 * Shared by service instances and the static accessors; set after a successful load or expand
	 * or through setCurrentPlaylist, and read as the input for EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread; store and expander are kept so those callbacks can cancel running work.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Set by a CANCEL intent and checked by LOAD and EXPAND after their work.
	 */
	private volatile boolean cancelled;

	/**
	 * Builds an explicit LOAD intent for this service; the worker handles it with no age limit on
	 * the stored file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
			null, context, Radio249353_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, with the matching status set. If
	 * the loader itself reports cancel, the status stays LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		long age, now;

		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					// Age runs from just before loading: with a limit of 86400000, a file stamped
					// 90000000 ms earlier is stale, and a future timestamp gives a negative age
					// and is stale too.
					age = now - store.timestamp;
					if (maxAgeMillis > 0L
						&& (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Only a fresh load notifies the audio service; onHandleIntent still has
						// to broadcast the result.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status last written by setStatus from the service's private preferences, so no
	 * running service is needed; with nothing stored it returns UNKNOWN, and a stored string that
	 * is not a constant name makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(svcNm, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return preFix;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new loader and broadcasts PLAYLIST_SAVED with the filename; a
	 * null playlist, null or empty filename, or IOException falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Intent intent;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					intent = new Intent();
					intent.setAction(actPlstSavd);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so a
	 * readStatus call made after a following broadcast sees the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(svcNm, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast carrying the current status, so receivers tell the failure kind
	 * from it; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String requestedFileName, String expandingPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(actError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (requestedFileName != null) {
			intent.putExtra(EXTRA_FILENAME, requestedFileName);
		}
		if (expandingPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Radio249353_PlaylistManager() {
		super("Radio249353_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate ();
		// Every broadcast sent from onHandleIntent needs this manager, and onHandleIntent runs
		// only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance (this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; pending or running loads and expansions are
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && store != null) {
			boolean cancellable = store.isPending() || store.isRunning();
			if (cancellable) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			boolean cancellable = expander.isPending() || expander.isRunning();
			if (cancellable) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so CANCEL reaches
		// work already running on the worker; super still queues the CANCEL intent, which
		// onHandleIntent ignores.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand (intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		boolean savePlaylist =false;
		String requestedFileName = null;
		Playlist result = null;
		Resources resources;
		String[] fleurls, tiltxts, dscptns, entsrcs;
		int flsResId, ttlResId, dscptResId, entsrcResId;
		
		if (intent != null) {
			final String action = intent.getAction();
			// LOAD reports the file as cancelled, loaded (replacing currentPlaylist) or not loaded
			// with the status loadPlaylist set.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
				if (filename != null && !"".equals(filename)) {
					result = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading, since loadPlaylist returns normally
					// even when cancelled.
					if (cancelled || (store != null && store.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (result != null) {
							if (result != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(actPlstLded);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = result;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
								broadcastManager.sendBroadcast(broadcast);
							}
							return; // success
						} else {
							// The broadcast status tells NOT_FOUND, STALE or ERROR_LOADING
							// apart.
							Intent broadcast = new Intent();
							broadcast.setAction(actPlstNtLded);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String requestedPlaylistId = null;
				Playlist original = currentPlaylist;
				if (original != null) {
					Playlist playlist = original;
					requestedPlaylistId = playlist.id;
					flsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					ttlResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					dscptResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					entsrcResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					requestedFileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; with the save extra true, savePlaylist
					// then gets null and reports ERROR_SAVING after the expansion broadcast.
					savePlaylist = !"".equals(requestedFileName) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					if (playlist != null) {
						resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								fleurls = resources.getStringArray(flsResId);
								tiltxts = resources.getStringArray(ttlResId);
								dscptns = resources.getStringArray(dscptResId);
								entsrcs = resources.getStringArray(entsrcResId);
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								playlist = expander.expand(fleurls, tiltxts, dscptns, entsrcs).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					}
					// Checked first, so an expander cancelled during expand is reported as
					// CANCELLED_EXPANDING whatever playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, requestedPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the pre-expansion playlist, before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(original);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(actPlstExpndd);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving follows the EXPANDED broadcast, so listeners get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error broadcast.
						if (savePlaylist) {
							savePlaylist(playlist, requestedFileName);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, requestedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes currentPlaylist; savePlaylist sets SAVING again and handles a null
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

    /**
     * Names the preferences file holding the status; preFix begins every action and broadcast name
     * and is exposed through getActionPrefix.
     */
    private static final String svcNm =
      "com.PelriTix.Radio249353.PlaylistManager";
    private static final String preFix = "com.PelriTix.Radio249353.PlaylistManager.";
    private static final String ACTION_LOAD = preFix + "action.LOAD";
    private static final String ACTION_SAVE = preFix + "action.SAVE";
    private static final String ACTION_EXPAND = preFix + "action.EXPAND";
    private static final String ACTION_CANCEL = preFix + "action.CANCEL";
    public static final String actError= preFix +"broadcast.ERROR";
    public static final String actPlstNtLded=preFix+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String actPlstLded= preFix +"broadcast.PLAYLIST_LOADED";
    public static final String actPlstExpndd= preFix +"broadcast.PLAYLIST_EXPANDED";
    public static final String actPlstSavd= preFix +"broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = "com.PelriTix.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.PelriTix.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.PelriTix.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.PelriTix.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.PelriTix.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PREF_STATUS = "STATUS";
    }
