package cloud.torviria.mohamedomranbthl;

import android.os.Environment;

public final class StorageUtils {

    private StorageUtils() {
    }

    /**
     * True when the shared storage, where the audio cache directory lives, is mounted.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
