/*
 * Drives the playlist manager service with EXPAND, SAVE, LOAD and CANCEL intents. It checks the
 * broadcasts the service sends, the status it stores in shared preferences, and that a resulting
 * playlist becomes both the current playlist and AudioService.playlist. Action, broadcast and
 * extra names are built from the string prefixes below. Both playlist fields are static and shared
 * between tests, so noPlaylist clears them before each test.
 */
package melody.ragas.yesudas.songs;

import static melody.ragas.yesudas.songs.Audioplayer_1593062371_cf158d89a3_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Written out in full here, so any change to the service's broadcast or extra names makes
     * these tests fail.
     */
    private static final String BROADCAST = "melody.ragas.yesudas.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast.";
    private static final String EXTRA = "melody.ragas.yesudas.songs.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestSupport.Services services = new TestSupport.Services();
    private List<Intent> got;

    @Before
    public void noPlaylist() {
        got = TestSupport.record(BROADCAST + "ERROR", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "PLAYLIST_LOADED",
                BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED");
        // Static state from an earlier test would otherwise decide whether expand, save and load
        // succeed.
        setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    @After
    public void stop() {
        services.destroyAll();
    }

    private Intent request(String action) {
        // Action names are getActionPrefix() plus "action." plus the verb, for example EXPAND.
        return new Intent(getActionPrefix() + "action." + action, null, app,
                Audioplayer_1593062371_cf158d89a3_PlaylistManager.class);
    }

    private Intent expand() {
        // Four parallel array resources, read by index, give each track its file, title,
        // description and type.
        return request("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1593062371_cf158d89a3_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1593062371_cf158d89a3_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1593062371_cf158d89a3_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1593062371_cf158d89a3_track_types);
    }

    private Intent load(String filename, long maxAge) {
        // A maximum age of 0 turns off the staleness check, as the loading test shows.
        return createLoadIntent(app, filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private String status(String broadcast) throws Exception {
        // Returns the STATUS extra of the next broadcast of the given kind.
        return services.next(got, BROADCAST + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandGivesANewPlaylistTheArraysTracksAndSavesIt() throws Exception {
        // A playlist with an id and no tracks, which the expand fills from the arrays.
        Playlist fresh = new Playlist(new Playlist.Loader(), app);
        fresh.id = "ragas";
        setCurrentPlaylist(fresh);
        services.start(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "player.json"));

        assertEquals("ragas", services.next(got, BROADCAST + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        services.next(got, BROADCAST + "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        Playlist expanded = getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // The arrays hold three entries, so there are three tracks, and index 1 is the second
        // entry of each array.
        assertEquals(3, expanded.tracks.size());
        Playlist.Track second = expanded.tracks.get(1);
        assertEquals("https://example.com/audio/raga_2.mp3", second.file);
        assertEquals("Raga 2", second.title);
        assertEquals("Second song", second.description);
        assertEquals("audio", second.type);
        // With SAVE_AFTER_EXPANDING set, FILENAME is written in the app's files folder.
        assertTrue(app.getFileStreamPath("player.json").isFile());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndLoadBringsItBackToThePlayer() throws Exception {
        // The Expander builds a one-track playlist from four one-element parallel arrays.
        setCurrentPlaylist(new Playlist.Expander("ragas", "Ragas")
                .expand(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"first"}, new String[] {"audio"})
                .getResult());
        services.start(request("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        services.next(got, BROADCAST + "PLAYLIST_SAVED");
        // Cleared so the checks below prove that the load produced the playlist.
        setCurrentPlaylist(null);

        services.start(createLoadIntent(app, "saved.json"));
        assertEquals("ragas", services.next(got, BROADCAST + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A freshly loaded playlist is stored with status FRESH.
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
        Playlist loaded = getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Ragas", loaded.title);
        assertEquals("first", loaded.tracks.get(0).description);
    }

    @Test
    public void cancelWhileLoadingEndsAsCancelled() throws Exception {
        // A pipe holds the load open until the test writes to it.
        File pipe = app.getFileStreamPath("pipe.json");
        pipe.getParentFile().mkdirs();
        // mkfifo must exit with 0, which requires a POSIX host.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        // Opening the pipe for reading waits for a writer, so the load is still blocked when
        // CANCEL arrives. Opening and closing the writer end then lets it continue.
        services.start(createLoadIntent(app, "pipe.json"));
        services.start(request("CANCEL"));
        new FileOutputStream(pipe).close();

        assertEquals("CANCELLED_LOADING", status("ERROR"));
        // A cancelled load must leave no current playlist.
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void loadRefusesMissingStaleAndUnnamedFilesAndNothingExpandsOrSavesWithoutAPlaylist() throws Exception {
        services.start(load("missing.json", 0));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        Playlist playlist = new Playlist(new Playlist.Loader(), app);
        // An empty playlist is saved to old.json so the age checks have a real file.
        new Playlist.Loader(playlist).save(app, "old.json");
        long day = 24 * 60 * 60 * 1000L;
        // Backdated by two days: a one-day limit reports STALE, while a three-day limit or 0 loads
        // the file.
        assertTrue(app.getFileStreamPath("old.json").setLastModified(System.currentTimeMillis() - 2 * day));
        services.start(load("old.json", day));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        services.start(load("old.json", 3 * day));
        services.next(got, BROADCAST + "PLAYLIST_LOADED");
        services.start(load("old.json", 0));
        services.next(got, BROADCAST + "PLAYLIST_LOADED");

        // An empty file name fails as a loading error, not as NOT_FOUND.
        services.start(load("", 0));
        assertEquals("ERROR_LOADING", status("ERROR"));

        // The last load set a playlist, so it is cleared again before checking that expand and
        // save need one.
        setCurrentPlaylist(null);
        services.start(expand());
        assertEquals("ERROR_EXPANDING", status("ERROR"));
        services.start(request("SAVE").putExtra(EXTRA + "FILENAME", "none.json"));
        assertEquals("ERROR_SAVING", status("ERROR"));
        // A failed save creates no file.
        assertFalse(app.getFileStreamPath("none.json").exists());
    }

    @Test
    public void statusReadersTellTheStoredStatus() {
        // With nothing stored yet, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        // EXPANDING counts as loading, expanding and saving at once, SAVING counts only as saving,
        // and FRESH counts as none of them.
        String[][] cases = {
                // status, isLoading, isExpanding, isSaving
                {"LOADING", "true", "false", "false"},
                {"EXPANDING", "true", "true", "true"},
                {"SAVING", "false", "false", "true"},
                {"FRESH", "false", "false", "false"},
        };
        for (String[] c : cases) {
            // Writes each status straight into the service's preferences under STATUS. commit
            // writes synchronously, so the reads below see the new value.
            app.getSharedPreferences("melody.ragas.yesudas.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager",
                    Context.MODE_PRIVATE).edit().putString("STATUS", c[0]).commit();
            assertEquals(c[0], readStatus(app).name());
            // The status name is passed as the assertion message, so a failure names the row that
            // failed.
            assertEquals(c[0], Boolean.parseBoolean(c[1]), isLoading(app));
            assertEquals(c[0], Boolean.parseBoolean(c[2]), isExpanding(app));
            assertEquals(c[0], Boolean.parseBoolean(c[3]), isSaving(app));
        }
    }
}
