/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through process-local broadcasts. Every step records a PlaylistStatus
 * in a volatile field and in a private SharedPreferences file, so the static readStatus,
 * isLoading, isExpanding and isSaving helpers can report progress to other components. A loaded or
 * expanded playlist is handed to AudioService and stored in the static currentPlaylist. EXPAND and
 * SAVE requests work on that static value, so it must already be set by an earlier LOAD or by
 * setCurrentPlaylist. Cancel requests are handled on the main thread in onStartCommand, which
 * flags the active loader or expander while the worker is still busy.
 */
package melody.ragas.yesudas.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1593062371_cf158d89a3_PlaylistManager extends IntentService {
    //FIELDS
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by the worker thread and read on the main thread in onDestroy; broadcastError and
     * the not-loaded broadcast copy its name into EXTRA_STATUS, so callers must set it before
     * broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and never cleared here; onHandleIntent checks it after a load
     * and before an expansion starts.
     */
    private volatile boolean cancelled;

    //loader-specific fields
    private volatile Playlist.Loader loader;

    //expander-specific fields
    private volatile Playlist.Expander expander;

    //CONSTANTS
    private static final String ACTION_PREFIX = "melody.ragas.yesudas.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "melody.ragas.yesudas.songs.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "melody.ragas.yesudas.songs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "melody.ragas.yesudas.songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "melody.ragas.yesudas.songs.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "melody.ragas.yesudas.songs.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "melody.ragas.yesudas.songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "melody.ragas.yesudas.songs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "melody.ragas.yesudas.songs.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "melody.ragas.yesudas.songs.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PREFIX = "melody.ragas.yesudas.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager.broadcast.";

    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    //SAVING STATUS
    private static final String STATUS = "STATUS";

    /**
     * Private preferences file holding the single STATUS key, written by persistStatus and read by
     * readStatus.
     */
    private static final String SHARED_PREFS_FILE_NAME = "melody.ragas.yesudas.songs.Audioplayer_1593062371_cf158d89a3.PlaylistManager";

    //OTHER
    private static Playlist currentPlaylist = null;

    /**
     * 86,400,000 ms is 24 hours; it applies only when a LOAD intent has no max-age extra at all.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public Audioplayer_1593062371_cf158d89a3_PlaylistManager() {
        super("Audioplayer_1593062371_cf158d89a3_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this local manager, so only receivers registered in the same
        // process see them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, possibly while onHandleIntent is still working. A loader is left
     * alone during SAVING because savePlaylist puts its own save loader in that same field.
     */
    @Override
    public void onDestroy() {
        //Cancel a load still in progress unless a save is running
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.state == Playlist.Loader.State.PENDING)
                || (loader.state == Playlist.Loader.State.RUNNING))) {

            loader.state = Playlist.Loader.State.CANCELLED;
        }

        //Cancel an expansion still in progress
        if ((expander != null) && ((expander.state == Playlist.Expander.State.PENDING)
                || (expander.state == Playlist.Expander.State.RUNNING))) {

            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                //Cancel any running load or save operation
                if (loader != null) {
                    loader.state = Playlist.Loader.State.CANCELLED;
                }

                //Cancel any running expansion
                if (expander != null) {
                    expander.cancel();
                }

                // The running worker still finishes its current call; it sees the cancel through
                // the flags checked after loadPlaylist and after expansion.
                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, for onHandleIntent, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Usable from any Activity or Service; it returns UNKNOWN when the key has never been written.
     * Otherwise it parses the enum name that persistStatus stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREFS_FILE_NAME,
                Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(STATUS)) {
            retval = PlaylistStatus.valueOf(prefs.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }

        return retval;
    }

    /**
     * EXPANDING also counts as loading, so isLoading is true from the start of a LOAD until its
     * outcome status replaces LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving too, since an expand request may end with a save of the expanded
     * playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Shared static state: onHandleIntent writes it after a successful load or expand, and EXPAND
     * and SAVE requests read it.
     */
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Updates the in-memory field first, then the persisted copy, so broadcasts and the static
     * readers see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        persistStatus(STATUS, status);
    }

    private void persistStatus(String statusType, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(SHARED_PREFS_FILE_NAME,
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(statusType, status.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // status as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent retval = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1593062371_cf158d89a3_PlaylistManager.class);

        retval.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is.
        retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return retval;
    }

    /**
     * Returns a new Playlist only when the loader finished without cancellation or failure and the
     * data is fresh enough. Otherwise it returns null and may leave a reason in the persisted
     * status.
     */
    private Playlist loadPlaylist(String filename,
            long maxAgeMillisecs) {
        Playlist retval = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        long now = 0;
        long age = 0;

        // Kept in the field so onStartCommand and onDestroy can mark it cancelled while load runs.
        loader = new Playlist.Loader();

        if (loader != null) {
            try {
                now = System.currentTimeMillis();

                loader.load(this, filename);

                if ((loader.isCancelled())
                        || (loader.state
                        == Playlist.Loader.State.FAILED)) {

                    //Loader was cancelled or failed, so no playlist is created
                } else {
                    // Example: with maxAgeMillisecs 86400000 and a timestamp 3600000 ms before
                    // now, age is 3600000, within range, so the playlist is built. With an age of
                    // 90000000 the file is too old and STALE is recorded.
                    age = now - loader.timestamp;

                    //A non-positive maximum age means the playlist never goes stale
                    if ((maxAgeMillisecs <= 0) || ((age >= 0)
                            && (age <= maxAgeMillisecs))) {

                        retval = new Playlist(loader, this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified here, before onHandleIntent stores
                        // currentPlaylist and broadcasts the load.
                        AudioService.onPlaylistLoaded(retval);
                    } else {
                        // A negative age (timestamp later than now) also lands here whenever a
                        // positive max age is given.
                        status = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException ex) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ex) {
                status = PlaylistStatus.ERROR_LOADING;

                ex.printStackTrace();
            }

            // UNKNOWN means the loader was cancelled or failed, or the playlist was accepted
            // (FRESH already set). In the failed case the field keeps LOADING.
            if (status != PlaylistStatus.UNKNOWN) {
                setStatus(status);
            }
        }

        return retval;
    }

    /**
     * Any path without a successful save ends in ERROR_SAVING plus an error broadcast: a null
     * playlist, a null or empty filename, or an IOException from the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean bSuccess = false;

        if ((playlist != null)
                && (filename != null)
                && !"".equals(filename)) {

            setStatus(PlaylistStatus.SAVING);
            // Replaces the load loader in the shared field, so a cancel request now targets this
            // save.
            loader = new Playlist.Loader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                bSuccess = true;

                // Sent only after the status is SAVED, so receivers that read the status see the
                // final value.
                broadcastPlaylistSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (!bSuccess) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME,
                filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS comes from the current status field, so every caller sets the failure status
     * first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;

                // Persisted before the filename is checked, so isLoading is true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                //Extract info from intent
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default. createLoadIntent always sends 0, so
                // its loads are never rejected as stale.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                //Check for missing filename
                if ((filename == null)
                        || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    //Check loader status in case app is shutting down
                    if ((cancelled)
                            || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {

                        // Checked after loadPlaylist returns, so a cancel that arrived mid-load
                        // reports CANCELLED_LOADING even if a playlist was built and passed to
                        // AudioService.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent localIntent = new Intent();

                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, or LOADING when the loader failed.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(localIntent);
                    } else {
                        //Broadcast that the playlist loaded
                        Intent localIntent = new Intent();

                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        //Store currently loaded playlist in static field
                        setCurrentPlaylist(playlist);

                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        // The playlist itself is not sent; receivers get it through
                        // getCurrentPlaylist, which was set before this broadcast goes out.
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                String playlistId;

                // Persisted before any checks, so isLoading, isExpanding and isSaving all report
                // true during the expansion.
                setStatus(PlaylistStatus.EXPANDING);

                //Get currently loaded playlist from static field
                playlist = currentPlaylist;

                // Expansion needs a previously stored playlist; without one it jumps to the
                // ERROR_EXPANDING branch with no playlist id.
                if (playlist != null) {
                    playlistId = playlist.id;

                    //Get playlist resource ids from intent
                    final int filesFileRes =
                            intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    final int titlesFileRes =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptionFileRes =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypeFileRes =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off; a null filename passes this test, and
                    // savePlaylist then rejects it as ERROR_SAVING.
                    final boolean bSaveAfterExpanding =
                            (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);

                    // The cancel flag is checked only before expansion begins; later cancels reach
                    // the running expander through expander.cancel in onStartCommand.
                    if (cancelled) {
                        playlist = null;

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else {
                        Resources res = getResources();

                        if (res == null) {
                            playlist = null;
                        } else {
                            // Stored in the field so onStartCommand and onDestroy can cancel the
                            // expansion that runs below.
                            expander = new Playlist.Expander(playlist.id,
                                    playlist.title);

                            if (expander == null) {
                                playlist = null;
                            } else {
                                //Load the files and titles arrays
                                String[] files =
                                        res.getStringArray(filesFileRes);
                                String[] titles =
                                        res.getStringArray(titlesFileRes);
                                String[] descriptions =
                                        res.getStringArray(descriptionFileRes);
                                String[] trackTypes =
                                        res.getStringArray(trackTypeFileRes);

                                //Copy playlist properties to the expander
                                expander.metadata =
                                        playlist.metadata;

                                // Metadata, attributes, settings and extras are carried over from
                                // the source playlist before expand runs on the four arrays.
                                expander.attributes = playlist.attributes;
                                expander.settings = playlist.settings;
                                expander.extras = playlist.extras;

                                //Kick off playlist expansion synchronously
                                playlist = expander.expand(files,
                                        titles,
                                        descriptions,
                                        trackTypes).getResult();
                            }
                        }
                    }

                    //Check expander status in case app is shutting down
                    if ((expander != null) && expander.isCancelled()) {
                        // Cancellation takes precedence over any result, so a playlist produced
                        // after cancel is neither stored nor broadcast.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        // Reached when resources were unavailable or the expansion produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    } else {
                        // Order on success: status EXPANDED, AudioService notified,
                        // currentPlaylist replaced, broadcast sent, then the optional save.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives the expanded playlist, which is also stored in currentPlaylist
                        // below.
                        AudioService.onPlaylistExpanded(playlist);

                        //Broadcast that the playlist expanded
                        Intent localIntent = new Intent();

                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        //Store currently loaded playlist in static field
                        setCurrentPlaylist(playlist);

                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(localIntent);

                        //Check to see if we should save the expanded playlist
                        if (bSaveAfterExpanding) {
                            // Moves the status on through SAVING to SAVED or ERROR_SAVING, with
                            // its own saved or error broadcast.
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist records
                // ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Cancellation processing will happen in onStartCommand()
            }
        }
    }
}
