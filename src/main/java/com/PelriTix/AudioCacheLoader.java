package com.PelriTix;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map of the app's file FILENAME, registers it with AudioCacheService under that
 * name, and answers with a local LOADED, FILE_NOT_FOUND or ERROR broadcast that echoes FILENAME
 * and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.PelriTix.extra.FILENAME");
        String action = "com.PelriTix.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheService.registerCache(filename, AudioCacheSaver.load(this, filename));
        } catch (FileNotFoundException e) {
            action = "com.PelriTix.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            action = "com.PelriTix.AudioCacheLoader.broadcast.ERROR";
        } catch (JSONException e) {
            action = "com.PelriTix.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.PelriTix.extra.FILENAME", filename);
        result.putExtra("com.PelriTix.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.PelriTix.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
