package com.PelriTix;

/** Something that keeps the cache state of a playlist's tracks in a named file. */
public interface PlaylistLoader {
    /** Switches to the cache file of the given name. */
    void setCurrentFile(String filename);

    /** Told of each change of a track's cache state. */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.CacheState state);
    }
}
