/*
 * Runs each download request on one background thread, in arrival order, streaming the HTTP body
 * into a ".part" file that is renamed to TO_PATH once complete, and reports each step by local
 * broadcast. CANCEL requests only record a time per FROM_URI; each download compares its own
 * TIMESTAMP with that time before starting and after every read. A shared pending count, guarded
 * by the service's lock, lets the last finished task or an idle CANCEL stop the service.
 */
package com.PelriTix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other on a background thread,
 * and tells of it with the local broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and
 * ERROR. A response of one of the UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action stops the
 * downloads of its FROM_URI that were scheduled (TIMESTAMP) before it.
 */
public class FileDownloader extends Service {
    /**
     * Each broadcast action is this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
     * ERROR.
     */
    private static final String BROADCAST = "com.PelriTix.FileDownloader.broadcast.";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** The TIMESTAMP of the last cancel request, by uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();
    /**
     * Downloads queued or running; the service stops itself when this returns to zero.
     */
    private int pendingDownloads;
    /**
     * stopSelf(int) only stops the service if this is the latest start id, so a request delivered
     * meanwhile keeps it alive.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if ("com.PelriTix.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Without a TIMESTAMP the cancel covers everything scheduled up to now: a download
            // stamped 1000 is cancelled by a cancel at 1500, but one stamped 2000 still runs.
            cancelTimes.put(intent.getStringExtra("com.PelriTix.extra.FROM_URI"),
                    intent.getLongExtra("com.PelriTix.extra.TIMESTAMP", System.currentTimeMillis()));
            synchronized (this) {
                lastStartId = startId;
                // With nothing pending no task would stop the service, so the cancel does it.
                if (pendingDownloads == 0) {
                    stopSelf(startId);
                }
            }
        } else {
            synchronized (this) {
                lastStartId = startId;
                pendingDownloads++;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    synchronized (FileDownloader.this) {
                        // Decremented after download() returns, whatever its outcome.
                        if (--pendingDownloads == 0) {
                            stopSelf(lastStartId);
                        }
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the running download and drops the queued ones.
        executor.shutdownNow();
        super.onDestroy();
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Equal times count as cancelled.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void download(Intent request) {
        final String fromUri = request.getStringExtra("com.PelriTix.extra.FROM_URI");
        final String toPath = request.getStringExtra("com.PelriTix.extra.TO_PATH");
        // A request without TIMESTAMP gets 0, so any cancel of its uri recorded at a non-negative
        // time cancels it.
        final long timestamp = request.getLongExtra("com.PelriTix.extra.TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            send(result(request, "CANCELLED"));
            return;
        }

        // Written beside the file and renamed once complete
        final File file = new File(toPath);
        // Partial data never appears at toPath; this file is deleted on cancel or error.
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // Without OVERWRITE an existing target ends in an ERROR broadcast.
            if (file.exists() && !request.getBooleanExtra("com.PelriTix.extra.OVERWRITE", false)) {
                throw new IOException("File already exists: " + toPath);
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra("com.PelriTix.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status but 200 is an error.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // "Audio/MPEG; charset=x" becomes "audio/mpeg", so list entries must be lower case
                // and without parameters to match.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
            }
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.PelriTix.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // -1 when the server sends no length; it is passed on as TOTAL_BYTES unchanged.
            final long total = connection.getContentLength();

            // Sent only once the checks above have passed.
            send(result(request, "DOWNLOADING"));

            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long lastProgressTime = System.currentTimeMillis();
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read returns, so a read that blocks delays the cancel.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    bytes += n;
                    // At most two progress reports a second
                    if (System.currentTimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = System.currentTimeMillis();
                        Intent progress = result(request, "PROGRESS");
                        progress.putExtra("com.PelriTix.extra.PROGRESS_BYTES", bytes);
                        progress.putExtra("com.PelriTix.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                part.delete();
                send(result(request, "CANCELLED"));
                return;
            }
            // A failed rename goes through the catch below, which deletes the part file.
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + toPath);
            }

            Intent downloaded = result(request, "DOWNLOADED");
            downloaded.putExtra("com.PelriTix.extra.AUTOPLAY", request.getBooleanExtra("com.PelriTix.extra.AUTOPLAY", false));
            // The autoplay extras are passed through untouched for the receiver of DOWNLOADED.
            downloaded.putExtra("com.PelriTix.extra.AUTOPLAY_INTENT", (Parcelable) request.getParcelableExtra("com.PelriTix.extra.AUTOPLAY_INTENT"));
            send(downloaded);
        } catch (IOException e) {
            // Also reached for a malformed FROM_URI, which throws MalformedURLException.
            part.delete();
            Intent error = result(request, "ERROR");
            error.putExtra("com.PelriTix.extra.ERROR_MESSAGE", e.getMessage());
            send(error);
        } finally {
            if (connection != null) {
                // Runs on every path, including the early return after a cancel.
                connection.disconnect();
            }
        }
    }

    /** A broadcast that echoes the request's AUDIO_CACHE_FILENAME, FROM_URI and TO_PATH. */
    private static Intent result(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoing these lets receivers match each broadcast to its request.
        intent.putExtra("com.PelriTix.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.PelriTix.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.PelriTix.extra.FROM_URI", request.getStringExtra("com.PelriTix.extra.FROM_URI"));
        intent.putExtra("com.PelriTix.extra.TO_PATH", request.getStringExtra("com.PelriTix.extra.TO_PATH"));
        return intent;
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
