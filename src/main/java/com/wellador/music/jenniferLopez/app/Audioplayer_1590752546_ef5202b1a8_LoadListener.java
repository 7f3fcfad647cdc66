/*
 * Forwards a track-data result for one AudioItem to the activity. Error messages are stored on the
 * activity only for the MISSING and UNREADABLE codes; all other codes are ignored.
 */
package com.wellador.music.jenniferLopez.app;

final class Audioplayer_1590752546_ef5202b1a8_LoadListener implements TrackDataLoader.ResultListener {
	final AudioItem item;
	final AudioplayerActivity audioplayer;

	Audioplayer_1590752546_ef5202b1a8_LoadListener(AudioplayerActivity audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void onTrackData(AudioResult result) {
		audioplayer.handleTrackData(item, result);
	}

	@Override
	public final void onTrackError(String message, int code) {
		if (code == TrackDataLoader.MISSING || code == TrackDataLoader.UNREADABLE)
			audioplayer.trackDataError = message;
	}
}
