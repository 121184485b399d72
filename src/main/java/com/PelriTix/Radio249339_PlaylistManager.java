/*
 * Runs playlist load, expand and save requests as an IntentService, so requests are handled one at
 * a time on a worker thread. Each result is reported by a local broadcast, and a status value is
 * saved in SharedPreferences so other components can read it through the static helpers. A load
 * reads a file through Playlist.PlaylistLoader, rejects stale files and stores the result in the
 * static current playlist. An expand rebuilds that playlist from four string-array resources
 * through Playlist.PlaylistExpander and can then save it. Cancel intents are caught on the main
 * thread in onStartCommand, which sets a flag and cancels the loader or expander that the worker
 * checks after each step.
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

public class Radio249339_PlaylistManager extends IntentService
{
	/**
	 * The action and broadcast names call getActionPrefix() during class initialization, so they
	 * share one prefix, while the extra keys below use a different literal prefix.
	 */
	public static final String		ACTION_SAVE 				= getActionPrefix() + "action.SAVE";
	public static final String		ACTION_LOAD 				= getActionPrefix() + "action.LOAD";
	public static final String		ACTION_EXPAND 				= getActionPrefix() + "action.EXPAND";
	public static final String		ACTION_CANCEL 				= getActionPrefix() + "action.CANCEL";
	
	public static final String		EXTRA_FILENAME 				= "com.PelriTix.PlaylistManager.extra.FILENAME";
	public static final String 		EXTRA_MAX_AGE_MILLISECS 	= "com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String		EXTRA_FILES_RES_ID 			= "com.PelriTix.PlaylistManager.extra.FILES_RES_ID";
	public static final String		EXTRA_TITLES_RES_ID 		= "com.PelriTix.PlaylistManager.extra.TITLES_RES_ID";
	public static final String		EXTRA_DESCRIPTIONS_RES_ID 	= "com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String		EXTRA_TRACK_TYPES_RES_ID 	= "com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String		EXTRA_SAVE_AFTER_EXPANDING 	= "com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String		EXTRA_PLAYLIST_ID 			= "com.PelriTix.PlaylistManager.extra.PLAYLIST_ID";
	public static final String		EXTRA_STATUS 				= "com.PelriTix.PlaylistManager.extra.STATUS";

	/**
	 * These are sent only through LocalBroadcastManager, so only receivers registered in this
	 * app's process get them.
	 */
	public static final String		BROADCAST_PLAYLIST_LOADED 		= getActionPrefix() 
																	+ "broadcast.PLAYLIST_LOADED";
	public static final String		BROADCAST_PLAYLIST_EXPANDED 	= getActionPrefix() 
																	+ "broadcast.PLAYLIST_EXPANDED";
	public static final String		BROADCAST_PLAYLIST_SAVED 		= getActionPrefix() 
																	+ "broadcast.PLAYLIST_SAVED";
	public static final String 		BROADCAST_ERROR 				= getActionPrefix() 
																	+ "broadcast.ERROR";
	public static final String 		BROADCAST_PLAYLIST_NOT_LOADED 	= getActionPrefix() 
																	+ "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * This is 86,400,000 and fits in an int before widening to long. It is the default maximum age
	 * when a load intent carries no age extra.
	 */
	public static final long MSECS_IN_DAY = 1000 * 60 * 60 * 24;
	
	/**
	 * Both fields are volatile because the worker thread assigns them while onStartCommand and
	 * onDestroy read and cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader 	loader;
	private volatile Playlist.PlaylistExpander 	expander;

	/**
	 * This field is static, so it outlives any service instance and is shared through
	 * getCurrentPlaylist and setCurrentPlaylist without synchronization.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * This is an in-memory copy of the last status written by setStatus, and broadcastError reads
	 * its name from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Only a cancel intent sets this flag, and a new service instance starts with it false.
	 */
	private volatile boolean cancelled;
	
	
	
	public Radio249339_PlaylistManager()
	{
		super("Radio249339_PlaylistManager");
	}

	
	
	/**
	 * The maximum age is 0L, and loadPlaylist applies its staleness test only when the age is
	 * above zero, so a file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(Radio249339_PlaylistManager.ACTION_LOAD, null, 
									context, Radio249339_PlaylistManager.class);
		
	    intent.putExtra(Radio249339_PlaylistManager.EXTRA_FILENAME, filename);
	    intent.putExtra(Radio249339_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
	    				0L);

	    return intent;
	}
	
	
	
	/**
	 * Returns null on cancellation, loader failure, stale file, missing file or IO error. The
	 * cancelled path leaves the status unchanged; loader failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMsecs)
	{
		Playlist playlist = null;
		long     currTimeMs; 
    	long     fileModTimeMs;
    	long     ageMsecs;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
		{
	    	try
	    	{
	    		// The time is taken before the read starts, so the age is measured from the start
	    		// of loading.
	    		currTimeMs = System.currentTimeMillis();
	    		
	    		loader.load(this, filename);
	    		
	    		if (loader.isCancelled() || loader.hasFailed())
	    		{
	    			// A cancelled load returns without setting a status, and onHandleIntent later
	    			// sees loader.isCancelled() and records CANCELLED_LOADING.
	    			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	    			return playlist;
	    		}
	    		else
	    		{
	    			fileModTimeMs = loader.timestamp;
	    			// With a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms before
	    			// currTimeMs has an age over the limit and is STALE; a stamp after currTimeMs
	    			// gives a negative age.
	    			ageMsecs = currTimeMs - fileModTimeMs;
	    			
	    			// A file dated in the future or older than the allowed age is stale
		    		if ((maxAgeMsecs > 0) && ((ageMsecs < 0) || (ageMsecs > maxAgeMsecs)))
		    		{
		    			setStatus(PlaylistStatus.STALE);
		    			return null;
		    		}
	    		
		    		playlist = loader.getPlaylist(this);
		    		setStatus(PlaylistStatus.FRESH);
		    		// AudioService is told here, before onHandleIntent stores the playlist as
		    		// current and broadcasts it.
		    		AudioService.onPlaylistLoaded(playlist);
	    		}
	    	}
	    	catch(FileNotFoundException fnf)
	    	{
	    		playlist = null;
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	}
	    	catch (IOException ioe)
	    	{
	    		ioe.printStackTrace();
	    		playlist = null;
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		}
		
		return playlist;
	}
	
	
	
	/**
	 * This reads the preference file that setStatus writes and returns UNKNOWN when no status was
	 * saved. If the stored string matches no constant, PlaylistStatus.valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
		SharedPreferences appSettings = 
		    wrapper.getSharedPreferences("com.PelriTix.Radio249339.PlaylistManager", 
		    						     Context.MODE_PRIVATE);

		if ((appSettings != null) && appSettings.contains("STATUS"))
		{
	  	  statusResult = PlaylistStatus.valueOf(appSettings.getString("STATUS", 
	  			  	  									    PlaylistStatus.UNKNOWN.name()));
		}
		
		return statusResult;
	}
	
	
	
	public static String getActionPrefix()
	{
		return "com.PelriTix.Radio249339.PlaylistManager.";
	}


	
	/**
	 * This replaces the shared playlist directly, without touching the status or sending any
	 * broadcast.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Radio249339_PlaylistManager.currentPlaylist = playlist;
	}

	

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. Otherwise the playlist is written and PLAYLIST_SAVED is broadcast with the
	 * filename, and an IOException also ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean broadcastError = false;
		
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			broadcastError = true;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
    		// Storing the loader in the field lets a cancel intent reach it, while onDestroy
    		// leaves it alone because the status is SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) {return;}
    		
        	try 
        	{
				loader.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
		    	Intent resultIntent = new Intent();
		    	resultIntent.setAction(Radio249339_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		    	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	resultIntent.putExtra(Radio249339_PlaylistManager.EXTRA_FILENAME, filename);
		    	broadcastManager.sendBroadcast(resultIntent);
        	}
        	catch(IOException ioe) 
        	{
        		ioe.printStackTrace();
        		broadcastError = true;
        	}
		}
		
		if (broadcastError)
		{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}

	

	/**
	 * commit() writes synchronously on the worker thread, so a getStatus call from another
	 * component straight afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences appSettings = getSharedPreferences(
				"com.PelriTix.Radio249339.PlaylistManager", Context.MODE_PRIVATE);
		if (appSettings == null) return;
		
		SharedPreferences.Editor editor = appSettings.edit();
		if (editor == null) return;
		
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	}
	
	

	private void broadcastError(String filename, String playlistId)
	{
    	Intent resultIntent = new Intent();
    	resultIntent.setAction(Radio249339_PlaylistManager.BROADCAST_ERROR);
    	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The status comes from the field, so callers must call setStatus before this, and every
    	// caller here does.
    	resultIntent.putExtra(Radio249339_PlaylistManager.EXTRA_STATUS, status.name());
    	if (filename   != null) resultIntent.putExtra(Radio249339_PlaylistManager.EXTRA_FILENAME, filename);
    	if (playlistId != null) resultIntent.putExtra(Radio249339_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    	broadcastManager.sendBroadcast(resultIntent);
	}

	
	
	/**
	 * This reads the saved status, so it works without a running service. A status saved
	 * mid-operation stays in place if the process dies before finishing.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	
	
	static boolean isLoading(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		// We consider a playlist to be loading while it is being loaded from file
		// or while it is being expanded in memory.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	
	
	static boolean isSaving(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		// We consider a playlist to be saving while it is being saved to file
		// or while it is being expanded in memory.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast sends through this manager, and onCreate runs before any onHandleIntent
		// call.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	
	
	@Override
	public void onDestroy()
	{
		// The loader is cancelled only when the status is not SAVING, so an ongoing save can
		// finish, while a pending or running expander is always cancelled.
		if ((status != PlaylistStatus.SAVING)
		&&
			(loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, so a cancel takes effect even
		// while the worker is still busy with an earlier intent. The cancel intent is still passed
		// to super and reaches the empty ACTION_CANCEL branch later.
		String action = (intent != null) ? intent.getAction() : null;
		
		if ((intent != null) && Radio249339_PlaylistManager.ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}

			// Stopping the service leads to onDestroy, which cancels any loader or expander still
			// pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String  filename;
		int     filesArrayResId;
		int     titlesArrayResId;
		int     descsArrayResId;
		int     typesArrayResId;
		long    maxAgeInMsecs;
		String[] 		filesArray;
		String[] 		titlesArray;
		String[] 		descsArray;
		String[] 		typesArray;
		String   		action;
		Resources 		res;
		Playlist 		currPlaylist;
		Playlist 		nextPlaylist;
		String 			playlistId;
		boolean 		saveFlag;
		
		if (intent == null) return;
		
		action = intent.getAction();
		
		if (Radio249339_PlaylistManager.ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			
			filename = intent.getStringExtra(Radio249339_PlaylistManager.EXTRA_FILENAME);
			// If the extra is missing, the limit defaults to one day; an explicit 0 turns the
			// staleness check off.
			maxAgeInMsecs = 
				intent.getLongExtra(Radio249339_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
								Radio249339_PlaylistManager.MSECS_IN_DAY);
			
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
	        	nextPlaylist = loadPlaylist(filename, maxAgeInMsecs);
	        	
	        	// A cancellation overrides whatever status loadPlaylist set, and the error
	        	// broadcast then carries CANCELLED_LOADING.
	        	if ((cancelled) || ((loader != null)   && (loader.isCancelled())) 
	        				|| ((this.expander != null) && (this.expander.isCancelled())))
	        	{
	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
	        		broadcastError(filename, null);
	        		return;
	        	}
	
	        	// The status extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
	        	if (nextPlaylist == null)
	        	{
			    	Intent resultIntent = new Intent();
			    	resultIntent.setAction(
			    			Radio249339_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
			    	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	resultIntent.putExtra(Radio249339_PlaylistManager.EXTRA_STATUS, status.name());
			    	resultIntent.putExtra(Radio249339_PlaylistManager.EXTRA_FILENAME, filename);
			    	broadcastManager.sendBroadcast(resultIntent);
	        	}
	        	else if (nextPlaylist != null)
	        	{
			    	Intent resultIntent = new Intent();
			    	resultIntent.setAction(
			    			Radio249339_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			    	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    	
					// The current playlist is replaced only on a successful load, so after a
					// failure the previous playlist stays current.
					currentPlaylist = nextPlaylist; 
					
			    	resultIntent.putExtra(Radio249339_PlaylistManager.EXTRA_FILENAME, filename);
			    	resultIntent.putExtra(Radio249339_PlaylistManager.EXTRA_PLAYLIST_ID, 
			    						  nextPlaylist.id);
			    	broadcastManager.sendBroadcast(resultIntent);
	        	}
			}
		}
    	else if (Radio249339_PlaylistManager.ACTION_EXPAND.equals(action))
    	{
    		setStatus(PlaylistStatus.EXPANDING);
    		
    		currPlaylist = getCurrentPlaylist();
    		
    		if (currPlaylist != null)
    		{
	    		// The id is captured now so later error broadcasts can name the playlist that
	    		// failed to expand.
	    		playlistId = currPlaylist.id;
    			filesArray  = null;
    			titlesArray = null;
    			descsArray  = null;
    			typesArray  = null;
    			nextPlaylist = null;
    			// Each id defaults to 0, which is not a valid resource id, so
    			// Resources.getStringArray throws Resources.NotFoundException and the intent fails
    			// unless all four ids are supplied.
    			filesArrayResId = intent.getIntExtra(Radio249339_PlaylistManager.EXTRA_FILES_RES_ID, 0);
    			titlesArrayResId = intent.getIntExtra(Radio249339_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
    			descsArrayResId = intent.getIntExtra(Radio249339_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
    			typesArrayResId = intent.getIntExtra(Radio249339_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

    			filename = intent.getStringExtra(Radio249339_PlaylistManager.EXTRA_FILENAME);
    			
    			saveFlag = false;
    			// A null filename passes this test, and savePlaylist then ends in ERROR_SAVING.
    			if ((!("".equals(filename)))
				&&  (intent.getBooleanExtra(Radio249339_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
				   															false)))
				{
    				saveFlag = true;
				}
    			
    			// Cancellation is checked here once before any resource is read, and checked again
    			// after expansion.
    			if (cancelled)
    			{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, currPlaylist.id);
            		return;
    			}
    			else if (currPlaylist != null)
    			{
    				res = getResources();
    			
    				if (res != null)
    				{
    					// The expander is stored in the field before expanding so that a cancel
    					// intent or onDestroy can stop it partway through. It copies its metadata
    					// from the current playlist.
    					expander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.name);
	    			
		    			if (expander != null)
		    			{
		    				filesArray = res.getStringArray(filesArrayResId);
		    				titlesArray = res.getStringArray(titlesArrayResId);
		    				descsArray = res.getStringArray(descsArrayResId);
		    				typesArray = res.getStringArray(typesArrayResId);
	
		    				expander.author		= currPlaylist.author;
		    				expander.genre		= currPlaylist.genre;
		    				expander.category	= currPlaylist.category;
		    				expander.version	= currPlaylist.version;
		    	
				    		nextPlaylist = expander.expand(filesArray, titlesArray, 
				    								   descsArray, typesArray).build();
				    	}
    				}
    			}
				
				// A cancelled expansion is reported as cancelled even if a playlist was built.
				if ((expander != null) && expander.isCancelled())
				{
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
        			return;
				}

				if (nextPlaylist != null)
				{
            		setStatus(PlaylistStatus.EXPANDED);
            		// AudioService receives the playlist as it was before expansion, and it is
            		// notified before currentPlaylist is replaced.
            		AudioService.onPlaylistExpanded(currPlaylist);
					currentPlaylist = nextPlaylist;
					
					if (nextPlaylist != null)
					{
				    	Intent resultIntent = new Intent();
				    	resultIntent.setAction(
				    			Radio249339_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
				    	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		    resultIntent.putExtra(Radio249339_PlaylistManager.EXTRA_PLAYLIST_ID, 
		    				  nextPlaylist.id);
		    	    	broadcastManager.sendBroadcast(resultIntent);
					}
		    	    
		    	    // Saving happens after the expanded broadcast, and savePlaylist moves the
		    	    // saved status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
		    	    if (saveFlag)
		    	    {
		    	    	savePlaylist(nextPlaylist, filename);
		    	    }
				}
				else
				{
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
				}
			}
    		else
    		{
        		// With no current playlist, the error broadcast carries neither a filename nor a
        		// playlist id.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
    		}
    	}
    	else if (Radio249339_PlaylistManager.ACTION_SAVE.equals(action))
    	{
    		// If there is no current playlist, savePlaylist replaces this SAVING status with
    		// ERROR_SAVING and broadcasts an error.
    		setStatus(PlaylistStatus.SAVING);
    		
    		savePlaylist(getCurrentPlaylist(),
    					 intent.getStringExtra(Radio249339_PlaylistManager.EXTRA_FILENAME));
    	}
    	else if (Radio249339_PlaylistManager.ACTION_CANCEL.equals(action))
    	{
    		
    	}
	}

}; // end of class Radio249339_PlaylistManager
