package melody.ragas.yesudas.songs;

/**
 * Stand-in for the app's audio player, which these files do not hold: it keeps the playlist that
 * the player plays, as the playlist manager hands it on.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
