/*
 * Receives an entry's key and its status after an AudioCacheMap setter changes it.
 */
package melody.ragas.yesudas.songs;

public interface StatusListener {
    void onStatusChanged(String cacheKey, CacheItem.CacheStatus status);
}
