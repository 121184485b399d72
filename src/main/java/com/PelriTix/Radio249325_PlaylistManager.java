/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, choosing the work from the action name (prefix plus LOAD, EXPAND, SAVE or CANCEL). Each
 * step stores its PlaylistStatus in a private SharedPreferences file, so other components can poll
 * it through readStatus and the is... helpers. Each step also reports its result through local
 * broadcasts. The static currentPlaylist is shared state: LOAD sets it, EXPAND reads and replaces
 * it, and SAVE writes it out, so EXPAND and SAVE need an earlier successful load or
 * setCurrentPlaylist call. CANCEL is handled in onStartCommand by flagging the running loader or
 * expander.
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

public class Radio249325_PlaylistManager extends IntentService {

	/**
	 * The loader for the current load or save, replaced on each call. It is volatile because
	 * onStartCommand and onDestroy read it from another thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader store;
    /**
     * The expander for the current expansion, kept so a CANCEL or onDestroy can cancel it
     * mid-expand.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Set only by a CANCEL intent in onStartCommand; nothing in this class clears it for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;
    
    /**
     * The last value passed to setStatus, kept in memory so broadcasts can attach its name without
     * reading preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives a single service instance and is visible to the static accessors
     * below.
     */
    private static Playlist currentPlaylist;

    public Radio249325_PlaylistManager() {
        super("Radio249325_PlaylistManager");
    }

