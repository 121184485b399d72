/*
 * Runs playlist loading, saving and expansion one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step's status is stored under
 * the key STATUS in a private SharedPreferences file, so other components can poll it through the
 * static getStatus helpers without binding to the service. A successfully loaded or expanded
 * playlist is kept in a static field, and SAVE and EXPAND read that field, so a LOAD or a
 * setCurrentPlaylist call has to come first. CANCEL is handled on the main thread in
 * onStartCommand, which flags the loader or expander that is currently running.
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

public class Radio249340_PlaylistManager extends IntentService {

	/**
	 * The prefix ends with a dot: actions and broadcasts append to it, and the preferences file
	 * name is the prefix with that dot removed, giving "com.PelriTix.Radio249340.PlaylistManager".
	 */
	public static String getActionPrefix() {
		return "com.PelriTix.Radio249340.PlaylistManager.";
	}

	public Radio249340_PlaylistManager() {
		super("Radio249340_PlaylistManager");
		
	}

	/**
	 * Static, so it outlives any one service instance; it is written only by broadcastLoaded,
	 * broadcastExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because setStatus runs on the worker thread while onDestroy reads it on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Kept in a field so that onStartCommand and onDestroy, on the main thread, can flag the work
	 * running on the worker thread; savePlaylist also reuses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
	 * extra gets 86400000 ms in onHandleIntent.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context,
				Radio249340_PlaylistManager.class);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored a value; a stored string that matches no constant
	 * makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * EXPANDING counts here as well, since an expansion may end with a save of the result.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// While a save is running, its loader is not flagged as cancelled.
		if ((status != PlaylistStatus.SAVING)&&	(loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	   // Cancellation is handled here, before the intent would be queued behind running work
	   if ((intent != null) &&
			   (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
		   cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Super is still called afterwards, which queues the CANCEL intent; onHandleIntent
			// matches no branch for it and ignores it.
			stopSelf();
	   }
	   return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// LOADING is stored before the filename is checked, so readers can briefly see
				// LOADING even for an empty name.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliseconds = 
						intent.getLongExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after loadPlaylist returns and wins over any
					// playlist it produced. The expander check also looks at an expander left over
					// from an earlier EXPAND on this instance.
					if (cancelled || 
							((loader != null) && loader.isCancelled()) || 
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(playlist, filename);
					} else {
						// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastNotLoaded(filename);
					}
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
				// The playlist can be null; savePlaylist then stores ERROR_SAVING and broadcasts
				// an error.
				Playlist playlist = currentPlaylist; 
				savePlaylist(playlist, filename);
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist; 
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is captured up front so that the error broadcasts after expansion can
				// name the source.
				String sourcePlaylistId = source.id;
				Playlist target = null;
				// All four ids default to 0 when missing, and each one is passed to
				// getStringArray, so callers must supply valid array resources.
				final int playlistFilesResId = 
						intent.getIntExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", 0);
				final int playlistTitlesResId = 
						intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int playlistDescriptionsResId = 
						intent.getIntExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int playlistTrackTypesResId = 
						intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
				// A null filename still passes the empty check here, but savePlaylist rejects null
				// and ends with ERROR_SAVING.
				final boolean saveAfterExpanding = 
						(!"".equals(filename)) && 
						intent.getBooleanExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null) {
				    Resources resources = getResources();
				    if (resources != null) {
				    	expander = new Playlist.PlaylistExpander(source.id, source.name);
				    	if (expander != null) {
						    final String [] playlistFiles = resources.getStringArray(playlistFilesResId);
						    final String [] playlistTitles = resources.getStringArray(playlistTitlesResId);
						    final String [] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
						    final String [] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);
						    expander.description = source.description;
						    expander.notes = source.notes;
						    expander.details = source.details;
						    expander.extras = source.extras;
						    // Metadata is copied from the source before expanding. The four arrays
						    // are handed over together, and the built result becomes the target.
						    target = expander.expand(playlistFiles, playlistTitles, playlistDescriptions, 
									playlistTrackTypes).build();
				    	}
				    }
				}
				// A cancelled expander takes priority over any target it built.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				} else if (target != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the source playlist, not the expanded target.
					AudioService.onPlaylistExpanded(source);
					broadcastExpanded(target);
					// The save runs after the EXPANDED broadcast, so the status then moves on to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(target, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			}
		}
	}

	/**
	 * Returns null unless the file opens without cancel or failure and is young enough. Sets the
	 * matching status on every path except cancel.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before load, so the time spent loading does not count toward
				// the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel no status is set here; LOADING remains until onHandleIntent stores
				// CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with a max age of 86400000 and a timestamp 90000000 ms in the past,
					// age is 90000000, which exceeds the max, so the result is STALE. A timestamp
					// in the future gives a negative age and is also STALE. A max age of 0 skips
					// both tests.
					long age = now - loader.timestamp;
					if ((maxAgeMilliseconds > 0) && 
							((age < 0) || (age > maxAgeMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The result is non-null only on this path; every other path returns null
						// with its status already stored.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Any failure, including a null playlist or a null or empty filename, ends with ERROR_SAVING
	 * and an error broadcast. Only success returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field lets onDestroy see the save; because status is SAVING,
			// onDestroy leaves it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // Carries the status last stored by loadPlaylist, which is STALE, NOT_FOUND or
	    // ERROR_LOADING.
	    broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
	    broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status tells receivers which operation failed and whether it was cancelled or an
	    // error; the filename and playlist id are added only when known.
	    broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) {
	    	broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
	    }
	    if (playlistId != null) {
	    	broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    }
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // The static playlist changes only here, in broadcastExpanded and in
		    // setCurrentPlaylist, so a failed or cancelled load leaves the previous playlist in
		    // place.
		    currentPlaylist = playlist;
		    broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
		    broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", 
		    		playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    // The expanded target replaces the source, so a later SAVE writes the expanded
		    // playlist.
		    currentPlaylist = playlist;
		    broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", 
		    		playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

    private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The same file name as getStatus. commit writes synchronously, so once this returns,
		// getStatus in this process sees the new value.
		SharedPreferences preferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			if (preferencesEditor != null) {
				preferencesEditor.putString("STATUS", status.name());
				preferencesEditor.commit();
			}
    	}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Lets other components seed the playlist that SAVE and EXPAND use, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

}
