/*
 * Downloads one URI to a file per request on the IntentService's single worker thread, so requests
 * run in the order they arrive, and reports each step as a local broadcast. Cancellation crosses
 * threads through the static cancelTimes map: onStartCommand writes to it on the main thread when
 * a CANCEL arrives, and onHandleIntent reads it before starting and before writing each chunk.
 * onCreate must run before any broadcast, since it sets localBroadcast.
 */
package cloud.torviria.mohamedomranbthl;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Every broadcast carries the request's
 * extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT, ...): DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES, 0 when unknown), then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE). A download that does not end in DOWNLOADED leaves no file.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix of every extra key read or written here; a request must use it too, as in EXTRA +
     * "FROM_URI".
     */
    private static final String EXTRA = "cloud.torviria.mohamedomranbthl.extra.";
    /**
     * A CANCEL intent names its URI in FROM_URI and may carry TIMESTAMP; without TIMESTAMP the
     * current time is recorded.
     */
    private static final String ACTION_CANCEL = "cloud.torviria.mohamedomranbthl.FileDownloader.action.CANCEL";

    /**
     * The TIMESTAMP of the last CANCEL for each URI; a download of that URI requested at or
     * before it is cancelled.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    private LocalBroadcastManager localBroadcast;

    public FileDownloader() {
        // The name labels the IntentService's worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is recorded here, on the main thread, so that it reaches the download running on the
     * worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The super call queues every intent, CANCEL included, for onHandleIntent, which drops
        // CANCEL on arrival.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a request stamped 1000 is cancelled by a CANCEL stamped 1500, while a later
        // request stamped 2000 runs. A request without TIMESTAMP reads as 0, so any recorded
        // CANCEL for its URI cancels it.
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        // Checked before any connection is made, so a request cancelled while it waited in the
        // queue sends CANCELLED without DOWNLOADING.
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error, so 206 passes and 404 fails with "HTTP
            // 404" and the server's reason phrase. This returns before the file is opened, so no
            // file is created.
            if (code / 100 != 2) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ";" is compared, so "audio/mpeg; charset=x" matches
            // an entry "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                broadcastError(intent, "Unacceptable content type " + type);
                return;
            }
            // getContentLengthLong gives -1 when the length is unknown, and max turns that into
            // the 0 that PROGRESS reports for an unknown total.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long bytes = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Starting at 0 makes the first chunk always send PROGRESS; after that at most one
                // PROGRESS goes out per 500 ms.
                long lastProgressTime = 0;
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    // Checked before writing each chunk, so a cancel stops the copy within one
                    // buffer read.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (System.currentTimeMillis() - lastProgressTime >= 500) {
                        lastProgressTime = System.currentTimeMillis();
                        broadcastProgress(intent, bytes, total);
                    }
                }
            }
            // The try-with-resources has already closed both streams here, so the partial file is
            // deleted after its stream is closed.
            if (cancelled) {
                file.delete();
                broadcast(intent, "CANCELLED");
            } else {
                // A last PROGRESS with the final byte count, since the 500 ms throttle may have
                // skipped the latest chunks.
                broadcastProgress(intent, bytes, total);
                broadcast(intent, "DOWNLOADED");
            }
        } catch (IOException exception) {
            // Removes any partial file so a failed download leaves none; a failure before the file
            // was opened finds nothing to delete.
            file.delete();
            broadcastError(intent, exception.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds the broadcast for one step, copying every request extra so receivers can tell which
     * request it belongs to. CATEGORY_DEFAULT is added, so a receiver's IntentFilter must list
     * that category to match.
     */
    private Intent result(Intent request, String name) {
        Intent intent = new Intent("cloud.torviria.mohamedomranbthl.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String name) {
        localBroadcast.sendBroadcast(result(request, name));
    }

    private void broadcastProgress(Intent request, long bytes, long total) {
        Intent intent = result(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String errorMessage) {
        Intent intent = result(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        localBroadcast.sendBroadcast(intent);
    }
}
