/*
 * Runs AudioCacheService under Robolectric against a local HTTP server and checks its behaviour
 * through the broadcasts it records. The tests cover downloading with progress and autoplay,
 * repeated, missing and cancelled downloads, deletion, saving, switching and loading cache files,
 * merging another cache file, and dropping the oldest entry past capacity. Each test starts with
 * an empty cache registry and with java.io.tmpdir set to the app's cache folder, so cached files
 * land in audio_cache there.
 */
package melody.ragas.yesudas.songs;

import static melody.ragas.yesudas.songs.TestSupport.address;
import static melody.ragas.yesudas.songs.TestSupport.has;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PACKAGE = "melody.ragas.yesudas.songs.";
    /**
     * The cache service's result broadcasts all start with this prefix. Recorded broadcasts are
     * matched by the prefix plus the result name.
     */
    private static final String BROADCAST = PACKAGE + "AudioCache.broadcast.";
    private static final String FROM_URI = PACKAGE + "extra.FROM_URI";
    private static final String TO_PATH = PACKAGE + "extra.TO_PATH";
    private static final String FILENAME = PACKAGE + "extra.FILENAME";
    /**
     * 3 MiB, or 3145728 bytes.
     */
    private static final byte[] SONG = TestSupport.bytes(3 * 1024 * 1024);
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestSupport.Services services = new TestSupport.Services();
    /**
     * Holds the /held.mp3 response after its first part until a test releases it, so that download
     * stays in DOWNLOADING.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    /**
     * The original value, restored after each test.
     */
    private final String tmpdir = System.getProperty("java.io.tmpdir");
    private HttpServer server;
    private List<Intent> got;
    private AudioCacheService cache;
    private String song;

    @Before
    public void start() throws Exception {
        // Android's part: java.io.tmpdir is the app's cache folder.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Clears the static registry of cache maps, so no map registered by an earlier test is
        // found.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        // Records broadcasts with these actions into got, where services.next looks them up.
        got = TestSupport.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ERROR",
                BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
        server = TestSupport.serve(exchange -> {
            // /missing.mp3 answers 404 with no body (length -1), which the download reports as an
            // ERROR.
            if (exchange.getRequestURI().getPath().equals("/missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream body = exchange.getResponseBody()) {
                // 5/6 of 3145728 is 2621440 bytes. The remaining 524288 bytes follow, and for
                // /held.mp3 only once resume is released or 20 seconds pass.
                body.write(SONG, 0, SONG.length * 5 / 6);
                body.flush();
                if (exchange.getRequestURI().getPath().equals("/held.mp3")) {
                    resume.await(20, TimeUnit.SECONDS);
                }
                body.write(SONG, SONG.length * 5 / 6, SONG.length - SONG.length * 5 / 6);
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        song = address(server, "/song.mp3");
        // The started service is kept as cache, the instance the tests query and drive.
        cache = services.start(action("START"));
    }

    @After
    public void stop() {
        // Releases any held response first, so the server thread is not left waiting when the
        // server stops.
        resume.countDown();
        server.stop(0);
        services.destroyAll();
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private Intent action(String name) {
        return new Intent(PACKAGE + "AudioCache.action." + name, null, app, AudioCacheService.class);
    }

    private String download(String uri) throws Exception {
        services.start(action("DOWNLOAD").putExtra(FROM_URI, uri));
        // Waits for the DOWNLOADED broadcast and returns the cached file's path from its TO_PATH
        // extra.
        return services.next(got, BROADCAST + "DOWNLOADED").getStringExtra(TO_PATH);
    }

    @Test
    public void downloadFetchesIntoTheCacheFolderShowingProgressThenAutoplays() throws Exception {
        String held = address(server, "/held.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        services.start(action("DOWNLOAD").putExtra(FROM_URI, held)
                .putExtra(PACKAGE + "extra.AUTOPLAY", true).putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", autoplay));
        // Right after the request, the entry is QUEUED and the service runs in the foreground.
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheItem(held).status);
        assertNotNull(shadowOf(cache).getLastForegroundNotification());

        services.next(got, BROADCAST + "DOWNLOADING");
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getCacheItem(held).status);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        // Polls for up to 20 seconds, idling the main looper, until the download notification
        // shows nonzero progress. The held response keeps the download from ending first.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && (shown == null || shown.extras.getInt(Notification.EXTRA_PROGRESS) == 0); Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
        }
        // The progress maximum is the response's Content-Length, the full song size.
        assertEquals(SONG.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        resume.countDown();

        String path = services.next(got, BROADCAST + "DOWNLOADED").getStringExtra(TO_PATH);
        assertEquals(cache.getFilePath(held), path);
        assertEquals(new File(app.getCacheDir(), "audio_cache").getPath(), cache.getCachePath());
        // The file lands in audio_cache under the app's cache folder, because java.io.tmpdir
        // points there.
        assertEquals(cache.getCachePath(), new File(path).getParent());
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getCacheItem(held).status);
        assertTrue(cache.isCached(held));
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the "play" intent of the autoplay PendingIntent.
        assertEquals("play", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void downloadRules() throws Exception {
        // A URI pending or cached starts no download.
        services.start(action("DOWNLOAD").putExtra(FROM_URI, song));
        // A second request for the same pending URI starts no second downloader. Only one service
        // intent is queued, and the test starts it by hand.
        services.start(action("DOWNLOAD").putExtra(FROM_URI, song));
        Intent downloader = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        services.start(downloader);
        String path = services.next(got, BROADCAST + "DOWNLOADED").getStringExtra(TO_PATH);
        services.start(action("DOWNLOAD").putExtra(FROM_URI, song));
        // A request for a cached URI answers ALREADY_IN_CACHE with the existing path and starts
        // nothing.
        assertEquals(path, services.next(got, BROADCAST + "ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // An entry whose file is gone is fetched again.
        assertTrue(new File(path).delete());
        // The entry still exists but its file does not, so the URI is downloaded again.
        String again = download(song);
        assertArrayEquals(SONG, Files.readAllBytes(new File(again).toPath()));

        String missing = address(server, "/missing.mp3");
        services.start(action("DOWNLOAD").putExtra(FROM_URI, missing));
        Intent error = services.next(got, BROADCAST + "ERROR");
        assertEquals(missing, error.getStringExtra(PACKAGE + "extra.FILE"));
        // The error names the URI in FILE and its message ends with the HTTP status. The entry
        // then becomes ERROR.
        assertTrue(error.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE").endsWith("HTTP 404"));
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(missing).status);

        String held = address(server, "/held.mp3");
        // Clearing the record makes next wait for this download's DOWNLOADING broadcast rather
        // than an earlier one.
        got.clear();
        services.start(action("DOWNLOAD").putExtra(FROM_URI, held));
        services.next(got, BROADCAST + "DOWNLOADING");
        services.start(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class).putExtra(FROM_URI, held));
        // stopSelf: Android destroys the downloader, and its queue with it.
        services.running.remove(FileDownloader.class).destroy();
        // Lets main-thread work queued by the destruction run before the status is checked. The
        // cancelled download leaves the entry CANCELLED.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getCacheItem(held).status);
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String path = download(song);
        services.start(action("DELETE").putExtra(FROM_URI, song));
        assertEquals(path, services.next(got, BROADCAST + "DELETED").getStringExtra(TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(song));
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsGoneIsStillRecorded() throws Exception {
        String path = download(song);
        // Keeps a reference to the map itself, so it can be checked after the service is
        // destroyed.
        AudioCacheMap map = cache.currentCache;
        services.start(action("DELETE").putExtra(FROM_URI, song));
        // Destroying the service while the delete runs must not lose its result: the broadcast
        // still comes and the map is still updated.
        services.running.remove(AudioCacheService.class).destroy();
        assertEquals(path, services.next(got, BROADCAST + "DELETED").getStringExtra(TO_PATH));
        assertFalse(new File(path).exists() || map.isCached(song));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSavesSwitchesAndLoadsCacheFiles() throws Exception {
        // The bound client is the service itself, seen through CacheController.
        CacheController client = ((ServiceBinder<AudioCacheService>) cache.onBind(action("START"))).getService();
        cache.switchToFile("a.cache", false);
        // Switching to a file that has not been written ends with an ERROR broadcast, which the
        // test only consumes.
        services.next(got, BROADCAST + "ERROR");
        client.setStatus("k", CacheItem.CacheStatus.DOWNLOADED);
        client.setExists("k", true);

        services.start(action("SAVE_CACHE"));
        // A short pause lets the save start, so the "late" change lands while the save is in
        // flight.
        Thread.sleep(5);
        client.setStatus("late", CacheItem.CacheStatus.READY); // while the save is in flight
        assertEquals("a.cache", services.next(got, BROADCAST + "SAVED").getStringExtra(FILENAME));
        // Because "late" changed after the first save began, an only-if-changed save still runs.
        // The one after it, with nothing changed, starts no service.
        services.start(action("SAVE_CACHE").putExtra(PACKAGE + "extra.ONLY_IF_CHANGED", true));
        services.next(got, BROADCAST + "SAVED");
        services.start(action("SAVE_CACHE").putExtra(PACKAGE + "extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(app).getNextStartedService());

        // As in a new process: nothing registered, the file is read again.
        AudioCacheService.registerCache("a.cache", null);
        cache.switchToFile("a.cache", true);
        assertFalse(client.isCached("k"));
        assertEquals("a.cache", services.next(got, BROADCAST + "LOADED").getStringExtra(FILENAME));
        assertTrue(client.isCached("k"));
        // LOAD_CACHE reads the current file again, and the entry is still there.
        services.start(action("LOAD_CACHE"));
        services.next(got, BROADCAST + "LOADED");
        assertTrue(client.isCached("k"));
    }

    @Test
    public void loaderMergesAnotherCacheFileAndDeletesIt() throws Exception {
        cache.setExists("now", true);
        // A separate map, written straight to old.cache, serves as the other cache file.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setExists("old", true);
        File oldFile = app.getFileStreamPath("old.cache");
        old.writeTo(oldFile);

        services.start(new Intent(app, AudioCacheLoader.class).putExtra(FILENAME, "old.cache")
                .putExtra(PACKAGE + "extra.MERGE_AND_DELETE", true));
        assertEquals("old.cache", services.next(got, BROADCAST + "LOADED").getStringExtra(FILENAME));
        assertTrue(cache.isCached("old") && cache.isCached("now"));
        // The old file is deleted after LOADED, so the loop idles the main looper until the file
        // is gone or 20 seconds pass.
        for (long end = System.currentTimeMillis() + 20000; oldFile.exists() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(oldFile.exists());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        cache.switchToFile("a.cache", false);
        services.next(got, BROADCAST + "ERROR");
        services.start(action("DOWNLOAD").putExtra(FROM_URI, song));
        // The switch happens while the download of song runs, so the download ends after a.cache
        // is no longer current.
        cache.switchToFile("b.cache", false);

        String path = services.next(got, BROADCAST + "DOWNLOADED").getStringExtra(TO_PATH);
        // The finished download is missing from b.cache's map but present, with the same path, in
        // a.cache's file, which is read back into a fresh map.
        assertFalse(cache.containsItem(song));
        AudioCacheMap a = new AudioCacheMap(8, null);
        a.readFrom(app.getFileStreamPath("a.cache"));
        assertTrue(a.isCached(song));
        assertEquals(path, a.getFilePath(song));
    }

    @Test
    public void pastItsCapacityTheMapDropsTheOldestEntryAndItsFile() throws Exception {
        File first = new File(app.getCacheDir(), "first.mp3");
        Files.write(first.toPath(), SONG);
        File folder = new File(app.getCacheDir(), "folder");
        assertTrue(new File(folder, "inside").mkdirs());
        cache.currentCache.setFilePath("first", first.getPath());
        cache.currentCache.setFilePath("folder", folder.getPath());
        // With C as the default capacity, first and folder plus k2 up to kC-1 make exactly C
        // entries, so nothing is dropped yet.
        for (int i = 2; i < AudioCacheService.defaultCapacity(); i++) {
            cache.setStatus("k" + i, CacheItem.CacheStatus.READY);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(has(got, BROADCAST + "DELETED"));

        // Entry C+1 drops the oldest entry, first, deletes its file and broadcasts DELETED with
        // its path.
        cache.setStatus("one more", CacheItem.CacheStatus.READY);
        assertEquals(first.getPath(), services.next(got, BROADCAST + "DELETED").getStringExtra(TO_PATH));
        assertFalse(first.exists() || cache.containsItem("first"));
        // The next entry drops folder. File.delete fails on a folder that still holds a file, so
        // the service broadcasts ERROR with the unable_to_delete_file message.
        cache.setStatus("and another", CacheItem.CacheStatus.READY);
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                services.next(got, BROADCAST + "ERROR").getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
    }
}
