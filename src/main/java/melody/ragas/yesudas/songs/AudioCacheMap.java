/*
 * Keeps cache entries keyed by URI in insertion order and caps their number. Whenever an insert
 * pushes the count past capacity, trim removes the oldest entries, deletes each one's file and
 * tells the DeleteListener. Setters that change status, progress or existence update the entry
 * under the map's lock, then report the new status to the StatusListener outside that lock.
 * writeTo and readFrom save and restore all entries as a JSON array through AtomicFile, and
 * mergeFrom brings in copies of another map's entries.
 */
package melody.ragas.yesudas.songs;

import android.util.AtomicFile;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Cache entries by key (the audio URI), oldest first. Past its capacity the oldest entry is
 * dropped and its file deleted. A file holds the entries as a JSON array.
 */
public class AudioCacheMap {
    /**
     * Called from trim while the map's lock is held, once for each dropped entry that had a file
     * path. success is false only when the file existed and could not be deleted.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    /**
     * Stands for no cache.
     */
    static final AudioCacheMap emptyCache = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and are read once into a local before each call, so other
     * threads can swap them without taking the map's lock.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    /**
     * The maximum entry count. With 0, as in emptyCache, item() adds an entry and trim drops it at
     * once, so writes to that map keep nothing.
     */
    private final int capacity;
    /**
     * The map keeps insertion order, so the iterator in trim meets the oldest key first. Putting
     * an existing key again keeps its old place, which is why mergeFrom removes the key first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the entry's file was downloaded and not since deleted.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.exists;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives a fresh empty item that is not stored, so changing that item leaves
        // the map unchanged.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String key) {
        return getCacheItem(key).filePath;
    }

    /**
     * This method is not synchronized itself. A missing key has the path "", which gives the name
     * "".
     */
    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    public synchronized void setFilePath(String key, String filePath) {
        // Adds the entry when it is absent, which can trim older ones, but reports no status
        // change.
        item(key).filePath = filePath;
    }

    /**
     * A new file path in getDirectory(), with the URI's file extension.
     */
    public String generateFilePath(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String name = UUID.randomUUID() + (extension.length() > 0 ? "." + extension : "");
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The audio_cache folder in java.io.tmpdir, which Android sets to the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        // Called after the lock is released, so listener code never runs under this map's lock.
        changed(key);
    }

    public void updateProgress(String key, int progress) {
        synchronized (this) {
            item(key).progress = progress;
        }
        changed(key);
    }

    public void updateProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            item.status = status;
        }
        changed(key);
    }

    public void setExists(String key, boolean exists) {
        synchronized (this) {
            item(key).exists = exists;
        }
        changed(key);
    }

    /**
     * Adds the other map's entries, which replace any under the same keys.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are taken under other's lock and inserted under this map's lock, never holding
        // both locks at once, and the two maps share no entry objects.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), copy(entry.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                // Removing first moves a replaced key to the newest position. Trimming after each
                // put keeps the size within capacity.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
                trim();
            }
        }
    }

    synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("path", item.filePath)
                        .put("exists", item.exists).put("status", item.status.name())
                        .put("progress", item.progress));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = atomicFile.startWrite();
        out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        atomicFile.finishWrite(out);
    }

    /**
     * Entries are applied through item(). A key already in the map keeps its position and has its
     * fields overwritten, while a new key goes to the end and can trim older ones. If a later
     * entry fails, the earlier ones stay applied.
     */
    synchronized void readFrom(File file) throws IOException {
        try {
            JSONArray array = new JSONArray(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                CacheItem item = item(json.getString("key"));
                item.filePath = json.getString("path");
                item.exists = json.getBoolean("exists");
                item.status = CacheItem.CacheStatus.valueOf(json.getString("status"));
                item.progress = json.getInt("progress");
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * Callers hold the map's lock.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // Example: with capacity 3, inserting d after a, b and c removes only a.
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            String filePath = entry.getValue().filePath;
            // An entry without a path has no file and produces no callback.
            if (filePath.length() > 0) {
                File file = new File(filePath);
                // A file that is already gone counts as success. File.delete fails, for example,
                // on a folder that still holds files.
                boolean success = !file.exists() || file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(entry.getKey(), filePath, success);
                }
            }
        }
    }

    private void changed(String key) {
        StatusListener listener = statusListener;
        if (listener != null) {
            // Reads the status again through the synchronized getter, so it reports the value
            // current at call time, or READY when the key has since been dropped.
            listener.onStatusChanged(key, getCacheItem(key).status);
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.filePath = item.filePath;
        copy.exists = item.exists;
        copy.status = item.status;
        copy.progress = item.progress;
        return copy;
    }
}
