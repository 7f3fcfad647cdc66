package com.wellador.music.jenniferLopez.app;

import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: items by uri, in the order they were last used. Past maxSize items, the least
 * recently used item that is not pinned leaves the map and its file is deleted.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {

    public interface ChangeListener {
        void onFileRemoved(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    public ChangeListener changeListener;
    public StatusListener statusListener;
    private final int maxSize;

    AudioCacheMap(int maxSize, ChangeListener changeListener) {
        super(16, 0.75f, true);
        this.maxSize = maxSize;
        this.changeListener = changeListener;
    }

    /** Downloads go to the app's cache folder, which Android gives as java.io.tmpdir. */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    synchronized boolean contains(String uri) {
        return containsKey(uri);
    }

    /** The uri's item, or an empty one when the map has none. */
    synchronized CacheItem getItem(String uri) {
        CacheItem item = get(uri);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    synchronized void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = itemFor(uri);
        if (item.status != status) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    }

    synchronized void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    synchronized void setProgressWithStatus(String uri, int progress, CacheItem.Status status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    synchronized void setPinned(String uri, boolean pinned) {
        itemFor(uri).pinned = pinned;
    }

    /** A finished download is pinned, and a deleted one unpinned. */
    synchronized boolean isFileAvailable(String uri) {
        CacheItem item = get(uri);
        return item != null && item.pinned;
    }

    /** The item's path, or where a download of the uri is written. */
    synchronized String getFilePath(String uri) {
        return pathOf(uri, get(uri));
    }

    private String pathOf(String uri, CacheItem item) {
        if (item != null && item.path.length() > 0) {
            return item.path;
        }
        // The uri's own file name, in a folder named after the whole uri, so that two uris never
        // share a file.
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null) {
            name = Integer.toHexString(uri.hashCode());
        }
        File folder = new File(getDirectory(),
                UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString());
        return new File(folder, name).getPath();
    }

    String createTempPath(String uri) {
        return getFilePath(uri) + ".tmp";
    }

    synchronized void setTempPath(String uri, String tempPath) {
        itemFor(uri).tempPath = tempPath;
    }

    synchronized String getTempPath(String uri) {
        return getItem(uri).tempPath;
    }

    /** Takes in the other map's items; where both hold a uri, the other map's item wins. */
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            putAll(other);
        }
    }

    private CacheItem itemFor(String uri) {
        CacheItem item = get(uri);
        if (item == null) {
            item = new CacheItem();
            put(uri, item);
        }
        return item;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
        if (size() > maxSize) {
            for (Iterator<Map.Entry<String, CacheItem>> it = entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, CacheItem> entry = it.next();
                if (!entry.getValue().pinned) {
                    String path = pathOf(entry.getKey(), entry.getValue());
                    it.remove();
                    File file = new File(path);
                    boolean deleted = file.delete() || !file.exists();
                    if (changeListener != null) {
                        changeListener.onFileRemoved(entry.getKey(), path, deleted);
                    }
                    break;
                }
            }
        }
        return false;
    }
}
