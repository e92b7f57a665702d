package cloud.torviria.mohamedomranbthl;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME: in its
 * map when AudioCacheService has it registered (so a later save keeps the change), else in the
 * map read from the file, and writes that file. Broadcasts SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT, ...).
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"cloud.torviria.mohamedomranbthl.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.KEY");
        String path = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.PATH");
        String result = "SAVED";
        File file = getFileStreamPath(fileName);
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    cache.readFrom(file);
                }
            }
            cache.setFileName(key, new File(path).getName());
            cache.setHasFile(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.writeTo(file);
        } catch (IOException exception) {
            result = "ERROR";
        }
        Intent resultIntent = new Intent("cloud.torviria.mohamedomranbthl.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
