package com.wellador.music.jenniferLopez.app;

/**
 * Hears of each change of a cache item's status.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
