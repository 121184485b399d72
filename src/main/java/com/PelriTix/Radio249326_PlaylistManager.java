/*
 * Loads a playlist from a file, expands the shared current playlist using resource string arrays,
 * and saves it, reporting each outcome as a local broadcast. Work requests are queued to
 * onHandleIntent on a worker thread. A CANCEL request is intercepted earlier in onStartCommand on
 * the main thread, which flags the volatile fields read by that worker. Status is kept both in a
 * field and in private preferences, so other components can query it through the static helpers.
 * The static currentPlaylist links the actions: LOAD sets it, EXPAND reads and replaces it, SAVE
 * writes it, so EXPAND and SAVE need an earlier successful LOAD or setCurrentPlaylist.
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

public class Radio249326_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile; it
	 * mirrors the STATUS preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never reset for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Used for both loading and saving; onDestroy checks for SAVING so that it does not cancel a
	 * save in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the playlist outlives each service instance, which stops itself once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	public Radio249326_PlaylistManager() {
		super("Radio249326_PlaylistManager");
	}
	
    /**
     * Every action and broadcast name is built from this prefix, so senders and receivers must use
     * it too.
     */
    public static String getActionPrefix() {
		return "com.PelriTix.Radio249326.PlaylistManager.";
	}

	/** 
	 * 
	 * Builds an intent to load our playlist.
	 * 
	 */
	static Intent buildLoadIntent(Context context, String playlistFilename) {
		// An explicit intent aimed at this class, so only this service can handle the LOAD action.
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", (android.net.Uri)null, context, Radio249326_PlaylistManager.class);
		loadIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", playlistFilename);
		// Overrides the one-day default that onHandleIntent applies when the extra is absent;
		// loadPlaylist treats any value of 0 or less as no age limit.
		loadIntent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);	// cached files are never stale
		return loadIntent;
	}

	/**
	 * Sets the status for our playlist.
	 * 
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a getStatus call made right after this returns sees the
		// new value.
		SharedPreferences settings = getSharedPreferences("com.PelriTix.Radio249326.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}		
	}
	
	/**
	 * 
	 * Broadcasts an error after unsuccessfully attempting to load, expand, or save a playlist. 
	 * 
	 */
	private void broadcastError(String playlistFilename, String intermediatePlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so callers set the error status before calling this.
		broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (intermediatePlaylistId != null) {
			broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", intermediatePlaylistId); 
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * 
	 * Logic for loading our current playlist.
	 * 
	 * @param filename Filename with the playlist data.
	 * @param maxAgeMillis Max permissible age of the playlist (in millisecs; 0 allows any age).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist retVal = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before loading so that staleness is measured from the start of the
				// request.
				long method_start_time = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() &&
						!this.loader.hasFailed()) {
					// With a timestamp of 1000, a start time of 5000 and a maximum age of
					// 86400000, staleness is 4000 and the playlist counts as fresh. A negative
					// staleness (a future timestamp) is treated as stale unless maxAgeMillis is 0
					// or less.
					long staleness = method_start_time - loader.timestamp;
					if (maxAgeMillis <= 0 || (staleness >= 0 && staleness <= maxAgeMillis)) {
						retVal = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the PLAYLIST_LOADED
						// broadcast.
						AudioService.onPlaylistLoaded(retVal);
					}
					else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!this.loader.isCancelled()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnf) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}

	/**
	 * Sets things up.
	 *
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every result goes out through this manager, so only receivers registered in this process
		// get it.
		this.broadcastManager = LocalBroadcastManager.getInstance(Radio249326_PlaylistManager.this);
	}
	
	/**
	 * 
	 * Cancels a running loader or expander.
	 * 
	 */
	@Override 
	public void onDestroy() {
		// The loader is reused by savePlaylist, so it is left running during a save.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning()) ) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
	    if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()) ) {
	    	this.expander.cancel();
	    }

	    super.onDestroy();
	 }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist intermediatePlaylist = null;
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
				// A one-day maximum age applies when the caller gives none.
				long maxAgeMillis = intent.getLongExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (playlistFilename == null || "".equals(playlistFilename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFilename, null);
					return;
				}
				intermediatePlaylist = loadPlaylist(playlistFilename, maxAgeMillis);
				// Cancellation takes precedence, so even a successful load reports
				// CANCELLED_LOADING.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()) ) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(playlistFilename, null);					
					return;
				}
				if (intermediatePlaylist != null) {
					if (intermediatePlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only when loading succeeds.
						Radio249326_PlaylistManager.currentPlaylist = intermediatePlaylist;
						broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", playlistFilename);
						broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", intermediatePlaylist.id);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}					
					return;
				}
				else {
					Intent broadcastIntent = new Intent();
					// The status extra tells receivers why loading failed, for example STALE or
					// NOT_FOUND.
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", playlistFilename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlistToExpand = Radio249326_PlaylistManager.currentPlaylist;
				String intermediatePlaylistId = null;
				if (playlistToExpand != null) {
					intermediatePlaylistId = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					// All four resource IDs default to 0, so callers must supply every one for
					// getStringArray to find a real array.
					final int filesResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int shoutcastIDsResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String playlistFilename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
					// A missing filename passes this test; savePlaylist then rejects the null and
					// reports ERROR_SAVING.
					final boolean toBeSaved = (!"".equals(playlistFilename) && intent.getBooleanExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	
					// This check catches a CANCEL that arrived before expansion began.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {	
						final Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);

							if (expander != null) {
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] shoutcastIDs = resources.getStringArray(shoutcastIDsResId);
								
								// Metadata is copied from the source playlist so the expanded one
								// keeps it.
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.genre = playlistToExpand.genre;
								expander.version = playlistToExpand.version;
								
								// The four arrays are passed in as they are; build then creates a
								// new Playlist from the expander.
								Playlist.PlaylistExpander tmp = expander.expand(filenames, titles, descriptions, shoutcastIDs);
								expandedPlaylist = tmp.build();
							}					
						}				
					}
					// This check catches a cancellation that arrived during expansion, and it
					// takes precedence over any built result.
					if (expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, intermediatePlaylistId);
						return;
					}	
					else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlistToExpand);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later SAVE writes the expanded
							// version.
							Radio249326_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (toBeSaved) {
							this.savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
					else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, intermediatePlaylistId);
					}
				}	
				else {
					// Reached when no current playlist exists, so no playlist ID is sent.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);								
				}
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = Radio249326_PlaylistManager.currentPlaylist;
				final String playlistFilename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
				// A null current playlist or a missing filename produces ERROR_SAVING inside
				// savePlaylist.
				this.savePlaylist(playlistToSave, playlistFilename);
			}
			else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// nothing to do
			}			
		}
	}
	
	
	/**
	 * 
	 * Logic to cancel the current loading, expanding, or saving of a playlist.
	 * 
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel takes effect while the worker thread is still
		// busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					// The load state is set directly here; the loader and onHandleIntent then see
					// it through isCancelled.
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping the service also triggers onDestroy, which repeats these cancellations
				// for a loader or expander that is pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to super, which queues it, so it also reaches
		// onHandleIntent's empty branch.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Checks its inputs, then wraps the playlist in a new loader to write it, and reports SAVED or
	 * ERROR_SAVING by status and broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, final String playlistFilename) {
		if (playlistToSave == null ||
			playlistFilename == null ||
			"".equals(playlistFilename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(playlistFilename, null);								
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Assigning the field lets onDestroy see this loader, and the SAVING status keeps
		// onDestroy from cancelling it.
		this.loader = new Playlist.PlaylistLoader(playlistToSave);
		if (this.loader != null) {
			try {
				this.loader.save(this, playlistFilename);
				this.setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", playlistFilename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(playlistFilename, null);								
			}
		}
	}
	
	/**
	 *  
	 *  Reads the status of the current playlist from preferences.
	 *  
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		// UNKNOWN is returned when nothing has been stored yet.
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences settings =
			cw.getSharedPreferences("com.PelriTix.Radio249326.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null &&
			settings.contains("STATUS")) {
			// Stored values always come from PlaylistStatus.name() in setStatus, so valueOf can
			// parse them back.
			retVal = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}
	
	static Playlist getCurrentPlaylist() {
		// Holds its value across service instances, but only within the current process.
		return Radio249326_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Lets callers supply the playlist that a later EXPAND or SAVE will use.
		Radio249326_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * 
	 * Indicates if a playlist is being expanded.
	 * 
	 */
	static boolean isExpanding(ContextWrapper cw) {
		boolean retVal = false;
		// The status comes from preferences, which persist, so this gives the last committed value
		// rather than checking whether the service is running.
		PlaylistStatus status = Radio249326_PlaylistManager.getStatus(cw);
		retVal = (status == PlaylistStatus.EXPANDING);
		return retVal;
	}
	
	/**
	 * 
	 * Indicates if a playlist is being expanded or is loading.
	 * 
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean retVal = false;
		PlaylistStatus status = Radio249326_PlaylistManager.getStatus(cw);
		// LOADING and EXPANDING are both set before any work, so this is true from the moment
		// either action is picked up.
		retVal = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return retVal;
	}

	/**
	 * 
	 * Indicates if a playlist is being expanded or is being saved.
	 * 
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean retVal = false;
		PlaylistStatus status = Radio249326_PlaylistManager.getStatus(cw);
		// A save that follows expansion goes from EXPANDED to SAVING, so this can become true
		// again after expansion ends.
		retVal = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return retVal;
	}
}
