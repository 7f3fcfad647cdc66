package com.wellador.music.jenniferLopez.app;

final class Audioplayer_1590752546_ef5202b1a8_LoadListener implements AudioLoader.ResultListener {
	final AudioItem item;
	final Audioplayer_1590752546_ef5202b1a8 audioplayer;

	Audioplayer_1590752546_ef5202b1a8_LoadListener(Audioplayer_1590752546_ef5202b1a8 audioplayer1, AudioItem audioitem) {
		audioplayer = audioplayer1;
		item = audioitem;
	}

	@Override
	public final void onResult(AudioResult audioresult) {
		audioplayer.onAudioResult(item, audioresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 store the message on the player; other codes are ignored.
		if (i == -3 || i == -1)
			audioplayer.errorMessage = s;
	}
}
