package melody.ragas.yesudas.songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A cache file job that AudioCacheService starts: one request at a time on the worker thread. A
 * request still queued when the service is destroyed ends as CANCELLED. Each request ends with
 * the broadcast melody.ragas.yesudas.songs.NAME.broadcast.RESULT, carrying the start intent's
 * extras.
 */
abstract class AudioCacheTask extends IntentService {
    private final String broadcastPrefix;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    AudioCacheTask(String name) {
        super(name);
        broadcastPrefix = "melody.ragas.yesudas.songs." + name + ".broadcast.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * For a job started with startForegroundService.
     */
    final void startInForeground(int notificationId) {
        startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /**
     * Does the job and returns the result that names its broadcast.
     */
    abstract String handle(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        String result = cancelled ? "CANCELLED" : handle(intent);
        Intent broadcast = new Intent(broadcastPrefix + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        broadcastManager.sendBroadcast(broadcast);
    }
}