	/**
	 * Builds an explicit LOAD intent. The max-age extra of 0 turns off the staleness check in
	 * loadPlaylist; an intent without this extra would default to one day in onHandleIntent.
	 */
	static Intent createLoadIntent (Context context, String playlistFilenameKey) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
								null, context, Radio249325_PlaylistManager.class);
		intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", playlistFilenameKey);
		// NB - Disabled playlist maximum age (set to 0)
		intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
    /**
     * Returns null when the file is stale, missing, unreadable, or the loader reports cancelled or
     * failed. A failure sets ERROR_LOADING; in the cancelled case status stays LOADING, and the
     * caller decides what to report.
     */
    private Playlist loadPlaylist(String playlistFilenameKey, long playlistMaxAge) {
        Playlist playlist = null;
        
        // A fresh loader on each call, stored in the field so a CANCEL or onDestroy can mark it
        // cancelled while load runs.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
        	PlaylistStatus errorStatus;
        	try {
        		// Age is measured from before the load starts, so the time spent reading the file
        		// does not count toward it.
        		long startTime = System.currentTimeMillis();
        		
				store.load(this, playlistFilenameKey);
				
				if (!store.isCancelled() && !store.hasFailed()) {
					
					// For example, startTime 10,000 and store.timestamp 4,000 give an age of 6,000
					// ms; a timestamp in the future gives a negative age, which also counts as
					// stale when a maximum is set.
					long playlistAge = (startTime - store.timestamp);
					
					// A maximum age of 0 or less disables the age check
					if (playlistMaxAge > 0 && (playlistAge < 0 || playlistAge > playlistMaxAge)) {
						errorStatus = PlaylistStatus.STALE;
						setStatus(errorStatus);
						return null;
					}
					
					playlist = store.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist here, before the caller sends the
					// PLAYLIST_LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					if (store.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException one, because FileNotFoundException
				// is a subclass and would otherwise be reported as ERROR_LOADING.
				errorStatus = PlaylistStatus.NOT_FOUND;
				setStatus(errorStatus);
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(errorStatus);
			}
        }
        
        return playlist;
	}
    
	/**
	 * Reads the persisted status instead of the instance field, so it works from any component and
	 * across service instances. It returns UNKNOWN when nothing has been stored yet, and valueOf
	 * throws IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.PelriTix.Radio249325.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
    /**
     * Shared by every action and broadcast name, so senders and receivers must build names from
     * this same prefix.
     */
    public static String getActionPrefix() {
        return "com.PelriTix.Radio249325.PlaylistManager.";
    }

	/**
	 * Lets other code seed the playlist that a later EXPAND or SAVE acts on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty key fails at once with ERROR_SAVING and an ERROR
	 * broadcast. Otherwise the status moves to SAVING, then to SAVED with a PLAYLIST_SAVED
	 * broadcast, or to ERROR_SAVING if an IOException occurs.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilenameKey) {
		
		// Update status
		if (playlist == null || playlistFilenameKey == null || "".equals(playlistFilenameKey)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilenameKey, (String)null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
	    	// Placing the save in store lets a CANCEL mark it. onDestroy, however, leaves it alone
	    	// while the status is SAVING.
	    	store = new Playlist.PlaylistLoader(playlist);
	    	if (store != null) {
		        
	        	try {
					store.save(this, playlistFilenameKey);
					
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast intent saying that playlist saved successfully
					Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", playlistFilenameKey);
	                this.broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilenameKey, (String)null);
				}
	    	}
		}
	}

	/**
	 * The memory field is updated first, then the value is persisted with commit(), which writes
	 * synchronously on the calling thread and returns only once it is done.
	 */
	private void setStatus(PlaylistStatus _status) {
		status = _status;
		
		// Save status in Shared Preferences
		SharedPreferences prefs = getSharedPreferences("com.PelriTix.Radio249325.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", _status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Every error broadcast carries the current status name, so setStatus must be called before
	 * this. The filename and playlist id are attached only when they are not null.
	 */
	private void broadcastError(String loadFilename, String expansionPlaylistId) {
		// Broadcast intent saying that an error occurred
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
        if (loadFilename != null) {
        	broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", loadFilename);
        }
        if (expansionPlaylistId != null) {
        	broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", expansionPlaylistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Like the two helpers below, this judges only from the last persisted status, not from any
	 * live loader or expander.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		result = (status == PlaylistStatus.EXPANDING);
		
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
    	
		PlaylistStatus status = readStatus(contextWrapper);
		result = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    	return result;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;
    	
		PlaylistStatus status = readStatus(contextWrapper);
		result = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

    	return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast path can rely on this
		// being set.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Request cancel if load or expansion is in progress
		if (this.status != PlaylistStatus.SAVING) {
			if (this.store != null && (this.store.isRunning() || this.store.isPending())) {
				this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		// Do the standard destruction
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
    	if (intent != null) {
    		final String action = intent.getAction();
    		if ((getActionPrefix() + "action.LOAD").equals(action)) {
    			// LOADING is stored before validation, so isLoadingOrExpanding reports true for
    			// the whole request, including its failure paths.
    			setStatus(PlaylistStatus.LOADING);
    			
    			// Read form data from Intent
    			String playlistFilenameKey = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
    			// The default of one day applies only when the extra is absent; createLoadIntent
    			// always supplies 0.
    			long playlistMaxAge = intent.getLongExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
    			
    			// Validate form data
    			if (playlistFilenameKey == null || "".equals(playlistFilenameKey)) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    				broadcastError(playlistFilenameKey, (String)null);
    			}
    			else {
	    			// Load playlist
    				Playlist playlist = loadPlaylist(playlistFilenameKey, playlistMaxAge);
    				
    				// Check whether loading or expansion was cancelled
    				final boolean cancelledOrLoadingOrExpanding = (
    						cancelled
    						||(store != null && store.isCancelled())
    						||(expander != null && expander.isCancelled()));
    				
    				// Cancellation is checked before the result. A CANCEL that arrives during a
    				// load therefore reports CANCELLED_LOADING even if a playlist was read; in
    				// that case loadPlaylist returns null and leaves the status at LOADING.
    				if (cancelledOrLoadingOrExpanding) {
    					setStatus(PlaylistStatus.CANCELLED_LOADING);
    					broadcastError(playlistFilenameKey, (String)null);
    				}
					else if (playlist != null) {
						
						// Broadcast intent saying that playlist loaded successfully
						Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                if (playlist != null){
		                	// Only a successful load replaces the shared playlist; a failed or
		                	// cancelled load keeps the previous one.
		                	currentPlaylist = playlist;
		                
			                broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", playlistFilenameKey);
			                broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		                }
		                this.broadcastManager.sendBroadcast(broadcastIntent);
					}
					else {
						// The status extra may be STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcastIntent = new Intent();
		                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", this.status.name());
		                broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", playlistFilenameKey);
		                this.broadcastManager.sendBroadcast(broadcastIntent);
					}
    			}
    			return;
    		}
    		else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
    			// EXPAND works on the shared currentPlaylist, not on anything carried in the
    			// intent, and fails with ERROR_EXPANDING when there is none.
    			setStatus(PlaylistStatus.EXPANDING);
    			
    			// Read form data from intent
    			Playlist playlist = currentPlaylist;
    			if (playlist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError((String)null, (String)null);
    				return;
    			}
    			String expansionPlaylistId = playlist.id;
    			
    			Playlist expandedPlaylist = null;
    			
    			// Each resource id defaults to 0 when its extra is absent. 0 is never a valid
    			// resource id, so getStringArray would then throw Resources.NotFoundException,
    			// which is not caught here.
    			int playlistFilesResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", 0);
    			int playlistTitlesResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", 0);
    			int playlistDescriptionsResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
    			int playlistTrackTypesResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
    			String playlistFilenameKey = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
    			// This needs SAVE_AFTER_EXPANDING to be true and a filename other than the empty
    			// string. A null filename still passes this check, and savePlaylist then rejects
    			// it with ERROR_SAVING.
    			boolean saveExpandedPlaylist = (!"".equals(playlistFilenameKey)
    										&& intent.getBooleanExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
    			
    			// Expand playlist if allowed
    			if (cancelled) {
					// A CANCEL received before expansion starts stops the request here, before any
					// resources are read.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlist.id);
					return;
    			}
    			else if (playlist != null) {
    				Resources resources = getResources();
        			if (resources != null) {
                        // The expander is built from only the id and name; the other fields are
                        // copied onto it below.
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                        	// The four arrays are passed to expand in this same order: files,
                        	// titles, descriptions, track types.
                        	final String[] playlistFiles = resources.getStringArray(playlistFilesResId);
                            final String[] playlistTitles = resources.getStringArray(playlistTitlesResId);
                            final String[] playlistDescriptions = resources.getStringArray(playlistDescriptionsResId);
                            final String[] playlistTrackTypes = resources.getStringArray(playlistTrackTypesResId);
    
                            this.expander.description = playlist.description;
                            this.expander.genre = playlist.genre;
                            this.expander.category = playlist.category;
                            this.expander.source = playlist.source;
                            
                            expandedPlaylist = this.expander
                                    .expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes)
                                    .build();
                        }
        			}
    			}
    			
				// Cancellation is checked before the result, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, expansionPlaylistId);
					return;
				}
				else if (expandedPlaylist != null) {
	    			setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					// Broadcast intent saying that playlist expansion is complete
					Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                if (expandedPlaylist != null){
	                	// Only a successful expansion replaces the shared playlist; the EXPANDED
	                	// broadcast then carries the new playlist's id.
	                	currentPlaylist = expandedPlaylist;
	                
				        broadcastIntent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                }
	                this.broadcastManager.sendBroadcast(broadcastIntent);
	                
	                if (saveExpandedPlaylist) {
	                	// Saving runs after the EXPANDED broadcast, and its statuses (SAVING, then
	                	// SAVED or ERROR_SAVING) overwrite EXPANDED.
	                	savePlaylist(expandedPlaylist, playlistFilenameKey);
	                }
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, expansionPlaylistId);
				}
				return;
    		}
    		else if ((getActionPrefix() + "action.SAVE").equals(action)) {
    			// SAVE writes whatever currentPlaylist holds when this intent is handled; if that
    			// is null, the save ends in ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
    			
    			// Read form data from Intent
    			Playlist playlist = currentPlaylist;
    			String playlistFilenameKey = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
    			
    			savePlaylist(playlist, playlistFilenameKey);
    			return;
    		}
    		else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
    			// CANCEL was already acted on in onStartCommand before the intent was queued, so
    			// there is nothing left to do here.
    			return;
    		}
    		else {
    			// Unknown actions are ignored and leave the stored status unchanged.
    			return;
    		}
    	}
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
        	final String action = intent.getAction();
        	// onStartCommand runs on the main thread before the intent is queued. A load or
        	// expansion busy on the worker thread therefore sees these flags while it is still
        	// running.
        	if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        		this.cancelled = true;
        		
        		// Request cancel if load or expansion is in progress
        		if (this.store != null) {
        			this.store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
        		if (this.expander != null) {
        			this.expander.cancel();
        		}
        		
        		// This asks the system to stop the service; onDestroy then repeats the cancel
        		// requests for any loader or expander still running.
        		stopSelf();
        	}
    	}
        // Every intent, CANCEL included, is still passed to the superclass, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
