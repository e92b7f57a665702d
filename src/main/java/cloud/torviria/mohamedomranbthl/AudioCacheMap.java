package cloud.torviria.mohamedomranbthl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by track URI, at most size of them: when one more is added, the least
 * recently used entry is dropped, its file deleted and reported to deleteListener. Every status
 * change is reported to statusListener. The loader, saver and updater services use it from their
 * own threads, so its methods are synchronized.
 *
 * Saved file format (DataOutputStream): the entry count, then for each entry the key (UTF), the
 * status name (UTF), the index (int), the has-file flag (boolean) and the file name (UTF).
 */
public class AudioCacheMap {

    public interface MapListener {
        void onFileDeleted(String fromUri, String toPath, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The app's audio cache folder, set by AudioCacheService.onCreate.
     */
    static String directory = "";

    public CacheController.CacheListener statusListener;
    public MapListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, MapListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= size) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.hasFile && item.fileName.length() > 0) {
                    String path = new File(directory, item.fileName).getPath();
                    boolean result = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, result);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem getOrAdd(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized int getIndex(String key) {
        return getItem(key).index;
    }

    public synchronized void setIndex(String key, int index) {
        getOrAdd(key).index = index;
    }

    public synchronized void setIndexAndStatus(String key, int index, CacheItem.CacheStatus status) {
        getOrAdd(key).index = index;
        setStatus(key, status);
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem item = getOrAdd(key);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized boolean hasFile(String key) {
        return getItem(key).hasFile;
    }

    public synchronized void setHasFile(String key, boolean hasFile) {
        getOrAdd(key).hasFile = hasFile;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        getOrAdd(key).fileName = fileName;
    }

    /**
     * The directory and the key's file name, or "" when it has none.
     */
    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(directory, fileName).getPath() : "";
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A name unique to the URI: the hex hash of the URI, then its last path segment with any
     * query dropped and characters outside [A-Za-z0-9._-] replaced by '_'.
     */
    public String createFileName(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int queryPos = name.indexOf('?');
        if (queryPos >= 0) {
            name = name.substring(0, queryPos);
        }
        return Integer.toHexString(uri.hashCode()) + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * True when the map records a file for the key.
     */
    public synchronized boolean isCached(String key) {
        return getItem(key).hasFile;
    }

    /**
     * Takes in every entry of the other map; where both hold a key, the other map's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    synchronized void readFrom(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.index = in.readInt();
                item.hasFile = in.readBoolean();
                item.fileName = in.readUTF();
                items.put(key, item);
            }
        }
    }

    synchronized void writeTo(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.status.name());
                out.writeInt(item.index);
                out.writeBoolean(item.hasFile);
                out.writeUTF(item.fileName);
            }
        }
    }
}
