/*
 * Keeps a status map of cached audio downloads for one selected cache file. It starts downloads
 * and the loading and saving of those maps through other services, then passes their results on as
 * local broadcasts. Callers bind through CacheBinder or send start intents. The service updates
 * cacheMap and starts FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater,
 * whose broadcasts come back to the four inner receivers registered in onCreate. Those receivers
 * update the map and the foreground state, then re-broadcast under the AudioCache actions. The
 * static caches map shares maps by file name, and the timestamps and in-flight names below decide
 * when a save or load starts.
 */
package cloud.torviria.mohamedomranbthl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also implements CacheController, so bound callers reach the status, index and file queries
 * below, which all go through whichever map is current.
 */
public class AudioCacheService extends Service implements CacheController {

    /**
     * Name of the cache file whose map is current. An empty string means none has been selected
     * yet. It keys the static caches map and goes with each download request, so results can be
     * matched to the map that asked for them.
     */
    private String currentFileName = "";
    /**
     * Every getter and setter delegates to this map and falls back to a default when it is null,
     * which is the case after onDestroy.
     */
    private AudioCacheMap cacheMap;

    /**
     * Stamped by cacheListener on each status change and after a load or merge. hasPendingChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when AudioCacheSaver reports SAVED for the save in flight, and then to
     * saveStartTime rather than to the time of the report.
     */
    private long lastSaveTime;
    /**
     * When the save in flight started; its SAVED makes this lastSaveTime, so changes made while it
     * runs stay pending.
     */
    private long saveStartTime;

