package melody.ragas.yesudas.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not
 * the current one: in the map registered under that name, or else in the file's map, and saves
 * it. Its broadcasts carry the start intent's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 2;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Started with startForegroundService.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra("melody.ragas.yesudas.songs.extra.AUDIO_CACHE_FILENAME");
        String cacheKey = intent.getStringExtra("melody.ragas.yesudas.songs.extra.KEY");
        String path = intent.getStringExtra("melody.ragas.yesudas.songs.extra.PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else {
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
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("melody.ragas.yesudas.songs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        broadcastManager.sendBroadcast(broadcast);
    }
}
