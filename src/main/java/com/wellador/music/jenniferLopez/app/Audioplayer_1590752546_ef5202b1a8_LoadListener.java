package com.wellador.music.jenniferLopez.app;

final class Audioplayer_1590752546_ef5202b1a8_LoadListener implements TrackDataLoader.ResultListener {
	final AudioItem item;
	final AudioplayerActivity audioplayer;

	Audioplayer_1590752546_ef5202b1a8_LoadListener(AudioplayerActivity audioplayer1, AudioItem audioitem) {
		audioplayer = audioplayer1;
		item = audioitem;
	}

	@Override
	public final void onTrackData(AudioResult audioresult) {
		audioplayer.handleTrackData(item, audioresult);
	}

	@Override
	public final void onTrackError(String s, int i) {
		// Only error codes -3 and -1 store the message on the player; other codes are ignored.
		if (i == -3 || i == -1)
			audioplayer.trackDataError = s;
	}
}
