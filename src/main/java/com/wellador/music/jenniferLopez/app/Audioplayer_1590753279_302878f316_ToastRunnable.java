package com.wellador.music.jenniferLopez.app;

import android.widget.Toast;

final class Audioplayer_1590753279_302878f316_ToastRunnable implements Runnable {
	
	final AudioplayerActivity outer;
	
	Audioplayer_1590753279_302878f316_ToastRunnable(AudioplayerActivity outer) {
		this.outer = outer;
	}

	/** {@inheritDoc} */
	@Override
	public final void run() {
        // Toast and dialog calls need the UI thread. The track info fields and
        // showingTrackProperties are left unchanged.
        outer.removeDialog(3);
        
        final Toast toast = Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
	}

}
