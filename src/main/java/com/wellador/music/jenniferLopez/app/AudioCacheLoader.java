/*
 * Runs on the IntentService worker thread, so parsing never blocks the caller. The parsed map is
 * handed to AudioCacheService only after the whole file reads without error. Every outcome is
 * answered by a local broadcast whose action ends in the result word. The static read method is
 * shared with AudioCacheUpdater, which calls it directly when no map is registered for its file.
 */
package com.wellador.music.jenniferLopez.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Scanner;

/**
 * Reads the cache file FILENAME, registers its map with AudioCacheService under that name, and
 * reports LOADED, FILE_NOT_FOUND or ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Extra keys are this prefix plus a name, such as EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.wellador.music.jenniferLopez.app.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Starts as ERROR, so an IOException or JSONException falls through to an ERROR broadcast;
        // only a registered map turns it into LOADED.
        String result = "ERROR";
        try {
            AudioCacheService.putCacheMap(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it must be caught before the
            // multi-catch; a file that has never been saved reports FILE_NOT_FOUND rather than
            // ERROR.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        // putExtras copies every extra of the request, so receivers get back the FILENAME and
        // MERGE_AND_DELETE they sent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.wellador.music.jenniferLopez.app.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }

    /** Reads a map written by AudioCacheSaver.write. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        JSONArray items;
        try (Scanner scanner = new Scanner(context.openFileInput(filename), "UTF-8")) {
            // The "\A" delimiter makes the whole stream one token; an empty file gives "", which
            // JSONArray rejects with a JSONException.
            items = new JSONArray(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
        }
        // Items are put in file order, least recently used first, which rebuilds the access order;
        // a file holding more unpinned items than the default size evicts some here and deletes
        // their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < items.length(); i++) {
            JSONObject json = items.getJSONObject(i);
            CacheItem item = new CacheItem();
            item.path = json.getString("path");
            item.tempPath = json.getString("tempPath");
            item.status = CacheItem.Status.valueOf(json.getString("status"));
            item.progress = json.getInt("progress");
            // A missing key makes getString, getInt or getBoolean throw a JSONException, so one
            // bad entry fails the whole read.
            item.pinned = json.getBoolean("pinned");
            map.put(json.getString("uri"), item);
        }
        return map;
    }
}
