package cloud.torviria.mohamedomranbthl;

import android.content.Context;

/**
 * One track of the audio cache: its status, its index (the play position in ms), whether a file
 * is kept for it and that file's name inside the cache directory.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        READY(R.string.status_ready),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public CacheStatus status = CacheStatus.NONE;
    public int index = -1;
    public boolean hasFile;
    public String fileName = "";

    /**
     * The item for a key the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
