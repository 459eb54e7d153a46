package com.zalnonix.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, and
 * broadcasts SAVED, or ERROR when it can't.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * @return the notification that the cache file services show while they run in the foreground
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started as a foreground service, so it must post its own notification.
        startForeground(R.id.audio_cache_save_notification, buildNotification(this));
        String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.findCacheMap(fileName);
        String action = "com.example.app.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.writeTo(getFileStreamPath(fileName));
                action = "com.example.app.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        stopForeground(true);
    }
}
