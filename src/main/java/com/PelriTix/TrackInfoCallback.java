package com.PelriTix;

/**
 * Receives the tags read by {@link StreamInfoTask} or {@link AssetInfoTask}, on the main thread.
 * Its one shape: {@code void onTrackInfo(TrackInfo info)}; info is null when the tags could not
 * be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
