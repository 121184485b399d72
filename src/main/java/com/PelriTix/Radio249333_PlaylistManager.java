/*
 * An IntentService that loads, expands and saves one shared playlist on a background worker
 * thread, and reports each outcome by local broadcast. Callers start it with LOAD, EXPAND, SAVE or
 * CANCEL intents. onHandleIntent processes these one at a time, while CANCEL is caught earlier in
 * onStartCommand on the main thread so it can interrupt work in progress. The current playlist
 * lives in a static field that LOAD and EXPAND replace and SAVE writes out. Each step records a
 * PlaylistStatus in private shared preferences, so static helpers can query progress from any
 * context.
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

public class Radio249333_PlaylistManager extends IntentService {

    private static final String PREFIX = "com.PelriTix.Radio249333.PlaylistManager.";
    private static final String ACTION_LOAD = "com.PelriTix.Radio249333.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.PelriTix.Radio249333.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.PelriTix.Radio249333.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.PelriTix.Radio249333.PlaylistManager.action.CANCEL";
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.PelriTix.Radio249333.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.PelriTix.Radio249333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.PelriTix.Radio249333.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.PelriTix.Radio249333.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_ERROR = "com.PelriTix.Radio249333.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.PelriTix.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.PelriTix.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.PelriTix.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.PelriTix.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.PelriTix.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFS_FILENAME = "com.PelriTix.Radio249333.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000; used as the load max age when a LOAD intent carries no
     * max-age extra.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000L;

    /**
     * Static so that it outlives any one service instance and can be read through
     * getLoadedPlaylist; written on the worker thread after a successful load or expand, and
     * through setLoadedPlaylist, with no synchronization.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent on the main thread and read on the worker thread, hence volatile; it
     * is never reset, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Reassigned for every load and save; onStartCommand and onDestroy read it on the main thread
     * to mark it cancelled while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirror of the last status written to preferences; broadcastError and the not-loaded
     * broadcast report its name, and onDestroy checks it to leave a save in progress alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit, so a
     * readable file is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio249333_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns null when the file is missing, stale or unreadable, or when the loader reports
     * cancelled or failed. A cancel leaves the status unchanged, so the caller's LOADING
     * remains; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // Taken before loading, so the age excludes the time spent reading the file.
                long start = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    long age = (start - fileHandler.timestamp);
                    // Age is measured against the loader's timestamp. With a max age of 86,400,000
                    // and a timestamp 90,000,000 ms before start, age exceeds the limit and the
                    // status becomes STALE. A timestamp after start gives a negative age, which is
                    // also STALE. A max age of 0 or less skips the check.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileHandler.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the new playlist here, before onHandleIntent
                        // checks for cancellation and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (fileHandler.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled load reaches here with playlist still null and no status written.
                return playlist;
            } catch (FileNotFoundException fileNotFoundException) {
                // A missing file is reported as NOT_FOUND rather than as a generic load error.
                errorStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioex) {
                ioex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorStatus);
        }
        return null;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any component without a reference
     * to the service; returns UNKNOWN when nothing has been stored yet. The stored string must be
     * a PlaylistStatus constant name, since Enum.valueOf throws IllegalArgumentException for any
     * other value.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE act on, without going through LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A loader built around the playlist does the writing; onDestroy sees SAVING and does
            // not cancel it.
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
                // Never happens after a constructor call
                return;
            }
            try {
                fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast that the playlist has been saved, with its filename
                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }
        // If we get here, set status to PlaylistStatus.ERROR_SAVING
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries ERROR_SAVING, plus the filename when one was given.
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory field and the preferences copy together; commit writes synchronously,
     * so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_KEY_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reports the current status field, so callers set the failure status first; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status, so they reflect the last status written even when
     * the service is no longer running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * IntentService requires a no-argument constructor; the name given here labels its worker
     * thread.
     */
    public Radio249333_PlaylistManager() {
        super("Radio249333_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per instance; every broadcast in this class goes through it, so it must
        // exist before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel the file handler if it is busy
        // NOTE: Saving can't be cancelled
        if (status != PlaylistStatus.SAVING && fileHandler != null) {
            if (fileHandler.isPending() || fileHandler.isRunning()) {
                // Only a pending or running loader is marked; one that has already finished keeps
                // its state.
                fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Tell the expander to stop if it is busy
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle Intents in background thread
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order. A LOAD,
        // EXPAND and SAVE queued back to back therefore run strictly in sequence and see each
        // other's changes to the shared playlist.
        if (intent != null) {
            final String action = intent.getAction();
            String filename = null;
            String playlistId = null;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is validated, so status queries see the
                // request at once.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The value read is in milliseconds; without the extra it defaults to one day,
                // while createLoadIntent passes 0 for no limit.
                long maxAgeDays = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);
                // Cancel loading if playlist filename is missing
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Load playlist
                Playlist playlist = loadPlaylist(filename, maxAgeDays);
                // The result is dropped if a CANCEL arrived or either worker reports cancellation,
                // even when loadPlaylist returned a playlist; the outcome is then
                // CANCELLED_LOADING and an error broadcast.
                if (!cancelled && !(fileHandler != null && fileHandler.isCancelled()) && !(expander != null && expander.isCancelled())) {
                    // Send result broadcast
                    if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast that new playlist has been successfully loaded
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on this uncancelled success
                            // path.
                            loadedPlaylist = playlist;
                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    } else {
                        // Broadcast that new playlist has not been loaded (not found, stale, or error)
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is NOT_FOUND, STALE or ERROR_LOADING.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND works on the shared playlist, so a LOAD or setLoadedPlaylist must have
                // run first; otherwise ERROR_EXPANDING is broadcast without ids.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist srcPlaylist = Radio249333_PlaylistManager.loadedPlaylist;
                if (srcPlaylist != null) {
                    playlistId = srcPlaylist.id;
                } else {
                    // Nothing loaded to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each id must name a string-array resource; an absent extra yields 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // The save flag requires a non-empty filename, but a null filename still passes
                // this test, and savePlaylist then records ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;
                // Only a cancel that arrived before this point is caught here; one that arrives
                // during expansion is seen through expander.isCancelled below.
                if (cancelled) {
                    // Expansion was cancelled before it started
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylist.id);
                    return;
                } else if (srcPlaylist != null) {
                    // Get resources from app's resources
                    Resources res = getResources();
                    if (res != null) {
                        // Create an expander
                        expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Copy global options to expander
                            expander.currentIndex = srcPlaylist.currentIndex;
                            expander.shuffleMode = srcPlaylist.shuffleMode;
                            expander.repeatMode = srcPlaylist.repeatMode;
                            expander.currentPosition = srcPlaylist.currentPosition;
                            // Expand playlist
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // Send result broadcast if playlist was expanded
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, and the shared field switches
                        // to the expanded one just after.
                        AudioService.onPlaylistExpanded(srcPlaylist);
                        // Broadcast that existing playlist has been successfully expanded
                        if (expandedPlaylist != null) {
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(resultIntent);
                        }
                        // Save the expanded playlist if requested and a filename was given
                        if (saveAfterExpanding) {
                            // Saving runs in this same worker call, so the status moves from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and a saved
                            // broadcast follows the expanded one.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is currently shared; savePlaylist sets SAVING
                // again and handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
        // effect while the worker is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander still reported
                // busy.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
