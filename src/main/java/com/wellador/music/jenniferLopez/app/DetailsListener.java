package com.wellador.music.jenniferLopez.app;

/**
 * Shows the info of a track on the player screen.
 */
interface DetailsListener {
    void onTrackInfoReceived(TrackInfo trackInfo);
}
