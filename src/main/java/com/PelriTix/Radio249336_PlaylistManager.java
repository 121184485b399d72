/*
 * Loads, expands and saves playlists one intent at a time on an IntentService worker thread. Each
 * step records a PlaylistStatus in a field and under the STATUS key of a private preferences file,
 * so the static query helpers can answer from any Context. Results go out as local broadcasts
 * carrying a filename, a playlist id or a status. The static currentPlaylist must be set by a
 * successful LOAD or by setCurrentPlaylist before EXPAND or SAVE can succeed. CANCEL is acted on
 * in onStartCommand, on the main thread, by flagging whatever loader or expander the worker holds.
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

public class Radio249336_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by static callers; it is written on a successful load or
     * expansion and by setCurrentPlaylist, and read as the input of EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError reads it, so every error path
     * sets the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only in onStartCommand on CANCEL, and checked by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is delivered, so it is non-null whenever
     * a result is broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    public Radio249336_PlaylistManager() {
        super("Radio249336_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent addressed to this service, which onHandleIntent matches by
     * the same action string.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {

        Intent intent = new Intent(
            "com.PelriTix.Radio249336.PlaylistManager.action.LOAD",
            null,
            context,
            Radio249336_PlaylistManager.class);

        intent.putExtra(
            "com.PelriTix.PlaylistManager.extra.FILENAME",
            playlistFilename);

        // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
        // maxAgeMillis > 0; the 24-hour default in onHandleIntent is used only when this extra is
        // absent.
        long maxAgeMillis = 0;

        intent.putExtra(
            "com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);

        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is not found or hits an
     * IOException. On cancel the status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {

        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (playlistLoader != null) {

            try {

                // Read before load runs, so the time the load itself takes is not counted in the
                // age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFilename);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    final long ageMillis = now - playlistLoader.timestamp;

                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, the
                    // age exceeds the limit and the result is STALE; a timestamp ahead of now
                    // gives a negative age, which is also STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException ex) {
                // This handler must come before the IOException one, because Java rejects a catch
                // of a subclass placed after its superclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value, so it works without a running service and returns UNKNOWN when
     * nothing was ever stored. Stored names come from status.name() and round-trip through
     * valueOf; any other string would make valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sp = context.getSharedPreferences(
            "com.PelriTix.Radio249336.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Matches the start of the action and broadcast names, but not the extra keys, which use a
     * shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.PelriTix.Radio249336.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. On success the method broadcasts PLAYLIST_SAVED and returns early.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {

        if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {

            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while the status is SAVING makes onDestroy leave this save
            // uncancelled.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader != null) {

                try {

                    playlistLoader.save(this, playlistFilename);
                    setStatus(PlaylistStatus.SAVED);

                    // Request is finished, broadcast a result using Intent
                    Intent result = new Intent();
                    result.setAction("com.PelriTix.Radio249336.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", playlistFilename);

                    broadcastManager.sendBroadcast(result);
                    // The early return keeps a successful save from reaching the ERROR_SAVING path
                    // below.
                    return;

                } catch (final IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns sees the new
     * value.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        final SharedPreferences sp = getSharedPreferences(
            "com.PelriTix.Radio249336.PlaylistManager", Context.MODE_PRIVATE);

        if (sp != null) {
            final SharedPreferences.Editor spe = sp.edit();

            if (spe != null) {

                spe.putString("STATUS", status.name());

                spe.commit();
            }
        }
    }

    /**
     * The STATUS extra is always sent, while the filename and id extras are added only when
     * non-null. EXPAND errors pass only an id, and LOAD and SAVE errors pass only a filename.
     */
    private void broadcastError(String playlistFilename, String playlistId) {

        // Request is finished, broadcast a result using Intent
        Intent result = new Intent();
        result.setAction(
            "com.PelriTix.Radio249336.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());

        if (playlistFilename != null) {
            result.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", playlistFilename);
        }

        if (playlistId != null) {
            result.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(result);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so callers outside
     * the service can use them.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Set the loader to the CANCELLED state unless a save is in progress

        if (status != PlaylistStatus.SAVING && playlistLoader != null) {

            // Only a loader that is still pending or running is marked CANCELLED, and the status
            // check above skips it while SAVING.
            if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                // Signal the expander that it should stop
                playlistExpander.cancel();
            }
        }

        // Called last so the flags are set before IntentService shuts down its worker.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (intent != null) {

            final String action = intent.getAction();

            if ("com.PelriTix.Radio249336.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");
                // The fallback is 24*60*60*1000 = 86,400,000 ms. Intents from createLoadIntent
                // always carry 0 instead, which disables the check.
                final long maxAgeMillis = intent.getLongExtra("com.PelriTix.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                // A null or empty filename ends the request as ERROR_LOADING before any loader is
                // created.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    // No point in continuing
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);

                // This check runs after loadPlaylist, which leaves the status at LOADING on
                // cancel. It also sees an expander left from an earlier EXPAND on this instance.
                if (cancelled || playlistLoader != null && playlistLoader.isCancelled() ||
                    playlistExpander != null && playlistExpander.isCancelled()) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }

                if (playlist != null) {

                    if (playlist != null) {

                        // Request is finished, broadcast a result using Intent
                        Intent result = new Intent();
                        result.setAction("com.PelriTix.Radio249336.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced only on a successful load, so a failed or
                        // stale load keeps the previous playlist.
                        currentPlaylist = playlist;
                        result.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", playlistFilename);
                        result.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(result);
                    }

                } else {
                    // Request is finished, broadcast a result using Intent
                    Intent result = new Intent();
                    result.setAction("com.PelriTix.Radio249336.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);

                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    result.putExtra("com.PelriTix.PlaylistManager.extra.STATUS", status.name());
                    result.putExtra("com.PelriTix.PlaylistManager.extra.FILENAME", playlistFilename);

                    broadcastManager.sendBroadcast(result);
                }
            } else if ("com.PelriTix.Radio249336.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                // A snapshot of the static field, so the expansion keeps working on the same
                // playlist even if the field is replaced meanwhile.
                final Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist != null) {

                    // Kept so that cancel and error broadcasts carry the id from before expansion.
                    final String originalId = playlist.id;

                    // A missing extra leaves an id at 0, and getStringArray throws
                    // Resources.NotFoundException for an id it cannot resolve.
                    final int filesResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.PelriTix.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String playlistFilename = intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME");

                    // "".equals(null) is false, so a null filename with the flag set still gives
                    // true; savePlaylist then rejects the null and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra("com.PelriTix.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // This catches a CANCEL that arrived before expansion started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        return;
                    } else if (playlist != null) {

                        final Resources res = getResources();

                        if (res != null) {

                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (playlistExpander != null) {

                                final String files[] = res.getStringArray(filesResId);
                                final String titles[] = res.getStringArray(titlesResId);
                                final String descriptions[] = res.getStringArray(descriptionsResId);
                                final String trackTypes[] = res.getStringArray(trackTypesResId);

                                // The expander receives the source playlist's descriptive fields
                                // before expansion, alongside the id and name passed to its
                                // constructor.
                                playlistExpander.title = playlist.title;
                                playlistExpander.subtitle = playlist.subtitle;
                                playlistExpander.description = playlist.description;
                                playlistExpander.category = playlist.category;

                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // This catches a cancel signalled through the expander while expand was
                    // running.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, originalId);
                        return;
                    }

                    if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the pre-expansion snapshot, before currentPlaylist
                        // is replaced below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {

                            // Request is finished, broadcast a result using Intent
                            Intent result = new Intent();
                            result.setAction("com.PelriTix.Radio249336.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);

                            // From here on, SAVE and later EXPAND requests work on the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            result.putExtra("com.PelriTix.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(result);
                        }

                        // Saving reuses savePlaylist, which moves the status from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }

                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, originalId);
                        return;
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
            } else if ("com.PelriTix.Radio249336.PlaylistManager.action.SAVE".equals(action)) {

                // savePlaylist sets SAVING again only when its input is valid; a null
                // currentPlaylist goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                             intent.getStringExtra("com.PelriTix.PlaylistManager.extra.FILENAME"));
            } else if ("com.PelriTix.Radio249336.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread as the intent arrives, ahead of the worker queue, so CANCEL
        // can reach work already in progress.
        if (intent != null && "com.PelriTix.Radio249336.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (playlistExpander != null) {
                // Signal the expander that it should stop
                playlistExpander.cancel();
            }

            // stopSelf leads to onDestroy, which repeats the cancel signals.
            stopSelf();
        }

        // The superclass still queues CANCEL, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
