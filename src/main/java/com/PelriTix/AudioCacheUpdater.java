package com.PelriTix;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY as downloaded to PATH in the cache map of AUDIO_CACHE_FILENAME (a map that is no
 * longer the current one: the registered map, else the file's) and saves that file. Answers with
 * a local SAVED or ERROR broadcast carrying KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.PelriTix.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.PelriTix.extra.KEY");
        final String path = intent.getStringExtra("com.PelriTix.extra.PATH");
        String action = "com.PelriTix.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheSaver.load(this, filename);
                } catch (FileNotFoundException e) {
                    // Never saved: the download starts a new map
                    cache = new AudioCacheMap(null);
                }
            }
            cache.setFileName(key, new File(path).getName());
            cache.setDownloaded(key, true);
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);
        } catch (IOException e) {
            action = "com.PelriTix.AudioCacheUpdater.broadcast.ERROR";
        } catch (JSONException e) {
            action = "com.PelriTix.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.PelriTix.extra.KEY", key);
        result.putExtra("com.PelriTix.extra.PATH", path);
        result.putExtra("com.PelriTix.extra.AUTOPLAY", intent.getBooleanExtra("com.PelriTix.extra.AUTOPLAY", false));
        result.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra("com.PelriTix.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
