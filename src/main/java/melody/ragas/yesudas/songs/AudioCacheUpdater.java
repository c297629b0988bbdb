package melody.ragas.yesudas.songs;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not
 * the current one: in the map registered under that name, or else in the file's map, and saves
 * it. Its broadcasts carry the start intent's extras.
 */
public class AudioCacheUpdater extends AudioCacheTask {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService.
        startInForeground(NOTIFICATION_ID);
    }

    @Override
    String handle(Intent intent) {
        String cacheFileName = intent.getStringExtra("melody.ragas.yesudas.songs.extra.AUDIO_CACHE_FILENAME");
        String cacheKey = intent.getStringExtra("melody.ragas.yesudas.songs.extra.KEY");
        String path = intent.getStringExtra("melody.ragas.yesudas.songs.extra.PATH");
        try {
            File file = getFileStreamPath(cacheFileName);
            AudioCacheMap cache = AudioCacheService.getCache(cacheFileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                if (file.exists()) {
                    cache.readFrom(file);
                }
            }
            cache.setFilePath(cacheKey, path);
            cache.setExists(cacheKey, true);
            cache.setStatus(cacheKey, CacheItem.CacheStatus.DOWNLOADED);
            cache.writeTo(file);
            return "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
