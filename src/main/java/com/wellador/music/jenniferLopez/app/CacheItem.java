package com.wellador.music.jenniferLopez.app;

/**
 * One entry of the audio cache: where its file is, how far its download got, and whether the
 * file is kept (pinned) when the cache grows past its size.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public String tempPath = "";
    public Status status = Status.READY;
    public int progress;
    public boolean pinned;

    static CacheItem empty() {
        return new CacheItem();
    }
}
