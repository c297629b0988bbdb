/*
 * Declares what a bound client can do with the audio cache: update an entry's progress, status or
 * existence, request a download or a deletion, and look up entries, file paths and the cache
 * folder. The test reaches it through ServiceBinder.getService().
 */
package melody.ragas.yesudas.songs;

import android.app.PendingIntent;

/**
 * The audio cache's calls for bound clients.
 */
public interface CacheController {
    void updateProgress(String cacheKey, int progress);

    void setStatus(String cacheKey, CacheItem.CacheStatus status);

    void updateProgressAndStatus(String cacheKey, int progress, CacheItem.CacheStatus status);

    void setExists(String cacheKey, boolean exists);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String fromUri);

    boolean deleteCachedFile(String fromUri);

    CacheItem getCacheItem(String cacheKey);

    boolean containsItem(String cacheKey);

    boolean isCached(String cacheKey);

    String getFilePath(String cacheKey);

    String getFileName(String cacheKey);

    String getCachePath();
}
