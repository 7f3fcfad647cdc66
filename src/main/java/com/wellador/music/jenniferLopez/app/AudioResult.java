package com.wellador.music.jenniferLopez.app;

/**
 * What a TrackDataLoader read from a track's file; trackInfo is null when it could not be read.
 */
final class AudioResult {
    final TrackInfo trackInfo;

    AudioResult(TrackInfo trackInfo) {
        this.trackInfo = trackInfo;
    }
}
