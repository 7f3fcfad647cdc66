package com.wellador.music.jenniferLopez.app;

final class Audioplayer_1590752546_ef5202b1a8_ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audioplayer_1590752546_ef5202b1a8 audioplayer;

	Audioplayer_1590752546_ef5202b1a8_ShowTrackInfoRunnable(Audioplayer_1590752546_ef5202b1a8 audioplayer1, AudioItem audioitem) {
		audioplayer = audioplayer1;
		item = audioitem;
	}

	@Override
	public final void run() {
		// Fallback that shows dialog 2 with only title and location; the other fields are blanked
		// so no earlier track's values remain.
		audioplayer.removeDialog(3);
		audioplayer.cancelTrackInfoRequest();
		audioplayer.refreshControls();
		audioplayer.infoTitle = item.title;
		audioplayer.infoArtist = "";
		audioplayer.infoAlbum = "";
		audioplayer.infoYear = "";
		audioplayer.infoComment = "";
		audioplayer.infoLocation = item.location;
		audioplayer.updateTrackInfoViews();
		audioplayer.trackInfoShown = true;
		audioplayer.showDialog(2);
	}
}
