/*
 * Drives the audio cache service under Robolectric against a local HTTP server on the loopback
 * interface. Each test binds the service through AndroidHost, starts work by direct calls or
 * started intents, then pumps the loopers with host.run or host.runUntil until a status or
 * broadcast shows the work ended. Results are read from the local broadcasts collected in setUp,
 * from the service's status and path queries, and from the files on disk. The three named cache
 * entries are reset through putCache with null before each test and again on rebind, so each bind
 * loads its map rather than reusing one held in memory.
 */
package cloud.torviria.mohamedomranbthl;

import static cloud.torviria.mohamedomranbthl.CacheItem.CacheStatus.CANCELLED;
import static cloud.torviria.mohamedomranbthl.CacheItem.CacheStatus.DOWNLOADED;
import static cloud.torviria.mohamedomranbthl.CacheItem.CacheStatus.DOWNLOADING;
import static cloud.torviria.mohamedomranbthl.CacheItem.CacheStatus.ERROR;
import static cloud.torviria.mohamedomranbthl.CacheItem.CacheStatus.NONE;
import static cloud.torviria.mohamedomranbthl.CacheItem.CacheStatus.PAUSED;
import static cloud.torviria.mohamedomranbthl.CacheItem.CacheStatus.PLAYING;
import static cloud.torviria.mohamedomranbthl.CacheItem.CacheStatus.QUEUED;
import static cloud.torviria.mohamedomranbthl.CacheItem.CacheStatus.READY;
import static cloud.torviria.mohamedomranbthl.CacheItem.CacheStatus.STOPPED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of every action, extra and broadcast name used below, e.g. P + "extra.FROM_URI".
     */
    private static final String P = "cloud.torviria.mohamedomranbthl.";

    private final AndroidHost host = new AndroidHost();
    private final LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(host.app);
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /** The service's own AudioCache.broadcast.* results, in order. */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Body of every audio answer; setUp fills it with bytes from a Random seeded with 1, so a
     * downloaded file can be compared byte for byte.
     */
    private final byte[] audio = new byte[50000];
    /**
     * Counted down by the /slow.mp3 handler once its first 10000 bytes are flushed, so a test
     * knows the transfer is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds the /slow.mp3 handler until a test, or tearDown, counts it down.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    /**
     * Serves every path as audio, except /page.mp3 (HTML), /missing.mp3 (404) and /slow.mp3 (waits
     * after its first 10000 bytes until slowRelease).
     */
    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Done before anything binds, so no map left by an earlier test in the same JVM is picked
        // up.
        clearCaches();
        new Random(1).nextBytes(audio);
        // Port 0 lets the system choose a free port; uri() reads the chosen one back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.equals("/page.mp3") ? "<html></html>".getBytes() : audio;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean missing = path.equals("/missing.mp3");
            // A length of -1 tells HttpServer that no body follows, which the 404 answer needs;
            // every other answer declares its full length.
            exchange.sendResponseHeaders(missing ? 404 : 200, missing ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // For any path but /slow.mp3 head is 0, so the first write sends nothing and the
                // second sends the whole body.
                int head = path.equals("/slow.mp3") ? 10000 : 0;
                if (!missing) {
                    out.write(body, 0, head);
                    out.flush();
                    if (head > 0) {
                        slowStarted.countDown();
                        // Waits at most 10 seconds, so a handler is never held forever even if no
                        // one releases it.
                        slowRelease.await(10, TimeUnit.SECONDS);
                    }
                    out.write(body, head, body.length - head);
                }
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interruption is wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        // Every one of these results is appended to broadcasts in arrival order, which last() and
        // statuses() then search.
        String[] names = {"DOWNLOADED", "DOWNLOADING", "STATUS_CHANGE", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"};
        for (String name : names) {
            listen(P + "AudioCache.broadcast." + name, broadcasts::add);
        }
    }

    @After
    public void tearDown() {
        // Released before the server stops, so a slow handler still waiting is let go.
        slowRelease.countDown();
        server.stop(0);
        // Destroyed so the next test's host creates a fresh service.
        host.destroy(AudioCacheService.class);
        for (BroadcastReceiver receiver : receivers) {
            localBroadcast.unregisterReceiver(receiver);
        }
    }

    private void listen(String action, Consumer<Intent> consumer) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                consumer.accept(intent);
            }
        };
        IntentFilter filter = new IntentFilter(action);
        // An intent matches a filter only if the filter holds all of the intent's categories, so
        // adding the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        localBroadcast.registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    private String uri(String name) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/" + name;
    }

    private Intent intent(String action) {
        // An explicit intent to AudioCacheService whose action is P + "AudioCache.action." + the
        // given name.
        return new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    /** Starts and binds the service as the episode screen does, and selects the app's cache file. */
    private AudioCacheService bind() {
        Intent intent = intent("START");
        // The bind must be answered before bindService is called, or the connection below would
        // never receive the service's binder.
        host.answerBinds(intent);
        host.app.startService(intent);
        AtomicReference<AudioCacheService> bound = new AtomicReference<>();
        host.app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder and its serviceReference yields the running
                // service.
                bound.set((AudioCacheService) ((ServiceBinder) binder).serviceReference.get());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Delivers the START intent and the bind callback; bound is set only after this runs.
        host.run();
        bound.get().selectFile("audio_cache.dat");
        // Runs again so the work the selection starts is done before a test reads the map.
        host.run();
        return bound.get();
    }

    /** A new process: the old service is gone and no map is held in memory. */
    private AudioCacheService rebind() {
        host.destroy(AudioCacheService.class);
        // Lets the work the destroy starts, such as the save, finish before the caches are reset
        // and the map must come back from disk.
        host.run();
        clearCaches();
        return bind();
    }

    private static void clearCaches() {
        for (String name : new String[] {"audio_cache.dat", "Podcast26576_cache.dat", "other.dat"}) {
            AudioCacheService.putCache(name, null);
        }
    }

    private void download(String uri) throws InterruptedException {
        service.downloadFile(uri, false);
        // Returns once the service no longer reports the download, whatever status it ended in.
        host.runUntil(() -> !service.isDownloading(uri));
    }

    /**
     * The most recent broadcast with that name, or null when none has arrived.
     */
    private Intent last(String name) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name)) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Each STATUS_CHANGE status for that file, in the order they arrived.
     */
    private List<String> statuses(String uri) {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadsATrackShowingProgressAndPlaysIt() throws Exception {
        service = bind();
        String uri = uri("ep1.mp3");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Integer> progressMax = new ArrayList<>();
        // Registered after the service's receiver, so it sees the notification each PROGRESS posts.
        listen(P + "FileDownloader.broadcast.PROGRESS", intent -> progressMax.add(shadowOf(notifications)
                .getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS_MAX)));
        Intent play = intent("SET_ITEM");
        // The PendingIntent for SET_ITEM is sent as a service start, which AndroidHost records in
        // delivered; the last assertion of this block looks it up there.
        host.app.startService(intent("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(host.app, 1, play, PendingIntent.FLAG_IMMUTABLE)));
        // Waits on the status itself; the progress listener has by then seen each notification.
        host.runUntil(() -> service.getStatus(uri) == DOWNLOADED);

        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals(uri, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The last notification's maximum is the body length, 50000.
        assertEquals(audio.length, (int) progressMax.get(progressMax.size() - 1));
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(host.delivered.stream().anyMatch(play::filterEquals));

        // A second request for a track already held only reports ALREADY_IN_CACHE and leaves the
        // foreground stopped.
        service.downloadFile(uri, false);
        host.run();
        assertEquals(uri, last("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anHtmlAnswerOrAnHttpErrorEndsInErrorWithNoFile() throws Exception {
        service = bind();
        // The second element of each answer is text the error message must contain.
        for (String[] answer : new String[][] {{"page.mp3", "text/html"}, {"missing.mp3", "404"}}) {
            String uri = uri(answer[0]);
            download(uri);
            assertEquals(ERROR, service.getStatus(uri));
            assertFalse(new File(service.getFilePath(uri)).exists());
            assertEquals(uri, last("ERROR").getStringExtra(P + "extra.FILE"));
            assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(answer[1]));
        }
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        service = bind();
        String uri = uri("slow.mp3");
        // While set, run() leaves the download's looper alone, so the cancel is handled while the
        // transfer is still held by the slow handler.
        host.mainOnly = true;
        service.downloadFile(uri, false);
        // Both must hold: the server has sent its head and the service has marked the track as
        // downloading.
        host.runUntil(() -> slowStarted.getCount() == 0 && service.getStatus(uri) == DOWNLOADING);
        service.cancelDownload(uri);
        host.run();
        // Released only after the cancel, so the remaining bytes arrive after the service has been
        // told to stop.
        slowRelease.countDown();
        host.mainOnly = false;
        host.runUntil(() -> service.getStatus(uri) == CANCELLED);

        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(service.isDownloading(uri));
    }

    @Test
    public void deletesADownloadedFileAndReportsAFailedDelete() throws Exception {
        service = bind();
        String uri = uri("ep1.mp3");
        download(uri);
        File file = new File(service.getFilePath(uri));
        // The delete goes through a started intent here and through the direct call further down.
        host.app.startService(intent("DELETE").putExtra(P + "extra.FROM_URI", uri));
        host.runUntil(() -> last("DELETED") != null);
        assertFalse(file.exists());
        // After a delete the track's status is READY, not NONE.
        assertEquals(READY, service.getStatus(uri));

        // A non-empty directory where the file was cannot be deleted.
        download(uri);
        // The file is replaced by a directory with a child in it, which File.delete cannot remove.
        assertTrue(file.delete() && new File(file, "x").mkdirs());
        // Cleared so that last("ERROR") can only find the error from this delete.
        broadcasts.clear();
        service.deleteCachedFile(uri);
        host.runUntil(() -> last("ERROR") != null);
        assertEquals(host.app.getString(R.string.unable_to_delete_file, file.getPath()),
                last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // The service may be gone before the delete ends.
        assertTrue(new File(file, "x").delete() && file.delete());
        download(uri);
        broadcasts.clear();
        service.deleteCachedFile(uri);
        // Destroyed straight after the call, yet DELETED must still be broadcast.
        host.destroy(AudioCacheService.class);
        host.runUntil(() -> last("DELETED") != null);
    }

    @Test
    public void statusesFilesAndPositionsAreSavedAndLoadedBack() throws Exception {
        String uri = uri("ep1.mp3");
        String other = uri("ep2.mp3");
        // A change made after the save has written the file, before the service hears it ended.
        listen(P + "AudioCacheSaver.broadcast.SAVED", intent -> {
            // This holds only until other is set, so the change is made at most once, on the first
            // save after the pause.
            if (service.getStatus(uri) == PAUSED && service.getStatus(other) == NONE) {
                try {
                    Thread.sleep(5); // a change in the millisecond the save started counts as saved
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                service.setIndexAndStatus(other, 5678, STOPPED);
            }
        });
        service = bind();
        download(uri);
        service.setIndexAndStatus(uri, 1234, PAUSED);
        broadcasts.clear();
        // An explicit save; its SAVED broadcast fires the listener above.
        host.app.startService(intent("SAVE_CACHE"));
        host.run();
        assertEquals("audio_cache.dat", last("SAVED").getStringExtra(P + "extra.FILENAME"));

        service = rebind(); // the old one saves on destroy
        assertEquals(PAUSED, service.getStatus(uri));
        assertEquals(1234, service.getCacheIndex(uri));
        assertArrayEquals(audio, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        // other was changed after the explicit save wrote its file, so its values can only come
        // from the save made when the old service was destroyed.
        assertEquals(STOPPED, service.getStatus(other));
        assertEquals(5678, service.getCacheIndex(other));
    }

    @Test
    public void prefetchMergesTheOldPodcastIndexOnce() throws Exception {
        String old = uri("old.mp3");
        String kept = uri("kept.mp3");
        // A map of capacity 10 with no listener, holding one paused entry, written under the older
        // file name.
        AudioCacheMap oldIndex = new AudioCacheMap(10, null);
        oldIndex.setIndexAndStatus(old, 4321, PAUSED);
        File oldFile = host.app.getFileStreamPath("Podcast26576_cache.dat");
        oldIndex.writeTo(oldFile);
        service = bind();
        service.setIndexAndStatus(kept, 10, STOPPED);

        service.prefetch("Podcast26576_cache.dat");
        // The old file is removed once its entries have been taken in, which is what this waits
        // for.
        host.runUntil(() -> !oldFile.exists());
        assertEquals(PAUSED, service.getStatus(old));
        assertEquals(4321, service.getCacheIndex(old));
        // An entry already in the current map is kept beside the merged one.
        assertEquals(STOPPED, service.getStatus(kept));
        int delivered = host.delivered.size();
        oldIndex.writeTo(oldFile);
        service.prefetch("Podcast26576_cache.dat");
        host.run();
        // The same file written and prefetched again starts no service, so the merge happens only
        // once.
        assertEquals(delivered, host.delivered.size());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThroughTheUpdater() throws Exception {
        service = bind();
        String uri = uri("ep1.mp3");
        service.downloadFile(uri, false);
        // The selection changes while the download is still running.
        service.selectFile("other.dat");
        host.runUntil(() -> last("DOWNLOADED") != null);
        assertEquals(uri, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The track finished, yet the map now current (other.dat) has no entry for it.
        assertEquals(NONE, service.getStatus(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
        // One that fails after a switch back ends too.
        String missing = uri("missing.mp3");
        service.downloadFile(missing, false);
        service.selectFile("audio_cache.dat");
        host.run();
        // The failed download ends even though the map changed between its start and its end.
        assertFalse(service.isDownloading(missing));
        assertTrue(shadowOf(service).isForegroundStopped());

        service = rebind();
        assertTrue(service.isCached(uri));
        // After reloading from disk, audio_cache.dat's map records the track that finished while
        // other.dat was selected.
        assertEquals(DOWNLOADED, service.getStatus(uri));
    }

    @Test
    public void theMapKeepsItsCapacityAndMergesNewerEntries() throws IOException {
        // getFilePath resolves names under this static directory, so it is set before any path is
        // asked for.
        AudioCacheMap.directory = host.app.getCacheDir().getPath();
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each delete as "uri path result".
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, result) -> deleted.add(fromUri + " " + toPath + " " + result));
        for (String key : new String[] {"a", "b"}) {
            map.setFileName(key, key + ".mp3");
            map.setHasFile(key, true);
            assertTrue(new File(map.getFilePath(key)).createNewFile());
        }
        String pathB = map.getFilePath("b");
        map.getStatus("a"); // b is now the least recently used
        // A third key exceeds the capacity of 2, so b is evicted, its file deleted and the
        // listener told with true.
        map.setStatus("c", QUEUED);
        assertEquals(List.of("b " + pathB + " true"), deleted);
        assertFalse(new File(pathB).exists());
        assertFalse(map.isCached("b"));
        assertTrue(map.isCached("a"));

        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setIndexAndStatus("d", 1, PAUSED);
        loaded.setIndexAndStatus("c", 2, PAUSED);
        map.setIndexAndStatus("c", 3, PLAYING);
        // Entries only in map are added (a), those only in loaded are kept (d), and for c, set in
        // map after loaded, map's 3 and PLAYING win over 2 and PAUSED.
        loaded.mergeFrom(map);
        assertEquals(1, loaded.getIndex("d"));
        assertTrue(loaded.isCached("a"));
        assertEquals(3, loaded.getIndex("c"));
        assertEquals(PLAYING, loaded.getStatus("c"));
    }

    @Test
    public void downloadEndsFollowTheCurrentMapAndTheForegroundCount() throws Exception {
        service = bind();
        String uri = uri("ep1.mp3");
        download(uri);
        // A download for other.dat ending while audio_cache.dat, which holds the track, is current.
        service.selectFile("other.dat");
        host.run();
        // Started while other.dat is selected, then the map holding the track is selected again.
        service.downloadFile(uri, true, false, null);
        service.selectFile("audio_cache.dat");
        broadcasts.clear();
        host.runUntil(() -> !service.isDownloading(uri));
        // The current map still receives the DOWNLOADING status of a download started under
        // another file.
        assertTrue(statuses(uri).contains("DOWNLOADING"));

        // Two downloads hold the foreground until both have ended.
        List<Boolean> foregroundStopped = new ArrayList<>();
        // Records, at each finished download, whether the foreground had already been stopped.
        listen(P + "FileDownloader.broadcast.DOWNLOADED", intent -> foregroundStopped.add(shadowOf(service).isForegroundStopped()));
        service.downloadFile(uri("ep2.mp3"), false);
        service.downloadFile(uri("ep3.mp3"), false);
        host.runUntil(() -> foregroundStopped.size() == 2);
        // Still held after the first of the two ends, stopped after the second.
        assertEquals(List.of(false, true), foregroundStopped);
    }

    @Test
    public void theManifestDeclaresTheCacheServices() throws Exception {
        for (Class<?> serviceClass : new Class<?>[] {AudioCacheService.class, FileDownloader.class,
                AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class}) {
            // getServiceInfo throws NameNotFoundException for a component the manifest does not
            // declare, so reaching assertNotNull already shows each one is there.
            assertNotNull(host.app.getPackageManager().getServiceInfo(new ComponentName(host.app, serviceClass), 0));
        }
    }
}
