/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a saved playlist and checks
 * its age, EXPAND builds a second-level playlist from four resource string arrays, and SAVE writes
 * the current playlist to a file. The static currentPlaylist carries state between actions: LOAD
 * sets it, EXPAND reads it and replaces it with the expanded result, and SAVE writes it. Every
 * status change goes through setStatus, which also stores it in SharedPreferences so the static
 * readStatus helpers can report progress from other components. Outcomes go out as local
 * broadcasts. CANCEL is handled in onStartCommand, which sets flags that the worker checks after
 * loading or expanding.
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

public class Radio249332_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast put
     * its name in the STATUS extra. It is volatile because onDestroy reads it on the main thread
     * while onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save; onStartCommand and onDestroy set its state to CANCELLED from
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent and never cleared for the life of this instance, so every later LOAD
     * or EXPAND handled by the same instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives one service instance and is shared with callers through
     * setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
     * gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent i = new Intent("com.PelriTix.Radio249332.PlaylistManager.action.LOAD", null, context, Radio249332_PlaylistManager.class);
        i.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return i;
    }

    /**
     * Returns the loaded playlist, or null after storing NOT_FOUND, ERROR_LOADING or STALE; a
     * cancelled load returns null with no new status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage==null) return null;
        PlaylistStatus calc_status = null;
        try {
            // Taken before load so the time spent reading the file does not count toward its age.
            long now = System.currentTimeMillis();
            storage.load(this, filename);
            // A cancelled load returns without setting a status; the caller reports it.
            if (storage.isCancelled() || storage.hasFailed()){
                if (!storage.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example: timestamp 5000 ms before now with maxAgeMillis 3000 gives fileAge 5000 >
            // 3000, so STALE. A timestamp later than now gives a negative age, which is also
            // STALE.
            long fileAge = now - storage.timestamp;
            // a max age of zero or less accepts a file of any age
            if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)){
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before onHandleIntent stores it in
            // currentPlaylist and broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException notfound){
            calc_status = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ex){
            ex.printStackTrace();
            calc_status = PlaylistStatus.ERROR_LOADING;
        }
        // Each failure path writes its status once, here; on success calc_status stays null and
        // FRESH stands.
        if (calc_status != null) setStatus(calc_status);
        return playlist;
    }

    public Radio249332_PlaylistManager() {
        super("Radio249332_PlaylistManager");
    }

    /**
     * Reads the status persisted by setStatus, giving UNKNOWN when none was ever stored; a stored
     * string naming no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw){
        SharedPreferences sp = cw.getSharedPreferences("com.PelriTix.Radio249332.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        if (sp==null || !sp.contains("STATUS")) return result;
        return PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix(){
        return "com.PelriTix.Radio249332.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl){
        currentPlaylist = pl;
    }

    /**
     * Null playlist or null or empty filename gives ERROR_SAVING plus an error broadcast.
     * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
     * ERROR_SAVING if save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename){
        if (playlist==null || filename==null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigned to storage so a CANCEL arriving during the save can mark it.
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) return;
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent i = new Intent();
            i.setAction("com.PelriTix.Radio249332.PlaylistManager.broadcast.PLAYLIST_SAVED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(i);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status_value){
        status = status_value;
        SharedPreferences sp = getSharedPreferences("com.PelriTix.Radio249332.PlaylistManager", Context.MODE_PRIVATE);
        if (sp==null) return;
        SharedPreferences.Editor e = sp.edit();
        if (e==null) return;
        e.putString("STATUS", status_value.name());
        e.commit();
    }

    /**
     * Puts the current status in the STATUS extra, so callers must call setStatus before this;
     * null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId){
        Intent errorintent = new Intent();
        errorintent.setAction("com.PelriTix.Radio249332.PlaylistManager.broadcast.ERROR");
        errorintent.addCategory(Intent.CATEGORY_DEFAULT);
        errorintent.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) errorintent.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) errorintent.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(errorintent);
    }

    static Playlist getCurrentPlaylist(){return currentPlaylist;}

    static boolean isExpanding(ContextWrapper cw){
        return readStatus(cw)==PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw){
        PlaylistStatus s = readStatus(cw);
        return s==PlaylistStatus.LOADING || s==PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw){
        PlaylistStatus s = readStatus(cw);
        return s==PlaylistStatus.SAVING || s==PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before any onHandleIntent call, so every broadcast has a
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled when the service is destroyed, but not
        // while the status is SAVING, so a save in progress is left alone.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
            storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if ("com.PelriTix.Radio249332.PlaylistManager.action.LOAD".equals(action)) {
            // Stored before the extras are checked so isLoadingOrExpanding reports true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
            // Missing extra defaults to 86400000 ms, which is one day.
            final long max_age_millisecs = intent.getLongExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename==null || "".equals(filename)){
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, max_age_millisecs);
            // Tested before the null check so a cancelled load reports CANCELLED_LOADING rather
            // than PLAYLIST_NOT_LOADED; an expander cancelled during an earlier EXPAND also
            // counts.
            if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())){
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The STATUS extra carries the reason loadPlaylist stored: NOT_FOUND, STALE or
            // ERROR_LOADING.
            if (playlist == null){
                final Intent broadcast = new Intent();
                broadcast.setAction("com.PelriTix.Radio249332.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            if (playlist != null){
                final Intent broadcast = new Intent();
                broadcast.setAction("com.PelriTix.Radio249332.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before broadcasting so a later EXPAND or SAVE works on this playlist.
                currentPlaylist = playlist;
                broadcast.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", filename);
                broadcast.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
            return;
        }
        if ("com.PelriTix.Radio249332.PlaylistManager.action.EXPAND".equals(action)) {
            // The four resource ids and the filename below are read only after this status is
            // stored.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist first_level_pl = currentPlaylist;
            if (first_level_pl == null){
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlist_id = (first_level_pl != null) ? first_level_pl.id : null;
            Playlist second_level_pl = null;
            final int files_resid = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titles_resid = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptions_resid = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int track_types_resid = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
            // Saving needs SAVE_AFTER_EXPANDING true and a non-empty filename; a null filename
            // still passes, and savePlaylist then reports ERROR_SAVING.
            final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, first_level_pl.id);
                return;
            }
            else if (first_level_pl !=null) {
                Resources res = this.getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(first_level_pl.id, first_level_pl.name);
                    if (expander != null){
                        String[] files = res.getStringArray(files_resid);
                        String[] titles = res.getStringArray(titles_resid);
                        String[] descriptions = res.getStringArray(descriptions_resid);
                        String[] types = res.getStringArray(track_types_resid);
                        expander.title = first_level_pl.title;
                        expander.author = first_level_pl.author;
                        expander.description = first_level_pl.description;
                        expander.artwork = first_level_pl.artwork;
                        // The expander copies the first-level playlist's metadata, and build
                        // yields the second-level playlist.
                        second_level_pl = expander.expand(files, titles, descriptions, types).build();
                    }
                }
            }
            // Checked before the null test so a cancelled expansion reports CANCELLED_EXPANDING
            // rather than ERROR_EXPANDING.
            if (expander != null && expander.isCancelled()){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }
            if (second_level_pl == null){
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlist_id);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the first-level playlist, before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(first_level_pl);
            if (second_level_pl != null){
                final Intent broadcast = new Intent();
                broadcast.setAction("com.PelriTix.Radio249332.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Replacing currentPlaylist means a later SAVE writes the expanded playlist.
                currentPlaylist = second_level_pl;
                broadcast.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", second_level_pl.id);
                broadcastManager.sendBroadcast(broadcast);
            }
            // Runs after the EXPANDED broadcast, so receivers learn of the expansion before the
            // status moves to SAVING.
            if (save) savePlaylist(second_level_pl, filename);
            return;
        }
        if ("com.PelriTix.Radio249332.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again when its inputs are valid, or ERROR_SAVING when they
            // are not.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, filename);
            return;
        }
        if ("com.PelriTix.Radio249332.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // works through a queue, so CANCEL takes effect during a running LOAD or EXPAND. The
        // CANCEL intent is still passed to super and queued, and onHandleIntent ignores it.
        if (intent != null && "com.PelriTix.Radio249332.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (storage != null)
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Once the service stops, onDestroy cancels any expander still pending or running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
