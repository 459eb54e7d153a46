package com.zalnonix.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it belongs to (AUDIO_CACHE_FILENAME): KEY is
 * cached at PATH. It updates the map registered under that name, else the file's contents, saves
 * the file and broadcasts SAVED with the extras it was given, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started as a foreground service, so it must post its own notification.
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.buildNotification(this));
        String fileName = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.app.extra.KEY");
        String path = intent.getStringExtra("com.example.app.extra.PATH");
        String action = "com.example.app.AudioCacheUpdater.broadcast.ERROR";
        try {
            File file = getFileStreamPath(fileName);
            AudioCacheMap cacheMap = AudioCacheService.findCacheMap(fileName);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                if (file.exists()) {
                    cacheMap.readFrom(file);
                }
            }
            cacheMap.setLocalFileName(key, new File(path).getName());
            cacheMap.setCached(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cacheMap.writeTo(file);
            action = "com.example.app.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        stopForeground(true);
    }
}
