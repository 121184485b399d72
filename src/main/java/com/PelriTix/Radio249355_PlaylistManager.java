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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Radio249355_PlaylistManager extends IntentService {

    // Action prefix for all actions and broadcasted intents
    static private final String PREFIX = "com.PelriTix.Radio249355.PlaylistManager.";
    // Prefix for all extras
    static private final String EXTRA_PREFIX = "com.PelriTix.PlaylistManager.";
    // Name of the shared preferences holding the status
    static private final String PREFERENCES_NAME = "com.PelriTix.Radio249355.PlaylistManager";
    /**
     * Action to load a playlist
     */
    static private final String ACTION_LOAD = PREFIX + "action.LOAD";
    /**
     * Action to expand a playlist
     */
    static private final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    /**
     * Action to save a playlist
     */
    static private final String ACTION_SAVE = PREFIX + "action.SAVE";
    /**
     * Action to cancel loading or expanding a playlist, handled in onStartCommand().
     */
    static private final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    /**
     * Extra specifying the name of the file to be used in the playlist operations
     */
    static final String EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Extra specifying the time, in milliseconds since the current playlist 
     * file was last modified, before it is considered "stale"
     */
    static final String EXTRA_PARAM_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Extra specifying the id of the playlist
     */
    static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Extra specifying the status of the playlist
     */
    static final String EXTRA_PARAM_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Extra specifying the resource ID of the array of strings  
     * containing the files of the media tracks to be used in a playlist expansion operation
     */
    static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    /**
     * Extra specifying the resource ID of the array of strings  
     * containing the titles of the media tracks to be used in a playlist expansion operations
     */
    static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    /**
     * Extra specifying the resource ID of the array of strings  
     * containing the descriptions of the media tracks to be used in a playlist expansion operations
     */
    static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * Extra specifying the resource ID of the array of strings  
     * containing the track types of the media tracks to be used in a playlist expansion operations
     */
    static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Extra specifying whether we want to save the playlist immediately after expanding it
     */
    static final String EXTRA_PARAM_SAVE_AT_EXPAND = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Broadcast action to indicate the current instance has finished loading a playlist
     */
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Broadcast action to indicate a load playlist operation ended without a playlist
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Broadcast action to indicate the current instance has finished saving a playlist
     */
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Broadcast action to indicate the current instance has finished expanding a playlist
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Broadcast action to indicate a load, expand or save operation has failed or was cancelled
     */
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Default maximum age for the playlist file in milliseconds
     */
    static private final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
    /**
     * Set in onCreate and used for every result broadcast; these broadcasts stay inside this app's
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * expander, loader and cancelled are volatile because onStartCommand and onDestroy run on the
     * main thread and change them while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    /**
     * Save the playlist from the most recent load or expansion
     */
    private static Playlist currentPlaylist;
    /**
     * The current status of a PlaylistManager service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The name is given to the worker thread on which onHandleIntent runs each queued request, one
     * at a time.
     */
    public Radio249355_PlaylistManager() {
        super("Radio249355_PlaylistManager");
    }
    /**
     * Creates an Intent to load a playlist from the given file, with no age limit.
     *
     * @param context     the Context of the caller
     * @param strFilename the name of the playlist file to load
     * @return an initialized intent, ready to pass to startService. 
     */
    static Intent createLoadIntent(Context context, String strFilename) {
        // Explicit component intent, so it always reaches this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio249355_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, strFilename);
        // 0 turns the age check off; a missing extra would instead give DEFAULT_MAX_AGE
        // (24*60*60*1000 = 86,400,000 ms, one day).
        intent.putExtra(EXTRA_PARAM_MAX_AGE, 0L);
        return intent;
    }
    /**
     * Loads a Playlist from a file. Returns the Playlist that was loaded if successful, 
     * null otherwise. It returns null if the loader was cancelled or failed while
     * loading the playlist. Upon loading a playlist, it also hands the playlist to AudioService.
     * <p/>
     * Modifies:
     * <ul><li><code>status</code> - updated to reflect the loading of the playlist</li>
     * <li><code>loader</code> - created to make it possible to cancel the loading of the playlist</li></ul>
     *
     * @param strFilename the playlist file to use for the load operation
     * @param maxAge      how long to wait until we consider the timestamp in the playlist 
     *                    file stale; 0 or less means no limit
     * @return A Playlist object which contains all the tracks listed in the input
     * file, or null if either the file is too old, could not be read,
     * or the loader was cancelled or failed.
     */
    private Playlist loadPlaylist(String strFilename, long maxAge) {
        try {
            // Assigned before load() starts so onStartCommand and onDestroy can mark it CANCELLED
            // while it runs.
            loader = new PlaylistLoader();
            if (loader == null) return null;
            // Taken before loading, so the time the load takes is not counted in the file's age.
            long dateOfStart = System.currentTimeMillis();
            loader.load(this, strFilename);
            // Failed loads are marked ERROR_LOADING; cancelled loads return without touching status,
            // and onHandleIntent then marks them CANCELLED_LOADING.
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed()) return null;
            // A negative age means the file claims a time after the start. With a limit set, that
            // counts as stale too. Example: maxAge 86,400,000, lastModified 90,000,000 ms before
            // start, so age 90,000,000 > maxAge gives STALE.
            long age = dateOfStart - loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist here; currentPlaylist is set later by onHandleIntent,
            // after the cancel check.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }
    /**
     * Returns the status stored by the PlaylistManager service, or
     * PlaylistStatus.UNKNOWN if none was stored.
     *
     * @param context - the ContextWrapper whose SharedPreferences the STATUS key you want to read
     * @return the status of the current PlaylistManager service
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted status, so callers outside the service, or a later instance, see the
        // last state.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != preferences && preferences.contains("STATUS")) {
            // setStatus stores name(), so valueOf maps it back; text that is not a constant name
            // makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Every action and broadcast action of this class starts with this prefix.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }
    /**
     * Static, so the playlist is shared by all instances and lasts as long as the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Handles saving the input playlist to the specified filename.
     *
     * @param strFilename - the name of the file to save the playlist for this instance
     * @param playlist    - the playlist to save to filename. If null, an error
     *                    is broadcast
     */
    private void savePlaylist(Playlist playlist, String strFilename) {

        // Null or empty input is reported as ERROR_SAVING; a null filename is left out of the
        // error broadcast.
        if (null == playlist || null == strFilename || "".equals(strFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(strFilename, null);
            return;
        }
        // SAVING also tells onDestroy not to cancel the loader during a save.
        setStatus(PlaylistStatus.SAVING);
        // Replaces any loader left from an earlier load in this instance.
        loader = new PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, strFilename);
            setStatus(PlaylistStatus.SAVED);
            //
            // Notify the caller that the playlist has been saved, with the name
            // of the file it was saved to.
            Intent theIntent = new Intent();
            theIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            theIntent.addCategory(Intent.CATEGORY_DEFAULT);
            theIntent.putExtra(EXTRA_PARAM_FILENAME, strFilename);
            broadcastManager.sendBroadcast(theIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(strFilename, null);
        }
    }
    /**
     * Stores the new status in this instance and in the shared preferences.
     *
     * @param newStatus - the status to store
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously on the calling thread, so the status is stored
                // before the broadcast that follows it.
                editor.commit();
            }
        }
    }
    /**
     * Broadcasts the current status to indicate an error or a cancellation
     * while carrying out a load, save or expand playlist request.
     *
     * @param strFilename   - the name of the file of the failed operation, or null
     * @param strPlaylistId - the ID of the playlist we are trying to expand, or null
     */
    private void broadcastError(String strFilename, String strPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status field as it stands, so every caller runs setStatus before this.
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());
        // Extras are added only when non-null, so receivers see them absent rather than null.
        if (null != strFilename) {
            intent.putExtra(EXTRA_PARAM_FILENAME, strFilename);
        }
        if (null != strPlaylistId) {
            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, strPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Returns the playlist from the most recent load or expansion.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING ? true : false);
    }
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ? true : false);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ? true : false);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        //
        // If we are destroyed during a load or expansion operation, then stop the
        // operation ASAP, so as not to expend computational resources that will
        // be discarded anyway.
        //
        if (false == (status == PlaylistStatus.SAVING) && null != loader) {
            // Only a pending or running load is marked cancelled; a finished loader keeps its
            // state.
            if (loader.isPending() || loader.isRunning()) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (null != expander) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    /**
     * Performs the load, expand, or save request specified by the input param.
     * <p/>
     * Broadcasts an Intent with an Action of BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
     * BROADCAST_PLAYLIST_SAVED or BROADCAST_PLAYLIST_EXPANDED when the requested operation 
     * is complete, or with an Action of BROADCAST_ERROR when the operation has failed
     * or was cancelled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so isLoading reports true as soon as the request
                // starts.
                setStatus(PlaylistStatus.LOADING);
                final String strInputFile = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_PARAM_MAX_AGE, DEFAULT_MAX_AGE);
                //
                // If we were asked to load from a null filename, then let the original caller
                // know of the error.
                //
                if (null == strInputFile || "".equals(strInputFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(strInputFile, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(strInputFile, maxAgeInMillisecs);
                //
                // What we do next depends on whether we were cancelled. Signal the
                // load was cancelled even if the cancellation came in after the load had completed.
                //
                if (this.cancelled || (null != loader && loader.isCancelled()) ||
                        (null != expander && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(strInputFile, null);
                    return;
                }
                if (null != newPlaylist) {
                    if (null != newPlaylist) {
                        Intent theIntent = new Intent();
                        theIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        theIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getCurrentPlaylist get the
                        // new playlist.
                        currentPlaylist = newPlaylist;
                        theIntent.putExtra(EXTRA_PARAM_FILENAME, strInputFile);
                        theIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(theIntent);
                    }
                } else {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
                    intent2.putExtra(EXTRA_PARAM_STATUS, status.name());
                    intent2.putExtra(EXTRA_PARAM_FILENAME, strInputFile);
                    broadcastManager.sendBroadcast(intent2);
                }
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist newPlaylist = null;
                //
                //  Fetch the parameters we need to add the tracks specified in these
                //  params to the current playlist.
                //
                if (null != currentPlaylist) {
                    // Kept before currentPlaylist is replaced, so errors carry the id of the
                    // playlist being expanded.
                    final String strPlaylistId = currentPlaylist.id;
                    // All four array ids are required; a missing extra reads as 0, and
                    // getStringArray(0) throws Resources.NotFoundException, which is not caught
                    // here.
                    final int idOfTracksArray = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    final int idOfTitlesArray = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    final int idOfDescriptionsArray = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int idOfTrackTypesArray = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    final String strFileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // An empty filename turns saving off. A null one still follows the extra, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean bSaveAfterExpanding = (("".equals(strFileName)) ? false :
                            intent.getBooleanExtra(EXTRA_PARAM_SAVE_AT_EXPAND, false));
                    //
                    // What we do next depends on whether we were cancelled. 
                    // If we were asked to cancel, then we do not expand at all.
                    //
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (null != currentPlaylist) {
                        Resources res = getResources();
                        if (null != res) {
                            // The expander takes id and name here and the other fields below from
                            // the current playlist.
                            expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (null != expander) {
                                final String[] tracksArray = res.getStringArray(idOfTracksArray);
                                final String[] titlesArray = res.getStringArray(idOfTitlesArray);
                                final String[] descriptionsArray = res.getStringArray(idOfDescriptionsArray);
                                final String[] trackTypesArray = res.getStringArray(idOfTrackTypesArray);
                                expander.directory = currentPlaylist.directory;
                                expander.category = currentPlaylist.category;
                                expander.description = currentPlaylist.description;
                                expander.source = currentPlaylist.source;
                                // The four arrays go to addTracks in this order: files, titles,
                                // descriptions, track types.
                                newPlaylist = expander.expand(tracksArray, titlesArray, descriptionsArray,
                                        trackTypesArray).build();
                            }
                        }
                    }
                    //
                    // Errors carry the id of the playlist we were asked to expand, so that
                    // the caller can tell which playlist they refer to.
                    //
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, strPlaylistId);
                        return;
                    }
                    if (null != newPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (newPlaylist != null) {
                            Intent intent2 = new Intent();
                            intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent2.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            intent2.putExtra(EXTRA_PARAM_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(intent2);
                        }
                        // Runs after the expanded broadcast; SAVED or ERROR_SAVING then replaces
                        // EXPANDED as the stored status.
                        if (bSaveAfterExpanding) {
                            savePlaylist(newPlaylist, strFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, strPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // currentPlaylist may be null here; savePlaylist then broadcasts an error.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
                return;
            }
            if (ACTION_CANCEL.equals(action)) {
                // Cancellation is done in onStartCommand; the cancel intent is still queued and
                // simply ends here.
                return;
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //
        // If the intent is a cancel intent, then set field 'cancelled' to true.
        //
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread, so it takes effect while the worker is busy with an
                // earlier request.
                cancelled = true;
                //
                // Stop the loader or expander that is currently running.
                //
                if (null != loader) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                // stopSelf() leads to onDestroy, which also cancels any pending or running loader
                // and expander.
                stopSelf();
            }
        }
        // super queues the intent, cancel included, for onHandleIntent and returns the redelivery
        // mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
