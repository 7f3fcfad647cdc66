package com.wellador.music.jenniferLopez.app;

/**
 * Stand-in for the app's audio player service, which is not part of this code. The playlist
 * services tell it of each loaded and expanded playlist; it has no player to hand them to.
 */
final class AudioService {

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        // no player to update
    }

    static void onPlaylistExpanded(Playlist playlist) {
        // no player to update
    }
}
