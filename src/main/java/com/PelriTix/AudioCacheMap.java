package com.PelriTix;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache state of tracks, keyed by the track's uri, and the directory their files are
 * downloaded to. AudioCacheSaver writes it to a file and AudioCacheLoader reads it back.
 */
public class AudioCacheMap {
    /** Told whether a cached file could be deleted. */
    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    /** Stands for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told of each state change. */
    public PlaylistLoader.StatusListener statusListener;
    public DeleteCallback deleteCallback;

    final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public boolean hasEntry(String key) {
        return key != null && items.containsKey(key);
    }

    /** The key's file has been downloaded. */
    public boolean isCached(String key) {
        CacheItem item = getItem(key);
        return item.downloaded && item.fileName.length() > 0;
    }

    /** The path of the key's file, or empty when it has none. */
    public String getFilePath(String key) {
        CacheItem item = getItem(key);
        return item.fileName.length() > 0 ? new File(getDirectory(), item.fileName).getPath() : "";
    }

    /** The key's item, or CacheItem.empty() when there is none. */
    public CacheItem getItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public void setStatus(String key, CacheItem.CacheState state) {
        entry(key).state = state;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    /** The app's directory on the external storage where the files are downloaded. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.PelriTix/files/audio_cache").getPath();
    }

    /**
     * A file name for the uri, from its last path segment, that no file in the directory and no
     * other item uses yet.
     */
    public String generateFileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        String fileName = name;
        for (int i = 1; new File(getDirectory(), fileName).exists() || isUsedByOther(uri, fileName); i++) {
            fileName = i + "_" + name;
        }
        return fileName;
    }

    /** Copies the other map's items into this one; they replace items with the same key. */
    public void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    private boolean isUsedByOther(String key, String fileName) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName)) {
                return true;
            }
        }
        return false;
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
