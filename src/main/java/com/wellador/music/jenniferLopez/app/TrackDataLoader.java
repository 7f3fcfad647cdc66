package com.wellador.music.jenniferLopez.app;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;

/**
 * Reads the tags of a track's file with MediaMetadataRetriever on its own thread. A missing (-3)
 * or unreadable (-1) file is reported through onTrackError with the file's path, and then
 * onTrackData follows; a cancelled request (-2) ends with onTrackError alone.
 */
final class TrackDataLoader extends Thread {
    static final int UNREADABLE = -1;
    static final int CANCELLED = -2;
    static final int MISSING = -3;

    interface ResultListener {
        void onTrackData(AudioResult result);

        void onTrackError(String message, int result);
    }

    private final String path;
    private final ResultListener listener;
    private volatile boolean cancelled;

    TrackDataLoader(String path, ResultListener listener) {
        super("TrackDataLoader");
        this.path = path;
        this.listener = listener;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        TrackInfo trackInfo = null;
        if (!new File(path).isFile()) {
            listener.onTrackError(path, MISSING);
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                trackInfo = new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            } catch (RuntimeException e) {
                listener.onTrackError(path, UNREADABLE);
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (cancelled) {
            listener.onTrackError(path, CANCELLED);
        } else {
            listener.onTrackData(new AudioResult(trackInfo));
        }
    }
}
