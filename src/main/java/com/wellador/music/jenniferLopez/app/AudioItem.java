package com.wellador.music.jenniferLopez.app;

/**
 * A track of the playlist as the player screen shows it.
 */
final class AudioItem {
    final String title;
    final String fileName;

    AudioItem(String title, String fileName) {
        this.title = title;
        this.fileName = fileName;
    }
}
