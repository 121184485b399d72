/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * around a single playlist kept in a static field. Each step records a status both in a volatile
 * field and under the "STATUS" key of private shared preferences, so the static helpers can read
 * it through any context without reaching the service instance. Results go out as local broadcasts
 * carrying the file name, the playlist id or the status name. A CANCEL intent is acted on in
 * onStartCommand on the main thread by flagging the running loader or expander, and the handler
 * checks those flags after each step. EXPAND and SAVE work on whatever playlist an earlier load,
 * expansion or setSharedPlaylist left in the static field.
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

@SuppressWarnings("deprecation")
public class Radio249352_PlaylistManager extends IntentService {
	/**
	 * Name of the private preferences file that holds only the "STATUS" key written by setStatus.
	 */
	static final String PREFERENCES = "com.PelriTix.Radio249352.PlaylistManager";
	static final String ACTION_PREFIX = "com.PelriTix.Radio249352.PlaylistManager.";
	public static final String EXTRA_PREFIX = "com.PelriTix.PlaylistManager.extra.";

	/**
	 * Static, so it outlives each service instance; a successful load or expansion replaces it,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist sharedPlaylist;
	private LocalBroadcastManager broadcastManager; //Local Support-v4 Broadcast Manager
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast send this
	 * field, not the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;

	public Radio249352_PlaylistManager() {
		super("Radio249352_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra the handler
	 * would default to one day.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null,
				context, Radio249352_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", (long) 0);
		return intent;
	}

	static boolean isLoadingOrExpanding(android.content.ContextWrapper ctxWrapper) {
		boolean loadingOrExpanding = false;
		PlaylistStatus status = readStatus(ctxWrapper);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
			loadingOrExpanding = true;
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(android.content.ContextWrapper ctxWrapper) {
		boolean savingOrExpanding = false;
		PlaylistStatus status = readStatus(ctxWrapper);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) 
			savingOrExpanding = true;
		return savingOrExpanding;
	}

	static boolean isExpanding(android.content.ContextWrapper ctxWrapper) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(ctxWrapper);
		if (status == PlaylistStatus.EXPANDING) 
			expanding = true;
		return expanding;
	}
	
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper ctxWrapper) {
		PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = ctxWrapper.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			String statusString = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			statusRead = PlaylistStatus.valueOf(statusString);
		}
		return statusRead;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * CANCEL is handled here because onHandleIntent would only see it after the running request
	 * ends; flagging the loader or expander lets that request stop early. The intent is still
	 * passed to super and queued, where onHandleIntent does nothing with it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    String action = intent.getAction();
		    if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
		        cancelled = true;
		    	if (loader != null) loader.state = LoadState.CANCELLED;
		    	if (expander != null) expander.cancel();
		        stopSelf();
		    }
		}
	    return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A running save is left alone, since marking the loader cancelled would interrupt it.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = LoadState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * commit() writes synchronously, so readStatus called right after this sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null on cancel, failure, stale file, missing file or IO error. On cancel the status
	 * stays LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		// The loader goes in the shared field before loading so that a cancel arriving during
		// load() can reach it.
		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
                // The start time is taken before loading, so load time does not count toward the
                // age.
                long startTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// A failure is recorded here; a cancel returns with LOADING still set, and the
				// caller then replaces it with CANCELLED_LOADING.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return null;
				long playlistAge = startTime - loader.timestamp;
				// Example: with maxAge 86400000 and a file stamped 90000000 ms before startTime,
				// the age exceeds maxAge and the result is STALE. A stamp later than startTime
				// gives a negative age and is stale too. A maxAge of 0 accepts any age.
				if ((maxAge > 0) && ((playlistAge < 0) || (playlistAge > maxAge))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller broadcasts PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
    		} catch (FileNotFoundException e) {
    		    setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlistToSave, String fileName) {
		// A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an
		// error broadcast.
		if ((playlistToSave != null) && (fileName != null) && !"".equals(fileName)) {
		    setStatus(PlaylistStatus.SAVING);
		    loader = new PlaylistLoader(playlistToSave);
            if (loader == null) return;
		    try {
		        loader.save(this, fileName);
		        setStatus(PlaylistStatus.SAVED);
	            //Notify listeners that the playlist was saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
		        // Returning here skips the error status and broadcast below.
		        return;
		    } catch (IOException e) {
		        e.printStackTrace();
		    }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Sends whatever the status field holds, so every caller sets the status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (fileName != null) broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				// LOADING is stored first, so isLoadingOrExpanding reports true from the start of
				// the request.
				setStatus(PlaylistStatus.LOADING);
    			final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 86400000L); //one day
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);
				// A cancel outweighs any result, even a playlist that did load. An expander left
				// over from an earlier EXPAND on this instance also counts.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(fileName, null);
				    return;
				}
				if ((loadedPlaylist != null)) {
					//Notify listeners that the playlist was loaded
					if (loadedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The shared field is replaced before sending, so a receiver that calls
	                    // getSharedPlaylist gets the new playlist.
	                    sharedPlaylist = loadedPlaylist;
						broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
						broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);						
					}
				} else { //loadedPlaylist == null
					//Notify listeners that the playlist was not loaded
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
					broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);
			    // A snapshot, so the rest of this request works on one playlist even if the static
			    // field is reassigned.
			    final Playlist unExpandedPlaylist = sharedPlaylist;
				Playlist expandedPlaylist = null;
				if (unExpandedPlaylist != null) {
					final String playlistId = unExpandedPlaylist.id;
					// 0 is not a valid resource id, so getStringArray below needs all four ids
					// supplied.
					final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// Needs both the flag and a name other than ""; a null name with the flag set
					// still makes save true, and savePlaylist then reports ERROR_SAVING.
					final boolean save = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));
					if (cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, unExpandedPlaylist.id);
	                    return;
					} else if (unExpandedPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
                            expander = new PlaylistExpander(unExpandedPlaylist.id, unExpandedPlaylist.name);
                            if (expander != null) {
    							String[] filesArray = resources.getStringArray(filesResId);
    							String[] titlesArray = resources.getStringArray(titlesResId);
    							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
    							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                expander.description = unExpandedPlaylist.description;
                                expander.genre = unExpandedPlaylist.genre;
                                expander.author = unExpandedPlaylist.author;
                                expander.artwork = unExpandedPlaylist.artwork;
                                // Runs synchronously on the worker thread; a cancel from
                                // onStartCommand meanwhile flips the expander, which the check
                                // below reads.
                                expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
					// A cancelled expander is checked before the result, so a partial expansion is
					// neither shared nor saved.
					if ((expander != null) && expander.isCancelled()) {
					    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					    broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// With save requested, the status then moves on from EXPANDED to SAVING
						// and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion.
						AudioService.onPlaylistExpanded(unExpandedPlaylist);
						if ((expandedPlaylist != null)) {
							//Notify listeners that the playlist was expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers and a following SAVE see
							// the expanded playlist.
							sharedPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						//Save the expanded playlist if requested
						if (save) savePlaylist(expandedPlaylist, fileName);
					} else { //expandedPlaylist == null
					    setStatus(PlaylistStatus.ERROR_EXPANDING);
					    broadcastError(null, playlistId);
					}
				} else { //sharedPlaylist == null
				    //Notify listeners that there is no playlist to expand
				    setStatus(PlaylistStatus.ERROR_EXPANDING);
				    broadcastError(null, null);
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				// Stored before savePlaylist sets it again, so that onDestroy leaves the loader
				// alone during the save.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = sharedPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Saves the shared playlist as it stood when this request began.
				savePlaylist(playlistToSave, fileName);
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
			    //cancel is handled in onStartCommand()
			}
		}
	}
}
