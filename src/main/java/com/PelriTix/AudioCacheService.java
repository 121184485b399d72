/*
 * Runs an Android service that keeps an in-memory map of cached audio items for the current
 * playlist file, starts downloads into a cache directory, deletes cached files, and reports each
 * change through local broadcasts. Work is handed by intent to FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater, and their results come back as local broadcasts to four
 * inner receivers that onCreate registers and onDestroy removes. A static map holds one
 * AudioCacheMap per playlist filename, so switching back to a file reuses its map instead of
 * reloading it from disk. Downloads are counted in activeDownloads and tracked by URI in
 * pendingDownloads. While downloads run, the service stays in the foreground with a progress
 * notification, and when the count falls to zero the map is saved if it changed since the last
 * save. The loadFileName and saveFileName fields hold the name of the load or save most recently
 * started, and the receivers ignore results for any other name.
 */
package com.PelriTix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

//
// Audio cache manager for tracking files downloaded in background, and being able to delete them
//
//  Shows a notification while downloads are in progress
//

public class AudioCacheService extends Service implements PlaylistLoader {
    // Static map of cache maps by filename
    private static Map<String, AudioCacheMap> audioCaches = null;
    /**
     * Creates the shared map lazily on the first registration. A null cache removes the entry for
     * that name instead of storing it, and a null or empty filename does nothing.
     * ConcurrentHashMap rejects null keys and values, so both cases have to be screened before the
     * put.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCaches != null) {
                if (cache != null) {
                    audioCaches.put(filename, cache);
                } else {
                    audioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null when nothing was ever registered, when the name is null or empty, or when no
     * entry exists for it. switchCache treats null as meaning the map has to be loaded from disk.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && audioCaches != null) {
            return audioCaches.get(filename);
        }
        return null;
    }

    // Listener for item status changes
    private PlaylistLoader.StatusListener listener;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, then
     * unregistered and set back to null in onDestroy.
     */
    private AudioCacheSaverReceiver     saverReceiver;
    private AudioCacheLoaderReceiver    loaderReceiver;
    private AudioCacheUpdaterReceiver   updaterReceiver;
    private FileDownloaderReceiver      downloaderReceiver;

    // Filenames
    private String currentFileName = "";
    /**
     * Holds a name whose load waits for the current save to finish. The saver receiver passes it
     * to loadFile and clears it, and loadFile also clears it when that same name gets loaded
     * directly.
     */
    private String nextFileName = "";
    /**
     * Name passed to the most recent startSaving call. Another save under the same name is not
     * started until a saver result for it sets this back to empty.
     */
    private String saveFileName;
    /**
     * Name passed to the most recent loadFile call. Repeat requests for the same name are skipped
     * until a loader result for it clears this.
     */
    private String loadFileName;

    /**
     * Wall-clock time of the last change to the map, stamped by status callbacks and loader merges
     * and compared with lastSaveTime in hasPendingChanges.
     */
    private long lastChangeTime;
    /**
     * Set only when a SAVED result for the pending save arrives. For example, a change at 5000 ms
     * and a save at 4000 ms give 5000 > 4000, so saveIfModified writes the map again.
     */
    private long lastSaveTime;

