/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts whose actions begin with the shared prefix.
 * Each step records a PlaylistStatus in a volatile field and in SharedPreferences, so other
 * components can check progress through readStatus and the is… helpers. The static currentPlaylist
 * passes work between requests: a successful LOAD or EXPAND replaces it, while EXPAND and SAVE
 * read it and end in an error status when it is null. A CANCEL is handled in onStartCommand on the
 * main thread, where it marks any loader or expander cancelled and stops the service.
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

// 处理播放列表的加载、扩展、保存和取消请求，并通过本地广播通知结果；
// 请求由 IntentService 在工作线程中依次处理，当前状态保存在 SharedPreferences 中

public class Radio249338_PlaylistManager extends IntentService {
    // --------------------------------------------------------------
    // 下面的常量被派生出播放列表管理者的 IntentService 使用.
    // --------------------------------------------------------------

    private static final String mActionPrefix = "com.PelriTix.Radio249338.PlaylistManager.";

    /**
     * Every broadcast sent back is also built from this prefix plus a suffix such as
     * broadcast.PLAYLIST_LOADED, so receivers filter on the same string.
     */
    private static final String ACTION_PREFIX = mActionPrefix;

    // 播放列表操作
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // 取消当前或任何即将完成的操作
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Intent "EXTRAS" 常量, 所有操作的属性列表
    private static final String EXTRA_ACTION_PREFIX = "com.PelriTix.PlaylistManager.extra.";
    /**
     * Extra keys use their own prefix. FILENAME travels in both the requests and the replies,
     * while STATUS and PLAYLIST_ID appear only in replies.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_ACTION_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_ACTION_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_ACTION_PREFIX + "FILES_RES_ID";
    /**
     * Zero or a negative value turns the staleness check off. When the extra is absent, a default
     * of one day applies.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_ACTION_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_ACTION_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_ACTION_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_ACTION_PREFIX + "STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_ACTION_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ACTION_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private static Playlist currentPlaylist;
    /**
     * Held in fields so that onStartCommand and onDestroy can cancel whatever is running. Each
     * load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * broadcastError copies this into the STATUS extra, so setStatus must run before each
     * broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every broadcast path can
     * use it.
     */
    private LocalBroadcastManager broadcaster;

    public Radio249338_PlaylistManager() {
        super("Radio249338_PlaylistManager");
    }

    /**
     * The zero max age disables staleness, so any readable file is accepted whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio249338_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return mActionPrefix;
    }

    /**
     * Seeds the in-memory playlist that EXPAND and SAVE act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Radio249338_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Radio249338_PlaylistManager.currentPlaylist;
    }

    /**
     * Reads the preferences file and key that setStatus writes, and returns UNKNOWN until
     * something has been stored. valueOf throws for a name that is not a constant, but setStatus
     * stores name(), so its values round-trip.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.PelriTix.Radio249338.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return (readStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status on every call, so it reflects the last committed setStatus.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns null when the load is cancelled, aborted or stale, or the file is missing or
     * unreadable; status says which, except that cancel leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field so that a CANCEL arriving mid-load can mark this loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load, so the age is measured from when the load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load records ERROR_LOADING. A cancelled one keeps LOADING here, and
                // onHandleIntent later turns it into CANCELLED_LOADING.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (loader.isCancelled() || loader.hasFailed()) {
                    // the loader was cancelled, so return
                    return null;
                } else {
                    long age = now - loader.timestamp;
                    // Example with a one-day limit of 86,400,000 ms: a file saved 2 hours ago (age
                    // 7,200,000) is accepted. One saved 25 hours ago, or one whose timestamp lies
                    // in the future (negative age), is marked STALE.
                    if ((maxAgeMillisecs > 0) && ((age < 0L) || (age > maxAgeMillisecs))) {
                        // indicate that the playlist is stale, so return
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts the result, and it
                        // is told even if a cancel is detected afterwards.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // if we don't have any local playlist, then we should so state clearly
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND. Any other I/O failure reports ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or an empty filename fails at once with ERROR_SAVING. The error
        // broadcast carries whatever filename was given.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // the loader is created from the playlist and only used for saving here
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // SAVED is committed before PLAYLIST_SAVED is sent, so a receiver that calls
                // readStatus sees the final state.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit writes synchronously, so the stored status is in place before the caller's next
     * broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.PelriTix.Radio249338.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id are added only when non-null, so receivers must cope with
     * either one being absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel loading unless a save is in progress (saving is left to complete), and cancel expanding
        if (status != PlaylistStatus.SAVING) {
            // Sets an unfinished loader's state to CANCELLED directly. A finished loader is left
            // alone.
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Unlike the loader, a running expander is cancelled whatever the status is.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled in turn on the single worker thread, so queued requests never
        // overlap.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (24×60×60×1000 = 86,400,000 ms) applies only when the extra
                // is missing. createLoadIntent always sends 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes precedence over the result. A playlist that loaded is
                    // then neither stored nor broadcast as loaded. The expander test looks at
                    // whichever expander the last EXPAND left in the field.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist != null) {
                        // notify anyone in the UI that the playlist has been loaded
                        if (loadedPlaylist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful, uncancelled load replaces the shared playlist,
                            // and it does so before receivers hear about it.
                            currentPlaylist = loadedPlaylist;
                            responseIntent.putExtra(EXTRA_FILENAME, filename);
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcaster.sendBroadcast(responseIntent);
                        }
                    } else {
                        // A null result without cancellation means the file was stale, missing or
                        // unreadable.
                        Intent responseIntent = new Intent();
                        responseIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        responseIntent.putExtra(EXTRA_STATUS, status.name());
                        responseIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(responseIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // With no current playlist, the request ends with ERROR_EXPANDING and an error
                // broadcast that carries no id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String id = playlist.id;
                    // Each of these four extras names a string-array resource. The four arrays are
                    // passed to expand together.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename other than the empty string. A
                    // missing filename passes this test and then fails inside savePlaylist with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A CANCEL that arrived earlier in this service instance stops the expand
                    // before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding so that a cancel can reach it.
                            // It copies the source playlist's metadata before expand builds the
                            // result.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[]
                                        files = resources.getStringArray(filesResID),
                                        titles = resources.getStringArray(titlesResID),
                                        descriptions = resources.getStringArray(descriptionsResID),
                                        trackTypes = resources.getStringArray(trackTypesResID);
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.annotation = playlist.annotation;
                                expander.image = playlist.image;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if it built a playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, id);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // 通知UI使用这个播放列表扩展
                        if (expandedPlaylist != null) {
                            Intent responseIntent = new Intent();
                            responseIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers that call
                            // getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(responseIntent);
                        }
                        // 这样我们保存到磁盘
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast and moves the status on to SAVING,
                            // then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when expand produced nothing and was not cancelled, for example
                        // when getResources returned null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // 由于这是一个早先已加载的内部播放列表来做保存, 所以给这些内存中的播放列表一个文件名
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whichever playlist is current when this request is handled, not the one
                // current when it was queued.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // 取消已在 onStartCommand(...) 中处理
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread as soon as the CANCEL arrives, so it reaches work
                // already in progress instead of waiting behind it in the queue.
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                // After the flags are set, the service stops. onDestroy then cancels any loader or
                // expander that is still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, which is why onHandleIntent keeps an
        // empty CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }
}
