package com.wellador.music.jenniferLopez.app;

/**
 * What AudioCacheService offers its bound clients: downloads into the cache and the state of
 * each cached item, keyed by uri.
 */
public interface AudioCacheInterface {
    boolean queueDownload(String uri);

    void cancelDownload(String uri);

    boolean deleteAudio(String uri);

    void setProgressWithStatus(String uri, int progress, CacheItem.Status status);

    void setStatus(String uri, CacheItem.Status status);

    void setProgress(String uri, int progress);

    void setPinned(String uri, boolean pinned);

    CacheItem getCacheItem(String uri);

    boolean isCached(String uri);

    boolean hasCachedFile(String uri);

    String getCachedPath(String uri);

    String getTempPath(String uri);
}
