/*
 * Runs on the IntentService worker thread, one request at a time, so loads never overlap each
 * other. The map is built with the default cache size and no delete listener, filled from the
 * file, then registered under the same file name it was read from, and the outcome goes out as a
 * local broadcast.
 */
package cloud.torviria.mohamedomranbthl;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME in the app's files, registers it with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME
 * and MERGE_AND_DELETE as requested.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME");
        String result = "LOADED";
        File file = getFileStreamPath(fileName);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                cache.readFrom(file);
                // Reached only when readFrom returns normally, so a read that throws leaves no
                // partly filled map registered.
                AudioCacheService.putCache(fileName, cache);
            } catch (IOException exception) {
                result = "ERROR";
            }
        }
        // The result word ends the action, e.g. a missing file gives
        // "...AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent resultIntent = new Intent("cloud.torviria.mohamedomranbthl.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.FILENAME", fileName);
        // Echoed back unchanged, false when the request lacked it, so the receiver knows what to
        // do with the loaded map.
        resultIntent.putExtra("cloud.torviria.mohamedomranbthl.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("cloud.torviria.mohamedomranbthl.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
