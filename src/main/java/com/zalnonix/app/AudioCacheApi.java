/*
 * Declares the calls a bound client makes on the audio cache. They start and delete downloads,
 * read and set each item's enabled flag, progress and status by key, report its local path and
 * file name, and register a status listener.
 */
package com.zalnonix.app;

import android.app.PendingIntent;

/**
 * What a client bound to the audio cache calls.
 */
public interface AudioCacheApi {

    boolean download(String fromUri);

    boolean downloadFile(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent resumePendingIntent);

    boolean deleteCachedFile(String fromUri);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean containsItem(String key);

    boolean isCachedItem(String key);

    void setItemEnabled(String key, boolean enabled);

    void setItemProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status);

    String getLocalPath(String key);

    String getLocalFileName(String key);

    void setStatusListener(StatusListener listener);
}
