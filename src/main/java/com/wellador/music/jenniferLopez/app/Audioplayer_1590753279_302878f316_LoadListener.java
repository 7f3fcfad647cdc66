/*
 * Passes one AudioItem's TrackDataLoader results to the activity: data goes to
 * outer.handleTrackData with that item, and the file name of a MISSING or UNREADABLE error is
 * stored in outer.trackDataError.
 */
package com.wellador.music.jenniferLopez.app;

final class Audioplayer_1590753279_302878f316_LoadListener implements TrackDataLoader.ResultListener {
	final AudioplayerActivity outer;
	final AudioItem audioItem;
	
	Audioplayer_1590753279_302878f316_LoadListener(
			AudioplayerActivity outer,
			AudioItem audioItem) {
		
		this.outer = outer;
		this.audioItem = audioItem;
	}

	/** Called with the received track info. */
	@Override
	public final void onTrackData(final AudioResult result) {
		outer.handleTrackData(audioItem, result);
	}
	
	@Override
	public final void onTrackError(final String errorFilename, final int errorCode) {
		// Any other error code is ignored and leaves trackDataError as it was.
		if(errorCode == TrackDataLoader.MISSING
				|| errorCode == TrackDataLoader.UNREADABLE) {
			outer.trackDataError = errorFilename;
		}
	}
}
