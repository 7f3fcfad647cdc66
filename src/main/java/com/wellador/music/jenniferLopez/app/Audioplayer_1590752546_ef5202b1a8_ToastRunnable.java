/*
 * A Runnable that closes dialog 3 on the activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.wellador.music.jenniferLopez.app;

import android.widget.Toast;

final class Audioplayer_1590752546_ef5202b1a8_ToastRunnable implements Runnable {
	final AudioplayerActivity audioplayer;

	Audioplayer_1590752546_ef5202b1a8_ToastRunnable(AudioplayerActivity audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
