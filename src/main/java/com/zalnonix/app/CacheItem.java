package com.zalnonix.app;

/**
 * One entry of an audio cache: whether its file is cached, the file's name in the cache folder,
 * the download's progress and its status.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public boolean cached;
    public String localFileName = "";
    public int progress;
    public CacheStatus status = CacheStatus.READY;

    /**
     * @return an item that is not cached and READY
     */
    public static CacheItem createDefault() {
        return new CacheItem();
    }
}
