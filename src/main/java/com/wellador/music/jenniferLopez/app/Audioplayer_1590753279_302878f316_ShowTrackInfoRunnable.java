package com.wellador.music.jenniferLopez.app;

final class Audioplayer_1590753279_302878f316_ShowTrackInfoRunnable implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem audioItem;
	
	Audioplayer_1590753279_302878f316_ShowTrackInfoRunnable(AudioplayerActivity outer,  AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	/** {@inheritDoc} */
	@Override
	public final void run() {
        // Same result as a details load that returned nothing: every text field except title and
        // file name is empty.
        outer.removeDialog(3);
        outer.cancelTrackInfoRequest();
        outer.resetTrackPropertiesView();
        
        outer.propertyTitle = audioItem.title;
        outer.propertyArtist = outer.propertyAlbum  = outer.propertyGenre = outer.propertyComment = "";
        outer.propertyFileName = audioItem.fileName;

        outer.applyTrackProperties();
        // Set even though no details arrived.
        outer.showingTrackProperties = true;
        
        outer.showDialog(2); // opens track info
	}
}
