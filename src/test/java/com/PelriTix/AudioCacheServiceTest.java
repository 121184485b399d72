/*
 * Exercises AudioCacheService under Robolectric through the action intents it accepts: DOWNLOAD,
 * DELETE and SAVE_CACHE, plus reloading its cache map from a file. Each test starts a local
 * RadioServer on a free port and sends the service an action. Robolectric only records the helper
 * services the cache starts (FileDownloader, AudioCacheLoader, AudioCacheSaver), so the test then
 * runs each one by hand. await pumps the main looper until the expected local broadcast comes
 * back, and the checks then look at the file on disk, the item's state and isCached. tearDown
 * destroys every tracked service controller and unregisters the receiver.
 */
package com.PelriTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and broadcast names are these prefixes plus a suffix such as DOWNLOAD or DELETED; the
     * suffixes used here must match the ones the service builds.
     */
    private static final String ACTION = "com.PelriTix.AudioCache.action.";
    private static final String BROADCAST = "com.PelriTix.AudioCache.broadcast.";
    private static final String FROM_URI = "com.PelriTix.extra.FROM_URI";

    /**
     * Every local broadcast the receiver got, in arrival order; it is never cleared within a test,
     * so await returns the first one with a given action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Controllers destroyed in tearDown; the reload test removes one it has already destroyed so
     * that it is not destroyed a second time.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private RadioServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before any service is built, so the services see external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // An intent's categories must all be listed in the filter, so listing DEFAULT lets
        // broadcasts that carry it match; broadcasts with no category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Port 0 lets the server pick a free port; every URI in the tests is built from getPort().
        server = RadioServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void downloadSavesTheFileAndBroadcastsDownloaded() throws Exception {
        String uri = "http://localhost:" + server.getPort() + "/song.mp3";
        // Built with the intent and started with startId 1, so DOWNLOAD is handled at once; the
        // service is expected to go to the foreground while it downloads.
        AudioCacheService cache = start(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, uri));
        assertNotNull(shadowOf(cache).getLastForegroundNotification());

        // The cache service only asks for a FileDownloader, so no DOWNLOADED or ERROR broadcast
        // can come until the test runs that request itself.
        runDownloader();
        Intent downloaded = await(BROADCAST + "DOWNLOADED");

        File file = new File(cache.getFilePath(uri));
        assertEquals(file.getPath(), downloaded.getStringExtra("com.PelriTix.extra.TO_PATH"));
        // Fetches the same URI from the server a second time and compares it byte for byte with
        // the saved file.
        try (InputStream in = new URL(uri).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertTrue(cache.isCached(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadOfAnHtmlPageIsRefused() throws Exception {
        // The server root; the refusal must name its text/html content type in the FILE extra, and
        // nothing may be left on disk.
        String uri = "http://localhost:" + server.getPort() + "/";
        AudioCacheService cache = start(new Intent(ACTION + "DOWNLOAD").putExtra(FROM_URI, uri));

        runDownloader();
        Intent error = await(BROADCAST + "ERROR");

        assertTrue(error.getStringExtra("com.PelriTix.extra.FILE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        String uri = "http://localhost:" + server.getPort() + "/song.mp3";
        // Only created, not started: the test writes the map entry and a three-byte file itself,
        // so DELETE has something to remove without any download.
        ServiceController<AudioCacheService> controller = track(Robolectric.buildService(AudioCacheService.class).create());
        AudioCacheService cache = controller.get();
        cache.cacheMap.setFileName(uri, "song.mp3");
        cache.setItemDownloaded(uri, true);
        File file = new File(cache.getFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1, 2, 3});

        controller.withIntent(new Intent(ACTION + "DELETE").putExtra(FROM_URI, uri)).startCommand(0, 1);
        Intent deleted = await(BROADCAST + "DELETED");

        assertEquals(file.getPath(), deleted.getStringExtra("com.PelriTix.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void cacheMapIsSavedAndLoadedAgain() throws Exception {
        String name = "audio_cache_test.json";
        String uri = "http://localhost:" + server.getPort() + "/song.mp3";
        ServiceController<AudioCacheService> controller = track(Robolectric.buildService(AudioCacheService.class).create());
        AudioCacheService cache = controller.get();
        // Gives the cache the file name that the saver and the loader both use. The loader start
        // queued so far is run next, because nextStartedService checks the class of each start in
        // order and the saver's start must come up after it.
        cache.setCurrentFile(name);
        runIntentService(AudioCacheLoader.class); // no file yet
        cache.cacheMap.setFileName(uri, "song.mp3");
        cache.setItemDownloaded(uri, true);
        cache.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);

        controller.withIntent(new Intent(ACTION + "SAVE_CACHE")).startCommand(0, 2);
        runIntentService(AudioCacheSaver.class);
        // The saver reports the file it wrote in FILENAME, which must be the name set above.
        assertEquals(name, await(BROADCAST + "SAVED").getStringExtra("com.PelriTix.extra.FILENAME"));

        // A new service, with nothing left in memory, reads the file
        controller.destroy();
        services.remove(controller);
        AudioCacheService.registerCache(name, null);
        AudioCacheService reloaded = track(Robolectric.buildService(AudioCacheService.class).create()).get();
        reloaded.setCurrentFile(name);
        runIntentService(AudioCacheLoader.class);
        await(BROADCAST + "LOADED");

        CacheItem item = reloaded.getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals("song.mp3", item.fileName);
        assertTrue(reloaded.isCached(uri));
        // Called with null again at the end, so no later test finds a cache registered under this
        // name.
        AudioCacheService.registerCache(name, null);
    }

    /**
     * Generic over the controller type, so the caller gets the same type back and can keep
     * chaining calls on it.
     */
    private <T extends ServiceController<?>> T track(T controller) {
        services.add(controller);
        return controller;
    }

    private AudioCacheService start(Intent intent) {
        return track(Robolectric.buildService(AudioCacheService.class, intent).create()).startCommand(0, 1).get();
    }

    /** Runs the FileDownloader request the cache service started. */
    private void runDownloader() {
        // Takes the next recorded start, which must be a FileDownloader, and replays its intent on
        // a real instance; the instance is tracked so tearDown destroys it.
        Intent request = nextStartedService(FileDownloader.class);
        track(Robolectric.buildService(FileDownloader.class, request).create()).startCommand(0, 1);
    }

    private void runIntentService(Class<? extends android.app.IntentService> type) {
        // buildIntentService with handleIntent runs onHandleIntent on this thread, so the work is
        // finished when the call returns.
        Robolectric.buildIntentService(type, nextStartedService(type)).create().handleIntent();
    }

    private Intent nextStartedService(Class<?> type) {
        // Takes the next service start Robolectric recorded for the application. If the start is
        // of another class the assertion fails. If no start is queued, the call on the null intent
        // throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the main looper until the local broadcast arrives, or fails after ten seconds. */
    private Intent await(String action) throws InterruptedException {
        // Each pass idles the main looper, where LocalBroadcastManager delivers, and then scans
        // every broadcast so far. With a 20 ms sleep between passes, the loop makes at most about
        // 500 passes in the ten seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts) {
                if (action.equals(intent.getAction())) {
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No broadcast " + action);
    }
}
