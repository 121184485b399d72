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
 * Runs LOAD, EXPAND and SAVE one intent at a time on the worker thread. CANCEL takes effect on the
 * main thread in onStartCommand. Status is persisted so the static checks can read it from other
 * components, and results go out as local broadcasts.
 */
public class Radio249330_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.PelriTix.Radio249330.PlaylistManager.";
	
    /**
     * The preferences file name is the action prefix without its trailing dot, e.g.
     * "com.PelriTix.Radio249330.PlaylistManager".
     */
    private static final String SHARED_PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String SHARED_PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * Extra keys use a different prefix from the actions (no Radio249330 segment), so senders must
     * use these constants.
     */
    private static final String EXTRA_PREFIX = "com.PelriTix.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; 
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    
	private LocalBroadcastManager broadcaster;    
	/**
	 * These fields are volatile because the worker thread and the main thread (onStartCommand,
	 * onDestroy) both read and write them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    //the most recently loaded or expanded playlist;
    //this value is left on after the manager finishes loading and expanding,
    //so that it can be accessed by other activities as necessary;
    //if no playlist has been loaded at all, this variable will be null    
    private static Playlist currentPlaylist;
    
    public Radio249330_PlaylistManager() {
        super("Radio249330_PlaylistManager");
    }

    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    /**
     * A max age of 0 turns off the age check. Without this extra, onHandleIntent falls back to one
     * day.
     */
    static Intent createLoadIntent(Context context, String file) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio249330_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, file);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
    }

    //loads playlist from file;
    //returns playlist or null if playlist was not loaded;
    //if maxAgeMillis is greater than 0, method will not load the file if it is already
    //older than that many milliseconds;
    //pass maxAgeMillis <= 0 to disable this file timestamp check;    
    private Playlist loadPlaylist(String file, long maxAgeMillis) {
    	Playlist playlist = null;
    	
    	playlistFile = new Playlist.PlaylistLoader();
    	if (playlistFile != null) {
	    	try {	    		
	    		// The age is measured from before the read. Example: lastModified two hours ago
	    		// with maxAgeMillis 3600000 gives an age of 7200000, which is over the limit, so
	    		// the result is STALE and null.
	    		long now = System.currentTimeMillis();	    		
				playlistFile.load(this, file);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long playlistFileAgeMillis = now - playlistFile.timestamp;				
				// When the check is on, a negative age (a timestamp after now) also counts as
				// stale.
				if (maxAgeMillis > 0 && (playlistFileAgeMillis < 0 || playlistFileAgeMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);										
				} else {
					playlist = playlistFile.getPlaylist(this);					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told only about fresh playlists.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first to yield NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}

    	return playlist;
    }

	/**
	 * The field feeds broadcast extras. commit() writes synchronously, so getStatus in other
	 * components sees the new value at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences playlistManagerPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null) {
			SharedPreferences.Editor editor = playlistManagerPrefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
    //expands the given playlist with the tracks from the given string array resources;
    //handles broadcasts as needed
	//returns the expanded playlist object, if successful;
	//returns null if playlist expansion failed, INCLUDING when it was canceled
	private Playlist expandPlaylist(Playlist originalPlaylist, int filesResId, int titlesResId,
			int descriptionsResId, int trackTypesResId) {
		Playlist playlist = null;
		
		// The id is kept for the error broadcasts sent after expansion.
		String originalPlaylistId = originalPlaylist.id;
		boolean canceled = cancelled;				
		
		if (canceled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);				
			broadcastError(null, originalPlaylist.id);
			return null;
		} else if (originalPlaylist != null) {
			Resources resources = getResources();
	        if (resources != null) {       
	        	playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
	        	if (playlistExpander != null) {	        						        		
	        		//call expander methods to accept the various parts (arrays) of the playlist
	        		String[] files = resources.getStringArray(filesResId);
	        		String[] titles = resources.getStringArray(titlesResId);
	        		String[] descriptions = resources.getStringArray(descriptionsResId);
	        		String[] trackTypes = resources.getStringArray(trackTypesResId);
	        		
	        		// The expander constructor takes only id and title, so the rest of the
	        		// metadata is copied here.
	        		playlistExpander.description = originalPlaylist.description;
	        		playlistExpander.language = originalPlaylist.language;
	        		playlistExpander.category = originalPlaylist.category;
	        		playlistExpander.version = originalPlaylist.version;
	        		
	        		playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
		        }
	        }	
		}
		
		//check for cancellation before trying to save expanded playlist
		canceled = playlistExpander != null && playlistExpander.isCancelled();
		// Cancellation is checked before the null result, so a cancelled expansion reports
		// CANCELLED_EXPANDING rather than ERROR_EXPANDING.
		if (canceled) {			
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);			
			broadcastError(null, originalPlaylistId);
			return null;
		} 		
		
		//if playlist did not expand properly return null
		if (playlist == null) {			
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, originalPlaylistId);
			return null;
		}
		
		//if code reaches here, no error or cancellation has occurred so far,
		//and a full playlist has been expanded;	
		setStatus(PlaylistStatus.EXPANDED);
		
		// AudioService receives the original playlist. The expanded one is published through
		// currentPlaylist.
		AudioService.onPlaylistExpanded(originalPlaylist);			
		
		if (playlist != null) {    
			Intent expandedBroadcast = new Intent();
			expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			// This is set before the broadcast so receivers calling getCurrentPlaylist see the
			// expanded playlist.
			currentPlaylist = playlist;
			expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);								
			broadcaster.sendBroadcast(expandedBroadcast);				
		}	
		
		return playlist;
	}
	
	//static, attempts to load given SharedPreferences file, and 
	//returns the value of the saved status;
	//if status is missing or preferences file not found,
	//UNKNOWN is returned;
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPrefs = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (playlistManagerPrefs != null && playlistManagerPrefs.contains(SHARED_PREF_STATUS)) {
			// The stored text must be a PlaylistStatus constant name. valueOf throws
			// IllegalArgumentException otherwise, e.g. after renaming a constant.
			status = PlaylistStatus.valueOf(playlistManagerPrefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	//save given playlist object to a file;
	//will broadcast on success or failure
	private void savePlaylist(Playlist playlist, String file) {
		// The error broadcast carries the file name only when it is non-null.
		if (playlist == null || file == null || "".equals(file)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
			return;
		}
		
		// While the status is SAVING, onDestroy leaves the loader alone, so destroying the service
		// does not cancel a write.
		setStatus(PlaylistStatus.SAVING);

		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null) {
			return;
		}

		try {
			playlistFile.save(this, file);
			setStatus(PlaylistStatus.SAVED);
			
			//if all is well up to this point, broadcast that playlist was saved
			Intent broadcast = new Intent();
	        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, file);
	        broadcaster.sendBroadcast(broadcast);				
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// This is reached only when write threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null);					
	}
    
	//static, returns whether the manager is currently
	//expanding tracks
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus managerStatus = getStatus(contextWrapper);
		return managerStatus == PlaylistStatus.EXPANDING;
	}
	
	//static, returns whether the manager is currently
	//loading or expanding a playlist 
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus managerStatus = getStatus(contextWrapper);
		return managerStatus == PlaylistStatus.LOADING
				|| managerStatus == PlaylistStatus.EXPANDING;
	}
	
	//static, returns whether the manager is currently
	//saving or expanding a playlist 
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus managerStatus = getStatus(contextWrapper);
		return managerStatus == PlaylistStatus.SAVING
				|| managerStatus == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	private void broadcastError(String playlistFile, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The extra takes the current status field, so setStatus must come before every call.
		error.putExtra(EXTRA_STATUS, status.name());			
		if (playlistFile != null) {
			error.putExtra(EXTRA_FILENAME, playlistFile);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(error);		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created before any intent is handled, since every action broadcasts through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
    
	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is not cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	//this function runs in the service's worker thread;
	//the status set by each action remains set after the action finishes;	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {			
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is one day (24*60*60*1000). createLoadIntent always
				// sets 0 instead.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// LOADING is already persisted before the file name is validated.
				if (filename == null || "".equals(filename)) {					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);					
					return;
				}
								
				Playlist loadedPlaylist = null;
				
				//try to load playlist; receive either playlist object or null (if load failed)				
				loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
				
				//if operation reported by receiver as cancelled,
				//or if loading was cancelled after playlist load finished,
				//or if expansion has been cancelled,
				//set CANCELLED_LOADING and broadcast an error
				boolean canceled = (cancelled)
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled());

				if (canceled) {					
					setStatus(PlaylistStatus.CANCELLED_LOADING);				
					broadcastError(filename, null);
					return;
				}

				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {    
						Intent loadBroadcast = new Intent();
						loadBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// currentPlaylist is replaced before the broadcast so receivers can read
						// it.
						currentPlaylist = loadedPlaylist;
						loadBroadcast.putExtra(EXTRA_FILENAME, filename);
						loadBroadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);								
						broadcaster.sendBroadcast(loadBroadcast);
						
						return;
					}	
				}
				
				// EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
				Intent loadBroadcast = new Intent();
				loadBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				loadBroadcast.putExtra(EXTRA_STATUS, status.name());
				loadBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(loadBroadcast);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);			
				
				//if current playlist is not set, 
				//this action does not make sense
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				//get resource IDs from expand intent extras;
				//if they are not present, 0 will be returned
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String file = intent.getStringExtra(EXTRA_FILENAME);
				
				//whether to initiate an automatic re-save of the playlist
				boolean saveAfter = (!"".equals(file)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expandedPlaylist = expandPlaylist(originalPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				
				//save the expanded playlist if requested
				if (saveAfter && expandedPlaylist != null) {
					savePlaylist(expandedPlaylist, file);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before validation so isSavingOrExpanding is true from the start of the
				// action.
				setStatus(PlaylistStatus.SAVING);
				
				String file = intent.getStringExtra(EXTRA_FILENAME);
				
				// Saves whatever was last loaded, expanded or set through setCurrentPlaylist.
				savePlaylist(currentPlaylist, file);		
			} else if (ACTION_CANCEL.equals(action)) {
				
			}			
		}
	}

    //runs on the main thread each time an intent to start the service is sent;
    //a CANCEL intent sets the cancelled flag, stops the running loader and expander
    //and stops the service
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here because onHandleIntent processes intents in order, so a CANCEL queued
			// behind a running load would only run after that load finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which repeats the cancellation for any loader or
				// expander still active.
				stopSelf();
			}
		}
		// The intent, CANCEL included, is still queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}	
}
