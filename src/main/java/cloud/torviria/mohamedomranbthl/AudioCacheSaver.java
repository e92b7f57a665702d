package cloud.torviria.mohamedomranbthl;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes AudioCacheService.getCache(FILENAME) to FILENAME in the app's files and broadcasts SAVED
 * or ERROR with FILENAME. Started with startForegroundService, so it enters the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground a service started with startForegroundService must enter. It shares
     * AudioCacheService's notification id and "audio_cache" channel.
     */
    static void showForeground(Service service) {
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME");
        String result = "SAVED";
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        try {
            if (cache == null) {
                throw new IOException("no cache named " + fileName);
            }
            cache.writeTo(getFileStreamPath(fileName));
        } catch (IOException exception) {
            result = "ERROR";
        }
        Intent resultIntent = new Intent("cloud.torviria.mohamedomranbthl.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
