/*
 * An Android service that owns the current audio cache map and keeps it in step with helper
 * services it starts: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and
 * read cache files, and AudioCacheUpdater records downloads that belong to a different cache file.
 * Commands arrive as intents or through the bound CacheController methods, and results come back
 * as local broadcasts to the four receivers that onCreate registers. State shared by these paths
 * includes currentCache and currentFileName, the in-flight savingFileName and loadingFileName, the
 * pending-download set, a foreground counter and the change and save timestamps that decide
 * whether a save is due. Each outcome is re-announced as an AudioCache.broadcast.* local broadcast
 * for the rest of the app.
 */
package melody.ragas.yesudas.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every CacheController query and update is passed on to currentCache. After onDestroy sets it to
 * null, the getters return empty defaults and the setters do nothing.
 */
public class AudioCacheService extends Service implements CacheController {
    /**
     * A static registry of cache maps keyed by cache file name. It is shared by all instances and
     * outlives the service, and it stays null until the first registerCache call.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Each AudioCacheMap this service creates is given this capacity of 1024.
     */
    static int defaultCapacity() {
        return 1024;
    }
    /**
     * Every status, result and error broadcast goes out through this manager, and all four
     * receivers are registered with it, so nothing here leaves the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Stays empty until switchToFile sets it. While it is empty, SAVE_CACHE and LOAD_CACHE intents
     * without a FILENAME extra do nothing, because startSaving and startLoading reject empty
     * names.
     */
    String currentFileName = "";
    /**
     * The instance initializer below fills this field, so it is non-null from construction until
     * onDestroy.
     */
    AudioCacheMap currentCache;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * lastChangeTime is stamped on every status change and after each load, and lastSaveTime is
     * set to savingStartTime once a save is confirmed. Example: a save starts at 1500 and is
     * confirmed, so lastSaveTime becomes 1500. A status change at 1600 then makes
     * hasUnsavedChanges true again.
     */
    private long lastChangeTime, lastSaveTime, savingStartTime;
    /**
     * savingFileName and loadingFileName name the one save and the one load that are in flight.
     * Each is reset to "" when its outcome broadcast arrives. queuedLoadFileName names a load that
     * should start once the running save finishes.
     */
    private String savingFileName, queuedLoadFileName = "", loadingFileName;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private StatusListener statusListener;
    /**
     * Holds the URIs whose downloads this service is tracking. It is created on first add and set
     * back to null whenever it becomes empty, so a null set means no pending downloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts showForeground calls not yet matched by a finished, cancelled or failed download.
     * When it drops to zero, the service saves if needed and leaves the foreground.
     */
    private int foregroundCount;
    /**
     * Each call posts the notification again under the same id, which replaces the notification
     * already shown, and adds one to the counter that the receivers later count down.
     */
    private void showForeground(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }
    public AudioCacheService() {
    }
    /**
     * Turns AudioCacheMap delete results into DELETED broadcasts or, on failure, into an ERROR
     * broadcast with a localized message naming the path. Field initializers run in textual order,
     * so this field is already set when the initializer block below passes it on.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    {
        // Creating the map at construction means currentCache is never null before onCreate.
        // onCreate still checks for null or the emptyCache sentinel before attaching its status
        // listener.
        currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
    }
    /**
     * Every item status change passes through here. Stamping lastChangeTime is what makes
     * hasUnsavedChanges true, and the change is then re-broadcast and handed to the optional
     * statusListener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String cacheKey, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(cacheKey, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(cacheKey, status);
            }
        }
    };
    /**
     * Null or empty names are ignored. A null cache removes the name's entry instead of storing
     * null, and the registry map is created on first use.
     */
    public static void registerCache(String cacheFileName, AudioCacheMap cache) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(cacheFileName, cache);
            } else {
                caches.remove(cacheFileName);
            }
        }
    }
    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && caches != null) {
            return caches.get(cacheFileName);
        } else {
            return null;
        }
    }
    /**
     * Records that a cache file is gone by writing the boolean "notfound_<name>" = true into the
     * private preferences file "AudioCacheService". apply() queues the write to disk without
     * blocking.
     */
    private static void markNotFound(Context context, String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + cacheFileName, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Starts a save only when a status change or load happened after the start time of the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, currentCache);
        }
    }
    /**
     * A request for the file that is already being saved is dropped. A request for another file
     * replaces savingFileName, so SAVED, CANCELLED and ERROR broadcasts for the earlier file no
     * longer match and are ignored.
     */
    private void startSaving(String cacheFileName, AudioCacheMap cache) {
        if (cacheFileName != null && cacheFileName.length() > 0
                && cache != null && !cacheFileName.equals(savingFileName)) {
            Intent intentSave = new Intent(this, AudioCacheSaver.class);
            // Registering first means any getCache lookup by this name returns the cache being
            // saved.
            registerCache(cacheFileName, cache);
            intentSave.putExtra("melody.ragas.yesudas.songs.extra.FILENAME", cacheFileName);
            savingFileName = cacheFileName;
            // This time, not the time of completion, becomes lastSaveTime when SAVED arrives, so
            // changes made during the save still count as unsaved.
            savingStartTime = System.currentTimeMillis();
            // ContextCompat.startForegroundService uses startForegroundService on Android O and
            // later and plain startService before that.
            android.support.v4.content.ContextCompat.startForegroundService(this, intentSave);
        }
    }
    /**
     * The status is sent as its enum constant name, so receivers must map it back with valueOf or
     * compare strings.
     */
    private void broadcastStatusChange(String cacheKey, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("melody.ragas.yesudas.songs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("melody.ragas.yesudas.songs.extra.STATUS", status.name());
        intent.putExtra("melody.ragas.yesudas.songs.extra.FILE", cacheKey);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent instead of starting a download when the item is cached and its file still exists on
     * disk.
     */
    private void broadcastAlreadyInCache(String cacheKey, String cacheFile) {
        Intent intent = new Intent();
        intent.setAction("melody.ragas.yesudas.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("melody.ragas.yesudas.songs.extra.FROM_URI", cacheKey);
        intent.putExtra("melody.ragas.yesudas.songs.extra.TO_PATH", cacheFile);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Returns a new binder wrapping this service on every bind, so clients can call the
     * CacheController methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
    /**
     * Sets up the notification channel, makes sure a cache with the status listener is attached,
     * and registers the four receivers. The null checks on each receiver keep a repeated onCreate
     * from registering a second copy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The channel uses low importance, shows
        // nothing on the lock screen, no badge, no lights and no vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The emptyCache sentinel is treated like null, so the service never attaches its listener
        // to the shared sentinel object.
        if (currentCache == null || currentCache == AudioCacheMap.emptyCache) {
            currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        currentCache.statusListener = cacheStatusListener;
        // Download outcomes arrive here even for downloads that another cache file started. The
        // receiver decides per broadcast whether they concern the current cache.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("melody.ragas.yesudas.songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("melody.ragas.yesudas.songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("melody.ragas.yesudas.songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("melody.ragas.yesudas.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("melody.ragas.yesudas.songs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("melody.ragas.yesudas.songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("melody.ragas.yesudas.songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("melody.ragas.yesudas.songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh registration starts with no save in flight, so a leftover name cannot
                // block startSaving.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("melody.ragas.yesudas.songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("melody.ragas.yesudas.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("melody.ragas.yesudas.songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("melody.ragas.yesudas.songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // For the same reason, a fresh registration starts with no load in flight, so a
                // leftover name cannot block startLoading.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("melody.ragas.yesudas.songs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("melody.ragas.yesudas.songs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("melody.ragas.yesudas.songs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    /**
     * The receivers are unregistered before the final save, so the SAVED broadcast for that save
     * is no longer received here. The listeners are detached so that a cache kept in the static
     * registry stops calling into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run while currentCache is still set, because startSaving needs a non-null
        // cache.
        saveIfChanged();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // Once this is null, every delegating method returns its default and download and delete
        // return false.
        currentCache = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Dispatches on the intent action. START and SET_ITEM only start or keep the service running.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * intents arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("melody.ragas.yesudas.songs.AudioCache.action.START")) {
        } else if (action.equals("melody.ragas.yesudas.songs.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // saveFile passes an empty name and startSaving ignores it.
            if ((cacheFileName == null || cacheFileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                cacheFileName = currentFileName;
            }
            // With ONLY_IF_CHANGED true, the save is skipped unless a change came after the last
            // confirmed save. Without the extra, the save is always requested.
            boolean onlyIfChanged = intent.getBooleanExtra("melody.ragas.yesudas.songs.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(cacheFileName);
            }
        } else if (action.equals("melody.ragas.yesudas.songs.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                cacheFileName = currentFileName;
            }
            startLoading(cacheFileName);
        } else if (action.equals("melody.ragas.yesudas.songs.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("melody.ragas.yesudas.songs.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("melody.ragas.yesudas.songs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("melody.ragas.yesudas.songs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("melody.ragas.yesudas.songs.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("melody.ragas.yesudas.songs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // Work started here continues in other services, so there is nothing to redeliver if this
        // service is killed.
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    /**
     * Returning true asks the system to call onRebind, rather than onBind, when a client binds
     * again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }
    /**
     * Always saves the current in-memory cache under the given name, even when the name differs
     * from currentFileName.
     */
    final void saveFile(String cacheFileName) {
        startSaving(cacheFileName, currentCache);
    }
    /**
     * Makes the named cache current. Without a registered cache, an empty one is created,
     * registered and filled by a load. With one, it gets this service's listeners and can absorb
     * the items of the cache being left. Example: with current "a" and a registered "b",
     * switchToFile("b", true) merges a's items into b and makes b current.
     */
    final void switchToFile(String cacheFileName, boolean mayMerge) {
        AudioCacheMap cache = getCache(cacheFileName);
        // The new empty map is registered before the load starts, so getCache finds it under this
        // name while the load runs.
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCapacity(), deleteListener);
            currentCache.statusListener = cacheStatusListener;
            registerCache(cacheFileName, currentCache);
            startLoading(cacheFileName);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            // Merging is skipped when the target is already current, so a cache is never merged
            // into itself.
            if (mayMerge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // The name is updated in both branches, even while the load of a new cache is still
        // running.
        currentFileName = cacheFileName;
    }
    /**
     * All four update methods pass through to the current cache, which reports status changes
     * through cacheStatusListener and so marks the cache as changed.
     */
    public final void updateProgress(String cacheKey, int progress) {
        if (currentCache != null) {
            currentCache.updateProgress(cacheKey, progress);
        }
    }
    public final void setStatus(String cacheKey, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setStatus(cacheKey, status);
        }
    }
    public final void updateProgressAndStatus(String cacheKey, int progress, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.updateProgressAndStatus(cacheKey, progress, status);
        }
    }
    public final void setExists(String cacheKey, boolean exists) {
        if (currentCache != null) {
            currentCache.setExists(cacheKey, exists);
        }
    }
    /**
     * Returns true when the URI is already pending, when its file is cached and present, or when a
     * download was started. Returns false when there is no cache, the URI is null or empty, or no
     * network is available.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A second request for a URI that is still downloading starts nothing and takes no extra
        // foreground count.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (currentCache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                boolean isCached = false;
                String toPath = "";
                // overwrite skips the cache check. A cached entry whose file no longer exists is
                // treated as not cached and downloaded again.
                if (!overwrite && currentCache.isCached(fromUri)) {
                    toPath = currentCache.getFilePath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        isCached = true;
                    }
                }
                if (isCached) {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                } else {
                    // Without a network nothing is queued, no status changes and no notification
                    // appears, and the method falls through to return false.
                    if (NetworkChecker.isAvailable()) {
                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText("");
                        // Only a download started here counts a foreground start; its end,
                        // cancel or error takes it off again.
                        showForeground(builder.build());
                        // The item is marked QUEUED before the downloader starts, so listeners see
                        // it right away. The DOWNLOADING broadcast later moves it on.
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                        File folder = new File(currentCache.getDirectory());
                        // Makes sure the cache directory exists before the downloader writes into
                        // it. An existing directory is left as it is.
                        folder.mkdirs();
                        // The generated path is stored in the entry first, and the TO_PATH extra
                        // below reads it back from the entry.
                        toPath = currentCache.generateFilePath(fromUri);
                        currentCache.setFilePath(fromUri, toPath);
                        Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                        downloadIntent.putExtra("melody.ragas.yesudas.songs.extra.FROM_URI", fromUri);
                        downloadIntent.putExtra("melody.ragas.yesudas.songs.extra.TO_PATH", currentCache.getFilePath(fromUri));
                        downloadIntent.putExtra("melody.ragas.yesudas.songs.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("melody.ragas.yesudas.songs.extra.AUTOPLAY", autoplay);
                        // Tags the download with the cache file that was current when it started.
                        // FileDownloaderReceiver uses this tag to tell whether the result belongs
                        // to the file that is current now.
                        downloadIntent.putExtra("melody.ragas.yesudas.songs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                        downloadIntent.putExtra("melody.ragas.yesudas.songs.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloadIntent.putExtra("melody.ragas.yesudas.songs.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader always gets false here. The caller's overwrite flag only
                        // decides whether the cache check above is skipped.
                        downloadIntent.putExtra("melody.ragas.yesudas.songs.extra.OVERWRITE", false);
                        // A text/html response is listed as unacceptable, so an HTML page served
                        // in place of audio is not kept as the file.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("melody.ragas.yesudas.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(downloadIntent);
                        // The URI is added on the same thread right after startService, so a
                        // repeat call for it returns early at the pending check.
                        addPendingDownload(fromUri);
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * A plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }
    /**
     * Acts only with a cache, a non-empty URI, an available network and a cached entry. Returns
     * true whenever these hold, including when the stored path is empty and nothing is changed.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0
                && NetworkChecker.isAvailable() && currentCache.isCached(fromUri)) {
            final String toPath = currentCache.getFilePath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                // The file exists, so it is deleted asynchronously, and the entry is updated only
                // from the callback.
                if (new File(toPath).exists()) {
                    // The file is deleted on a background task; the entry is updated only once the
                    // callback reports success, in this map even if the service is gone by then.
                    final AudioCacheMap cache = currentCache;
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteResult(boolean success) {
                            if (success) {
                                cache.setExists(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(toPath);
                } else {
                    // The file is already gone, so the entry is marked not present at once and
                    // reset to READY, with no DELETED broadcast.
                    currentCache.setExists(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }
    /**
     * Each query returns an empty item, false or "" when no cache is attached.
     */
    public final CacheItem getCacheItem(String cacheKey) {
        return (currentCache != null ? currentCache.getCacheItem(cacheKey) : CacheItem.empty());
    }
    public final boolean containsItem(String cacheKey) {
        return (currentCache != null ? currentCache.containsItem(cacheKey) : false);
    }
    public final boolean isCached(String cacheKey) {
        return (currentCache != null ? currentCache.isCached(cacheKey) : false);
    }
    public final String getFilePath(String cacheKey) {
        return (currentCache != null ? currentCache.getFilePath(cacheKey) : "");
    }
    public final String getFileName(String cacheKey) {
        return (currentCache != null ? currentCache.getFileName(cacheKey) : "");
    }
    public final String getCachePath() {
        return (currentCache != null ? currentCache.getDirectory() : "");
    }
    /**
     * The builder is created once and reused. Later setContentText and setProgress calls change
     * this shared builder, so every notification built afterwards keeps the last text and progress
     * until they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" matches the channel that onCreate creates.
            // setOnlyAlertOnce keeps frequent progress updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * A load already in flight for the same name is not started twice. Starting the queued name
     * here also takes it off the queue.
     */
    final void startLoading(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0
                && !cacheFileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("melody.ragas.yesudas.songs.extra.FILENAME", cacheFileName);
            loadingFileName = cacheFileName;
            startService(intent);
            if (cacheFileName.equals(queuedLoadFileName)) {
                queuedLoadFileName = "";
            }
        }
    }
    /**
     * Tells the app that the named cache file has been loaded or merged in.
     */
    final void broadcastLoaded(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("melody.ragas.yesudas.songs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("melody.ragas.yesudas.songs.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for both a cancelled save and a cancelled load of the named file.
     */
    final void broadcastCancelled(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("melody.ragas.yesudas.songs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("melody.ragas.yesudas.songs.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String cacheKey, String cacheFile) {
        Intent intent = new Intent();
        intent.setAction("melody.ragas.yesudas.songs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("melody.ragas.yesudas.songs.extra.FROM_URI", cacheKey);
        intent.putExtra("melody.ragas.yesudas.songs.extra.TO_PATH", cacheFile);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String cacheKey, String cacheFile) {
        Intent intent = new Intent();
        intent.setAction("melody.ragas.yesudas.songs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("melody.ragas.yesudas.songs.extra.FROM_URI", cacheKey);
        intent.putExtra("melody.ragas.yesudas.songs.extra.TO_PATH", cacheFile);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries an empty FILE extra and no message. It is used when no error text is available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("melody.ragas.yesudas.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("melody.ragas.yesudas.songs.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * FILE carries either a cache key (URI) or a cache file name, depending on the caller.
     */
    final void broadcastErrorMessage(String cacheFileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("melody.ragas.yesudas.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("melody.ragas.yesudas.songs.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("melody.ragas.yesudas.songs.extra.FILE", cacheFileName);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Creates the set on first use, because an empty set is always replaced by null when items are
     * removed.
     */
    private void addPendingDownload(String cacheKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(cacheKey);
    }
    /**
     * Safe against a null set or key, and false for both.
     */
    final boolean isPendingDownload(String cacheKey) {
        return pendingDownloads != null
                && cacheKey != null
                && pendingDownloads.contains(cacheKey);
    }
    /**
     * A change stamped at the same millisecond as the last save start is not counted as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * Reacts only to outcomes for the file in savingFileName, so results of a superseded save are
     * ignored. In each of the three cases, the service clears the save in flight and starts any
     * queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("melody.ragas.yesudas.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // Changes made while the save ran may be missing from the file.
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("melody.ragas.yesudas.songs.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("melody.ragas.yesudas.songs.extra.FILENAME", cacheFileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    // Clearing the name lets the next startSaving for this file go ahead.
                    savingFileName = "";
                    // The queue is cleared after the call even when startLoading skipped it
                    // because that name was already loading.
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoading(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("melody.ragas.yesudas.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the changes still count
                    // as unsaved and the next saveIfChanged retries.
                    broadcastCancelled(cacheFileName);
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoading(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            } else if ("melody.ragas.yesudas.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        startLoading(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Maps FileDownloader progress and outcomes onto the current cache. A broadcast is handled
     * when its cache-file tag matches currentFileName or when the current cache already holds the
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("melody.ragas.yesudas.songs.extra.AUDIO_CACHE_FILENAME");
            // Downloads started under another cache file still reach here. They are only applied
            // if the current cache has the same URI.
            boolean currentFile = cacheFileName != null && cacheFileName.equals(currentFileName);
            if ("melody.ragas.yesudas.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("melody.ragas.yesudas.songs.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Marks the URI as pending even if this instance did not start it, so a
                        // later outcome takes it out of the set again.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("melody.ragas.yesudas.songs.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("melody.ragas.yesudas.songs.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("melody.ragas.yesudas.songs.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // A plain if rather than else-if. The action strings differ, so at most one branch
            // runs for each broadcast.
            if ("melody.ragas.yesudas.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("melody.ragas.yesudas.songs.extra.TO_PATH");
                        currentCache.setExists(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("melody.ragas.yesudas.songs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayPendingIntent = intent.getParcelableExtra("melody.ragas.yesudas.songs.extra.AUTOPLAY_INTENT");
                            if (autoplayPendingIntent != null) {
                                try {
                                    autoplayPendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Computed before the URI is removed below, because isPendingDownload
                        // would always be false after the removal.
                        boolean updateForeground = currentFile || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Releases one foreground count. At zero the cache is saved before
                        // stopForeground(true) removes the download notification.
                        if (updateForeground) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This can run after the block above when the current cache also holds the
                    // URI. The record for the tagged file is then updated by AudioCacheUpdater as
                    // well.
                    if (!currentFile) {
                        String toPath = intent.getStringExtra("melody.ragas.yesudas.songs.extra.TO_PATH");
                        if (cacheFileName != null && cacheFileName.length() > 0
                                && toPath != null && toPath.length() > 0) {
                            // The download belongs to another cache file, let AudioCacheUpdater record it there
                            Intent intentUpdate = new Intent("melody.ragas.yesudas.songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // The downloader's extras, including any autoplay flag and intent, are
                            // copied across, and then cache file, key and path are set under the
                            // names the updater reads.
                            intentUpdate.putExtras(intent.getExtras());
                            intentUpdate.putExtra("melody.ragas.yesudas.songs.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            intentUpdate.putExtra("melody.ragas.yesudas.songs.extra.KEY", fromUri);
                            intentUpdate.putExtra("melody.ragas.yesudas.songs.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intentUpdate);
                        }
                    }
                }
            } else if ("melody.ragas.yesudas.songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Only the notification is updated here. The cache entry's progress is not
                // touched.
                String fromUri = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.containsItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("melody.ragas.yesudas.songs.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("melody.ragas.yesudas.songs.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("melody.ragas.yesudas.songs.extra.TO_PATH");
                        String fileName = "";
                        // Keeps the part after the last '/' and falls back to '\\'. For example,
                        // "/cache/audio/song.mp3" becomes "song.mp3", and a path with neither
                        // separator stays whole.
                        if (toPath != null) {
                            fileName = toPath;
                            char pathSeparator = '/';
                            int pos = fileName.lastIndexOf(pathSeparator);
                            if (pos < 0) {
                                pathSeparator = '\\';
                                pos = fileName.lastIndexOf(pathSeparator);
                            }
                            if (pos >= 0) {
                                fileName = fileName.substring(pos + 1);
                            }
                        }
                        // Missing byte extras default to 0. The posted notification shares the
                        // foreground id, so it replaces the notification that startForeground
                        // showed.
                        NotificationCompat.Builder builder = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progressBytes, false);
                        Notification notification = builder.build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("melody.ragas.yesudas.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.containsItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // Unlike DOWNLOADED, the URI leaves the pending set only when it is tagged
                        // for the current file or still pending.
                        boolean updateForeground = currentFile || isPendingDownload(fromUri);
                        if (updateForeground) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("melody.ragas.yesudas.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentFile || currentCache.containsItem(fromUri)) {
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMsg = intent.getStringExtra("melody.ragas.yesudas.songs.extra.ERROR_MESSAGE");
                        if (errorMsg != null && errorMsg.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMsg);
                        } else {
                            broadcastError();
                        }
                        // Same release of the pending entry and foreground count as in the
                        // cancelled case.
                        boolean updateForeground = currentFile || isPendingDownload(fromUri);
                        if (updateForeground) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE marks a load whose cache is merged with
     * the current cache and whose file is then removed. Any other load replaces the current file
     * only if it is still the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("melody.ragas.yesudas.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("melody.ragas.yesudas.songs.extra.MERGE_AND_DELETE", false);
                    boolean loadNext = false;
                    // In a merge, the loaded cache absorbs the current items, becomes current, and
                    // is registered under the current file name. Example: with current "a" and
                    // merged "b", b gets a's items, is registered as "a", file b is deleted,
                    // "notfound_b" is set and "b" leaves the registry.
                    if (mergeAndDelete) {
                        if (!cacheFileName.equals(currentFileName)) {
                            AudioCacheMap cache = getCache(cacheFileName);
                            if (cache != null) {
                                loadNext = true;
                                cache.deleteListener = deleteListener;
                                cache.statusListener = cacheStatusListener;
                                if (cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                // The registry entry for currentFileName now points to the merged
                                // cache, so later lookups and saves under that name use it.
                                registerCache(currentFileName, currentCache);
                                // The merged cache file is no longer needed
                                File file = getFileStreamPath(cacheFileName);
                                String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                        }
                                    }).execute(filePath);
                                }
                                markNotFound(AudioCacheService.this, cacheFileName);
                                // caches is non-null here because getCache just returned a cache
                                // from it.
                                caches.remove(cacheFileName);
                            }
                        }
                        // The merged cache has not been written yet, so it is stamped as changed
                        // to make the next saveIfChanged write it.
                        if (loadNext) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                        }
                    } else {
                        // A load that finishes after the user switched to another file is ignored.
                        if (cacheFileName.equals(currentFileName)) {
                            // loadingFileName still equals this name, so if no cache is
                            // registered, the startLoading inside switchToFile does nothing and no
                            // second load starts.
                            switchToFile(cacheFileName, true);
                            if (cacheFileName.equals(queuedLoadFileName)) {
                                queuedLoadFileName = "";
                            }
                            // Stamped as changed because switchToFile may have merged the previous
                            // items into the loaded cache.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("melody.ragas.yesudas.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in flight can be cancelled. Cancels for other names are ignored.
                String cacheFileName = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(cacheFileName);
                    loadingFileName = "";
                }
            } else if ("melody.ragas.yesudas.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("melody.ragas.yesudas.songs.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only recorded as not found, and no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else {
                    if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("melody.ragas.yesudas.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("melody.ragas.yesudas.songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("melody.ragas.yesudas.songs.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are ignored. Other errors end the load in flight with a
                // generic error broadcast.
                if (!mergeAndDelete) {
                    if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file. Only keys
     * still in pendingDownloads release a foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("melody.ragas.yesudas.songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String cacheKey = intent.getStringExtra("melody.ragas.yesudas.songs.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {
                    String toPath = intent.getStringExtra("melody.ragas.yesudas.songs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("melody.ragas.yesudas.songs.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra("melody.ragas.yesudas.songs.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // If FileDownloaderReceiver already handled this key because the current cache
                    // held it, the key is no longer pending. Then only the DOWNLOADED broadcast is
                    // sent, without a second decrement.
                    boolean updateForeground = isPendingDownload(cacheKey);
                    if (updateForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(cacheKey, toPath);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key not tracked here is still announced as downloaded, with the path
                        // from the updater.
                        broadcastDownloaded(cacheKey, toPath);
                    }
                }
            } else if ("melody.ragas.yesudas.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled update only releases tracking and foreground state. Nothing is
                // broadcast.
                String cacheKey = intent.getStringExtra("melody.ragas.yesudas.songs.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {
                    boolean updateForeground = isPendingDownload(cacheKey);
                    if (updateForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("melody.ragas.yesudas.songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // A failed update is handled the same way as a cancelled one, with no error
                // broadcast.
                String cacheKey = intent.getStringExtra("melody.ragas.yesudas.songs.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {
                    boolean updateForeground = isPendingDownload(cacheKey);
                    if (updateForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
