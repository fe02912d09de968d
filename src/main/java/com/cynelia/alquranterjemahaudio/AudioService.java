package com.cynelia.alquranterjemahaudio;

/**
 * Stands in for the player service, which is not part of this code. It only keeps the playlist
 * the playlist manager hands it.
 */
public class AudioService {

    // The playlist last handed over by the playlist manager
    static Playlist playlist;

    /**
     * Called by the playlist manager when a playlist file has been loaded
     *
     * @param playlist
     */
    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /**
     * Called by the playlist manager when a playlist has been expanded
     *
     * @param playlist
     */
    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
