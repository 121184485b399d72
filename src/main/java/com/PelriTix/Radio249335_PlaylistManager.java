/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in
 * a field and in private SharedPreferences, so the static query methods can read progress from
 * other components without binding to the service. The static currentPlaylist is replaced on each
 * successful load or expand, and it is the input for later expand and save requests. A cancel
 * intent is caught in onStartCommand on the main thread, where it flags the running loader or
 * expander and the cancelled field that onHandleIntent checks between steps.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio249335_PlaylistManager extends IntentService {
	/**
	 * The action strings, the broadcast actions and the SharedPreferences file name are all built
	 * from this prefix.
	 */
	private static final String ACTION_PREFIX =
			"com.PelriTix.Radio249335.PlaylistManager.";
	
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	/**
	 * Extra keys use their own prefix, independent of ACTION_PREFIX, so receivers must read extras
	 * with these exact keys.
	 */
	private static final String EXTRA_PREFIX =
			"com.PelriTix.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Each broadcast also carries CATEGORY_DEFAULT, so receiver filters must match both the action
	 * and that category.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED_ACTION =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED_ACTION =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR_ACTION =
			ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Drops the trailing dot, giving "com.PelriTix.Radio249335.PlaylistManager" as the preferences
	 * file name.
	 */
	private static final String SHAREDPREFS_NAME =
			ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1);
	private static final String SHAREDPREFS_KEY_STATUS = "STATUS";
	/**
	 * Static so it outlives a single service instance; the load and expand branches replace it on
	 * success, and the expand and save branches read it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread in onDestroy; setStatus keeps it in
	 * step with the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Current load/expand tasks (if any)
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel the task that the worker thread is
	 * running.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	/**
	 * 
	 * @param filename - Name of playlist file to load.
	 * @return An intent suitable for starting this service in order to load a
	 * 	playlist.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx,
				Radio249335_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started from
		// this intent accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null with the reason left in status. Example: with
	 * maxAgeMillis 86,400,000 and a stored timestamp 90,000,000 ms before the load began, the age
	 * exceeds the limit and the result is STALE. A timestamp later than the start time also counts
	 * as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;

		playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore == null) return result;
		
		try {
			// The start time is taken before loading, so time spent reading the file doesn't add
			// to the measured age.
			long fileMillis = System.currentTimeMillis();

			// Load stored playlist
			playlistStore.load(this, filename);
			// Cancelled loads return null without setting a status. Failed loads set ERROR_LOADING.
			// onHandleIntent then picks the broadcast.
			if(playlistStore.isCancelled()) return result;
			if(playlistStore.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return result; }
			long ageMillis = fileMillis - playlistStore.timestamp;
			if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
			{
				setStatus(PlaylistStatus.STALE);
				return result;
			}
			
			result = playlistStore.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is told before onHandleIntent replaces currentPlaylist and broadcasts.
			AudioService.onPlaylistLoaded(result);
			
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}

	/**
	 * Returns UNKNOWN when the key was never written. A stored string that names no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctx.getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null) {
			String persistedStatus =
					sp.contains(SHAREDPREFS_KEY_STATUS)
					? sp.getString(SHAREDPREFS_KEY_STATUS,
									PlaylistStatus.UNKNOWN.name())
					: null;
			if(persistedStatus != null) {
				result = PlaylistStatus.valueOf(persistedStatus);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Radio249335_PlaylistManager() {
		super("Radio249335_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlistParam, String filenameParam) {
		Playlist playlist = playlistParam;
		String filename = filenameParam;

		// The error broadcast carries the filename only when it is non-null, because
		// broadcastError skips null extras.
		if(    (playlist == null)
			|| (filename == null)
			|| ("".equals(filename)) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Stored in playlistStore like a load, but onDestroy leaves it alone while status is
		// SAVING.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if(playlistStore == null) return;
		try
		{
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Success!
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED_ACTION);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}
		catch(IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp =
				this.getSharedPreferences(SHAREDPREFS_NAME, Context.MODE_PRIVATE);
		if (sp == null) return;
		SharedPreferences.Editor editor = sp.edit();
		if(editor == null) return;
		editor.putString(SHAREDPREFS_KEY_STATUS, newStatus.name());
		editor.commit();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so each caller sets the failure status before calling
		// this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only loads are interrupted here, by setting the loader state directly; a save in
		// progress is allowed to finish.
		if(status != PlaylistStatus.SAVING
			&& playlistStore != null)
		{
			if(playlistStore.isRunning()
					|| playlistStore.isPending())
			{
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if(expander != null)
		{
			if(expander.isRunning()
					|| expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename;
			long maxAgeMillis;
			Playlist result = null;

			filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra present, the default is 24*60*60*1000 = 86,400,000 ms (one day). An
			// explicit 0 disables the age limit.
			maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					24 * 60 * 60 * 1000); // Max age (milliseconds, default 1 day)

			if(    (filename == null)
				|| ("".equals(filename)) )
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			result = loadPlaylist(filename, maxAgeMillis);
			
			// If cancelled, nothing more to do
			if(cancelled
					|| (    (playlistStore != null)
							&& playlistStore.isCancelled() )  )
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// The expander field still holds the object from any earlier expand handled by this
			// instance, so an earlier cancelled expansion also ends this load as cancelled.
			if( (expander != null)
					&& expander.isCancelled() )
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// The broadcast status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
			if(result == null)
			{
				// The receiver reads the reason from EXTRA_STATUS.
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);

				return;
			}
			
			if(result != null)
			{
				// Broadcast success
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_LOADED_ACTION);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced before sending, so receivers that call
				// getCurrentPlaylist see the new playlist.
				currentPlaylist = result;
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			String filename;
			boolean shouldSave;
			Playlist result = null;
			Playlist previous;
			int filesRes, titlesRes, descRes, trackTypesRes;

			previous = currentPlaylist;
			// Expansion builds on the playlist that is already loaded, so there is nothing to
			// expand without one.
			if(previous == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String previousId = previous.id;

			// Resource ids missing from the intent default to 0.
			filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename never saves. A null filename passes this test, so it then depends
			// on the extra, and savePlaylist rejects a null name with ERROR_SAVING.
			shouldSave = !"".equals(filename);
			if(shouldSave) {
				shouldSave =
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
			}
			
			// If cancelled, skip expanding
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, previous.id);
				return;
			}
			else if(previous != null) {

				Resources res = getResources();
				if(res != null)
				{
					// The new playlist keeps the previous id and name and copies its base URL,
					// artist, album and genre before the resource arrays are expanded into it.
					expander = new Playlist.PlaylistExpander(
							previous.id, previous.name);
					if(expander != null)
					{
						String[] files = res.getStringArray(filesRes);
						String[] titles = res.getStringArray(titlesRes);
						String[] descriptions = res.getStringArray(descRes);
						String[] trackTypes = res.getStringArray(trackTypesRes);
						expander.baseUrl = previous.baseUrl;
						expander.artist = previous.artist;
						expander.album = previous.album;
						expander.genre = previous.genre;
						result = expander.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}

			// If cancelled, nothing more to do
			if( (expander != null)
					&& expander.isCancelled() )
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, previousId);
				return;
			}
			
			if(result != null)
			{ // Expansion successful
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the previous playlist; currentPlaylist still holds it at this
				// point.
				AudioService.onPlaylistExpanded(previous);
			}
			else
			{ // Expansion failed
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, previousId);
				return;
			}
			
			if(result != null)
			{
				// Broadcast success
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED_ACTION);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = result;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
				broadcastManager.sendBroadcast(broadcast);
			}

			if(    shouldSave
				&& result != null)
			{
				// The save happens after the expanded broadcast, so status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				savePlaylist(result, filename);
			}
		}
		else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; if nothing is loaded, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, before it is queued, so a task
		// the worker thread is running can be interrupted. In this code cancelled is only ever set
		// to true; a new service instance starts with it false.
		if(    intent != null
				&& ACTION_CANCEL.equals(intent.getAction()) )
		{ // Set the cancelled flag which is checked in onHandleIntent()
			cancelled = true;

			// Cancel the running load/save and expand tasks
			if(playlistStore != null)
			{
				playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if(expander != null)
			{
				expander.cancel();
			}

			// Stop this service
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}
