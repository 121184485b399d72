/*
 * Runs the tests once for each station activity listed in the manifest, opening each from
 * MainActivity's list as a user would. The test takes the system's part. One AudioService is built
 * per test and bound for every bindService call. host() idles the main looper and hands each
 * recorded service start to that AudioService or to a freshly built playlist manager. It repeats
 * this until a Done condition holds or a time limit passes. The action of every start is kept in
 * asked, so tests can check which playlist requests a station sent. Helpers at the end reach
 * clicks, menus, context menus and dialog text. A static RadioServer on port 8249 answers the URLs
 * in the station data.
 */
package com.PelriTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import radio.RadioServer;

/**
 * Every station's jobs, run as a user would: the station is opened from the launcher, and the
 * services it starts or binds are run by the host below, with the radio server stand-in serving
 * the station data's addresses.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationTest {
    /**
     * The stations list these two URLs; setUp gives the media player shadow an hour's duration for
     * the stream and 3 s for the song.
     */
    private static final String STREAM = "http://localhost:8249/stream";
    private static final String SONG = "http://localhost:8249/song.mp3";

    private final String stationClass;
    private Application app;
    private AudioService audio;
    private ActivityController<?> controller;
    private Activity station;
    /**
     * One increasing startId is shared by every start the host replays, whether to AudioService or
     * to a playlist manager.
     */
    private int startId;
    /** The actions of the intents the station started, in order. */
    private final List<String> asked = new ArrayList<String>();

    public StationTest(String stationClass) {
        this.stationClass = stationClass;
    }

    /** The stations the launcher lists: the manifest's activities other than the launcher. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() throws Exception {
        // Parses src/main/AndroidManifest.xml relative to the working directory. Every activity
        // except .MainActivity becomes one parameter, so ".Radio249325" gives
        // "com.PelriTix.Radio249325".
        List<Object[]> stations = new ArrayList<Object[]>();
        NodeList activities = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength(); i++) {
            String name = ((Element) activities.item(i)).getAttribute("android:name");
            if (!name.equals(".MainActivity")) {
                stations.add(new Object[] {"com.PelriTix" + name});
            }
        }
        return stations;
    }

    /**
     * The station data names port 8249. The server is started by the first test, in the sandbox
     * that runs the stations, and left running.
     */
    private static RadioServer server;

    @Before
    public void openFromTheLauncher() {
        // Static and started once; the failure test stops it and starts a new one in its place.
        if (server == null) {
            server = RadioServer.start(8249);
        }
        app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(3000, 0));
        audio = Robolectric.buildService(AudioService.class).create().get();
        // bindService calls for AudioService from any component get this instance's binder, so the
        // station and the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
        launch();
    }

    /** Opens the station from the launcher and waits for its list. */
    private void launch() {
        MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The row to click is the station's position in the launcher's own stations list.
        shadowOf(list).performItemClick(launcher.stations.indexOf(stationClass));
        // The station is built from the intent the launcher started, so it gets the same extras a
        // real launch would.
        controller = Robolectric.buildActivity(activityClass(), shadowOf(launcher).getNextStartedActivity()).setup();
        station = (Activity) controller.get();
        // Waits until the list has two tracks and row 0 is the stream; a station that loads its
        // list through a service gets it once host runs that start.
        host(new Done() {
            public boolean done() {
                return adapter().getItemCount() == 2 && STREAM.equals(item(0).uri);
            }
        });
    }

    @After
    public void closeTheStation() {
        controller.pause().stop().destroy();
        // AudioService was built without a kept controller, so its onDestroy is called directly.
        audio.onDestroy();
    }

    @Test
    public void listShowsTheStationsTracks() {
        assertEquals(2, adapter().getItemCount());
        assertEquals("Station jingle", rowText(1, android.R.id.text1));
        assertEquals(STREAM, item(0).uri);
        assertTrue(item(0).type.isLiveStream());
    }

    @Test
    public void playPauseAndStop() {
        // a fresh launch plays the station's first track
        host(new Done() {
            public boolean done() {
                // No control is touched; the launch alone must start playback.
                return audio.isPlaying();
            }
        });
        assertEquals(STREAM, audio.getCurrentItem().uri);
        assertEquals(audio.getNowPlayingText(), text(R.id.track_title));
        // Exactly one notification is posted while playing.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertTheNotificationReopensTheStation();

        click(R.id.pause);
        host(new Done() {
            public boolean done() {
                return audio.isPaused();
            }
        });
        View time = station.findViewById(R.id.time_current);
        boolean blinked = false;
        // Up to four ticks of 500 ms, 2 s of looper time in all; the loop ends at the first tick
        // where the elapsed time is not visible.
        for (int tick = 0; tick < 4 && !blinked; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            blinked = time.getVisibility() != View.VISIBLE;
        }
        assertTrue("the elapsed time blinks while paused", blinked);

        click(R.id.play);
        host(new Done() {
            public boolean done() {
                return audio.isPlaying();
            }
        });
        // Once playing again, the elapsed time must be visible.
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.stop);
        host(new Done() {
            public boolean done() {
                return audio.isStopped();
            }
        });

        // After the stop, tapping row 1 must play the song.
        clickRow(1);
        host(new Done() {
            public boolean done() {
                return audio.isPlaying() && SONG.equals(audio.getCurrentItem().uri);
            }
        });
        // Stops through the options menu too, not only through the stop button.
        menu(R.id.stop);
        host(new Done() {
            public boolean done() {
                return audio.isStopped();
            }
        });
    }

    @Test
    public void aFreshLaunchLeavesTheRunningPlaybackAlone() {
        clickRow(1);
        host(new Done() {
            public boolean done() {
                return audio.isPlaying() && SONG.equals(audio.getCurrentItem().uri);
            }
        });
        controller.pause().stop().destroy();
        launch();
        // This Done holds only if playback changed, so host normally runs the full 500 ms; the
        // asserts below then confirm the song still plays after the relaunch.
        host(new Done() {
            public boolean done() {
                return !audio.isPlaying() || !SONG.equals(audio.getCurrentItem().uri);
            }
        }, 500);
        assertTrue("still playing", audio.isPlaying());
        assertEquals(SONG, audio.getCurrentItem().uri);
    }

    @Test
    public void shuffleRepeatGoToCurrentTrackAndUp() {
        menu(R.id.shuffle_mode_on);
        // Each menu choice is stored in the station's "com.PelriTix.AudioActivity" preferences
        // under PLAYLIST_MODE or REPEAT_MODE.
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));

        menu(R.id.goto_current_track);
        // The toast must show the no_current_track string.
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Home returns to the launcher activity.
        menu(android.R.id.home);
        assertEquals(MainActivity.class.getName(),
                shadowOf(station).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trackInfoOfTheStream() {
        // A ProgressDialog shows first; host then waits until a dialog that is not a
        // ProgressDialog shows the shoutcast_text view.
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertTrue("the waiting dialog shows", ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
        host(new Done() {
            public boolean done() {
                return trackInfoText(R.id.shoutcast_text) != null;
            }
        });
        String status = trackInfoText(R.id.shoutcast_text).getText().toString();
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
        // The status must include the bitrate line formatted with 128.
        assertTrue(status.contains(app.getString(R.string.metadata_bitrate, 128)));
        String title = trackInfoText(R.id.title_text).getText().toString();
        assertTrue(title, title.endsWith("PelriTix - Station jingle"));
    }

    @Test
    public void trackInfoOfTheFile() {
        // Artist and album are registered for the song's DataSource, built with an empty header
        // map; no title is registered, yet the title shown must read Station jingle.
        DataSource song = DataSource.toDataSource(SONG, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "PelriTix");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Jingles");
        contextMenu(1, R.string.audio_context_menu_track_info);
        awaitTrackInfo();
        assertEquals("Station jingle", trackInfoText(R.id.title_text).getText().toString());
        assertEquals("PelriTix", trackInfoText(R.id.artist_text).getText().toString());
        assertEquals("Jingles", trackInfoText(R.id.album_text).getText().toString());
    }

    @Test
    public void aFailedStatusReadIsRememberedAndNotAskedAgain() {
        // With the server stopped the status read fails; the finally block starts a new server on
        // 8249 so that later tests find it.
        server.stop();
        try {
            contextMenu(0, R.string.audio_context_menu_track_info);
            awaitTrackInfo();
            assertNull("no status from a server that is down", shownText(R.id.shoutcast_text));
        } finally {
            server = RadioServer.start(8249);
        }
        // Closes the info dialog and removes the managed dialog with id 2, so the next request
        // creates it again.
        ShadowDialog.getLatestDialog().dismiss();
        station.removeDialog(2);
        contextMenu(0, R.string.audio_context_menu_track_info);
        awaitTrackInfo();
        // The server answers again by now, yet no status is shown.
        assertNull("the failed URL shows the empty info at once", shownText(R.id.shoutcast_text));
    }

    @Test
    public void aFailureOnAnotherUrlLeavesTheStatusRead() {
        // Saves the station's state, stores another URL under "LastBad7Html", and rebuilds the
        // station from that bundle; the stream's own status must still be read.
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        state.putString("LastBad7Html", "http://localhost:8249/other");
        Intent intent = station.getIntent();
        controller.pause().stop().destroy();
        // setup(state) passes the bundle to the new activity as its saved instance state.
        controller = Robolectric.buildActivity(activityClass(), intent).setup(state);
        station = (Activity) controller.get();
        host(new Done() {
            public boolean done() {
                return adapter().getItemCount() == 2;
            }
        });
        contextMenu(0, R.string.audio_context_menu_track_info);
        awaitTrackInfo();
        String status = shownText(R.id.shoutcast_text);
        assertNotNull(status);
        assertTrue(status, status.startsWith(app.getString(R.string.metadata_status_online)));
    }

    /** The wait dialog opened with no track is removed, with a toast where the station's files show one. */
    @Test
    public void theWaitWithoutATrackIsRemovedWithItsToast() {
        int toasts = ShadowToast.shownToastCount();
        // Shows dialog 3 with no track chosen; after one idle it must be gone, and Radio249324,
        // Radio249330 and Radio249352 are exempt from the toast check.
        station.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(station).getDialogById(3));
        if (!stationClass.matches(".*Radio2493(24|30|52)")) {
            assertEquals("the toast shows", toasts + 1, ShadowToast.shownToastCount());
        }
    }

    @Test
    public void cancellingTheWaitDropsTheTrackInfo() {
        final List<Runnable> held = new ArrayList<Runnable>();
        // AsyncTasks are held in a list instead of being run, so the wait dialog can be cancelled
        // before any lookup has run.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
                held.add(task);
            }
        });
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting instanceof ProgressDialog);
        waiting.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The held lookups run only after the cancel, and no info dialog may open from their
        // results.
        for (Runnable task : held) {
            task.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(waiting.isShowing());
        assertNull(trackInfoText(R.id.title_text));
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() {
        menu(R.id.share);
        Intent shared = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to"));

        // The context-menu share of row 1 must name that track's title.
        contextMenu(1, R.string.audio_context_menu_share);
        shared = shadowOf(station).getNextStartedActivity();
        assertNotNull(shared);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("Station jingle"));
    }

    @Test
    public void refreshExpandsAnExpandablePlaylist() {
        // Read from the toolbar's menu; it is null when the station offers no refresh.
        final MenuItem refresh = ((android.support.v7.widget.Toolbar) station.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.refresh);
        if (!expandable()) {
            assertNull("only an expandable playlist can be refreshed", refresh);
            return;
        }
        // Shuffle is turned on first so the test can check that the expanded playlist keeps it.
        menu(R.id.shuffle_mode_on);
        station.onOptionsItemSelected(refresh);
        shadowOf(Looper.getMainLooper()).idle();
        // The refresh item's action view is expanded while the expand runs; host waits for it to
        // collapse.
        assertTrue("the spinner turns", refresh.isActionViewExpanded());
        host(new Done() {
            public boolean done() {
                return !refresh.isActionViewExpanded();
            }
        });
        assertEquals(STREAM, item(0).uri);
        // After the expand, row 0 carries the title "PelriTix Radio" and the same stream URL.
        assertEquals("PelriTix Radio", rowText(0, android.R.id.text1));
        assertEquals("the expanded list keeps shuffle on", Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        // Stops and plays row 0 again, so the notification checked comes from the expanded
        // playlist.
        click(R.id.stop);
        clickRow(0);
        assertTheNotificationReopensTheStation();
    }

    @Test
    public void anExpandedPlaylistIsSavedOnStopAndLoadedOnRestart() {
        if (!expandable()) {
            // Stops a station that cannot expand and lets host run whatever it starts for 200 ms,
            // because this Done never holds; no SAVE may have been asked.
            controller.pause().stop();
            host(new Done() {
                public boolean done() {
                    return false;
                }
            }, 200);
            assertFalse("a list from the resources is not saved", asked("SAVE"));
            return;
        }
        final List<Intent> saved = new ArrayList<Intent>();
        // The name is the station class plus ".PlaylistManager.broadcast.PLAYLIST_SAVED".
        IntentFilter savedFilter = new IntentFilter(stationClass + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                saved.add(intent);
            }
        }, savedFilter);
        controller.pause().stop();
        host(new Done() {
            public boolean done() {
                return !saved.isEmpty();
            }
        });
        assertTrue("saved on stop", asked("SAVE") && playlistFile().exists());

        // Compared by reference below: after the restart the adapter must hold a new AudioItem
        // object, a sign that the list was replaced by the load.
        final AudioItem shown = item(0);
        asked.clear();
        // restart, start and resume follow the order of a return to a stopped activity.
        controller.restart().start().resume();
        host(new Done() {
            public boolean done() {
                return item(0) != shown;
            }
        });
        assertTrue("loaded on restart", asked("LOAD"));
        assertFalse("not expanded again", asked("EXPAND"));
        assertEquals(STREAM, item(0).uri);
        click(R.id.stop);
        clickRow(0);
        assertTheNotificationReopensTheStation();
    }

    // --- the host: runs the services the station starts, until the job is done ---

    interface Done {
        boolean done();
    }

    private void host(Done done) {
        // The default limit is 8000 ms.
        host(done, 8000);
    }

    private void host(Done done, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Each pass idles the looper and runs every queued start, including starts queued by the
        // ones just run. It then idles again to deliver their posts and checks done. host returns
        // when done holds or time runs out and never fails by itself, so callers assert
        // afterwards. Passes are 20 ms apart.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                run(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.done() || System.currentTimeMillis() > end) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The playing station's notification opens that station, telling it where it is opened from. */
    private void assertTheNotificationReopensTheStation() {
        host(new Done() {
            public boolean done() {
                return audio.isPlaying();
            }
        });
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // The latest notification's content intent is the one checked.
        PendingIntent opens = shown.get(shown.size() - 1).contentIntent;
        assertNotNull("the notification opens the station", opens);
        Intent opened = shadowOf(opens).getSavedIntent();
        assertEquals(stationClass, opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("fromNotification", false));
    }

    private boolean asked(String action) {
        // For "com.PelriTix.Radio249324" and "SAVE", this looks for
        // "com.PelriTix.Radio249324.PlaylistManager.action.SAVE".
        return asked.contains(stationClass + ".PlaylistManager.action." + action);
    }

    private void run(Intent intent) {
        String service = intent.getComponent().getClassName();
        // Every action is recorded, including those of starts that are then dropped.
        asked.add(intent.getAction());
        if (service.equals(AudioService.class.getName())) {
            // Every start goes to the single bound instance, so its state carries over between
            // starts.
            audio.onStartCommand(intent, 0, ++startId);
        } else if (service.endsWith("_PlaylistManager")) {
            try {
                // Each request builds a new manager from the class name; starts of any other
                // service are dropped after being recorded.
                Robolectric.buildService(Class.forName(service).asSubclass(android.app.Service.class), intent)
                        .create().startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // --- what the user does and sees ---

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass() {
        try {
            return (Class<? extends Activity>) Class.forName(stationClass);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean expandable() {
        // Reads the last two digits of the class name, and an even number means expandable:
        // "Radio249324" gives 24, expandable, and "Radio249325" gives 25, not expandable.
        return Integer.parseInt(stationClass.substring(stationClass.length() - 2)) % 2 == 0;
    }

    private RecyclerView.Adapter<?> adapter() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter();
        // Until the recycler has an adapter, an empty PlaylistAdapter is returned, so callers that
        // poll getItemCount do not dereference null.
        return adapter != null ? adapter : new PlaylistAdapter(station, null, null, null, 0);
    }

    private AudioItem item(int row) {
        return (AudioItem) ((PlaylistAdapter) adapter()).getItem(row);
    }

    private View row(int index) {
        RecyclerView recycler = (RecyclerView) station.findViewById(R.id.recycler);
        // Measures and lays the recycler out at 1080 × 1920 on each call, so the layout manager
        // has created the view for the row.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1080, 1920);
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    private String rowText(int index, int id) {
        return ((TextView) row(index).findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) station.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        station.findViewById(id).performClick();
    }

    private void clickRow(int index) {
        row(index).performClick();
    }

    private boolean menu(int id) {
        return station.onOptionsItemSelected(new RoboMenuItem(id));
    }

    /** Long-presses a row and picks the context-menu entry with the given title. */
    private void contextMenu(int index, int title) {
        // Builds the menu the row would show on a long press, selects the first item whose title
        // matches, and fails if none does.
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(app.getString(title))) {
                station.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no context-menu entry " + app.getString(title));
    }

    private TextView trackInfoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog is shown, or when the latest one is still the ProgressDialog.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)
                ? (TextView) dialog.findViewById(id) : null;
    }

    private void awaitTrackInfo() {
        host(new Done() {
            public boolean done() {
                return trackInfoText(R.id.title_text) != null;
            }
        });
    }

    /** The text of a section of the shown track info; null where the section is hidden or empty. */
    private String shownText(int id) {
        TextView text = trackInfoText(id);
        return text != null && text.getVisibility() == View.VISIBLE && text.length() > 0
                ? text.getText().toString() : null;
    }

    private android.content.SharedPreferences prefs() {
        return station.getSharedPreferences("com.PelriTix.AudioActivity", Context.MODE_PRIVATE);
    }

    private File playlistFile() {
        // For example, com.PelriTix.Radio249324 gives Radio249324_playlist.json in the station's
        // files directory.
        return new File(station.getFilesDir(), stationClass.substring("com.PelriTix.".length()) + "_playlist.json");
    }
}
