/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts whose actions share one prefix. onHandleIntent
 * dispatches on the Intent action: loading goes through loadPlaylist, expansion builds a new
 * Playlist from four string-array resources with a PlaylistExpander, and saving, whether requested
 * directly or after an expansion, goes through savePlaylist. Each request records a PlaylistStatus
 * both in a field and in private SharedPreferences, so other components can poll it with the
 * static getStatus helpers, while error broadcasts copy it from the field. The last loaded or
 * expanded playlist lives in a static field shared with callers. Cancellation arrives through
 * onStartCommand on the main thread and reaches the worker through volatile fields.
 */
package com.PelriTix;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists in the background.
 * 
 * You can monitor its progress using the static {@link #getStatus(ContextWrapper)}
 * method or by listening for the sent Broadcasts.
 * 
 * @see android.app.IntentService
 */
public class Radio249342_PlaylistManager extends IntentService {
	/** A playlist that was either loaded or expanded recently. */
	private static Playlist currentPlaylist;
	/**
	 * Created in onCreate, so every broadcast sent from onHandleIntent or its helpers relies on
	 * onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread by setStatus and read on the main thread in onDestroy, hence
	 * volatile; broadcastError copies its name into the ERROR broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent on the main thread; nothing here clears it, so it stays set for the
	 * life of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in a field so onStartCommand and onDestroy can cancel it from the main thread;
	 * savePlaylist also replaces it with a loader that wraps the playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Radio249342_PlaylistManager() {
		super("Radio249342_PlaylistManager");
	}
	
	/**
	 * Return the prefix of the Intent actions handled and the
	 * broadcast Intent actions sent by this service.
	 * 
	 * @return a String that is the prefix of the action names
	 */
	public static String getActionPrefix() {
		// Action names append "action.LOAD", "action.EXPAND", "action.SAVE" or "action.CANCEL",
		// and broadcasts append "broadcast." plus an event name; extra keys use their own fixed
		// prefix instead.
		return "com.PelriTix.Radio249342.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio249342_PlaylistManager.class);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, so a load started from
		// this intent accepts a playlist of any age.
		intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Return the last known loading, saving, expanding or other status
	 * known to this service; this might apply to a playlist
	 * other than the current playlist.
	 * 
	 * @param context Context used to load the value from persistent storage
	 * @return a PlaylistStatus enum constant
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when no status has been stored yet; a stored name that matches no
		// constant makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.PelriTix.Radio249342.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled here rather than in onHandleIntent because intents there run one after
			// another, so a queued CANCEL would only be seen after the running load or expansion
			// had ended.
			if ((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is queued too and later reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// don't cancel loading when saving
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		// Unlike the loader, a running expander is cancelled whatever the current status is.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
				// When the extra is missing, playlists older than one day count as stale.
				final long maxAgeMilliSecs = intent.getLongExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation is checked before the result, so a playlist that finished
					// loading is still dropped if any cancel flag went up meanwhile.
					if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							resultIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
							// Listeners are sent only the id; the Playlist object itself is
							// reached through getCurrentPlaylist.
							resultIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							this.broadcastManager.sendBroadcast(resultIntent);
						}
					} else {
						// A null result without cancellation means loadPlaylist already set STALE,
						// NOT_FOUND or ERROR_LOADING, or returned after a failure.
						Intent resultIntent = new Intent();
						resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						resultIntent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
						resultIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					// A missing or empty filename never reaches the loader and is reported as a
					// loading error.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once into a local so that a concurrent setCurrentPlaylist cannot swap the
				// playlist in the middle of the expansion.
				Playlist playlist = currentPlaylist;
				final String playlistId;
				if (playlist != null) {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is missing and is later passed
					// unchanged to getStringArray.
					final int filesResourceId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResourceId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResourceId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String expandSaveAs = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
					// A missing filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean doSaveAfterwards = (!"".equals(expandSaveAs)
						&& intent.getBooleanExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					Playlist expanded;
					// Catches a CANCEL that arrived before the expander was created, since the
					// expander cannot be cancelled yet at that point.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descResourceId);
								String[] types = resources.getStringArray(typesResourceId);
								// copy playlist values needed to initialize a new Playlist
								this.expander.author = playlist.author;
								this.expander.hash = playlist.hash;
								this.expander.description = playlist.description;
								this.expander.version = playlist.version;
								// The four arrays are handed to the expander, and build produces a
								// new Playlist carrying the id, name and copied metadata of the
								// source.
								expanded = this.expander.expand(files, titles,
									descriptions, types).build();
							} else {
								expanded = null;
							}
						} else {
							expanded = null;
						}
					} else {
						expanded = null;
					}
					// An expander cancelled during expand is reported as cancelled even if build
					// returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (expanded != null) {
							Intent resultIntent = new Intent();
							resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast
							// goes out, so listeners that call getCurrentPlaylist see it.
							setCurrentPlaylist(expanded);
							resultIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							this.broadcastManager.sendBroadcast(resultIntent);
						}
						if (doSaveAfterwards) {
							// savePlaylist sends its own SAVED or ERROR broadcast and overwrites
							// the EXPANDED status.
							savePlaylist(expanded, expandSaveAs);
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; when there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME"));
				return;
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
		// kept in a field so that it can be cancelled
		this.loader = new Playlist.PlaylistLoader();
		// A local copy keeps using this loader even if the field is replaced later.
		Playlist.PlaylistLoader loader = this.loader;
		Playlist playlist = null;
		try {
			if (loader != null) {
				long loadStartedMilliSecs = System.currentTimeMillis();
				// throws an exception if the playlist could not be loaded
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled loader returns null with the status left at LOADING; onHandleIntent
				// then sets CANCELLED_LOADING.
				if (loader.hasFailed() || loader.isCancelled())
					return playlist;
				// age of the loaded playlist
				long ageMilliSecs = loadStartedMilliSecs - loader.timestamp;
				// Example: a load started at 10,000 ms on a playlist stamped 4,000 ms has age
				// 6,000; with a maximum of 5,000 it is STALE. A timestamp later than the start
				// gives a negative age, which is also STALE.
				if (maxAgeMilliSecs > 0l && (ageMilliSecs < 0l || ageMilliSecs > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null) {
			if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replacing the loader field means onDestroy, which skips cancelling the loader
				// while the status is SAVING, leaves this save running.
				this.loader = new Playlist.PlaylistLoader(playlist);
				if (this.loader == null) {
					return;
				}
				boolean saved = false;
				try {
					this.loader.save(this, filename);
					saved = true;
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
				if (saved) {
					setStatus(PlaylistStatus.SAVED);
					Intent resultIntent = new Intent();
					resultIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					resultIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(resultIntent);
					return;
				}
			}
		}
		// Reached when the playlist is null, the filename is null or empty, or save threw an
		// IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastError(final String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must set the status first, since the broadcast copies the status field as it is
		// at this moment.
		resultIntent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			resultIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.broadcastManager.sendBroadcast(resultIntent);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.PelriTix.Radio249342.PlaylistManager",
			MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// save using the enum's String name
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made after setStatus returns
				// reads the new value.
				editor.commit();
			}
		}
	}
}
