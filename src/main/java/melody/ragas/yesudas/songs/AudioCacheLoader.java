package melody.ragas.yesudas.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and registers its map under that
 * name, one request at a time. Its broadcasts carry the start intent's extras (FILENAME and
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFileName = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FILENAME");
        File file = getFileStreamPath(cacheFileName);
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (!file.isFile()) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            try {
                cache.readFrom(file);
                AudioCacheService.registerCache(cacheFileName, cache);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("melody.ragas.yesudas.songs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        broadcastManager.sendBroadcast(broadcast);
    }
}
