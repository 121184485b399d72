/*
 * Robolectric tests run StreamInfoTask2 and StreamInfoTask against a RadioServer on a free
 * loopback port, or against a bare socket server that answers once. Each test starts a task with
 * execute and waits for it in await. The listener then records every callback into the shared
 * calls list, in the order the callbacks arrive. streamInfo() expects exactly one callback, a
 * StreamInfo. The error tests expect the sequence url, code, StreamInfo.empty(). A new server is
 * started before each test and stopped after it, so streamUrl always points at the current test's
 * port.
 */
package com.PelriTix;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private RadioServer server;
    private String streamUrl;
    /**
     * Each onError call adds two entries, the url and then the code, so an error followed by an
     * empty info shows up as [url, code, info].
     */
    private final List<Object> calls = new ArrayList<>();

    private final StreamInfoTask2.TrackListener listener = new StreamInfoTask2.TrackListener() {
        @Override
        public void onStreamInfo(StreamInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, int errorCode) {
            calls.add(url);
            calls.add(errorCode);
        }
    };

    @Before
    public void startServer() {
        // With port 0 the server picks any free port, so the URL can only be built from getPort()
        // after the server has started.
        server = RadioServer.start(0);
        streamUrl = "http://localhost:" + server.getPort() + "/stream";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits for the task on AsyncTask's executor, then delivers its result on the main looper. */
    private static void await(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(20, SECONDS);
        // Without this idle the posted result never runs on the main looper, so no listener call
        // is made and calls stays empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StreamInfo streamInfo() throws Exception {
        // Clearing the list keeps earlier callbacks out of the count. Checking for exactly one
        // entry also rules out an error, which adds at least two.
        calls.clear();
        await(new StreamInfoTask2(listener).execute(streamUrl));
        assertEquals(1, calls.size());
        return (StreamInfo) calls.get(0);
    }

    @Test
    public void readsTheStatusOfTheStreamsServer() throws Exception {
        server.setSongTitle("Artist, Band - Song");
        HttpURLConnection listening = (HttpURLConnection) new URL(streamUrl).openConnection();
        // The server registers a listener just before it writes the first byte, so reading one
        // byte proves the count is already 1 when the status is fetched. The expected 32 and 128
        // are the server's default maxListeners and bitrate.
        listening.getInputStream().read();

        StreamInfo info = streamInfo();
        assertEquals(1, info.status);
        assertEquals(1, info.currentListeners);
        assertEquals(1, info.uniqueListeners);
        assertEquals(1, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(128, info.bitrate);
        // The title holds a comma, so this passes only if the task keeps everything after the
        // sixth separator of the status line as the title.
        assertEquals("Artist, Band - Song", info.getSongTitle());

        // Disconnecting lets the server's stream loop end. Going offline then turns the
        // STREAMSTATUS field into 0.
        listening.disconnect();
        server.setOnline(false);
        assertEquals(0, streamInfo().status);
    }

    @Test
    public void withoutASongTitleTheStreamsIcyNameIsTheTitle() throws Exception {
        server.setSongTitle("");
        // With an empty title the status line ends in a bare comma. The expected text is the
        // station name that the server sends as icy-name on /stream.
        assertEquals("PelriTix Radio", streamInfo().getSongTitle());
    }

    @Test
    public void aPageThatIsNoStatusLineIsErrorMinus3() throws Exception {
        // A bare socket answers one request with an HTML page instead of the comma-separated
        // status line. The try block closes it only after the task has finished.
        try (ServerSocket garbage = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket socket = garbage.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // The loop reads up to the blank line that ends the request headers, then
                    // answers.
                    while (!request.readLine().isEmpty()) {
                        // skip the request
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n"
                            + "<html><body>Welcome to my radio</body></html>").getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            streamUrl = "http://localhost:" + garbage.getLocalPort() + "/stream";
            await(new StreamInfoTask2(listener).execute(streamUrl));
        }
        // After the -3 error, the task also delivers an empty StreamInfo.
        assertEquals(List.of(streamUrl, -3, StreamInfo.empty()), calls);
    }

    @Test
    public void aServerThatIsDownIsErrorMinus1() throws Exception {
        // With the server stopped the connection is refused, which the test expects as code -1.
        server.stop();
        await(new StreamInfoTask2(listener).execute(streamUrl));
        assertEquals(List.of(streamUrl, -1, StreamInfo.empty()), calls);
    }

    @Test
    public void readsTheTagsOfARemoteFile() throws Exception {
        String url = "http://localhost:" + server.getPort() + "/song.mp3";
        // Robolectric's ShadowMediaMetadataRetriever answers only with metadata registered for a
        // matching DataSource. The tags therefore come from here, keyed by URL, and not from the
        // ID3 bytes the server sends.
        DataSource source = DataSource.toDataSource(url, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Station jingle");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "PelriTix");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Jingles");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        List<TrackInfo> results = new ArrayList<>();

        // StreamInfoTask reports a TrackInfo to a single callback, and results::add collects each
        // one.
        await(new StreamInfoTask(results::add).execute(url));
        TrackInfo info = results.get(0);
        assertEquals("Station jingle", info.title);
        assertEquals("PelriTix", info.artist);
        assertEquals("Jingles", info.album);
        assertEquals("2024", info.year);

        String broken = "http://localhost:" + server.getPort() + "/broken.mp3";
        // The shadow throws this exception when this source is set. The task reports null instead,
        // which becomes the second entry in results.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()),
                new IllegalArgumentException("not an audio file"));
        await(new StreamInfoTask(results::add).execute(broken));
        assertEquals(2, results.size());
        assertNull(results.get(1));
    }
}
