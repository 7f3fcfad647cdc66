package com.wellador.music.jenniferLopez.app;

final class Audioplayer_1590752546_ef5202b1a8_ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final AudioplayerActivity audioplayer;

	Audioplayer_1590752546_ef5202b1a8_ShowTrackInfoRunnable(AudioplayerActivity audioplayer, AudioItem item) {
		this.audioplayer = audioplayer;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback that shows dialog 2 with only title and file name; the other fields are blanked
		// so no earlier track's values remain.
		audioplayer.removeDialog(3);
		audioplayer.cancelTrackInfoRequest();
		audioplayer.resetTrackPropertiesView();
		audioplayer.propertyTitle = item.title;
		audioplayer.propertyArtist = "";
		audioplayer.propertyAlbum = "";
		audioplayer.propertyGenre = "";
		audioplayer.propertyComment = "";
		audioplayer.propertyFileName = item.fileName;
		audioplayer.applyTrackProperties();
		audioplayer.showingTrackProperties = true;
		audioplayer.showDialog(2);
	}
}
