/*
 * Writes a registered cache map to the app's private file on the IntentService worker thread, then
 * broadcasts the outcome. The static write method is shared with AudioCacheUpdater, and
 * startForeground is shared with AudioCacheUpdater too. write snapshots the map's entries under
 * the map's own lock before any file is opened.
 */
package com.wellador.music.jenniferLopez.app;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the app's private
 * file of that name, and reports SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.wellador.music.jenniferLopez.app.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any intent is handled, so the foreground notification is
        // posted as soon as the service is created.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Null when no map is registered under this name; nothing is written then and ERROR is
        // broadcast.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        // Unlike the loader, only FILENAME is sent back, not all of the request's extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.wellador.music.jenniferLopez.app.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "FILENAME", filename));
    }

    /** Writes the map's items, least recently used first, as JSON. */
    static void write(Context context, String filename, AudioCacheMap map)
            throws IOException, JSONException {
        JSONArray items = new JSONArray();
        // AudioCacheMap's setters lock the map itself, so holding that lock keeps them from
        // reordering or adding entries while this loop iterates.
        synchronized (map) {
            for (Map.Entry<String, CacheItem> entry : map.entrySet()) {
                CacheItem item = entry.getValue();
                // Key names and the status name must match those that AudioCacheLoader.read
                // expects.
                items.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                        .put("tempPath", item.tempPath).put("status", item.status.name())
                        .put("progress", item.progress).put("pinned", item.pinned));
            }
        }
        // The JSON is built before the file is opened, so a JSONException leaves the old file
        // untouched; MODE_PRIVATE replaces the old contents.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            // UTF-8 matches the charset the loader's Scanner reads with.
            out.write(items.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The cache services are started with startForegroundService, so they run in the foreground. */
    static void startForeground(Service service) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(service.getString(R.string.app_name))
                .build();
        // Both services that call this post under the same notification id.
        service.startForeground(R.id.audio_cache_notification, notification);
    }
}