    /**
     * Counts the downloads that put the service in the foreground. Each download end the service
     * tracks lowers it. At zero it is clamped, the map is saved if changed and the foreground
     * notification is removed.
     */
    private int activeDownloads;
    /**
     * Name of the load in flight. loadFile won't start a second load for the same name, and loader
     * reports for other names are ignored.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight. startSaver skips a request for this name until the saver reports
     * back and the receiver clears it.
     */
    private String savingFileName;
    /**
     * When non-empty, the saver receiver starts a load for this name once the current save ends,
     * whatever its outcome.
     */
    private String pendingFileName = "";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private CacheListener listener;
    /**
     * Static, so it is shared by every instance in the process. It maps a cache file name to its
     * map and is created lazily by putCache. getCache reads it, which lets a map be handed over by
     * name alone.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Keys whose download this service is tracking. It is reset to null whenever it becomes empty,
     * so every reader checks for null first.
     */
    private Set<String> downloadingFiles;
    /**
     * Set in onCreate. Every broadcast and receiver registration goes through it, so it must exist
     * before any of them.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Passed as the size argument each time this service creates a new AudioCacheMap.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one to activeDownloads, even while already in the foreground. Because the
     * notification id stays the same, repeat calls replace the shown notification rather than
     * adding another.
     */
    private void showForeground(Notification notif) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notif);
    }

    /**
     * With a live instance it saves directly, but only when there are unsaved changes. Without one
     * it sends SAVE_CACHE with ONLY_IF_CHANGED, so onStartCommand applies the same check in
     * whatever instance handles the intent.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            // The application context is used so the intent does not tie the service to the
            // caller's context.
            final Intent intent = new Intent("cloud.torviria.mohamedomranbthl.AudioCache.action.SAVE_CACHE", null,
                    context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("cloud.torviria.mohamedomranbthl.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * A null cache removes the entry for the name. A null or empty name is ignored. Example:
     * putCache("a", m) then putCache("a", null) leaves no entry for "a".
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Records in the service's private preferences that the named file had no stored map. prefetch
     * reads this flag under the same "notfound_" key and skips loading that name.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    String key = "notfound_" + fileName;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The saver gets only the file name in its intent, so the map is first registered in caches
     * under that name. A request for the name already being saved is dropped, so repeated calls
     * during one save start a single saver.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                AudioCacheService.putCache(fileName, cache);
                intent.putExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME", fileName);
                savingFileName = fileName;
                // Stamped before the saver starts, so any change made from here on is newer than
                // the lastSaveTime that a SAVED report will set.
                saveStartTime = System.currentTimeMillis();
                // Started as a foreground service, because saves are also requested from broadcast
                // callbacks and from onDestroy.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes fileName current. If no map is registered under it, a fresh map is registered and a
     * load from storage starts. When LOADED later arrives for this still-current name, the loader
     * receiver calls back here with merge true. If a map is registered, it takes over the
     * listeners and, when merge is set, first takes in the entries of the map being left.
     */
    private void switchFile(String fileName, boolean merge) {
        AudioCacheMap oldCache = AudioCacheService.getCache(fileName);
        if (oldCache == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cacheMap.statusListener = cacheListener;
            AudioCacheService.putCache(fileName, cacheMap);
            loadFile(fileName);
        } else {
            oldCache.deleteListener = mapListener;
            oldCache.statusListener = cacheListener;
            // The registered map is merged into only when it differs from the current one, so a
            // map is never merged into itself.
            if (merge && cacheMap != null && oldCache != cacheMap) {
                oldCache.mergeFrom(cacheMap);
            }
            cacheMap = oldCache;
        }
        currentFileName = fileName;
    }

    /**
     * Returns null for a null or empty name, before any putCache, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                cache = caches.get(fileName);
            }
        }
        return cache;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance.
        return new CacheBinder<>(this);
    }

    /**
     * Saves the current map under currentFileName only when a change is newer than the last
     * completed save. startSaver then ignores an empty name.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcast = LocalBroadcastManager.getInstance(this);
        // Sets the directory that AudioCacheMap uses statically, a folder named audio_cache under
        // the app's external files directory. It is set here before any map is created in this
        // method.
        AudioCacheMap.directory = new File(getExternalFilesDir(null), "audio_cache").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // download progress stays unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A new map replaces the shared EMPTY instance, so the listener set below is never
        // attached to that shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        // From here on, every status change in the map stamps lastChangeTime and is re-broadcast
        // through cacheListener.
        cacheMap.statusListener = cacheListener;

        // Each receiver is registered once, guarded by its null field, and onDestroy unregisters
        // it and nulls the field again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.mohamedomranbthl.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.torviria.mohamedomranbthl.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("cloud.torviria.mohamedomranbthl.FileDownloader.broadcast.PROGRESS");
            filter.addAction("cloud.torviria.mohamedomranbthl.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.mohamedomranbthl.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.mohamedomranbthl.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("cloud.torviria.mohamedomranbthl.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.mohamedomranbthl.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Clearing the in-flight name here means the equals checks in startSaver and in
                // the receiver start from a clean state.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.mohamedomranbthl.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("cloud.torviria.mohamedomranbthl.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("cloud.torviria.mohamedomranbthl.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.mohamedomranbthl.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Same reset for the load in flight, so the first loadFile call for any name is
                // not skipped.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.torviria.mohamedomranbthl.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("cloud.torviria.mohamedomranbthl.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("cloud.torviria.mohamedomranbthl.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no report can arrive and touch cacheMap while the
        // service tears down.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName here keeps the saveIfChanged call below from being dropped
            // even if a save was still in flight.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cacheMap is nulled, because it saves the current map under
        // currentFileName.
        saveIfChanged();
        // The map stays in the static caches, so the listeners are detached to stop it from
        // calling back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again to
        // the same instance.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. START and SET_ITEM only make sure the service is running and
        // do nothing more.
        String action = intent.getAction();
        if (action.equals("cloud.torviria.mohamedomranbthl.AudioCache.action.START")) {
        } else if (action.equals("cloud.torviria.mohamedomranbthl.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME");
            // With no file name in the intent, the current one is used. If both are empty, the
            // name stays empty and startSaver ignores it.
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("cloud.torviria.mohamedomranbthl.extra.ONLY_IF_CHANGED", false);
            // A plain SAVE_CACHE always saves. With ONLY_IF_CHANGED it saves only when
            // hasPendingChanges is true. Either way, saveFile writes the current map under the
            // chosen name.
            if (!onlyIfChanged || hasPendingChanges()) {
                saveFile(fileName);
            }
        } else if (action.equals("cloud.torviria.mohamedomranbthl.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                    currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Falls back to currentFileName in the same way. loadFile then skips an empty name or
            // one already loading.
            loadFile(fileName);
        } else if (action.equals("cloud.torviria.mohamedomranbthl.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("cloud.torviria.mohamedomranbthl.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("cloud.torviria.mohamedomranbthl.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("cloud.torviria.mohamedomranbthl.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("cloud.torviria.mohamedomranbthl.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("cloud.torviria.mohamedomranbthl.AudioCache.action.DELETE")) {
            // The key to delete travels in the FROM_URI extra, as it does for downloads.
            String fileName = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI");
            deleteCachedFile(fileName);
        }
        // The service is not restarted after being killed, and each intent is acted on only when
        // it is delivered.
        return START_NOT_STICKY;
    }

    /**
     * Set semantics make repeat adds harmless. downloadFile and the DOWNLOADING broadcast can both
     * add the same key.
     */
    private void addDownloading(String key) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<>();
        }
        downloadingFiles.add(key);
    }

    @Override
    public int getCacheIndex(String key) {
        // -1 when there is no current map.
        return cacheMap != null ? cacheMap.getIndex(key) : -1;
    }

    public void setIndex(String key, int index) {
        if (cacheMap != null) {
            cacheMap.setIndex(key, index);
        }
    }

    public void setIndexAndStatus(String key, int index, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setIndexAndStatus(key, index, status);
        }
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Built once and reused. PROGRESS updates change its text and progress in place, so a later
     * build carries those settings unless they are overwritten. downloadFile resets the text to
     * empty before showing it.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Whatever name is given, the current cacheMap is what gets saved under it.
     */
    private void saveFile(String fileName) {
        startSaver(fileName, cacheMap);
    }

    /**
     * Starts AudioCacheLoader for a non-empty name not already loading. The result is handled in
     * AudioCacheLoaderReceiver, which adopts it only if the name is still current. A matching
     * pendingFileName is cleared, so the saver receiver won't load it a second time.
     */
    void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Loads another file's stored map so it can be merged into the current one and its file
     * removed, which the MERGE_AND_DELETE extra tells the loader receiver. Names flagged by
     * markNotFound and the current name are skipped. loadingFileName is not touched, so a prefetch
     * neither blocks nor replaces a normal load.
     */
    public void prefetch(String fileName) {
        if (fileName.length() > 0) {
            boolean notfound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService",
                        Context.MODE_PRIVATE);
                if (preferences != null) {
                    String key = "notfound_" + fileName;
                    notfound = preferences.getBoolean(key, false);
                }
            }
            if (!notfound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME", fileName);
                intent.putExtra("cloud.torviria.mohamedomranbthl.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * A name equal to the current one does nothing. With a map but no current name, the selected
     * file's registered map, if any, takes in the entries gathered so far. Otherwise the current
     * map is registered and saved under its old name before switching. Example: current "a",
     * select "b" registers and saves "a", then adopts or starts loading "b".
     */
    public void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(currentFileName)) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        putCache(currentFileName, cacheMap);
                        saveFile(currentFileName);
                    } else {
                        switchFile(fileName, true);
                        return;
                    }
                } else {
                    return;
                }
            }
            // Reached after saving the old file, or when there is no map at all (after onDestroy).
            // It switches without merging.
            switchFile(fileName, false);
        }
    }

    boolean isDownloading(String key) {
        // False for a null key or when no download is tracked.
        return downloadingFiles != null && key != null && downloadingFiles.contains(key);
    }

    @Override
    public CacheItem.CacheStatus getStatus(String key) {
        return cacheMap != null ? cacheMap.getStatus(key) : CacheItem.CacheStatus.NONE;
    }

    /**
     * Only a key whose status is QUEUED or DOWNLOADING gets a cancel request. The status change
     * and tracking cleanup happen later, when FileDownloader reports CANCELLED to
     * FileDownloaderReceiver.
     */
    public void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("cloud.torviria.mohamedomranbthl.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI", key);
                intent.putExtra("cloud.torviria.mohamedomranbthl.extra.TIMESTAMP", System.currentTimeMillis());
                // The current file name goes with the request, as it does for downloads, so the
                // reply can be matched to a map.
                intent.putExtra("cloud.torviria.mohamedomranbthl.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Attached as the delete listener on each map this service makes current. It turns the map's
     * deletion reports into DELETED or ERROR broadcasts.
     */
    private final AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean result) {
            if (result) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Returns true when storage is available and the map lists a file for the key, even if the
     * path is empty or the deletion is still running or fails. It returns false otherwise. If the
     * file is missing from disk, the map entry is cleared at once.
     */
    public boolean deleteCachedFile(final String fileName) {
        if (cacheMap != null && fileName != null && fileName.length() > 0) {
            if (StorageUtils.isStorageAvailable()) {
                if (cacheMap.hasFile(fileName)) {
                    final String path = cacheMap.getFilePath(fileName);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // cacheMap is read when the callback runs, so it updates whichever map
                            // is current at that time, if any.
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        // cacheMap is null once the service is destroyed.
                                        if (cacheMap != null) {
                                            cacheMap.setHasFile(fileName, false);
                                            cacheMap.setStatus(fileName, CacheItem.CacheStatus.READY);
                                        }
                                        broadcastDeleted(fileName, path);
                                    } else {
                                        broadcastErrorMessage(fileName,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            // The file is already gone, so the entry is reset without a DELETED
                            // broadcast.
                            cacheMap.setHasFile(fileName, false);
                            cacheMap.setStatus(fileName, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public String getCacheDirectory() {
        // Empty string when there is no current map, and the same for the getters below.
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    public boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public boolean hasFile(String fromUri) {
        return cacheMap != null ? cacheMap.hasFile(fromUri) : false;
    }

    public String getFilePath(String fromUri) {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    public String getFileName(String fromUri) {
        return cacheMap != null ? cacheMap.getFileName(fromUri) : "";
    }

    /**
     * Every status change from the current map stamps lastChangeTime, which keeps
     * hasPendingChanges true until a save that started after it completes. The change is also
     * broadcast and passed to the bound listener, if any.
     */
    private final CacheController.CacheListener cacheListener = new CacheController.CacheListener() {
        @Override
        public final void onStatusChanged(String value, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(status, value);
            if (listener != null) {
                listener.onStatusChanged(value, status);
            }
        }
    };

    /**
     * Keeping a file is recorded as the map's has-file flag for the key.
     */
    public void setKeep(String fileName, boolean keep) {
        if (cacheMap != null) {
            cacheMap.setHasFile(fileName, keep);
        }
    }

    /**
     * Never overwrites and passes no autoplay intent.
     */
    public boolean downloadFile(String fromUri, boolean autoplay) {
        return downloadFile(fromUri, false, autoplay, null);
    }

    /**
     * Returns true when the key is already downloading, is already on disk, or a download was
     * started. It returns false with no map, a null or empty key, or no storage. The cache
     * shortcut needs both the map's has-file flag and the file on disk, so a flagged key whose
     * file is gone is downloaded again.
     */
    public boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay,
                                PendingIntent autoplayIntent) {
        if (isDownloading(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.hasFile(fromUri)) {
                String cachePath = cacheMap.getFilePath(fromUri);
                File file = new File(cachePath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, cachePath);
                    return true;
                }
            }
            if (StorageUtils.isStorageAvailable()) {
                // The foreground notification is shown only for a download that starts.
                Notification notif = getNotificationBuilder().setContentText("").build();
                showForeground(notif);
                // Marked QUEUED before the downloader starts, so cancelDownload can already act on
                // the key.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File cacheDirectory = new File(cacheMap.getDirectory());
                cacheDirectory.mkdirs();
                String cacheFileName = cacheMap.createFileName(fromUri);
                // The file name is stored first, so the getFilePath call below returns the target
                // path for the TO_PATH extra.
                cacheMap.setFileName(fromUri, cacheFileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI", fromUri);
                intent.putExtra("cloud.torviria.mohamedomranbthl.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                intent.putExtra("cloud.torviria.mohamedomranbthl.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("cloud.torviria.mohamedomranbthl.extra.AUTOPLAY", autoplay);
                // The requesting map's file name comes back on every downloader broadcast, and
                // FileDownloaderReceiver compares it with the current one to tell results for
                // another map apart.
                intent.putExtra("cloud.torviria.mohamedomranbthl.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("cloud.torviria.mohamedomranbthl.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("cloud.torviria.mohamedomranbthl.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("cloud.torviria.mohamedomranbthl.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("cloud.torviria.mohamedomranbthl.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // Tracked only after the downloader is started. The later DOWNLOADING broadcast
                // adds the same key again without effect.
                addDownloading(fromUri);
                return true;
            }
        }

        return false;
    }

    /**
     * Sent in place of DOWNLOADED when the file was already on disk and no download started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.torviria.mohamedomranbthl.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.torviria.mohamedomranbthl.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.torviria.mohamedomranbthl.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The status goes as its enum name string, and the key under the FILE extra. status must not
     * be null, since name() is called on it.
     */
    private void broadcastStatusChange(CacheItem.CacheStatus status, String fileName) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.mohamedomranbthl.extra.STATUS", status.name());
        intent.putExtra("cloud.torviria.mohamedomranbthl.extra.FILE", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI", fromUri);
        intent.putExtra("cloud.torviria.mohamedomranbthl.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage but has an empty FILE and no
     * ERROR_MESSAGE extra.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.mohamedomranbthl.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String file, String errorMsg) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.mohamedomranbthl.extra.ERROR_MESSAGE", errorMsg);
        intent.putExtra("cloud.torviria.mohamedomranbthl.extra.FILE", file);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Example: a change at 1000 and a save started at 1500 give lastSaveTime 1500 on SAVED, so
     * this is false. A change at 1600 during that save is newer, so it stays true. With no change
     * since start, both are 0 and this is false.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles FileDownloader reports. A report is applied to the current map when it came from the
     * current file's request or when the current map already holds the key. A download for another
     * file is handed to AudioCacheUpdater once it completes.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.AUDIO_CACHE_FILENAME");
            // False when the request came from a map that has since been replaced by selectFile.
            boolean sameMap = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            if ("cloud.torviria.mohamedomranbthl.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameMap || cacheMap.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addDownloading(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("cloud.torviria.mohamedomranbthl.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean shouldUnDownload = false;
                    if (sameMap || cacheMap.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.TO_PATH");
                        cacheMap.setHasFile(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("cloud.torviria.mohamedomranbthl.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("cloud.torviria.mohamedomranbthl.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException exception) {
                                }
                            }
                        }
                        // Read before the key is removed just below, otherwise isDownloading would
                        // already be false and the count would not drop.
                        shouldUnDownload = sameMap || isDownloading(fromUri);
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads this instance is tracking lower the count, so a report
                        // for another instance's request won't stop the foreground early.
                        if (shouldUnDownload) {
                            // leave the foreground state once no download is running
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The updater records the download in the requesting file's map. Its reply
                    // arrives at AudioCacheUpdaterReceiver, which broadcasts DOWNLOADED and clears
                    // any tracking still held.
                    if (!sameMap) {
                        // the download belongs to another cache file; let the updater record it there
                        String toPath = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.TO_PATH");
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {
                                    Intent updaterIntent = new Intent("cloud.torviria.mohamedomranbthl.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // All downloader extras are copied, so the autoplay flag
                                        // and intent travel on with the update request.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                                    updaterIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.KEY", fromUri);
                                    updaterIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("cloud.torviria.mohamedomranbthl.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameMap || cacheMap.isCached(fromUri)) {
                        long progress = intent.getLongExtra("cloud.torviria.mohamedomranbthl.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("cloud.torviria.mohamedomranbthl.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.TO_PATH");
                        if (toPath == null) {
                            toPath = "";
                        }
                        // Shows only the last path segment. Example: "/x/audio_cache/abc.mp3"
                        // becomes "abc.mp3". A path with no separator is shown whole, and a null
                        // path shows as empty.
                        int slashPos = toPath.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = toPath.lastIndexOf('\\');
                        }
                        String displayName = "";
                        if (slashPos >= 0) {
                            displayName = toPath.substring(slashPos + 1);
                        } else {
                            displayName = toPath;
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(displayName);
                        builder.setProgress((int) total, (int) progress, false);
                        Notification notif = builder.build();
                        // Uses the foreground notification's id, so the progress replaces that
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notif);
                    }
                }
            } else if ("cloud.torviria.mohamedomranbthl.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (sameMap || cacheMap.isCached(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }
                    // Unlike DOWNLOADED, tracking and the count are released here even when the
                    // current map does not hold the key.
                    boolean shouldUnDownload = sameMap || isDownloading(fromUri);
                    if (shouldUnDownload) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("cloud.torviria.mohamedomranbthl.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // ERROR with a non-empty message names the key and passes the message on.
                    // Otherwise the generic broadcastError is sent.
                    if (sameMap || cacheMap.isCached(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMsg = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("cloud.torviria.mohamedomranbthl.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.FILE", fromUri);
                            errorIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.ERROR_MESSAGE", errorMsg);
                            localBroadcast.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                    }
                    boolean shouldUnDownload = sameMap || isDownloading(fromUri);
                    if (shouldUnDownload) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader reports. Normal loads started by loadFile and merge loads started
     * by prefetch are told apart by the MERGE_AND_DELETE extra. Reports for normal loads count
     * only when their name matches the load in flight or, for LOADED, the current name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.mohamedomranbthl.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("cloud.torviria.mohamedomranbthl.extra.MERGE_AND_DELETE", false);
                    boolean deleted = false;
                    // Example: current "a", prefetch "b". If a map is registered under "b", it
                    // takes in a's entries and becomes current under "a". Then b's stored file is
                    // deleted, "b" is flagged not found and its registration dropped, so prefetch
                    // won't load it again.
                    if (mergeAndDelete) {
                        // merge the loaded cache into the current one, then drop its file
                        if (fileName != null && fileName.length() > 0) {
                            if (!fileName.equals(currentFileName)) {
                                AudioCacheMap oldCache = AudioCacheService.getCache(fileName);
                                if (oldCache != null) {
                                    oldCache.deleteListener = mapListener;
                                    oldCache.statusListener = cacheListener;
                                    if (oldCache != cacheMap && cacheMap != null) {
                                        oldCache.mergeFrom(cacheMap);
                                    }
                                    cacheMap = oldCache;
                                    AudioCacheService.putCache(currentFileName, cacheMap);
                                    // The stored map is looked up in the app's private files
                                    // directory by name and deleted only if present. The result is
                                    // not used.
                                    File file = getFileStreamPath(fileName);
                                    final String filePath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onDeleted(boolean deleted) {
                                            }
                                        }).execute(filePath);
                                    }
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (fileName != null && fileName.length() > 0) {
                                        if (caches != null) {
                                            caches.remove(fileName);
                                        }
                                    }
                                    deleted = true;
                                }
                            }
                        }
                        // Stamped only when a merge happened, so the combined map counts as
                        // unsaved and a later saveIfChanged writes it.
                        if (deleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // A load whose name is no longer current is ignored. Otherwise the
                        // registered map is adopted with the interim map's entries merged in.
                        if (fileName.equals(currentFileName)) {
                            switchFile(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("cloud.torviria.mohamedomranbthl.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("cloud.torviria.mohamedomranbthl.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("cloud.torviria.mohamedomranbthl.extra.MERGE_AND_DELETE", false);
                // For a prefetch, a missing file is only flagged so later prefetches skip it. No
                // error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("cloud.torviria.mohamedomranbthl.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("cloud.torviria.mohamedomranbthl.extra.MERGE_AND_DELETE", false);
                // Errors from prefetch loads are ignored. Only the load in flight produces an
                // ERROR broadcast.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver reports for the save in flight and ignores those for other names.
     * Every outcome clears savingFileName, so the next save of that name can start, and then
     * starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.mohamedomranbthl.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Changes made after the save started must carry a newer stamp than this to
                    // count as pending.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("cloud.torviria.mohamedomranbthl.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Cancelled or failed saves leave lastSaveTime as it was, so the changes stay
                // pending and the next saveIfChanged retries them.
                String fileName = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("cloud.torviria.mohamedomranbthl.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater reports for downloads that belonged to another cache file.
     * Tracking and the download count are released only for keys still tracked, because
     * FileDownloaderReceiver may already have done that when the current map held the key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cloud.torviria.mohamedomranbthl.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("cloud.torviria.mohamedomranbthl.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("cloud.torviria.mohamedomranbthl.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException exception) {
                            }
                        }
                    }
                    // DOWNLOADED is broadcast in both branches. Only a still-tracked key also
                    // lowers activeDownloads and may leave the foreground.
                    boolean shouldUnDownload = isDownloading(fromUri);
                    if (shouldUnDownload) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("cloud.torviria.mohamedomranbthl.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    // No broadcast is sent for a cancelled or failed update. Only tracking and the
                    // foreground state are settled.
                    boolean shouldUnDownload = isDownloading(fromUri);
                    if (shouldUnDownload) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("cloud.torviria.mohamedomranbthl.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean shouldUnDownload = isDownloading(fromUri);
                    if (shouldUnDownload) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