    // Callback for state
    private PlaylistLoader.StatusListener statusListener = new PlaylistLoader.StatusListener() {
        // Each status change reported through this callback stamps lastChangeTime, so the next
        // saveIfModified writes the map. It then re-sends the state by its enum name together with
        // the filename argument, and finally forwards the change to the outer listener if one is
        // set.
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState state) {
            // Mark map as changed
            lastChangeTime = System.currentTimeMillis();

            // Re-broadcast state change
            Intent intent = new Intent();
            intent.setAction(AUDIOCACHE_BROADCAST_STATUS_CHANGE);
            // An intent that carries CATEGORY_DEFAULT matches only filters that also list it,
            // which the filters built in onCreate do. Listeners of this service's broadcasts need
            // that category too.
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.PelriTix.extra.STATUS", state.name());
            intent.putExtra("com.PelriTix.extra.FILE", filename);
            broadcastManager.sendBroadcast(intent);

            // Notify listener
            if (listener != null) {
                listener.onStatusChanged(filename, state);
            }
        }
    };

    // Callback for delete
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        // Handles deletions that the map performs itself. On success it re-broadcasts DELETED with
        // the key and path; on failure it sends an ERROR broadcast with a localized message that
        // embeds the path.
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                // Re-broadcast state change
                broadcastDeleted(key, path);
            } else {
                // Show error message in UI
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // Actual audio cache map manager
    AudioCacheMap cacheMap = new AudioCacheMap(deleteCallback);

    // Download broadcasts
    public static final String AUDIOCACHE_BROADCAST_ERROR           = "com.PelriTix.AudioCache.broadcast.ERROR";
    /**
     * Action strings for the local broadcasts this service sends. Each outgoing intent adds
     * CATEGORY_DEFAULT, so receiving filters must include that category to match.
     */
    public static final String AUDIOCACHE_BROADCAST_STATUS_CHANGE   = "com.PelriTix.AudioCache.broadcast.STATUS_CHANGE";
    public static final String AUDIOCACHE_BROADCAST_LOADED          = "com.PelriTix.AudioCache.broadcast.LOADED";
    public static final String AUDIOCACHE_BROADCAST_SAVED           = "com.PelriTix.AudioCache.broadcast.SAVED";
    public static final String AUDIOCACHE_BROADCAST_CANCELLED       = "com.PelriTix.AudioCache.broadcast.CANCELLED";
    public static final String AUDIOCACHE_BROADCAST_DOWNLOADING     = "com.PelriTix.AudioCache.broadcast.DOWNLOADING";
    public static final String AUDIOCACHE_BROADCAST_DOWNLOADED      = "com.PelriTix.AudioCache.broadcast.DOWNLOADED";
    public static final String AUDIOCACHE_BROADCAST_ALREADY_IN_CACHE = "com.PelriTix.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String AUDIOCACHE_BROADCAST_DELETED         = "com.PelriTix.AudioCache.broadcast.DELETED";

    /**
     * Built once by getNotificationBuilder and reused, so each progress update changes the text
     * and bar on the same builder instead of starting a new notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate and used to post progress updates under the same id that
     * startForeground uses.
     */
    private NotificationManager notificationManager;

    /**
     * URIs with a download in flight, or null when there are none. Each removal site sets it back
     * to null once it is empty, so the null check in isDownloading covers the no-downloads case.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads counted toward foreground mode. download raises it, and the result
     * handlers lower it and clamp it at zero. Reaching zero saves the map if it changed and leaves
     * the foreground.
     */
    private int activeDownloads;

    /**
     * Assigned in onCreate. Every broadcast helper sends through it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    // Broadcast when file cancelled
    final void broadcastCancelled(String filename) {
        // Notify all who listen to broadcasts
        Intent intent = new Intent();
        // Used when a load or save of a cache map is cancelled, so the extra carries the map's
        // filename and not a download URI.
        intent.setAction(AUDIOCACHE_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelriTix.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast when file deleted
    final void broadcastDeleted(String fromUri, String toPath) {
        // Notify all who listen to broadcasts
        Intent intent = new Intent();
        // Called by delete's own task callback and by the map's delete callback. The item key goes
        // in FROM_URI and the removed file path in TO_PATH.
        intent.setAction(AUDIOCACHE_BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelriTix.extra.FROM_URI", fromUri);
        intent.putExtra("com.PelriTix.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast general error
    final void broadcastError() {
        // Notify all who listen to broadcasts
        Intent intent = new Intent();
        // Puts an empty FILE extra so listeners that read it get "" instead of null. It is used
        // when a load, save or download fails and no message is available.
        intent.setAction(AUDIOCACHE_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelriTix.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast error message
    final void broadcastErrorMessage(String filename, String error) {
        // Notify all who listen to broadcasts
        Intent intent = new Intent();
        // Unlike broadcastError, this adds a human-readable ERROR_MESSAGE and puts the item key in
        // FILE.
        intent.setAction(AUDIOCACHE_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelriTix.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.PelriTix.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast file downloaded
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Notify all who listen to broadcasts
        Intent intent = new Intent();
        // Sent from the downloader receiver and the updater receiver when a file has been stored,
        // with the source URI and the saved path.
        intent.setAction(AUDIOCACHE_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelriTix.extra.FROM_URI", fromUri);
        intent.putExtra("com.PelriTix.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    // Broadcast file loaded
    final void broadcastLoaded(String filename) {
        // Notify all who listen to broadcasts
        Intent intent = new Intent();
        // Sent after a loader result has been applied, whether the loaded map became the current
        // one or was merged with it.
        intent.setAction(AUDIOCACHE_BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelriTix.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    // Download receiver.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Receiver for broadcasts sent by {@link FileDownloader}.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Each branch acts only when the download belongs to the current playlist file or its
            // URI already has an entry in the map. Results for other playlists therefore leave
            // this map alone.
            final String action = intent.getAction();
            final String tsFileName = intent.getStringExtra("com.PelriTix.extra.AUDIO_CACHE_FILENAME");
            // download and cancelDownload send currentFileName as AUDIO_CACHE_FILENAME. This
            // compares the value on the incoming result with the file now in use.
            final boolean isCurrentFile = (tsFileName != null && tsFileName.equals(currentFileName));

            if ("com.PelriTix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.PelriTix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // DOWNLOADING can arrive for a URI that download() did not start, such as one
                    // that is already in the map. Adding it to the pending set makes the later
                    // DOWNLOADED, CANCELLED or ERROR handling take the decrement path. The clamp
                    // at zero there absorbs downloads that were never counted.
                    if (isCurrentFile || cacheMap.hasEntry(fromUri)) {
                        final String toPath = intent.getStringExtra("com.PelriTix.extra.TO_PATH");

                        // Update map
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Mark as pending
                        addPending(fromUri);

                        // Re-broadcast state change
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // On completion the handler records the file as downloaded, fires any autoplay
            // PendingIntent, removes the URI from pending, re-broadcasts, and may leave foreground
            // mode.
            if ("com.PelriTix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.PelriTix.extra.FROM_URI");
                // This is decided before the URI is removed from pendingDownloads, because
                // isDownloading returns false after that removal and the count would never go
                // down.
                boolean decrement = false;
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(fromUri)) {
                        final String toPath = intent.getStringExtra("com.PelriTix.extra.TO_PATH");

                        // Update map
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Check auto play parameters
                        if (intent.getBooleanExtra("com.PelriTix.extra.AUTOPLAY", false)) {
                            // Sending autoplay parameters
                            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.PelriTix.extra.AUTOPLAY_INTENT");
                            // send throws CanceledException when the PendingIntent has been
                            // cancelled. The exception is swallowed so the rest of the completion
                            // bookkeeping still runs.
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Check current file
                        if (isCurrentFile || isDownloading(fromUri)) {
                            decrement = true;
                        }

                        // Handle download in pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Re-broadcast state change
                        broadcastDownloaded(fromUri, toPath);

                        // Check if active download and stop service when appropriate
                        if (decrement) {
                            // If was last download, stop service
                            activeDownloads--;
                            // For example, with a count of 1 and two finished pending URIs, the
                            // count goes 1 → 0 → −1 and is clamped back to 0. Each time it reaches
                            // zero, a save starts only if lastChangeTime is newer than
                            // lastSaveTime, and stopForeground(true) removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Save if needed and leave foreground mode
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }

                    // If not current file, tell updater manager to save downloaded state
                    if (!isCurrentFile) {
                        final String toPath = intent.getStringExtra("com.PelriTix.extra.TO_PATH");

                        // This runs whether or not the URI was found in the current map. A
                        // download started under another playlist file must have its path written
                        // into that file's stored map. AudioCacheUpdater therefore gets the
                        // original extras, including any autoplay ones, plus KEY, PATH and the
                        // filename. Its SAVED broadcast finishes the pending bookkeeping in
                        // AudioCacheUpdaterReceiver.
                        if (tsFileName != null && tsFileName.length() > 0 &&
                                fromUri != null && fromUri.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.PelriTix.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.PelriTix.extra.AUDIO_CACHE_FILENAME", tsFileName);
                            updaterIntent.putExtra("com.PelriTix.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.PelriTix.extra.PATH", toPath);

                            // Started with startForegroundService because this may run while the
                            // app is in the background. On Android O and later, the started
                            // service must then call startForeground promptly.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.PelriTix.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress changes only the notification. The map's stored progress is not touched
                // here.
                final String fromUri = intent.getStringExtra("com.PelriTix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(fromUri)) {
                        final long progress = intent.getLongExtra("com.PelriTix.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.PelriTix.extra.TOTAL_BYTES", 0);

                        // Extract filename from path
                        final String path = intent.getStringExtra("com.PelriTix.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // The notification text is the last path segment, looking for '/'
                            // first and then '\\'. For example, "/data/cache/a1.mp3" gives
                            // "a1.mp3", a path with no separator is shown whole, and a null path
                            // shows empty text.
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) {
                                slash = path.lastIndexOf('\\');
                            }
                            filename = (slash >= 0) ? path.substring(slash + 1) : path;
                        }

                        // Update download notification
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(filename);
                        // Byte counts are cast from long to int for setProgress. If an extra is
                        // missing it defaults to 0, which gives a bar with max 0.
                        builder.setProgress((int) total, (int) progress, false);

                        Notification notification = builder.build();
                        // Uses the same id as startForeground in download, so this replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.PelriTix.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Does the same pending and counter bookkeeping as DOWNLOADED but marks the item
                // CANCELLED, leaves the downloaded flag alone and sends no broadcast of its own.
                final String fromUri = intent.getStringExtra("com.PelriTix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(fromUri)) {
                        // Update map
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                        boolean decrement = false;
                        // Checked before the URI leaves the pending set, for the same reason as in
                        // the DOWNLOADED branch.
                        if (isCurrentFile || isDownloading(fromUri)) {
                            decrement = true;
                        }

                        // Handle download in pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Check if active download and stop service when appropriate
                        if (decrement) {
                            // If was last download, stop service
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Save if needed and leave foreground mode
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.PelriTix.FileDownloader.broadcast.ERROR".equals(action)) {
                // Marks the item ERROR and reports the failure, then cleans up pending and the
                // active count the same way as CANCELLED.
                final String fromUri = intent.getStringExtra("com.PelriTix.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasEntry(fromUri)) {
                        // Update map
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        final String error = intent.getStringExtra("com.PelriTix.extra.ERROR_MESSAGE");
                        // A message from the downloader goes into the FILE extra of the ERROR
                        // broadcast, not into ERROR_MESSAGE as broadcastErrorMessage does.
                        // Listeners have to read FILE to see it.
                        if (error != null && error.length() > 0) {
                            // Broadcast error with message as file extra
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(AUDIOCACHE_BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.PelriTix.extra.FILE", error);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            // Broadcast general error type
                            broadcastError();
                        }

                        boolean decrement = false;
                        if (isCurrentFile || isDownloading(fromUri)) {
                            decrement = true;
                        }

                        // Handle download in pending list
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Check if active download and stop service when appropriate
                        if (decrement) {
                            // If was last download, stop service
                            activeDownloads--;
                            // The same zero clamp, conditional save and foreground exit as in the
                            // other end-of-download branches.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                // Save if needed and leave foreground mode
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sent when the downloader reports that the transfer has begun, with the source URI and the
     * target path.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        // Notify all who listen to broadcasts
        Intent intent = new Intent();
        intent.setAction(AUDIOCACHE_BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.PelriTix.extra.FROM_URI", fromUri);
        intent.putExtra("com.PelriTix.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Finishes downloads that were handed to AudioCacheUpdater because they belonged to another
     * playlist file. Only URIs still in pendingDownloads are counted against activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Receiver for broadcasts sent by {@link AudioCacheUpdater}.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Fires autoplay first. If the URI is still pending, it is removed and the count
            // lowered. DOWNLOADED is re-broadcast in both cases.
            if ("com.PelriTix.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.PelriTix.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.PelriTix.extra.PATH");

                    // Check auto play parameters
                    if (intent.getBooleanExtra("com.PelriTix.extra.AUTOPLAY", false)) {
                        // Sending autoplay parameters
                        final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.PelriTix.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Handle download in pending list
                    if (isDownloading(fromUri)) {
                        // When the downloader receiver already removed this URI from pending,
                        // because it had an entry in the current map, isDownloading is false here
                        // and the count is not lowered a second time.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Re-broadcast state change
                        broadcastDownloaded(fromUri, toPath);

                        // If was last download, stop service
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Save if needed and leave foreground mode
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        // Re-broadcast state change
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.PelriTix.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Sends no broadcast. Only the pending set and the active count are cleaned up.
                final String fromUri = intent.getStringExtra("com.PelriTix.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Handle download in pending list
                    if (isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // If was last download, stop service
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Save if needed and leave foreground mode
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.PelriTix.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Handled like CANCELLED: updater failures send no error broadcast.
                final String fromUri = intent.getStringExtra("com.PelriTix.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // Handle download in pending list
                    if (isDownloading(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // If was last download, stop service
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            // Save if needed and leave foreground mode
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    final boolean isDownloading(String filename) {
        // Gives false when the set is null or the name is null, without touching the set.
        // Otherwise it tests membership by string equality.
        return (pendingDownloads != null && filename != null && pendingDownloads.contains(filename));
    }

    /**
     * Creates the set on first use. ArraySet keeps one copy of each element, so a URI marked by
     * both download() and the DOWNLOADING broadcast is stored once.
     */
    private void addPending(String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    /**
     * The query methods below delegate to the current map. When the map is null, as after
     * onDestroy, they return neutral defaults: false, "", or an empty item.
     */
    public boolean hasEntry(String key) {
        if (cacheMap != null) {
            return cacheMap.hasEntry(key);
        }
        return false;
    }

    public boolean isCached(String key)
    {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public String getFilePath(String key)
    {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no map. A null is possible only if
     * the map itself returns one.
     */
    public CacheItem getItem(String key)
    {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    // Delete cached file
    public boolean delete(final String key)
    {
        // Fail if cache is unavailable
        if (cacheMap == null || key == null || key.length() <= 0 || !CachePreferences.isStorageAvailable())
            return false;

        // Check if cached
        if (!cacheMap.isCached(key))
            return false;

        // Get path for file
        final String path = cacheMap.getFilePath(key);
        // Returns false only for a missing map, an empty key, unavailable storage or an uncached
        // key. A cached key with no recorded path counts as success with nothing to delete.
        if (path != null && path.length() > 0)
        {
            // Check if file exists
            File file = new File(path);
            // A file that is already gone counts as success. The entry is reset right away to not
            // downloaded and READY, and no DELETED broadcast is sent.
            if (!file.exists())
            {
                // If it doesn't, then just clear out state in case it's still around in the map
                cacheMap.setDownloaded(key, false);
                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                return true;
            }

            // The deletion runs in FileDeleteTask. The entry is reset and DELETED broadcast only
            // when the task reports success, so a true result here means the deletion was started,
            // not that it finished.
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    if (success) {
                        // Update state
                        cacheMap.setDownloaded(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheState.READY);

                        // Re-broadcast state change
                        broadcastDeleted(key, path);
                    } else {
                        // Show error message in UI
                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            deleteTask.execute(path);

            return true;
        }

        return true;
    }

    /**
     * A plain download request with no overwrite and no autoplay.
     */
    public boolean queueDownload(final String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file on disk, or newly
     * started. It returns false for a null or empty URI, a missing map or unavailable storage. The
     * pending check comes first, so a repeat request never starts a second transfer.
     */
    public boolean download(final String fromUri, final boolean overwrite, final boolean autoPlay, final PendingIntent autoPlayIntent)
    {
        // Check if already downloading
        if (isDownloading(fromUri))
            return true;

        if (cacheMap == null || fromUri == null || fromUri.length() <= 0)
        {
            return false;
        }

        // Check if already in cache and overwrite not specified
        if (!overwrite && cacheMap.isCached(fromUri))
        {
            // Get path for file
            final String path = cacheMap.getFilePath(fromUri);
            // A cached entry whose file has vanished falls through and is downloaded again. With
            // overwrite set, an existing cached copy is downloaded again as well.
            File file = new File(path);
            if (file.exists())
            {
                // Reset cache state
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                // Notify all who listen to broadcasts
                Intent intent = new Intent();
                // The file is already present, so only its status is reset to READY and listeners
                // get the URI and the existing path. No notification or counter change happens.
                intent.setAction(AUDIOCACHE_BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.PelriTix.extra.FROM_URI", fromUri);
                intent.putExtra("com.PelriTix.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);

                return true;
            }
        }

        // Block downloads when storage is unavailable
        if (!CachePreferences.isStorageAvailable())
        {
            // Storage is checked after the cache test, so a file that is already cached can still
            // be reported while storage is unavailable.
            return false;
        }

        // Show download notification
        Notification noti = getNotificationBuilder()
                .setContentText("") // overwrite following notification
                .build();

        // Increment active downloads count
        activeDownloads++;

        // Put service into foreground mode
        startForeground(R.id.audio_download_notification, noti);

        // Update cache status
        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        // Create cache directory if necessary
        File dir = new File(cacheMap.getDirectory());
        // mkdirs returns false when the directory already exists. The result is not used.
        dir.mkdirs();

        // Get path for file
        final String filename = cacheMap.generateFileName(fromUri);
        // The generated name is stored in the map before getFilePath is called below, so that call
        // returns the new target path for the downloader.
        cacheMap.setFileName(fromUri, filename);

        // Launch download of this file in another service
        Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
        intent.putExtra("com.PelriTix.extra.FROM_URI", fromUri);
        // The downloader writes to this path and echoes it back as TO_PATH in its broadcasts.
        intent.putExtra("com.PelriTix.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        intent.putExtra("com.PelriTix.extra.ACCEPT_HEADER", "audio/*");    // Accept any audio type

        // Auto play parameters
        intent.putExtra("com.PelriTix.extra.AUTOPLAY", autoPlay);

        // Audio cache file name
        intent.putExtra("com.PelriTix.extra.AUDIO_CACHE_FILENAME", currentFileName);

        // Timestamp to know when download was scheduled by user
        intent.putExtra("com.PelriTix.extra.TIMESTAMP", System.currentTimeMillis());

        // Sending autoplay parameters
        if (autoPlayIntent != null)
        {
            intent.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }

        intent.putExtra("com.PelriTix.extra.OVERWRITE", false);

        // Block HTML content
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.PelriTix.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        // Before this call the count has been raised and the service put in the foreground. The
        // URI is marked pending only after the downloader has been started.
        startService(intent);

        // Mark download as pending
        addPending(fromUri);

        return true;
    }

    /**
     * These setters pass straight through to the current map and do nothing when it is null.
     */
    public void setItemDownloaded(String key, boolean downloaded)
    {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    public void setItemStatus(String key, CacheItem.CacheState state)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(key, state);
        }
    }

    public void updateProgress(String key, int progress)
    {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL intent. The downloader's CANCELLED broadcast
     * then updates the status and the counter in FileDownloaderReceiver.
     */
    public void cancelDownload(String key)
    {
        if (cacheMap == null || key == null || key.length() <= 0)
            return;

        CacheItem.CacheState status = cacheMap.getStatus(key);
        if (status == CacheItem.CacheState.QUEUED ||
          status == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.PelriTix.FileDownloader.action.CANCEL", null, AudioCacheService.this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.PelriTix.extra.FROM_URI", key);
            intent.putExtra("com.PelriTix.extra.TIMESTAMP", System.currentTimeMillis());

            // Audio cache file name
            intent.putExtra("com.PelriTix.extra.AUDIO_CACHE_FILENAME", currentFileName);

            startService(intent);
        }
    }

    /**
     * Asks AudioCacheLoader to load another stored map with MERGE_AND_DELETE. The loader receiver
     * then merges it with the current map and removes the stored copy.
     */
    public void preloadFile(String filename) {
        if (filename.length() > 0) {
            // Check our record of files that were not found during merge
            boolean notFound = false;
            if (filename.length() > 0)
            {
                // Reads the flag that markFileNotFound writes. Once a name is marked, it is never
                // preloaded again.
                SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (settings != null)
                    notFound = settings.getBoolean("notfound_" + filename, false);
            }

            // The current file is skipped, because merging a map into itself and then deleting its
            // stored copy would lose it.
            if (!notFound && !filename.equals(currentFileName))
            {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.PelriTix.extra.FILENAME", filename);
                intent.putExtra("com.PelriTix.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    // Switch current file
    @Override
    public void setCurrentFile(String filename) {
        // An empty name is ignored. The first file set switches with merge true. Later switches
        // first register the outgoing map under its old name and start a save of it, then switch
        // without merging.
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                } else {
                    // Keeping the outgoing map registered lets a later switch back reuse it
                    // through getCache instead of reading it from disk.
                    registerCache(currentFileName, cacheMap);
                    saveCache(currentFileName);
                }
            }
            // Also reached when cacheMap is null, in which case the switch happens with nothing
            // saved.
            switchCache(filename, false);
        }
    }

    /**
     * If a map is already registered for the name, this rebinds the service's callbacks to it and,
     * when merge is true, calls its merge with the previous map. Otherwise it installs a fresh
     * empty map and asks AudioCacheLoader to fill it.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            // Allocate a new map
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = statusListener;
            // The fresh map is registered right away, so getCache for this name stops returning
            // null while the load runs.
            registerCache(filename, cacheMap);

            // Queue thread to load up such a map for this path
            loadFile(filename);
        } else {
            // Use cache without changing object
            newCache.deleteCallback = deleteCallback;
            newCache.statusListener = statusListener;

            // Merge two caches
            if (merge && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }

            // Use new cache from now on
            cacheMap = newCache;
        }
        // currentFileName changes only after cacheMap is set, so both refer to the same file when
        // the method returns.
        currentFileName = filename;
    }

    final void loadFile(String filename) {
        // Skips null, empty, or the name already being loaded. loadFileName stays set until a
        // loader result for it clears it, so repeat requests do nothing in between.
        if (filename != null && filename.length() > 0 && !filename.equals(loadFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.PelriTix.extra.FILENAME", filename);
            loadFileName = filename;
            startService(intent);

            // A direct load fulfills any queued request for the same name, so that request is
            // dropped.
            if (filename.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Receiver for broadcasts sent by {@link AudioCacheLoader}.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.PelriTix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.PelriTix.extra.FILENAME");
                // A plain LOADED result is applied only when it is for the current file. It then
                // goes through switchCache with merge true, which merges the current map into the
                // registered one when the two differ. Loads for other names are dropped.
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE results come from preloadFile. The loaded map takes over as
                    // the current map after absorbing it, is registered under the current name,
                    // and its stored file is deleted.
                    if (intent.getBooleanExtra("com.PelriTix.extra.MERGE_AND_DELETE", false)) {
                        // Try to get map in global list
                        AudioCacheMap newCache = null;
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            newCache = getCache(filename);
                        }

                        // If no map exists under this name, do nothing
                        if (newCache == null) {
                            // When no map is registered under that name there is nothing to merge,
                            // so no deletion, marking or broadcast happens.
                            return;
                        }

                        if (newCache != null) {
                            // Use cache without changing object
                            newCache.deleteCallback = deleteCallback;
                            newCache.statusListener = statusListener;

                            // Merge two caches
                            if (newCache != cacheMap && cacheMap != null) {
                                // The current entries are merged into the loaded map, and the
                                // loaded map then replaces cacheMap.
                                newCache.merge(cacheMap);
                            }

                            // Use new cache from now on
                            cacheMap = newCache;

                            // Use as global cache
                            registerCache(currentFileName, cacheMap);
                        }

                        // Delete cache from disk
                        File cacheFile = getFileStreamPath(filename);
                        final String path = cacheFile.getAbsolutePath();
                        if (cacheFile.exists()) {
                            // The result of the deletion is ignored. The not-found mark below
                            // stops later preloads of this name either way.
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean success) {
                                }
                            });
                            deleteTask.execute(path);
                        }

                        // Record that file was not found so we don't try loading it again
                        markFileNotFound(AudioCacheService.this, filename);

                        // Delete item from cache map in memory
                        if (filename != null && filename.length() > 0 && audioCaches != null) {
                            // The merged map stays registered under currentFileName. Only its
                            // entry under the preloaded name is dropped.
                            audioCaches.remove(filename);
                        }

                        // Mark map as changed
                        lastChangeTime = System.currentTimeMillis();

                        // Broadcast cache loaded
                        broadcastLoaded(filename);
                    } else if (filename.equals(currentFileName)) {
                        // Switch to newly loaded cache map
                        switchCache(filename, true);

                        // Reset next file check
                        if (filename.equals(nextFileName)) {
                            nextFileName = "";
                        }

                        // Mark map as changed
                        lastChangeTime = System.currentTimeMillis();

                        // Broadcast cache loaded
                        broadcastLoaded(filename);

                        // Reset cache loaded check
                        loadFileName = "";
                    }
                }
            } else if ("com.PelriTix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.PelriTix.extra.FILENAME");
                // Acted on only when the result matches the load in progress. The name is then
                // cleared so the same file can be requested again.
                if (filename != null && filename.equals(loadFileName)) {
                    // Broadcast item cancelled
                    broadcastCancelled(filename);

                    // Reset load check
                    loadFileName = "";
                }
            } else if ("com.PelriTix.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // During a merge, a missing file is only recorded so preloadFile will not ask for
                // it again. Otherwise a failed load of the pending name sends a general error and
                // clears the pending name.
                final String filename = intent.getStringExtra("com.PelriTix.extra.FILENAME");

                // If called during merge...
                if (intent.getBooleanExtra("com.PelriTix.extra.MERGE_AND_DELETE", false)) {
                    // Record that file was not found so we don't try loading it again
                    markFileNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadFileName)) {
                    // Broadcast error
                    broadcastError();
                    loadFileName = "";
                }
            } else if ("com.PelriTix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors during a merge are silent. Other errors for the pending load send a
                // general error and clear the name so a retry is possible.
                final String filename = intent.getStringExtra("com.PelriTix.extra.FILENAME");

                // If not called during merge...
                if (!intent.getBooleanExtra("com.PelriTix.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadFileName)) {
                        // Broadcast error
                        broadcastError();
                        loadFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Stores a "notfound_" + filename flag in the service's private preferences. apply writes it
     * asynchronously. The shown code never clears the flag, so preloadFile skips that name from
     * then on.
     */
    private static void markFileNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Save cached map on disk
    private void saveCache(String filename) {
        // Saves the current map under the given name, whichever file that map was loaded for.
        startSaving(filename, cacheMap);
    }

    private void startSaving(String filename, AudioCacheMap cache) {
        // Skips null or empty names, null maps and a name whose save is still pending. The map is
        // registered under the name before AudioCacheSaver starts, so getCache(filename) returns
        // it while the save runs.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(saveFileName)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            registerCache(filename, cache);

            intent.putExtra("com.PelriTix.extra.FILENAME", filename);
            saveFileName = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Starts a save of the current map only when a change came after the last completed save.
     */
    private void saveIfModified() {
        if (hasPendingChanges()) {
            long now = System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    private boolean hasPendingChanges() {
        // Compares timestamps rather than keeping a dirty flag. For example, a change at 5000 ms
        // and a save at 4000 ms give true. After a later SAVED result moves lastSaveTime past
        // 5000, it gives false until the next change.
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Each saver outcome for the pending name clears saveFileName and starts any queued
     * nextFileName load. Only SAVED moves lastSaveTime forward.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Receiver for broadcasts sent by {@link AudioCacheSaver}.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.PelriTix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.PelriTix.extra.FILENAME");
                // Results for other names are ignored, so an older save finishing late does not
                // clear the pending name or mark the map as saved.
                if (filename != null && filename.equals(saveFileName)) {
                    // Avoid saving map again if nothing changed after this
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast saved
                    Intent bcintent = new Intent();
                    bcintent.setAction(AUDIOCACHE_BROADCAST_SAVED);
                    bcintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcintent.putExtra("com.PelriTix.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(bcintent);

                    // Reset cache saver check
                    saveFileName = "";

                    // If another load was queued, start it now
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.PelriTix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.PelriTix.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the map still counts as
                // modified and saves again next time.
                if (filename != null && filename.equals(saveFileName)) {
                    // Broadcast cancelled
                    broadcastCancelled(filename);

                    // Reset cache saver check
                    saveFileName = "";

                    // If another load was queued, start it now
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.PelriTix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.PelriTix.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged and reports only a general
                // error, without the filename.
                if (filename != null && filename.equals(saveFileName)) {
                    // Broadcast error
                    broadcastError();

                    // Reset cache saver check
                    saveFileName = "";

                    // If another load was queued, start it now
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Wraps this instance so bound clients can call its public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        // broadcastManager and notificationManager are set before anything that sends broadcasts
        // or posts notifications.
        super.onCreate();

        // Get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel has low importance, is hidden on the lock screen, and has no badge,
            // lights or vibration. Its id "audio_cache" must match the one used in
            // getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create cache map if it doesn't exist
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // The field initializer has already built a map, so normally only the status listener
            // gets attached below.
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        // Without this, status changes on the starting map would not advance lastChangeTime or be
        // re-broadcast.
        cacheMap.statusListener = statusListener;

        // Setup broadcast receiver for downloader commands
        if (downloaderReceiver == null) {
            // Setup filter for desired broadcasts
            IntentFilter downloaderFilter = new IntentFilter("com.PelriTix.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.PelriTix.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.PelriTix.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.PelriTix.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.PelriTix.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Listens to broadcasts from FileDownloader
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Registered with the local manager only, so only broadcasts sent within this
                // app's process reach these receivers.
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Setup broadcast receiver for saver commands
        if (saverReceiver == null) {
            // Setup filter for desired broadcasts
            IntentFilter saverFilter = new IntentFilter("com.PelriTix.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.PelriTix.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.PelriTix.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Listens to broadcasts from AudioCacheSaver
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);

                // Reset save check
                saveFileName = "";
            }
        }

        // Setup broadcast receiver for loader commands
        if (loaderReceiver == null) {
            // Setup filter for desired broadcasts
            IntentFilter loaderFilter = new IntentFilter("com.PelriTix.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.PelriTix.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.PelriTix.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.PelriTix.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Listens to broadcasts from AudioCacheLoader
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);

                // Reset load check
                loadFileName = "";
            }
        }

        // Setup broadcast receiver for updater commands
        if (updaterReceiver == null) {
            // Setup filter for desired broadcasts
            IntentFilter updaterFilter = new IntentFilter("com.PelriTix.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.PelriTix.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.PelriTix.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Listens to broadcasts from AudioCacheUpdater
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Need to create notification builder first time
        if (notificationBuilder == null) {
            // Built lazily and shared by download and by progress updates. The notification is
            // ongoing and alerts only once, so repeated updates replace it quietly.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        // Return builder
        return notificationBuilder;
    }

    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Cleanup download broadcast receivers and reset worker status
        if (downloaderReceiver != null) {
            // Receivers are removed first so no late worker result touches the map that is
            // released below.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            // Reset save check
            saveFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            // Reset load check
            loadFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cached map if there are any changes
        saveIfModified();

        // Release reference on callback
        if (cacheMap != null) {
            // The map may live on in the static registry after this service is gone. Detaching the
            // callbacks keeps it from holding a reference to this instance.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        // From here on, the query methods return their defaults for a missing map.
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Handles cache commands.
     *
     * @param intent Contains the desired command type.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Dispatches by action. START and SET_ITEM do nothing beyond starting the service.
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it.
        final String action = intent.getAction();
        if (action.equals("com.PelriTix.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.PelriTix.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.PelriTix.extra.FILENAME");
            // When no filename is given, the current file is used, so a bare SAVE_CACHE saves the
            // map in use.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.PelriTix.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED true, the save is skipped unless hasPendingChanges is true.
            // With the default false, it always saves.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.PelriTix.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.PelriTix.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.PelriTix.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.PelriTix.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.PelriTix.extra.FROM_URI");

            final boolean overwrite = intent.getBooleanExtra("com.PelriTix.extra.OVERWRITE", false);

            final boolean autoPlay = intent.getBooleanExtra("com.PelriTix.extra.AUTOPLAY", false);
            // These extras are passed through to download, which forwards autoplay to the
            // downloader along with the PendingIntent if present.
            final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.PelriTix.extra.AUTOPLAY_INTENT");

            // Add download to schedule
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.PelriTix.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.PelriTix.extra.FROM_URI");
            // The result of delete is not reported back. Listeners learn the outcome from DELETED
            // or ERROR broadcasts.
            delete(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Called when the task is removed.
     */
    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        // Only defers to the base class. Downloads keep running after the task is removed.
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Called when all clients have unbound.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    /**
     * Called when the operation system has determined that there is no more
     * memory available.
     */
    @Override
    public void onLowMemory() {
        // Only defers to the base class. The cached maps are kept in memory.
        super.onLowMemory();
    }
}
