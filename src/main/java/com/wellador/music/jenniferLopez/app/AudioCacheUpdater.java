/*
 * Handles one action only. It finds the map for the given file: the registered map if there is
 * one, otherwise the file's contents, otherwise a new empty map. It marks the key as a pinned,
 * downloaded item at the given path and writes the map back to the file. Each handled request is
 * answered by a broadcast that carries the request's extras.
 */
package com.wellador.music.jenniferLopez.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * need not be the active cache, and saves it; SAVED or ERROR carries the request's extras back.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.wellador.music.jenniferLopez.app.AudioCacheUpdater.";
    private static final String EXTRA = "com.wellador.music.jenniferLopez.app.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!(PREFIX + "action.SET_DOWNLOADED").equals(intent.getAction())) {
            // Any other action is dropped without a broadcast.
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            // The registered map is preferred, so the in-memory cache and its status listener see
            // the change.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A file that was never saved starts as an empty map, so the download is still
                    // recorded.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Order matters: setPinned creates the item through itemFor, so getItem then returns
            // the stored item rather than a detached empty one. Pinning also keeps the item from
            // eviction. The lock makes the three steps one change for other threads.
            synchronized (map) {
                map.setPinned(key, true);
                map.getItem(key).path = intent.getStringExtra(EXTRA + "PATH");
                // Fires the map's status listener only if the status actually changed.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
            }
            // write takes the map's lock itself while it copies the entries.
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + "broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtras(intent));
    }
}
