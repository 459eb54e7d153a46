package com.zalnonix.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private cache file named by FILENAME into a new cache map, registers the map
 * under that name and broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it
 * can't be read. The broadcasts carry the extras it was given, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
        String action = "com.example.app.AudioCacheLoader.broadcast.ERROR";
        try {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            cacheMap.readFrom(getFileStreamPath(fileName));
            AudioCacheService.registerCacheMap(fileName, cacheMap);
            action = "com.example.app.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
