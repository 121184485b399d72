/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, recording
 * progress as a PlaylistStatus both in a field and in private shared preferences so static helpers
 * can report it from anywhere with a context. A LOAD goes through loadPlaylist, which reads the
 * file with a PlaylistLoader, checks its age and ends in a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
 * local broadcast. EXPAND takes the static current playlist, expands it from string-array
 * resources and may chain into savePlaylist, while SAVE writes the current playlist. CANCEL is
 * caught in onStartCommand, which flags the running loader or expander and stops the service.
 * EXPAND and SAVE work on the static currentPlaylist, so a successful LOAD or a setCurrentPlaylist
 * call must come first.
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
 * Intents are handled one at a time on a single worker thread, while onStartCommand and onDestroy
 * run on the main thread; the volatile fields are the ones both sides read and write.
 */
public class Radio249354_PlaylistManager extends IntentService {

    // current status; it is also persisted in the shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // the most recently loaded or expanded playlist
    private static Playlist currentPlaylist;

    /**
     * Replaced by every load and every save, so a cancel only reaches the operation started most
     * recently.
     */
    private volatile Playlist.PlaylistLoader storage;         // object to load/save the playlist
    private volatile Playlist.PlaylistExpander expander;      // to expand the playlist
    private volatile boolean cancelled;              // True if the user has cancelled the load or expand operations

