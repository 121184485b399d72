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
 * An {@link IntentService} subclass for handling asynchronous loading of playlists from local
 * storage and expanding  using a worker thread.
 * <p>
 * This service operates in a sequential queue; each task that is sent is handled one at a time and queues all others that follow. 
 * It is wise to check if the service is busy by checking its status, as some tasks take priority over others and should be prevented from being queued.
 * <p>
 * <b>START REQUEST TYPES:</b> (provide an {@link Intent} with the specified action)
 * <ul> 
 * 		<li> {@link Radio249329_PlaylistManager#ACTION_LOAD} to load a playlist file
 *  	 <li> {@link Radio249329_PlaylistManager#ACTION_EXPAND} to expand the currently loaded playlist
 *		 <li> {@link Radio249329_PlaylistManager#ACTION_SAVE} to save the currently loaded playlist
 * </ul>	<p>
 * 
 * <b>BROADCAST TYPES:</b> (receive these by registering an {@link android.content.BroadcastReceiver} with a 
 * {@link android.content.IntentFilter} for the specified {@link android.content.Intent} action)
 * <ul>
 * 		<li> <b>{@link Radio249329_PlaylistManager#BROADCAST_ERROR}</b>: sent if an error is encountered
 * 			<br/><i>extras include</i>: {@link Radio249329_PlaylistManager#EXTRA_STATUS} and either {@link Radio249329_PlaylistManager#EXTRA_FILENAME} or {@link Radio249329_PlaylistManager#EXTRA_PLAYLIST_ID}</li>
 * 		<li> <b>{@link Radio249329_PlaylistManager#BROADCAST_PLAYLIST_NOT_LOADED}</b>: sent if playlist loading fails
 * 			<br/><i>extras include</i>: {@link Radio249329_PlaylistManager#EXTRA_STATUS} and {@link Radio249329_PlaylistManager#EXTRA_FILENAME}</li>
 * 		<li> <b>{@link Radio249329_PlaylistManager#BROADCAST_PLAYLIST_LOADED}</b>: send when playlist loading is successful
 * 			<br/><i>extras include</i>: {@link Radio249329_PlaylistManager#EXTRA_FILENAME} and {@link Radio249329_PlaylistManager#EXTRA_PLAYLIST_ID}</li>
 * 		<li> <b>{@link Radio249329_PlaylistManager#BROADCAST_PLAYLIST_EXPANDED}</b>: send when playlist expanding is successful
 * 			<br/><i>extras include</i>: {@link Radio249329_PlaylistManager#EXTRA_PLAYLIST_ID}</li>
 * 		<li> <b>{@link Radio249329_PlaylistManager#BROADCAST_PLAYLIST_SAVED}</b>: send when playlist writing/saving is successful
 * 			<br/><i>extras include</i>: {@link Radio249329_PlaylistManager#EXTRA_FILENAME}</li>
 * </ul>
 */
public class Radio249329_PlaylistManager extends IntentService {
	
	// - - - - 
	
	/** The broadcast indicating this service encountered an error*/
	public static final String BROADCAST_ERROR = 							getPrefix() + "broadcast.ERROR";
	/** The broadcast indicating this service finished loading a playlist file*/
	public static final String BROADCAST_PLAYLIST_LOADED = 					getPrefix() + "broadcast.PLAYLIST_LOADED";
	/** The broadcast indicating this service failed to load a playlist file*/
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 				getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** The broadcast indicating this service finished expanding a playlist file*/
	public static final String BROADCAST_PLAYLIST_EXPANDED = 				getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** The broadcast indicating this service finished saving a playlist file*/
	public static final String BROADCAST_PLAYLIST_SAVED = 					getPrefix() + "broadcast.PLAYLIST_SAVED";
	/** The intent extra for the {@link PlaylistStatus}*/
	public static final String EXTRA_STATUS = 								"com.PelriTix.PlaylistManager.extra.STATUS";
	/** The intent extra for the filename*/
	public static final String EXTRA_FILENAME = 							"com.PelriTix.PlaylistManager.extra.FILENAME";
	/** The intent extra for the {@link Playlist#playlistId}*/
	public static final String EXTRA_PLAYLIST_ID = 							"com.PelriTix.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * The four resource-ID extras must each name a string-array resource; any that are missing
	 * default to 0, which getStringArray rejects with Resources.NotFoundException.
	 */
	public static final String EXTRA_FILES_RES_ID =							"com.PelriTix.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 						"com.PelriTix.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 					"com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 					"com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read as a long; 0 or less accepts a file of any age, and a LOAD intent without this extra
	 * uses a one-day limit.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =					"com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =					"com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/** {@link Intent} to load playlist from a file. Requires {@link #EXTRA_FILENAME} */
	public static final String ACTION_LOAD = 								getPrefix() + "action.LOAD";
	/** {@link Intent} to expand the loaded playlist with the tracks from resource arrays */
	public static final String ACTION_EXPAND = 								getPrefix() + "action.EXPAND";
	/** {@link Intent} to save the loaded playlist to a file. Requires {@link #EXTRA_FILENAME} */
	public static final String ACTION_SAVE = 								getPrefix() + "action.SAVE";
	/** {@link Intent} to cancel ongoing playlist operations*/
	public static final String ACTION_CANCEL = 								getPrefix() + "action.CANCEL";
	// - - - - 
	
	private LocalBroadcastManager broadcastManager;
	
	/** flag for cancelling all ongoing playlist operations*/
	private volatile boolean cancelled;

	// - - - - 
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE act on whatever it holds,
	 * and it is null until a load or setLastPlaylist.
	 */
	private static Playlist lastPlaylist;
	
	// - - - - 
	
	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Radio249329_PlaylistManager() {
		super("Radio249329_PlaylistManager");
	}
	
	/**
	 * Creates an Intent to start loading a playlist
	 * @param context
	 * @param filename the filename of the playlist file
	 * @return the {@link Intent}, which can be used to start this {@link IntentService}
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio249329_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// 0 means "any age", which overrides the one-day default in onHandleIntent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Loads a playlist from a file and stores the appropriate status type
	 * @param filename the filename of the playlist file
	 * @param maxAgeMillisecs the maximum age (in milliseconds since last modification) of a playlist that is loaded; 0 or less allows any age
	 * @see PlaylistStatus
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) {
			return playlist;
		}
		
		try {
			
			// Taken before load, so the time spent loading is not added to the age: started at
			// 10,000 with lastModified 4,000 gives an age of 6,000.
			long time = System.currentTimeMillis();
			playlistStore.load(this, filename);
			
			if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			time = (time - playlistStore.timestamp);
					
			// A negative age (lastModified later than now) counts as STALE unless maxAgeMillisecs
			// is 0 or less.
			if (maxAgeMillisecs <= 0 || 0 <= time && time <= maxAgeMillisecs) {
				playlist = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Only a fresh playlist is handed to AudioService; a stale one is never read.
				AudioService.onPlaylistLoaded(playlist);
			} else {
				setStatus(PlaylistStatus.STALE);
			}

			
		} catch (FileNotFoundException e) {
			// Must precede the IOException catch, because FileNotFoundException is a subclass and
			// would otherwise be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Null on cancel, loader error, stale file, missing file or IO failure; on cancel or
		// loader error the status is ERROR_LOADING, and the caller reports a cancel.
		return playlist;	
	}
		
	/**
	 * Sends a broadcast indicating that the last operation faced an error
	 * @param filename the filename of the	file that the service was handling if it faced an error while loading or writing the file
	 * @param playlistId the {@link Playlist#playlistId} of the playlist that the service was handling if it faced an error while expanding
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes a {@link Playlist} to a file
	 * @param playlist the playlist to write to the file
	 * @param filename the file to write the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		// Null or empty input fails with ERROR_SAVING without creating a loader or touching any
		// file.
		if (playlist == null || filename == null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING keeps onDestroy from cancelling this write.
		setStatus(PlaylistStatus.SAVING);

		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}

		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_SAVED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(i);
			// Returns here so the error status below is reached only after an IOException.
			return;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Called when status changes, stores the latest status to system storage.
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The preferences name is the prefix without its trailing dot; getStatus must use the same
		// name to read this value.
		SharedPreferences prefs = getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString("STATUS", newStatus.name());
		// commit writes synchronously, so getStatus in other components sees the new status as
		// soon as this returns; blocking is acceptable on the worker thread.
		editor.commit();
	}
	
	/**
	 * Loads the status of the last Radio249329_PlaylistManager service task from system storage
	 * @param context
	 * @return the {@link PlaylistStatus}
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus loadedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(getPrefix().substring(0, getPrefix().length()-1), Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws IllegalArgumentException if the stored name no longer matches a
				// PlaylistStatus constant.
				loadedStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return loadedStatus;
	}
	
	/**
	 * @return the prefix used for this class's static values
	 */
	public static String getPrefix() {
		return "com.PelriTix.Radio249329.PlaylistManager.";
	}
	
	static void setLastPlaylist(Playlist newPlaylist) {
		lastPlaylist = newPlaylist;
	}
	
	// run on worker thread
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action)) {
			
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 1000*60*60*24 = 86,400,000 ms (one day); this fits in an int before widening to
			// long.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Checked after loading because onStartCommand can set these flags at any time while
			// load() is running.
			if (cancelled  || (playlistStore != null && playlistStore.isCancelled()) ||  (playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// EXTRA_STATUS says why loading failed: STALE, NOT_FOUND or ERROR_LOADING.
			if (playlist == null) {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_STATUS, status.name());
				i.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			
			if (playlist != null) {
				Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_LOADED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Updated only on success, so a failed load leaves the previous playlist available
				// to EXPAND and SAVE.
				lastPlaylist = playlist;
				i.putExtra(EXTRA_FILENAME, filename);
				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(i);
			}
				
			
			
		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			
			boolean saveAfter = false;
			Playlist playlistExpanded = null;
			String filename = null;
			
			
			// Expanding needs a playlist from an earlier load or from setLastPlaylist.
			if (lastPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Captured here because lastPlaylist is replaced by the expanded copy before the
			// broadcast.
			String playlistId = lastPlaylist.id;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, lastPlaylist.id);
				return;
			} else if (lastPlaylist != null) {
				
				Resources res = getResources();
				if (res != null) {
					
					playlistExpander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.name);
					if (playlistExpander != null) {
						
						int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int resIdTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						
						filename = intent.getStringExtra(EXTRA_FILENAME);
						// An empty filename turns saving off; a null filename still reads the
						// flag, and savePlaylist then fails with ERROR_SAVING.
						if ("".equals(filename)) {
							saveAfter = false;
						} else {
							saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						}
						
						String[] data_files = res.getStringArray(resIdFiles);
						String[] data_titles = res.getStringArray(resIdTitles);
						String[] data_descriptions = res.getStringArray(resIdDescriptions);
						String[] data_types = res.getStringArray(resIdTypes);

						// make an expanded copy of the playlist
						playlistExpander.fileSource = lastPlaylist.fileSource;
						// The source settings are copied so the expanded copy uses the same source
						// as the loaded playlist.
						playlistExpander.sourceFilter = lastPlaylist.sourceFilter;
						playlistExpander.sourceMode = lastPlaylist.sourceMode;
						playlistExpander.sourceFlag = lastPlaylist.sourceFlag;
						
						playlistExpanded = playlistExpander.expand(data_files, data_titles, data_descriptions, data_types).build();
					}
					
				}
				
			}
			
			// Cancellation takes precedence, even when build() returned a playlist.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
				
			} else if (playlistExpanded != null) {

				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(lastPlaylist);
				
				if (playlistExpanded != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded copy becomes the playlist for later EXPAND and SAVE requests.
					lastPlaylist = playlistExpanded;
					i.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
					broadcastManager.sendBroadcast(i);
				}

				// Saving runs after the EXPANDED broadcast, so the status then moves on to SAVED
				// or ERROR_SAVING.
				if (saveAfter) {
					savePlaylist(playlistExpanded, filename);
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		
		} else if (ACTION_SAVE.equals(action)) {
			
			// savePlaylist sets this again, or replaces it with ERROR_SAVING on bad input.
			setStatus(PlaylistStatus.SAVING);

			savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
		} else if (ACTION_CANCEL.equals(action)) {
			
			// nothing left to do, handled in onStartCommand()
			
		}
	}
	
	/**
	 * Cancels the running load and expand tasks when {@link #ACTION_CANCEL} is received
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before it is queued, so CANCEL acts at
		// once instead of waiting behind queued tasks.
		if (intent != null) {	
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// IntentService quits its worker looper in onDestroy, so intents still queued
				// behind the current one are dropped.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Invoked by the framework when this {@link IntentService} is created
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast relies on it being set.
		broadcastManager = LocalBroadcastManager.getInstance(this); 
	}
	
	/**
	 * Invoked by the framework when this {@link IntentService} is destroyed
	 * Running tasks are cancelled, except a running save
	 */
	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish; only a busy load or write outside SAVING is
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
			playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	/* STATUS METHODS*/

	/**
	 * @param context
	 * @return true if the stored status is SAVING or EXPANDING
	 */
	static boolean isSaving(ContextWrapper context) {
		// EXPANDING counts as saving because an expand may end with a save.
		final PlaylistStatus status = Radio249329_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context
	 * @return true if the stored status is LOADING or EXPANDING
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = Radio249329_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @param context
	 * @return true if the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = Radio249329_PlaylistManager.getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @return the last {@link Playlist playlist} processed
	 */
	static Playlist getLastPlaylist() {
		// Null until a playlist has been loaded or set.
		return lastPlaylist;
	}
	
}
