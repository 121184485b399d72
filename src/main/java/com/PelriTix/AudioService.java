package com.PelriTix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Plays the tracks of a playlist on the platform's MediaPlayer and tells the screens by local broadcasts. */
public class AudioService extends Service {

    /** What the player is doing; its name() travels in the STATE extra. */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /** Called by the PlaylistManagers with a fresh playlist they loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by the PlaylistManagers after an expansion, with the playlist from before it. */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
