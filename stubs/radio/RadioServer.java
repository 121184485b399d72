/*
 * Stand-in for the stations' SHOUTcast-style radio server, which can't be had here.
 *
 * Serves on the loopback address:
 *   /stream      a live MP3 stream (silent MPEG-1 Layer III frames, paced in real time) with ICY
 *                headers and, when the client sends "Icy-MetaData: 1", StreamTitle metadata;
 *   /7.html      the SHOUTcast v1 status line, computed from the open /stream connections;
 *   /listen.pls  a PLS playlist naming /stream;
 *   /song.mp3    a few seconds of silent MP3 with an ID3v2.3 tag;
 *   /            a small page.
 *
 * Run: java stubs/radio/RadioServer.java [port]   (default 8249)
 * In tests: RadioServer server = radio.RadioServer.start(0); ... server.getPort(); server.stop();
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RadioServer {

    public static final int DEFAULT_PORT = 8249;

    /** MPEG-1 Layer III bitrates (kbit/s) by header bitrate index. */
    private static final int[] BITRATES = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    /** Frames are 48 kHz, so one lasts 1152 / 48000 s = 24 ms and is 3 bytes per kbit/s long. */
    private static final int FRAME_MILLIS = 24;
    private static final int METAINT = 8192;

    private final HttpServer http;
    private final ExecutorService pool;
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;

    private volatile String stationName = "PelriTix Radio";
    private volatile String genre = "Various";
    private volatile int bitrate = 128;
    private volatile String songTitle = "PelriTix - Station jingle";
    private volatile boolean online = true;
    private volatile int maxListeners = 32;
    private volatile boolean stopped;

    private RadioServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "radio-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    /** Starts a server on the loopback address; port 0 takes any free port. */
    public static RadioServer start(int port) {
        try {
            RadioServer server = new RadioServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the radio server on port " + port, e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        stopped = true;
        http.stop(0);
        pool.shutdownNow();
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    /** Switches the stream source on or off: off ends the open streams and reports STREAMSTATUS 0. */
    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * The limit is only reported in the status line. stream() accepts listeners whatever their
     * number, unlike a SHOUTcast server, which refuses new listeners once the maximum is reached.
     */
    public void setMaxListeners(int maxListeners) {
        this.maxListeners = maxListeners;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String base = "http://localhost:" + getPort();
            switch (exchange.getRequestURI().getPath()) {
                case "/stream":
                    stream(exchange);
                    break;
                case "/7.html":
                    send(exchange, 200, "text/html", "<html><body>" + status() + "</body></html>");
                    break;
                case "/listen.pls":
                    send(exchange, 200, "audio/x-scpls", "[playlist]\nFile1=" + base + "/stream\nTitle1="
                            + stationName + "\nLength1=-1\nNumberOfEntries=1\nVersion=2\n");
                    break;
                case "/song.mp3":
                    send(exchange, 200, "audio/mpeg", song());
                    break;
                case "/":
                    send(exchange, 200, "text/html", "<html><head><title>" + stationName + "</title></head><body>"
                            + "<h1>" + stationName + "</h1><p>Now playing: " + songTitle + "</p><ul>"
                            + "<li><a href=\"/listen.pls\">Listen</a></li><li><a href=\"/7.html\">Status</a></li>"
                            + "<li><a href=\"/song.mp3\">Station jingle</a></li></ul></body></html>");
                    break;
                default:
                    send(exchange, 404, "text/plain", "Not found\n");
            }
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private synchronized String status() {
        return listeners.size() + "," + (online ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
                + new HashSet<>(listeners).size() + "," + bitrate + "," + songTitle;
    }

    private void stream(HttpExchange exchange) throws IOException {
        if (!online) {
            send(exchange, 503, "text/plain", "Stream offline\n");
            return;
        }
        boolean metadata = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", stationName);
        exchange.getResponseHeaders().set("icy-genre", genre);
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        if (metadata) {
            exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        }
        if (isHead(exchange)) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        // This sends an ordinary HTTP/1.1 status line, and the body length of 0 makes HttpServer
        // use chunked transfer. A SHOUTcast v1 server instead answers a stream request with an
        // "ICY 200 OK" status line.
        exchange.sendResponseHeaders(200, 0);
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            OutputStream out = exchange.getResponseBody();
            byte[] frame = frame();
            long start = System.currentTimeMillis();
            long frames = 0;
            int sinceMeta = 0;
            while (online && !stopped) {
                for (int off = 0; off < frame.length; ) {
                    int n = metadata ? Math.min(frame.length - off, METAINT - sinceMeta) : frame.length - off;
                    out.write(frame, off, n);
                    off += n;
                    sinceMeta += n;
                    if (metadata && sinceMeta == METAINT) {
                        out.write(metadataBlock());
                        sinceMeta = 0;
                    }
                }
                frames++;
                long wait = start + frames * FRAME_MILLIS - System.currentTimeMillis();
                if (wait > 0) {
                    out.flush();
                    Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away, or the server stops
        } finally {
            synchronized (this) {
                listeners.remove(listener);
            }
        }
    }

    /** One ICY metadata block: a length byte (in 16-byte units), then StreamTitle padded with zeros. */
    private byte[] metadataBlock() {
        byte[] text = ("StreamTitle='" + songTitle + "';").getBytes(StandardCharsets.UTF_8);
        int units = Math.min((text.length + 15) / 16, 255);
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, units * 16));
        return block;
    }

    /** A silent MPEG-1 Layer III frame: 48 kHz, mono, no CRC, all side info and data zero. */
    private byte[] frame() {
        byte[] frame = new byte[3 * bitrate];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) (indexOf(BITRATES, bitrate) << 4 | 0x01 << 2);
        frame[3] = (byte) 0xC4;
        return frame;
    }

    /** About three seconds of silent frames behind an ID3v2.3 tag. */
    private byte[] song() throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frames.write(textFrame("TIT2", "Station jingle"));
        frames.write(textFrame("TPE1", "PelriTix"));
        frames.write(textFrame("TALB", "Jingles"));
        frames.write(textFrame("TYER", "2024"));
        int size = frames.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {'I', 'D', '3', 3, 0, 0,
                (byte) (size >> 21 & 0x7F), (byte) (size >> 14 & 0x7F), (byte) (size >> 7 & 0x7F), (byte) (size & 0x7F)});
        frames.writeTo(out);
        byte[] frame = frame();
        for (int i = 0; i < 3000 / FRAME_MILLIS; i++) {
            out.write(frame);
        }
        return out.toByteArray();
    }

    /** An ID3v2.3 text frame in ISO-8859-1. */
    private static byte[] textFrame(String id, String text) {
        byte[] value = text.getBytes(StandardCharsets.ISO_8859_1);
        int size = value.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(id.getBytes(StandardCharsets.ISO_8859_1));
        out.writeBytes(new byte[] {(byte) (size >> 24), (byte) (size >> 16), (byte) (size >> 8), (byte) size, 0, 0, 0});
        out.writeBytes(value);
        return out.toByteArray();
    }

    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        throw new IllegalArgumentException("No MPEG-1 Layer III bitrate: " + value);
    }

    private static boolean isHead(HttpExchange exchange) {
        return "HEAD".equals(exchange.getRequestMethod());
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        send(exchange, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (isHead(exchange)) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
        } else {
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    public static void main(String[] args) {
        RadioServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Radio server stand-in on http://localhost:" + server.getPort() + "/");
    }
}
