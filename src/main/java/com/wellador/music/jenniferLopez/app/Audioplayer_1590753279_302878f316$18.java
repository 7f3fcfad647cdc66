package com.wellador.music.jenniferLopez.app;

final class Audioplayer_1590753279_302878f316$18 implements Runnable {
	final Audioplayer_1590753279_302878f316 outer;
	final AudioItem audioItem;
	
	Audioplayer_1590753279_302878f316$18(Audioplayer_1590753279_302878f316 outer,  AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	/** {@inheritDoc} */
	@Override
	public final void run() {
        // Same result as a details load that returned nothing: every text field except title and
        // location is empty.
        outer.removeDialog(3);
        Audioplayer_1590753279_302878f316.access$5300(outer);
        Audioplayer_1590753279_302878f316.access$5500(outer);
        
        outer.infoTitle = audioItem.title;
        outer.infoArtist = outer.infoAlbum  = outer.infoYear = outer.infoComment = "";
        outer.infoLocation = audioItem.location;

        Audioplayer_1590753279_302878f316.access$5100(outer);
        // Set even though no details arrived.
        outer.trackInfoReady = true;
        
        outer.showDialog(2); // opens track info
	}
}
