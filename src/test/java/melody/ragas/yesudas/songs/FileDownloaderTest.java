/*
 * Runs the FileDownloader service against a local HttpServer and checks the broadcasts it sends
 * and the files it leaves behind. The server counts requests and records the Accept header. It
 * answers /page.html with HTML and any other .mp3 path except /missing.mp3 with SONG, written in
 * two parts. Everything else gets a 404. For /slow.mp3 the server pauses after the first third
 * until the test counts down resume. Requests are built by download(), services starts them, and
 * services.next waits for the next recorded broadcast of the given action.
 */
package melody.ragas.yesudas.songs;

import static melody.ragas.yesudas.songs.FileDownloader.*;
import static melody.ragas.yesudas.songs.TestSupport.address;
import static melody.ragas.yesudas.songs.TestSupport.has;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * 3 MiB of test bytes, 3,145,728 in all. The first write sends one third, 1,048,576 bytes, so
     * the client can report progress between the two writes.
     */
    private static final byte[] SONG = TestSupport.bytes(3 * 1024 * 1024);
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestSupport.Services services = new TestSupport.Services();
    /**
     * Incremented on the server thread for every request; used to show that a download did not
     * fetch anything.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * midway opens once the slow response has sent its first third, and resume lets it continue.
     */
    private final CountDownLatch midway = new CountDownLatch(1);
    private final CountDownLatch resume = new CountDownLatch(1);
    /**
     * Volatile because the server thread writes it and the test thread reads it.
     */
    private volatile String accept;
    private HttpServer server;
    private List<Intent> got;

    @Before
    public void serve() throws IOException {
        // Starts recording these five broadcast actions into got, in arrival order.
        got = TestSupport.record(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS, BROADCAST_DOWNLOADED,
                BROADCAST_ERROR, BROADCAST_CANCELLED);
        server = TestSupport.serve(exchange -> {
            requests.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/page.html")) {
                respond(exchange, "text/html; charset=utf-8", "<html></html>".getBytes());
            } else if (path.endsWith(".mp3") && !path.equals("/missing.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The full length is declared before the body, so the client knows the total size
                // (checked as EXTRA_TOTAL_BYTES) before all bytes arrive.
                exchange.sendResponseHeaders(200, SONG.length);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(SONG, 0, SONG.length / 3);
                    body.flush();
                    if (path.equals("/slow.mp3")) {
                        midway.countDown();
                        // Waits at most 20 seconds. stop() counts resume down, so a test that ends
                        // early does not hold the server thread for the whole wait.
                        resume.await(20, TimeUnit.SECONDS);
                    }
                    body.write(SONG, SONG.length / 3, SONG.length - SONG.length / 3);
                } catch (InterruptedException | IOException e) {
                    // The client went away.
                }
            } else {
                // A length of -1 means no body, and closing the exchange ends the response.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
    }

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @After
    public void stop() {
        // Releases any paused slow response before the server is stopped.
        resume.countDown();
        server.stop(0);
        services.destroyAll();
    }

    private Intent download(String path, File to) {
        // Listing text/html as unacceptable is what makes the /page.html download fail.
        ArrayList<String> unacceptable = new ArrayList<>(Collections.singletonList("text/html"));
        return new Intent(app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, address(server, path))
                .putExtra(EXTRA_TO_PATH, to.getPath())
                .putExtra(EXTRA_ACCEPT_HEADER, "audio/*")
                .putExtra(EXTRA_TIMESTAMP, 7L)
                .putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
    }

    @Test
    public void downloadsIntoAFolderUnderTheUrlsFileNameAndReportsProgress() throws Exception {
        File folder = app.getCacheDir();
        File song = new File(folder, "song.mp3");
        services.start(download("/song.mp3", folder));

        // The target was a folder, so the downloader must add the URL's file name, song.mp3, and
        // echo the timestamp 7.
        Intent downloading = services.next(got, BROADCAST_DOWNLOADING);
        assertEquals(song.getAbsolutePath(), downloading.getStringExtra(EXTRA_TO_PATH));
        assertEquals(7L, downloading.getLongExtra(EXTRA_TIMESTAMP, 0));
        Intent progress = services.next(got, BROADCAST_PROGRESS);
        assertEquals(SONG.length, progress.getLongExtra(EXTRA_TOTAL_BYTES, 0));
        // The first progress report must already count at least 2 MiB (2,097,152 of 3,145,728
        // bytes), and the next one the full file.
        assertTrue(progress.getLongExtra(EXTRA_PROGRESS_BYTES, 0) >= 2 * 1024 * 1024);
        assertEquals(SONG.length, services.next(got, BROADCAST_PROGRESS).getLongExtra(EXTRA_PROGRESS_BYTES, 0));
        Intent downloaded = services.next(got, BROADCAST_DOWNLOADED);
        assertEquals(song.getAbsolutePath(), downloaded.getStringExtra(EXTRA_TO_PATH));
        assertEquals(7L, downloaded.getLongExtra(EXTRA_TIMESTAMP, 0));
        assertArrayEquals(SONG, Files.readAllBytes(song.toPath()));
        // The EXTRA_ACCEPT_HEADER value is sent to the server as the Accept header.
        assertEquals("audio/*", accept);
    }

    @Test
    public void refusesBadRequestsAndResponsesAndKeepsAFileWhenNotToOverwrite() throws Exception {
        // No EXTRA_TO_PATH is given, so the request is refused as invalid parameters.
        services.start(new Intent(app, FileDownloader.class).putExtra(EXTRA_FROM_URI, address(server, "/song.mp3")));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                services.next(got, BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));

        File page = new File(app.getCacheDir(), "page.html");
        services.start(download("/page.html", page));
        assertEquals("Unacceptable content-type.", services.next(got, BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
        // A refused download leaves no file behind.
        assertFalse(page.exists());

        File missing = new File(app.getCacheDir(), "missing.mp3");
        services.start(download("/missing.mp3", missing));
        // The 404 only has to produce an error; its message is not checked.
        services.next(got, BROADCAST_ERROR);
        assertFalse(missing.exists());

        File kept = new File(app.getCacheDir(), "kept.mp3");
        Files.write(kept.toPath(), "old".getBytes());
        int fetched = requests.get();
        // With EXTRA_OVERWRITE false and the file already present, the downloader must report
        // DOWNLOADED for the existing file without contacting the server.
        services.start(download("/song.mp3", kept).putExtra(EXTRA_OVERWRITE, false));
        assertEquals(kept.getAbsolutePath(), services.next(got, BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH));
        assertEquals(fetched, requests.get());
        assertEquals("old", new String(Files.readAllBytes(kept.toPath())));
        // After next has taken that one DOWNLOADED broadcast, no other DOWNLOADED may remain in
        // got.
        assertFalse(has(got, BROADCAST_DOWNLOADED));
    }

    @Test
    public void cancelStopsTheRunningCopyAtItsNextProgressReport() throws Exception {
        File slow = new File(app.getCacheDir(), "slow.mp3");
        FileDownloader downloader = services.start(download("/slow.mp3", slow));
        // Waits until the slow response has sent its first third, so the copy is running when the
        // cancel arrives.
        assertTrue(midway.await(20, TimeUnit.SECONDS));

        // The cancel names the same URI as the running download.
        services.start(new Intent(ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(EXTRA_FROM_URI, address(server, "/slow.mp3")));
        services.next(got, BROADCAST_CANCELLED);
        // stopSelf: Android destroys the service, and its queue with it.
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        // Robolectric only records stopSelf, so the test destroys the service itself before
        // letting the slow response continue.
        services.running.remove(FileDownloader.class).destroy();
        resume.countDown();

        // The second CANCELLED comes from the running copy once it resumes, and the partial file
        // must be gone.
        services.next(got, BROADCAST_CANCELLED);
        assertFalse(slow.exists());
        assertFalse(has(got, BROADCAST_DOWNLOADED) || has(got, BROADCAST_ERROR));
    }

    @Test
    public void aCancelIsNeverHandledAsADownload() throws Exception {
        // A cancel with no URI must still be answered as a cancel.
        services.start(new Intent(ACTION_CANCEL, null, app, FileDownloader.class));
        services.next(got, BROADCAST_CANCELLED);
        services.running.remove(FileDownloader.class).destroy();

        services.start(new Intent(ACTION_CANCEL, null, app, FileDownloader.class).putExtra(EXTRA_FROM_URI, "other"));
        // A cancel carries no EXTRA_TO_PATH, so handling one as a download would send the
        // invalid-parameters ERROR. Here the download must succeed and no ERROR may appear.
        services.start(download("/song.mp3", new File(app.getCacheDir(), "song.mp3")));
        services.next(got, BROADCAST_DOWNLOADED);
        assertFalse(has(got, BROADCAST_ERROR));
    }
}
