package melody.ragas.yesudas.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files folder, one
 * request at a time. Its broadcasts carry the start intent's extras.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 1;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
        String cacheFileName = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(cacheFileName);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (cache != null) {
            try {
                cache.writeTo(getFileStreamPath(cacheFileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("melody.ragas.yesudas.songs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        broadcastManager.sendBroadcast(broadcast);
    }
}
