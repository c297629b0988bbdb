package melody.ragas.yesudas.songs;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder, one
 * request at a time. Its broadcasts carry the start intent's extras.
 */
public class AudioCacheSaver extends AudioCacheTask {
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService.
        startInForeground(NOTIFICATION_ID);
    }

    @Override
    String handle(Intent intent) {
        String cacheFileName = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(cacheFileName);
        if (cache == null) {
            return "ERROR";
        }
        try {
            cache.writeTo(getFileStreamPath(cacheFileName));
            return "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
