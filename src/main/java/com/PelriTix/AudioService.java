package com.PelriTix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of a playlist on the platform's MediaPlayer. Activities bind to it with the
 * START action and drive it with the PLAY/PAUSE/STOP/NEXT/PREVIOUS actions; it answers with local
 * broadcasts and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** What the player is doing; its name() travels in the STATE extra. */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PREFIX = "com.PelriTix.audio.action.";
    private static final String BROADCAST_PREFIX = "com.PelriTix.broadcast.";
    private static final String EXTRA_PREFIX = "com.PelriTix.extra.";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the PlaylistManagers' calls reach; null when none runs. */
    private static AudioService instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Sent in the STATE_CHANGED broadcasts; the activities keep it at 3, as the PLAYER_TYPE extra. */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    /** The track in the player, null when stopped. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;

    /**
     * A play request for a playlist the service does not hold ("download and play"): the track is
     * played when a PlaylistManager hands that playlist over.
     */
    private boolean autoStart;
    private String autoStartPlaylistId;
    private int autoStartIndex;
    private String autoStartTitle;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (isPlaying()) {
                Intent intent = newBroadcast("POSITION_CHANGED");
                intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
                broadcastManager.sendBroadcast(intent);
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    /** Called by the PlaylistManagers, on their worker thread, with a fresh playlist they loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the PlaylistManagers after an expansion, with the playlist from before it (the
     * expanded one reaches the service through the activity's setPlaylist).
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.startIfAwaited(playlist);
                }
            }
        });
    }

    /** Takes the playlist and plays the awaited track if a play request waits for it. */
    private void startIfAwaited(Playlist loaded) {
        if (autoStart && loaded != null && TextUtils.equals(loaded.id, autoStartPlaylistId)) {
            autoStart = false;
            playlist = loaded;
            play(findTrack(autoStartIndex, autoStartTitle));
        }
    }

    /**
     * The index of the requested track: the index sent, unless a title was sent too and the item
     * there has another title (the list was rebuilt since); then the first item with that title.
     */
    private int findTrack(int index, String title) {
        if (title == null || (playlist.isValidIndex(index) && title.equals(playlist.getItem(index).title))) {
            return index;
        }
        for (int i = 0; i < playlist.size(); i++) {
            if (title.equals(playlist.getItem(i).title)) {
                return i;
            }
        }
        return index;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        mainHandler.removeCallbacks(positionUpdater);
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            if (intent.hasExtra(EXTRA_PREFIX + "PLAYLIST_ID")) {
                playFromPlaylist(intent, index);
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * The play request of "download and play", which may come when no activity runs: a track of
     * the playlist PLAYLIST_ID. If the service holds another list, that playlist is loaded through
     * PLAYLIST_LOAD_INTENT and the track plays when its PlaylistManager hands it over.
     */
    private void playFromPlaylist(Intent intent, int index) {
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        if (playlist != null && TextUtils.equals(playlist.id, playlistId)) {
            play(findTrack(index, title));
            return;
        }
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            autoStart = true;
            autoStartPlaylistId = playlistId;
            autoStartIndex = index;
            autoStartTitle = title;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoStart = false;
            }
        }
    }

    /**
     * Plays the track at index; -1 resumes the paused track or starts the first in play order. A
     * track that is already playing, or paused, goes on from where it is.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
            if (!playlist.next(Playlist.AdvanceReason.MANUAL)) {
                return;
            }
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (state != PlaybackState.Stopped && item.isSameAs(currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }

        releasePlayer();
        currentItem = item;
        broadcastManager.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(
                        playlist.folder != null ? playlist.folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            fail(item.title, item.uri);
            return;
        }
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    /** Stops playback; the service then ends once no activity is bound to it. */
    private void stop() {
        autoStart = false;
        releasePlayer();
        currentItem = null;
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** Stops, and reports that the item could not be played. */
    private void fail(String title, String uri) {
        stop();
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.unable_to_play, !TextUtils.isEmpty(title) ? title : uri));
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp == player) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** At the end of a track the next one plays, as the playlist's repeat and shuffle modes say. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            // The same track again (repeat one, or a one-track list) must restart, so drop it first
            currentItem = null;
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem.title, currentItem.uri);
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);

        mainHandler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            mainHandler.post(positionUpdater);
        }
        updateNotification();
    }

    private void sendNowPlayingText() {
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * In the foreground while preparing or playing; a paused track leaves a notification that can
     * be swiped away, and stop removes it. A tap reopens the activity that owns the playlist.
     */
    private void updateNotification() {
        if (state == PlaybackState.Stopped) {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null ? playlist.name : null)
                .setSmallIcon(state == PlaybackState.Paused ? R.drawable.ic_pause : R.drawable.ic_play)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(state != PlaybackState.Paused);
        if (playlist != null && playlist.ownerClassName != null) {
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName);
            intent.putExtra("fromNotification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        Notification notification = builder.build();
        if (state == PlaybackState.Paused) {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list to play from; a track already in the player goes on until the next request. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** false drops a waiting "download and play" request: the activity has synced the playlist. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    /** The track in the player, which may be of another playlist than the current one. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The current track's title; the no_track text when there is none or it has no title. */
    public String getNowPlayingText() {
        if (currentItem == null || TextUtils.isEmpty(currentItem.title)) {
            return getString(R.string.no_track);
        }
        return currentItem.title;
    }

    /** The position in the current track in ms, -1 when nothing is playing or paused. */
    public int getPosition() {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    public PlaybackState getState() {
        return state;
    }

    /** True while the current track is a live stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isLiveStream();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Moves the current track back to its start. */
    public void resetPosition() {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(0);
        }
    }
}
