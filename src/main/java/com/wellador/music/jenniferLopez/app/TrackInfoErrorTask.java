/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.wellador.music.jenniferLopez.app;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final AudioplayerActivity audioplayer;

    TrackInfoErrorTask(AudioplayerActivity audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
