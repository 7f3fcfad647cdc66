/*
 * Receives track data results for one item and passes the data to the activity's handleTrackData.
 * On error it keeps the message in the activity's trackDataError only for the MISSING and
 * UNREADABLE codes; all other codes are dropped.
 */
package com.wellador.music.jenniferLopez.app;

final class TrackDataCallback implements TrackDataLoader.ResultListener {
    final AudioplayerActivity audioplayer;
    final AudioItem item;

    TrackDataCallback(AudioplayerActivity audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackData(AudioResult result) {
        audioplayer.handleTrackData(item, result);
    }

    @Override
    public final void onTrackError(String message, int result) {
        // only these result codes keep the message
        if (result == TrackDataLoader.MISSING || result == TrackDataLoader.UNREADABLE) {
            audioplayer.trackDataError = message;
        }
    }
}
