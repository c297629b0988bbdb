/*
 * Holds one cache entry's file path, existence flag, download status and progress. A new item has
 * the path "", does not exist, is READY and has progress 0.
 */
package melody.ragas.yesudas.songs;

/**
 * One entry of an AudioCacheMap.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filePath = "";
    public boolean exists;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