    /**
     * Obtained in onCreate; every broadcast in this class goes through it, so nothing may be sent
     * before onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;              // broadcaster

    public Radio249354_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Radio249354_PlaylistManager.class.getSimpleName());
    }

    // Convenience method
    static Intent createLoadIntent(final Context context, final String filename) {
        // An explicit intent to this service. A max age of 0 turns off the staleness check in
        // loadPlaylist, which requires maxAge > 0, so the file is accepted however old it is.
        final Intent intent = new Intent("com.PelriTix.Radio249354.PlaylistManager.action.LOAD", null, context, Radio249354_PlaylistManager.class);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // load a playlist file from internal storage
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();           // set storage early so that it can be cancelled during load
        if (storage != null) {
            try {
                // Only reload the file, if it is more than 'maxAge' milliseconds old.
                final long now = System.currentTimeMillis();
                // The time is taken before the load, so a slow read does not add to the measured
                // age.
                storage.load(this, filename);
                // If the load was cancelled, nothing is returned and the status is left as the
                // caller set it (LOADING). A failed load sets ERROR_LOADING.
                if ((!storage.isCancelled()) && (!storage.hasFailed())) {
                    // Example: now = 10,000 and timestamp = 4,000 give age 6,000; with maxAge
                    // 5,000 the result is STALE and null is returned. A negative age, meaning a
                    // timestamp in the future, is also STALE.
                    final long age = now - storage.timestamp;
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        // the playlist is more than 'maxAge' old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // the playlist has been loaded from file
                        playlist = storage.getPlaylist(this);
                        // FRESH is stored before AudioService is told, so a status query made from
                        // that callback already sees the load as finished.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if ((!storage.isCancelled()) && storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                // the playlist file does not exist
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                // FileNotFoundException is a subclass of IOException and is caught by the clause
                // above; this clause gets every other read error.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Only the FRESH branch assigns the playlist; a cancelled, stale, missing or failed load
        // returns null.
        return playlist;
    }

    /**
     * Reads the persisted status, so callers need no reference to the running service. Returns
     * UNKNOWN when no status has been stored yet; setStatus only ever writes enum names, which
     * valueOf maps back.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.PelriTix.Radio249354.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix() {
        // Every action and broadcast string used in this class begins with this prefix.
        return "com.PelriTix.Radio249354.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets callers supply the playlist that a later EXPAND or SAVE works on.
        Radio249354_PlaylistManager.currentPlaylist = playlist;
    }

    // save a playlist file to internal storage
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename ends in ERROR_SAVING; with a null filename
        // the error broadcast carries no FILENAME extra.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set here as well as by the SAVE action because the EXPAND path calls this method
        // directly. onDestroy reads SAVING to leave a write in progress alone.
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist to be written and becomes the object a CANCEL would mark.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, filename);
            // SAVED is stored only when save returns without throwing.
            setStatus(PlaylistStatus.SAVED);

            // Send a broadcast to inform whoever cares that the playlist has been saved
            Intent intent = new Intent();
            intent.setAction("com.PelriTix.Radio249354.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds the STATUS extra of broadcasts from this instance. commit() writes
     * synchronously, so the static getStatus sees the new value as soon as this method returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;        // for local use
        final SharedPreferences prefs = getSharedPreferences("com.PelriTix.Radio249354.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    private void broadcastError(final String filename, final String playlistId) {
        // The STATUS extra comes from the status field, so callers must call setStatus first;
        // every call in this class sets an ERROR or CANCELLED status just before.
        final Intent intent = new Intent();
        intent.setAction("com.PelriTix.Radio249354.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        // Holds the last successfully loaded playlist, or the expanded one after a successful
        // EXPAND.
        return Radio249354_PlaylistManager.currentPlaylist;
    }

    // True if Radio249354_PlaylistManager is busy expanding a playlist
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    // True if Radio249354_PlaylistManager is busy loading or expanding a playlist
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expand both
        // helpers report busy.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    // True if Radio249354_PlaylistManager is busy saving or expanding a playlist
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is not cancelled while the status is SAVING, so a write already under way can
        // finish; a pending or running expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if ((storage.isPending()) || (storage.isRunning())) {
                    // The loader is cancelled by setting its state directly, while the expander
                    // has a cancel method.
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if ((expander.isPending()) || (expander.isRunning())) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    // Handles the LOAD, EXPAND and SAVE actions
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.PelriTix.Radio249354.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so that isLoading reports busy for the whole load; a
                // cancelled load leaves it in place until CANCELLED_LOADING is set below.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
                // If the extra is absent the default max age is one day, 1000 × 60 × 60 × 24 =
                // 86,400,000 ms; createLoadIntent always sends 0 instead.
                final long maxAge = intent.getLongExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);      // Load a whole playlist from internal file storage
                // A cancel can show up as the service-wide flag, as the loader's own state, or on
                // an expander that is still referenced.
                if (cancelled
                    || ((storage != null) && (storage.isCancelled()))
                    || ((expander != null) && (expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Reached on STALE, NOT_FOUND or ERROR_LOADING. The status extra lets receivers
                // tell these apart.
                if (playlist == null) {
                    // Indicate to the UI that the load has failed (probably because the playlist file missing or too old)
                    final Intent bintent = new Intent();
                    // Receivers read the STATUS extra to tell STALE, NOT_FOUND and ERROR_LOADING
                    // apart.
                    bintent.setAction("com.PelriTix.Radio249354.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
                    bintent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bintent);
                    return;
                }

                // Send a local broadcast to inform whoever cares that the playlist has been loaded
                if (playlist != null) {
                    final Intent bintent = new Intent();
                    bintent.setAction("com.PelriTix.Radio249354.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    Radio249354_PlaylistManager.currentPlaylist = playlist;
                    bintent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
                    bintent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(bintent);
                }
                return;
            } else if ("com.PelriTix.Radio249354.PlaylistManager.action.EXPAND".equals(action)) {
                // Expand the current playlist and optionally save it
                setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist there is nothing to expand, and the error broadcast
                // carries neither a filename nor an id.
                final Playlist unexpandedPlaylist = Radio249354_PlaylistManager.currentPlaylist;
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept so the later cancel and error broadcasts can name the playlist.
                final String playlistID = unexpandedPlaylist.id;
                // All four ids are read below as string arrays, so the caller has to supply each
                // one.
                final int files = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titles = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptions = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypes = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
                // False when the filename is empty or the flag is absent. A null filename passes
                // the first test, for example null with the flag set gives true, and savePlaylist
                // then ends in ERROR_SAVING.
                final boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist = null;
                // Checked before building anything, so a CANCEL received earlier stops the expand
                // without touching resources.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Stored in the field so that a CANCEL handled in onStartCommand while
                        // expand runs can reach it.
                        expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (expander != null) {
                            final String[] filesArray = res.getStringArray(files);
                            final String[] titlesArray = res.getStringArray(titles);
                            final String[] descriptionsArray = res.getStringArray(descriptions);
                            final String[] trackTypesArray = res.getStringArray(trackTypes);
                            // The expander copies source, type and extras from the unexpanded
                            // playlist, and its path is set to the playlist id.
                            expander.source = unexpandedPlaylist.source;
                            expander.path = unexpandedPlaylist.id;
                            expander.type = unexpandedPlaylist.type;
                            expander.extras = unexpandedPlaylist.extras;
                            expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }
                // The cancel check comes before the result check, so a cancelled expand reports
                // CANCELLED_EXPANDING even when build returned a playlist.
                if ((expander != null) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistID);
                    return;
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the unexpanded playlist, and it is called before
                    // currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(unexpandedPlaylist);

                    // Send a local broadcast to inform whoever cares that the playlist has been expanded
                    if (expandedPlaylist != null) {
                        final Intent bintent = new Intent();
                        bintent.setAction("com.PelriTix.Radio249354.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers see the expanded playlist
                        // through getCurrentPlaylist.
                        Radio249354_PlaylistManager.currentPlaylist = expandedPlaylist;
                        bintent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(bintent);
                    }
                    if (saveAfterExpanding) {
                        // The status then moves from EXPANDED to SAVING and on to SAVED or
                        // ERROR_SAVING, so a PLAYLIST_SAVED or error broadcast follows
                        // PLAYLIST_EXPANDED.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Reached when expansion was not cancelled but produced no playlist, for
                    // example when getResources returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if ("com.PelriTix.Radio249354.PlaylistManager.action.SAVE".equals(action)) {
                // Store the playlist.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
                // With no current playlist, savePlaylist stores ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(Radio249354_PlaylistManager.currentPlaylist, filename);
            } else if ("com.PelriTix.Radio249354.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect while another intent is still being handled on the worker thread.
            if ("com.PelriTix.Radio249354.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;      // cancel the PlaylistLoader
                }
                if (expander != null) {
                    expander.cancel();                 // cancel the PlaylistExpander
                }
                // Stopping the service also runs onDestroy, which repeats the cancellation for
                // anything still pending or running.
                stopSelf();
            }
        }
        // The parent call queues every intent, CANCEL included, and a queued CANCEL does nothing
        // in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
