/*
 * Drives AudioService through start intents, the way a station does, and checks the local
 * broadcasts and the foreground notification it produces. ShadowMediaPlayer is told that the song
 * URL lasts 60 s, so the player can prepare without a network. A receiver records each broadcast
 * as "ACTION extra" in heard. One test plays, pauses and stops a playlist set directly on the
 * service. The other sends a PLAY for a playlist the service does not hold: the service must start
 * the playlist manager's load intent and begin playing only after that load has run.
 */
package com.PelriTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Nothing listens on this port in these tests; the media player shadow answers for this URL
     * from the info registered in setUp.
     */
    private static final String URL = "http://localhost:8249/song.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /** What a station hears: the action and, for STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED, the extra. */
    private final List<String> heard = new ArrayList<>();
    private ServiceController<AudioService> controller;

    @Before
    public void setUp() {
        // MediaInfo(60000, 0) is a 60 000 ms duration with no preparation delay, so preparing
        // completes when the looper runs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        IntentFilter filter = new IntentFilter("com.PelriTix.broadcast.STATE_CHANGED");
        filter.addAction("com.PelriTix.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.PelriTix.broadcast.POSITION_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix, so "com.PelriTix.broadcast.STATE_CHANGED" is heard as
                // "STATE_CHANGED".
                String action = intent.getAction().substring("com.PelriTix.broadcast.".length());
                String extra = intent.getStringExtra("com.PelriTix.extra.STATE");
                // The STATE extra is tried first, then NOW_PLAYING_TEXT; POSITION_CHANGED carries
                // neither, so it is recorded as the bare action.
                if (extra == null) {
                    extra = intent.getStringExtra("com.PelriTix.extra.NOW_PLAYING_TEXT");
                }
                heard.add(extra != null ? action + " " + extra : action);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
    }

    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Jingles");
        // The owner class name is the activity the notification's content intent must open, as the
        // first test checks.
        expander.ownerClassName = "com.PelriTix.Radio249325";
        // Four parallel arrays indexed by track: index 0 is the live stream "Live" and index 1 is
        // the file "Station jingle".
        return expander.expand(new String[] {"http://localhost:8249/stream", URL},
                new String[] {"Live", "Station jingle"}, new String[] {"", ""},
                new String[] {"stream", "file"}).build();
    }

    private void send(String action, int trackIndex) {
        // An explicit component, so the intent reaches AudioService; a negative trackIndex leaves
        // TRACK_INDEX out, as pause and stop do.
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra("com.PelriTix.extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // Idles the main looper so that the broadcasts posted by the command are delivered before
        // the caller reads heard.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPauseStopThroughIntents() throws Exception {
        AudioService service = controller.get();
        service.setPlaylist(playlist("jingles"));
        service.playerType = 3;

        send(service.getPlayAction(), 1);
        // Playing index 1 yields, in order: Preparing, then the item's title as the now-playing
        // text, then Playing, then a first position update.
        assertEquals(List.of("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Station jingle",
                "STATE_CHANGED Playing", "POSITION_CHANGED"), heard);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("com.PelriTix.Radio249325", reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        heard.clear();
        // One more second of looper time yields exactly one POSITION_CHANGED and no state change.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(List.of("POSITION_CHANGED"), heard);

        heard.clear();
        send(service.getPauseAction(), -1);
        assertEquals(List.of("STATE_CHANGED Paused"), heard);
        assertTrue(service.isPaused());

        heard.clear();
        send(service.getStopAction(), -1);
        assertEquals(List.of("STATE_CHANGED Stopped"), heard);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Once stopped, the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    /** Download and play with no activity: the service loads the playlist through its manager. */
    @Test
    public void playRequestForAnotherPlaylistLoadsItFirst() throws Exception {
        Playlist saved = playlist("jingles");
        // The playlist is saved under the same file name the load intent names, so the manager has
        // something to read.
        new Playlist.PlaylistLoader(saved).save(app, "Radio249325_playlist.json");
        Intent loadIntent = Radio249325_PlaylistManager.createLoadIntent(app, "Radio249325_playlist.json");

        Intent play = new Intent("com.PelriTix.audio.action.PLAY", null, app, AudioService.class);
        play.putExtra("com.PelriTix.extra.TRACK_INDEX", 1);
        play.putExtra("com.PelriTix.extra.PLAYER_TYPE", 3);
        play.putExtra("com.PelriTix.extra.PLAYLIST_ID", "jingles");
        play.putExtra("com.PelriTix.extra.PLAYLIST_MANAGER_PREFIX", Radio249325_PlaylistManager.getActionPrefix());
        play.putExtra("com.PelriTix.extra.TITLE", "Station jingle");
        // Passed as an immutable PendingIntent; when the service sends it, Robolectric records a
        // started service that the test takes next.
        play.putExtra("com.PelriTix.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, loadIntent, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Right after PLAY the service is still stopped, because it waits for the playlist instead
        // of playing at once.
        assertTrue(controller.get().isStopped());

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(loadIntent.getAction(), started.getAction());
        // Runs the manager's load on this thread; the idle that follows delivers its result, and
        // the service then plays index 1 of "jingles", the song URL.
        Robolectric.buildIntentService(Radio249325_PlaylistManager.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        AudioService service = controller.get();
        assertTrue(service.isPlaying());
        assertEquals("jingles", service.getPlaylist().id);
        assertEquals(URL, service.getCurrentItem().uri);
    }
}
