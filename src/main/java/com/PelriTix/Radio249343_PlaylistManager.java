/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time. Each outcome is reported through local broadcasts, and a PlaylistStatus is stored in
 * private shared preferences so other components can query progress through the static helpers. A
 * loaded or expanded playlist is kept in a static field; EXPAND and SAVE read that field, so a
 * load (or setCurrentPlaylist) must come first. Cancel requests are handled in onStartCommand on
 * the main thread: they set a volatile flag and mark the active loader or expander as cancelled.
 * The worker checks those marks after a load or expansion returns.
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

import com.PelriTix.Playlist.PlaylistExpander;
import com.PelriTix.Playlist.PlaylistLoader;
import com.PelriTix.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio249343_PlaylistManager extends IntentService {
 /*
  *  The following intent actions are handled by this service:
  * 
  *  LOAD (with extras):
  *    FILENAME (required): filename of the file to load.
  *    MAX_AGE_MILLISECS (optional): If the file was saved before, this indicates the maximum age of the file - in milliseconds.
  *    If this extra is not set, the maximum age is one day. A value of 0 or less means the age of the file does not matter.
  *    
  *  EXPAND (with extras):
  *    FILES_RES_ID
  *    TITLES_RES_ID
  *    DESCRIPTIONS_RES_ID
  *    TRACK_TYPES_RES_ID
  *    SAVE_AFTER_EXPANDING (optional; default false)
  *    FILENAME (required if SAVE_AFTER_EXPANDING is true): filename to save the expanded playlist to.
  *    
  *  SAVE (with extras):
  *    FILENAME (required): filename to save the current playlist to.
  *    
  *  CANCEL (no extras):
  *    cancel load/save/expand operation that's in progress.
  */
  
  // Action strings
  
  public static String getActionPrefix() {
    // Exposes ACTION_PREFIX so callers outside the package can match every action and broadcast
    // string of this service by its prefix.
    return ACTION_PREFIX;
  }

  /**
   * Leading part shared by every ACTION_ and BROADCAST_ string below; the EXTRA_ keys use a
   * shorter namespace without "Radio249343" and do not start with it.
   */
  private static final String ACTION_PREFIX = "com.PelriTix.Radio249343.PlaylistManager.";
  static final String ACTION_LOAD = "com.PelriTix.Radio249343.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND = "com.PelriTix.Radio249343.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE = "com.PelriTix.Radio249343.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL = "com.PelriTix.Radio249343.PlaylistManager.action.CANCEL";
  
  static final String EXTRA_FILENAME = "com.PelriTix.PlaylistManager.extra.FILENAME";
  static final String EXTRA_STATUS = "com.PelriTix.PlaylistManager.extra.STATUS";
  static final String EXTRA_MAX_AGE = "com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_PLAYLIST_ID = "com.PelriTix.PlaylistManager.extra.PLAYLIST_ID";
  
  private static final String EXTRA_FILES_RES_ID = "com.PelriTix.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.PelriTix.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  static final String BROADCAST_PLAYLIST_LOADED = "com.PelriTix.Radio249343.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_PLAYLIST_EXPANDED = "com.PelriTix.Radio249343.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_PLAYLIST_SAVED = "com.PelriTix.Radio249343.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.PelriTix.Radio249343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_ERROR = "com.PelriTix.Radio249343.PlaylistManager.broadcast.ERROR";
  
  /**
   * STATUS_PREFS names the private preferences file; STATUS is the key holding a PlaylistStatus
   * constant name, written by setStatus and read by getStatus.
   */
  private static final String STATUS_PREFS = "com.PelriTix.Radio249343.PlaylistManager";
  private static final String STATUS = "STATUS";

  /**
   * Static, so it survives this service instance being destroyed once its queue empties; it is the
   * input for EXPAND and SAVE.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because onStartCommand and onDestroy touch these on the main thread while
   * onHandleIntent uses them on the worker thread.
   */
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  /**
   * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
   * its name as EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  
  public Radio249343_PlaylistManager() {
    super("Radio249343_PlaylistManager");
  }

  
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio249343_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 accepts the saved file at any age, instead of the one-day default used when
    // the extra is absent.
    intent.putExtra(EXTRA_MAX_AGE, 0L);
    return intent;
  }
  
  
  /**
   * Returns a playlist only in the FRESH case; every other path returns null and leaves the reason
   * in status. Example: with maxAge 86,400,000 (one day) and a timestamp two days old, age is
   * 172,800,000, so the status is STALE and the result is null.
   */
  private Playlist loadPlaylist(String filename, long maxAge) {
    // Return value is the loaded Playlist object
    Playlist playlist = null;

    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before load() runs, so the time spent loading does not count toward the file's
        // age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled load sets no status here, so it stays LOADING; onHandleIntent then reports
        // the cancellation.
        if ( (!loader.isCancelled() ) && (!loader.hasFailed()) ) {
          long age = now - loader.timestamp;
          // A negative age (timestamp later than now) is rejected as STALE unless maxAge is 0 or
          // less.
          if ( (maxAge <= 0L) || ((age >= 0L) && (age <= maxAge)) ) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told about the playlist before onHandleIntent stores it as current
            // and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
          else { // age is outside the allowed range
            setStatus(PlaylistStatus.STALE);
          }
        } // else: cancelled or failed, nothing loaded
        else if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      } 
      catch (FileNotFoundException e) {
        // This catch must precede the IOException one, since FileNotFoundException is a subclass
        // and the reverse order would not compile.
        setStatus(PlaylistStatus.NOT_FOUND);
      } 
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  
  
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Reads the persisted value, so callers need only a Context and no service instance; it stays
    // UNKNOWN until setStatus has run once.
    SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
    if ( (prefs != null) && (prefs.contains(STATUS)) )
      status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    return status;
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = Radio249343_PlaylistManager.getStatus(context);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  
  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus playlistStatus = Radio249343_PlaylistManager.getStatus(context);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }
  
  
  /**
   * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
   * broadcast; an IOException during save ends the same way.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ( (playlist != null) && (filename != null) && (!"".equals(filename)) ) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so onDestroy sees this saving loader; the SAVING status keeps
      // onDestroy from cancelling it.
      loader = new PlaylistLoader(playlist);
      if (loader == null)
        return;
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
        return;
      } 
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  
  private void setStatus(PlaylistStatus newStatus) {
    // The field is set first so a broadcast sent right after carries the new status.
    status = newStatus;
    // Save the new status in shared preferences
    SharedPreferences prefs = getSharedPreferences(STATUS_PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(STATUS, newStatus.name());
        // commit() writes synchronously on the worker thread, so the value is stored before the
        // broadcast that follows and a receiver calling getStatus reads it.
        prefsEditor.commit();
      }
    }
  }
  
  
  private void broadcastError(String filename, String playlistId) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Receivers tell failure kinds apart (not found, error, cancelled) by this status name;
      // filename and playlist id are added only when known.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcastManager.sendBroadcast(broadcastIntent);
  }
  
  
  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any intent is delivered, so this is set whenever onHandleIntent or
    // savePlaylist sends a broadcast.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  
  @Override
  public void onDestroy() {
    // A pending or running loader is cancelled unless a save is in progress, so a save is not cut
    // off midway.
    if ( (status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning())) )
      loader.state = LoadState.CANCELLED;
    if ( (expander != null) && ( (expander.isPending()) || (expander.isRunning()) ) )
      expander.cancel();
    super.onDestroy();
  }

  
  @Override
  protected void onHandleIntent(Intent intent) {
    Intent broadcastIntent;
    Playlist playlist;
    String[] asFiles;
    String[] asTitles;
    String[] asDescriptions;
    String[] asTrackTypes;

    if (intent != null) {
      String action = intent.getAction();
      
      // Playlist loading
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the filename check, so isLoadingOrExpanding is true for the
        // whole request.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS); // One day by default
        
        if ( (filename != null) && (!"".equals(filename))) {
          playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked before the result, so a cancelled request is reported as
          // CANCELLED_LOADING rather than as loaded.
          if ( (cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())) ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            if (playlist != null) {
              broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(playlist);
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else { // Not loaded; the status extra tells why (not found, too stale or error).
            broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the reason left by loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      
      // Playlist expansion
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist current = getCurrentPlaylist();
        if (current != null) {
          // The id is captured before the current playlist may be replaced, so error broadcasts
          // name the playlist that was expanded.
          String playlistId = current.id;
          // Missing resource ids default to 0, and each id is passed unchanged to getStringArray
          // below.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // A null filename passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          saveAfterExpanding = (!"".equals(filename)) && (saveAfterExpanding);
          
          // This catches a cancel that arrived before expansion started, so no resources are read
          // and no expander is built.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            playlist = null;
          }
          else {
            if (current != null) {
              Resources resources = getResources();
              if (resources != null) {
                expander = new PlaylistExpander(current.id, current.name);
                if (expander != null) {
                  asFiles = resources.getStringArray(filesResId);
                  asTitles = resources.getStringArray(titlesResId);
                  asDescriptions = resources.getStringArray(descriptionsResId);
                  asTrackTypes = resources.getStringArray(trackTypesResId);
                  // The current playlist's index, shuffle, position and repeat settings are set on
                  // the expander before expand() and build() run.
                  expander.currentIndex = current.currentIndex;
                  expander.shuffleMode = current.shuffleMode;
                  expander.currentPosition = current.currentPosition;
                  expander.repeatMode = current.repeatMode;
                  playlist = expander.expand(asFiles, asTitles, asDescriptions, asTrackTypes).build();
                }
                else
                  playlist = null;
              }
              else
                playlist = null;
            }
            else
              playlist = null;
          }
          
          if (status == PlaylistStatus.CANCELLED_EXPANDING) {
            // Already reported before expansion started.
          }
          else if ( (expander != null) && (expander.isCancelled()) ) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else {
            if (playlist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // Receives the playlist as it was before the swap below.
              AudioService.onPlaylistExpanded(current);
              if (playlist != null) {
                broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The expanded playlist becomes current before the broadcast, and it is also the
                // one saved when saveAfterExpanding is set.
                setCurrentPlaylist(playlist);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
              if (saveAfterExpanding)  // I.e. filename is not empty and saveAfterExpanding is true
                savePlaylist(playlist, filename);
            }
            else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      
      // Playlist saving
      else if (ACTION_SAVE.equals(action)) {
        // SAVING is set here and again inside savePlaylist; if no playlist is current,
        // savePlaylist reports ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(getCurrentPlaylist(), filename);
      }
      
      // Cancellation
      else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand.
      }
    }
  }
  


  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread, so a cancel takes effect while the worker is still inside a load or
    // expansion. stopSelf() leads to onDestroy, which repeats its own cancel checks.
    if (intent != null) {
      String action = intent.getAction();
      // Cancellation
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null)
          loader.state = LoadState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    // The superclass queues the intent for onHandleIntent on the worker thread, including CANCEL
    // intents.
    return super.onStartCommand(intent, flags, startId);
  }
  
}
