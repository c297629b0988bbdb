/*
 * Holds a playlist's id, title, four string maps and an ordered track list, and provides two
 * helpers that produce playlists. Loader reads a playlist from, or saves one to, a JSON file in
 * the app's files folder. Expander builds a playlist from parallel arrays of files, titles,
 * descriptions and types. Each helper keeps a volatile state in which a cancel stands once set.
 * Results reach callers through the Loader-taking constructor or through Expander.getResult.
 * toJson and fromJson fix the file's shape.
 */
package melody.ragas.yesudas.songs;

import android.content.Context;
import android.util.AtomicFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The audio player's playlist. A file in the app's files folder holds it as JSON.
 */
public class Playlist {
    public String id = "";
    public String title = "";
    public Map<String, String> metadata = new HashMap<>();
    public Map<String, String> attributes = new HashMap<>();
    public Map<String, String> settings = new HashMap<>();
    public Map<String, String> extras = new HashMap<>();
    /**
     * The list is final, so the loader constructor fills it with addAll rather than replacing it.
     */
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file, title, description, type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Used by fromJson and Expander, which fill the fields directly.
     */
    private Playlist() {
    }

    /**
     * Made from what the loader read; empty when it read nothing.
     */
    public Playlist(Loader loader, Context context) {
        // The maps are taken by reference, not copied, and the list copies only the Track
        // references, so the new playlist shares them with the one the loader read.
        Playlist read = loader.playlist;
        if (read != null) {
            id = read.id;
            title = read.title;
            metadata = read.metadata;
            attributes = read.attributes;
            settings = read.settings;
            extras = read.extras;
            tracks.addAll(read.tracks);
        }
    }

    /**
     * Reads a playlist from a file, or saves one to it.
     */
    public static class Loader {
        /**
         * Loader itself never sets CANCELLED. A caller writes it to the public state field, and
         * start and finish then leave it in place.
         */
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        public volatile State state = State.PENDING;
        /**
         * When the playlist that was read had been saved.
         */
        public long timestamp;
        /**
         * Set by load, or by the constructor that takes a playlist to save.
         */
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is absent.
         */
        public void load(Context context, String filename) throws IOException {
            // A cancel that came before this call is kept, but the read still runs.
            start();
            File file = context.getFileStreamPath(filename);
            try {
                playlist = fromJson(new JSONObject(new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8)));
                // Taken only after a successful parse, from the file's modification time in
                // milliseconds.
                timestamp = file.lastModified();
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
            finish(State.FINISHED);
        }

        public void save(Context context, String filename) throws IOException {
            start();
            AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
            try {
                FileOutputStream out = file.startWrite();
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(out);
            } catch (JSONException e) {
                finish(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(State.FAILED);
                throw e;
            }
            finish(State.FINISHED);
        }

        private synchronized void start() {
            if (!isCancelled()) {
                state = State.RUNNING;
            }
        }

        // A cancel that came meanwhile stands.
        private synchronized void finish(State end) {
            if (!isCancelled()) {
                state = end;
            }
        }
    }

    /**
     * Makes a playlist with one track for each file.
     */
    public static class Expander {
        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile State state = State.PENDING;
        public Map<String, String> metadata = new HashMap<>();
        public Map<String, String> attributes = new HashMap<>();
        public Map<String, String> settings = new HashMap<>();
        public Map<String, String> extras = new HashMap<>();
        private final String id, title;
        private Playlist result;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Runs on the calling thread. A title, description or type missing for a file is "".
         */
        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The check and the switch to RUNNING happen under one lock, so a cancel() either
            // comes first and stops the run, or comes later.
            synchronized (this) {
                if (isCancelled()) {
                    return this;
                }
                state = State.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            // The expander's maps are handed over by reference, so later changes to them show in
            // the result.
            playlist.metadata = metadata;
            playlist.attributes = attributes;
            playlist.settings = settings;
            playlist.extras = extras;
            // Cancellation is checked before each track, so a cancel ends the loop early, and the
            // partial playlist is then dropped below.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], item(titles, i), item(descriptions, i), item(trackTypes, i)));
            }
            // result is set only when no cancel came, so getResult returns null after a cancel or
            // before a run finishes.
            synchronized (this) {
                if (!isCancelled()) {
                    result = playlist;
                    state = State.FINISHED;
                }
            }
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion was cancelled.
         */
        public Playlist getResult() {
            return result;
        }

        private static String item(String[] values, int i) {
            // Shorter arrays are padded with "". Files of length 3 with titles of length 1 give
            // tracks 2 and 3 the title "".
            return i < values.length ? values[i] : "";
        }
    }

    /**
     * The file holds one object with id, title, the four maps as objects, and tracks as an array
     * of objects with file, title, description and type.
     */
    private static JSONObject toJson(Playlist playlist) throws JSONException {
        JSONArray tracks = new JSONArray();
        for (Track track : playlist.tracks) {
            tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                    .put("description", track.description).put("type", track.type));
        }
        return new JSONObject().put("id", playlist.id).put("title", playlist.title)
                .put("metadata", new JSONObject(playlist.metadata))
                .put("attributes", new JSONObject(playlist.attributes))
                .put("settings", new JSONObject(playlist.settings))
                .put("extras", new JSONObject(playlist.extras))
                .put("tracks", tracks);
    }

    /**
     * getString and the other getters throw JSONException on a missing key, so a file lacking any
     * field fails the whole load.
     */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.getString("id");
        playlist.title = json.getString("title");
        playlist.metadata = toMap(json.getJSONObject("metadata"));
        playlist.attributes = toMap(json.getJSONObject("attributes"));
        playlist.settings = toMap(json.getJSONObject("settings"));
        playlist.extras = toMap(json.getJSONObject("extras"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            playlist.tracks.add(new Track(track.getString("file"), track.getString("title"),
                    track.getString("description"), track.getString("type")));
        }
        return playlist;
    }

    private static Map<String, String> toMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // getString turns non-string values, such as numbers, into their text form.
            map.put(key, json.getString(key));
        }
        return map;
    }
}
