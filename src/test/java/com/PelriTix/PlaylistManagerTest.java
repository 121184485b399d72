/*
 * Tests Radio249324_PlaylistManager by calling onHandleIntent and onStartCommand directly with the
 * intents a station sends, and collects the local broadcasts it answers with. The Manager subclass
 * rewrites a port in its string-array resources, so the track URLs reach a local RadioServer
 * started on a free port. setUp hands the manager a static playlist through the static
 * setCurrentPlaylist, as the station does before EXPAND. The tests cover expand with save, and
 * load from fresh, stale, unreadable and missing files. They also cover a CANCEL sent before
 * EXPAND and one sent while EXPAND is downloading an endless stream.
 */
package com.PelriTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import radio.RadioServer;

/** Radio249324_PlaylistManager's LOAD, EXPAND, SAVE and CANCEL requests, as a station sends them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.PelriTix.Radio249324.PlaylistManager.";
    private static final String EXTRA = "com.PelriTix.PlaylistManager.extra.";
    private static final String FILE = "Radio249324_playlist.json";

    /** The station's manager, with its track URLs pointed at the test's radio server. */
    public static class Manager extends Radio249324_PlaylistManager {
        /**
         * from and to are substrings replaced in each string of every array the manager reads; to
         * is set once the server's port is known, and the cancel test changes both.
         */
        String from = ":8249/", to;

        @Override
        public Resources getResources() {
            // base comes from super, so the wrapper's getStringArray reads the real arrays instead
            // of calling this override again.
            final Resources base = super.getResources();
            // A new Resources over the same assets, metrics and configuration is made on each
            // call; only getStringArray differs from base.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] values = base.getStringArray(id);
                    for (int i = 0; i < values.length; i++) {
                        values[i] = values[i].replace(from, to);
                    }
                    return values;
                }
            };
        }
    }

    private RadioServer server;
    private Manager manager;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        server = RadioServer.start(0);
        manager = Robolectric.buildService(Manager.class).create().get();
        // Set right after creation and before any request is handled.
        manager.to = ":" + server.getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // The station's static playlist, as its expandPlaylist() hands it over before EXPAND.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(manager);
        expander.path = "Radio249324/radio_playlist_596408_412595_249324";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist playlist = expander.build();
        // The source is set on the built playlist; the expand and load tests check that it is
        // still "stations.xml" afterwards.
        playlist.source = "stations.xml";
        // The current playlist is static, so each setUp replaces whatever the previous test left
        // behind.
        Radio249324_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent request(String action) {
        // The intent names the real manager class, but the tests pass it straight to manager, so
        // the component does not route it; every request names the same FILE.
        return new Intent(PREFIX + "action." + action, null, manager, Radio249324_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent expandRequest() {
        // The resource ids of the station's four track arrays. SAVE_AFTER_EXPANDING is why
        // PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        return request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio249324_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio249324_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio249324_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio249324_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Delivers the local broadcasts sent so far and returns their actions, without the prefix. */
    private List<String> received() {
        // broadcasts is never cleared, so the list holds every answer since setUp; the load test
        // reads indexes 1 to 4 for each newest answer.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring(PREFIX.length()));
        }
        return actions;
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void expandListsTheStreamsOfThePlsAndSavesThePlaylist() {
        // Runs on the test thread and returns when both expand and save are done.
        manager.onHandleIntent(expandRequest());

        assertEquals(List.of("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), received());
        assertEquals(PlaylistStatus.SAVED, Radio249324_PlaylistManager.readStatus(manager));
        Playlist expanded = Radio249324_PlaylistManager.getCurrentPlaylist();
        assertEquals("Radio249324/radio_playlist_596408_412595_249324", expanded.id);
        assertEquals("stations.xml", expanded.source);
        assertEquals(2, expanded.size());
        AudioItem stream = expanded.getItem(0);
        assertEquals("http://localhost:" + server.getPort() + "/stream", stream.uri);
        assertEquals("PelriTix Radio", stream.title);
        assertEquals(AudioItem.TrackType.STREAM, stream.type);
        assertEquals(AudioItem.TrackType.FILE, expanded.getItem(1).type);
        assertTrue(new File(manager.getFilesDir(), FILE).exists());
    }

    @Test
    public void loadReadsASavedPlaylistUnlessItIsStaleOrMissing() throws Exception {
        // SAVE writes the static playlist from setUp to FILE.
        manager.onHandleIntent(request("SAVE"));
        assertEquals(List.of("broadcast.PLAYLIST_SAVED"), received());

        // With the current playlist cleared, the id and source checked below can only come from
        // the file.
        Radio249324_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(request("LOAD"));
        assertEquals("broadcast.PLAYLIST_LOADED", received().get(1));
        assertEquals(PlaylistStatus.FRESH, Radio249324_PlaylistManager.readStatus(manager));
        Playlist loaded = Radio249324_PlaylistManager.getCurrentPlaylist();
        assertEquals("Radio249324/radio_playlist_596408_412595_249324", loaded.id);
        assertEquals("stations.xml", loaded.source);

        // Saved two days ago: older than the default day.
        File file = new File(manager.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath())));
        // Two days is 2 × 24 × 60 × 60 × 1000 = 172 800 000 ms before now; the L keeps the
        // arithmetic in long.
        json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes());
        manager.onHandleIntent(request("LOAD"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", received().get(2));
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

        // Not JSON, so the load answers ERROR_LOADING and must not leave the manager marked as
        // loading.
        Files.write(file.toPath(), "no playlist".getBytes());
        manager.onHandleIntent(request("LOAD"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", received().get(3));
        assertEquals("ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
        assertFalse(Radio249324_PlaylistManager.isLoading(manager));

        file.delete();
        manager.onHandleIntent(request("LOAD"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", received().get(4));
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aCancelBeforeTheExpandEndsItWithOneError() {
        // CANCEL arrives through onStartCommand, as a real start would, before EXPAND is handled;
        // the expand then ends with a single ERROR and status CANCELLED_EXPANDING.
        manager.onStartCommand(request("CANCEL"), 0, 1);
        manager.onHandleIntent(expandRequest());

        assertEquals(List.of("broadcast.ERROR"), received());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio249324_PlaylistManager.readStatus(manager));
    }

    @Test
    public void cancelStopsAnExpandThatIsDownloading() throws Exception {
        // The playlist entry names the endless live stream, so the download runs until cancelled.
        manager.from = ":8249/listen.pls";
        // from now includes the .pls path, so only that entry is pointed at the stream on the test
        // server.
        manager.to = ":" + server.getPort() + "/stream";
        // The expand runs on its own thread because it blocks until it is cancelled.
        Thread worker = new Thread(() -> manager.onHandleIntent(expandRequest()));
        worker.start();
        // The private expander field is read by reflection to see when the download is under way.
        Field field = Radio249324_PlaylistManager.class.getDeclaredField("expander");
        field.setAccessible(true);
        // Polls every 10 ms until the expander exists and isRunning is true, then waits another
        // 200 ms before cancelling.
        while (field.get(manager) == null || !((Playlist.PlaylistExpander) field.get(manager)).isRunning()) {
            Thread.sleep(10);
        }
        Thread.sleep(200);

        // The cancel comes from the test thread while the worker is still inside onHandleIntent.
        manager.onStartCommand(request("CANCEL"), 0, 1);
        // Waits up to 5 s; the assertion below then requires that the worker has ended.
        worker.join(5000);

        assertFalse(worker.isAlive());
        assertEquals(List.of("broadcast.ERROR"), received());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
        // The cancelled expand leaves an empty current playlist and no saved file.
        assertEquals(0, Radio249324_PlaylistManager.getCurrentPlaylist().size());
        assertFalse(new File(manager.getFilesDir(), FILE).exists());
    }
}
