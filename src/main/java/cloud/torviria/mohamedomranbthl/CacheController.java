package cloud.torviria.mohamedomranbthl;

/**
 * What a cache answers for a track key: its index (play position) and its status.
 */
public interface CacheController {

    int getCacheIndex(String key);

    CacheItem.CacheStatus getStatus(String key);

    interface CacheListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
