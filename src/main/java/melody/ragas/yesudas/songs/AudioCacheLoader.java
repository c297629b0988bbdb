package melody.ragas.yesudas.songs;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and registers its map under that
 * name, one request at a time. Its broadcasts carry the start intent's extras (FILENAME and
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends AudioCacheTask {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    String handle(Intent intent) {
        String cacheFileName = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FILENAME");
        File file = getFileStreamPath(cacheFileName);
        if (!file.isFile()) {
            return "FILE_NOT_FOUND";
        }
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try {
            cache.readFrom(file);
            AudioCacheService.registerCache(cacheFileName, cache);
            return "LOADED";
        } catch (IOException e) {
            e.printStackTrace();
            return "ERROR";
        }
    }
}
