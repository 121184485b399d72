package com.PelriTix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's status from its server's SHOUTcast status page, {@code /7.html} on the
 * stream URL's host and port. The page is one line,
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
 * (the song title may contain commas). When the song title is empty, the stream's name is read
 * from its ICY headers.
 */
public class StreamInfoTask2 extends TrackInfoTask<String, StreamInfo> {
    /** The server could not be reached or read. */
    static final int ERROR_CONNECTION = -1;
    /** The status page could not be parsed. */
    static final int ERROR_PARSE = -3;

    private static final int TIMEOUT_MS = 10000;

    /**
     * Receives the result on the main thread. Its one shape: {@code void onStreamInfo(StreamInfo
     * info)}, and {@code void onError(String url, int errorCode)}, which does nothing unless
     * overridden. On failure onError(streamUrl, {@link #ERROR_CONNECTION} or {@link #ERROR_PARSE})
     * is called first, then onStreamInfo({@link StreamInfo#empty()}).
     */
    public interface TrackListener {
        void onStreamInfo(StreamInfo info);

        default void onError(String url, int errorCode) {
        }
    }

    private final TrackListener listener;
    private String url;
    private int errorCode;

    public StreamInfoTask2(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        URL stream;
        String page;
        try {
            stream = new URL(url);
            page = read(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_CONNECTION;
            return null;
        }
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(values[i].trim());
            }
        } catch (RuntimeException e) {
            // Too few values, or one that is not a number.
            errorCode = ERROR_PARSE;
            return null;
        }
        String songTitle = (values.length > 6) ? values[6] : "";
        String name = songTitle.isEmpty() ? readName(stream) : null;
        return new StreamInfo(numbers[1], numbers[0], numbers[2], numbers[3], numbers[4], numbers[5],
                songTitle, name);
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            info = StreamInfo.empty();
        }
        listener.onStreamInfo(info);
    }

    private static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // SHOUTcast servers send the status page only to browsers, others get the stream.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = open(url);
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder page = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                page.append(line);
            }
            return page.toString();
        } finally {
            connection.disconnect();
        }
    }

    /** The stream's {@code icy-name} header; only the headers are read. Null if there is none. */
    private static String readName(URL stream) {
        try {
            HttpURLConnection connection = open(stream);
            // A non-browser agent, so the server sends the stream with its ICY headers.
            connection.setRequestProperty("User-Agent", StreamInfoTask2.class.getSimpleName());
            try {
                return connection.getHeaderField("icy-name");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
