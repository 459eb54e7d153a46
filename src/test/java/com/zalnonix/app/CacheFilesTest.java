/*
 * Robolectric tests for how AudioCacheService keeps its cache map in named files: saving the
 * active file through AudioCacheSaver, loading one back, merging an old file through
 * AudioCacheLoader, and recording a download in the file that was active when it started. Maps are
 * built with mapOf and registered by file name through the static
 * AudioCacheService.registerCacheMap, so saveToFile unregisters its map after writing to leave the
 * data only on disk. Tests read files back with AudioCacheMap.readFrom and wait on broadcasts
 * through the shared TestHost before asserting.
 */
package com.zalnonix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {

    /**
     * Broadcast prefix and filename extra key used by the cache service, its saver and its loader.
     */
    private static final String PREFIX = "com.example.app.AudioCache.broadcast.";
    private static final String FILENAME = "com.example.app.extra.FILENAME";

    /**
     * The host also listens for the saver's own SAVED action, which differs from the cache
     * service's SAVED.
     */
    private final TestHost host = new TestHost(PREFIX + "SAVED", PREFIX + "LOADED", PREFIX + "ERROR", PREFIX + "DOWNLOADED",
            "com.example.app.AudioCacheSaver.broadcast.SAVED");

    @After
    public void tearDown() {
        host.close();
    }

    private AudioCacheService start() {
        return host.start(AudioCacheService.class, new Intent("com.example.app.AudioCache.action.START"));
    }

    /**
     * Builds a default-size map in which each key is cached as key.mp3; with no keys it gives an
     * empty map to read a file into.
     */
    private static AudioCacheMap mapOf(String... keys) {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for (String key : keys) {
            map.setLocalFileName(key, key + ".mp3");
            map.setCached(key, true);
        }
        return map;
    }

    /**
     * Saves the map to the file of that name through the saver, and leaves it only in the file.
     */
    private void saveToFile(String fileName, AudioCacheMap map) {
        AudioCacheService.registerCacheMap(fileName, map);
        host.start(AudioCacheSaver.class, new Intent().putExtra(FILENAME, fileName));
        host.await("com.example.app.AudioCacheSaver.broadcast.SAVED");
        AudioCacheService.registerCacheMap(fileName, null);
    }

    @Test
    public void savesTheOpenCacheFile() throws Exception {
        String first = host.serve("/a.mp3", "audio/mpeg", new byte[2]);
        String second = host.serve("/b.mp3", "audio/mpeg", new byte[2]);
        AudioCacheService service = start();
        service.activateFile("saved.cache", false);
        service.download(first);
        service.download(second);
        host.await(PREFIX + "DOWNLOADED", 2);
        // The last download to finish saves the changed cache.
        assertEquals("saved.cache", host.await(PREFIX + "SAVED").getStringExtra(FILENAME));

        // With ONLY_IF_CHANGED true and nothing changed since the last save, no saver is started,
        // so no started service is queued.
        Intent save = new Intent("com.example.app.AudioCache.action.SAVE_CACHE");
        host.start(AudioCacheService.class, save.putExtra("com.example.app.extra.ONLY_IF_CHANGED", true));
        assertNull(shadowOf(host.app).peekNextStartedService());

        // The file is deleted so the forced save with ONLY_IF_CHANGED false must write it again;
        // reading it back shows the first download cached and the second with the same local file
        // name.
        host.app.getFileStreamPath("saved.cache").delete();
        host.start(AudioCacheService.class, save.putExtra("com.example.app.extra.ONLY_IF_CHANGED", false));
        host.await(PREFIX + "SAVED", 2);
        AudioCacheMap saved = mapOf();
        saved.readFrom(host.app.getFileStreamPath("saved.cache"));
        assertTrue(saved.isCached(first));
        assertEquals(service.getLocalFileName(second), saved.getLocalFileName(second));
    }

    @Test
    public void savesAChangeMadeWhileTheFileIsWritten() throws Exception {
        // A list serves as a final holder because the receiver is created before the service it
        // changes.
        final List<AudioCacheService> started = new ArrayList<>();
        // Registered before the service's own receiver, this changes the cache after the saver has
        // written the file and before the service hears that it has.
        BroadcastReceiver changer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                started.get(0).setItemStatus("late", CacheItem.CacheStatus.QUEUED);
            }
        };
        IntentFilter written = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
        written.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(changer, written);
        started.add(start());
        Intent save = new Intent("com.example.app.AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "busy.cache");
        host.start(AudioCacheService.class, save);
        Thread.sleep(5);
        host.await(PREFIX + "SAVED");
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(changer);

        // The late change marks the cache as changed again, so this ONLY_IF_CHANGED save still
        // writes, and the file then contains late.
        host.start(AudioCacheService.class, save.putExtra("com.example.app.extra.ONLY_IF_CHANGED", true));
        host.await(PREFIX + "SAVED", 2);
        AudioCacheMap saved = mapOf();
        saved.readFrom(host.app.getFileStreamPath("busy.cache"));
        assertTrue(saved.contains("late"));
    }

    @Test
    public void loadsACacheFile() {
        // The file is written through the saver first; activating it loads it, and paths resolve
        // under the cache directory, so two maps to cacheDirectory/two.mp3.
        saveToFile("loaded.cache", mapOf("one", "two"));
        AudioCacheService service = start();
        service.activateFile("loaded.cache", false);
        assertEquals("loaded.cache", host.await(PREFIX + "LOADED").getStringExtra(FILENAME));
        assertTrue(service.isCachedItem("one"));
        assertEquals(new File(service.getCacheDirectory(), "two.mp3").getPath(), service.getLocalPath("two"));

        // Loading a file that was never written ends in the ERROR broadcast.
        host.start(AudioCacheService.class, new Intent("com.example.app.AudioCache.action.LOAD_CACHE").putExtra(FILENAME, "none.cache"));
        host.await(PREFIX + "ERROR");
    }

    @Test
    public void mergesAnOldCacheFileIntoTheCurrentOne() {
        // The old file holds old as cached and dup in ERROR with no file name; the current map
        // holds new and dup as dup.mp3. After the merge all three are cached and dup keeps
        // dup.mp3, so the current entry wins.
        AudioCacheMap old = mapOf("old");
        old.setProgressAndStatus("dup", 0, CacheItem.CacheStatus.ERROR);
        saveToFile("old.cache", old);
        AudioCacheService service = start();
        service.setItemEnabled("new", true);
        service.cacheMap.setLocalFileName("dup", "dup.mp3");
        service.setItemEnabled("dup", true);
        host.start(AudioCacheLoader.class, new Intent().putExtra(FILENAME, "old.cache")
                .putExtra("com.example.app.extra.MERGE_AND_DELETE", true));
        host.await(PREFIX + "LOADED");
        assertTrue(service.isCachedItem("old"));
        assertTrue(service.isCachedItem("new"));
        assertTrue(service.isCachedItem("dup"));
        assertEquals("dup.mp3", service.getLocalFileName("dup"));
        // The old file is removed after LOADED, so the test steps until it is gone, and its map is
        // then unregistered too.
        while (host.app.getFileStreamPath("old.cache").exists()) {
            host.step();
        }
        assertNull(AudioCacheService.findCacheMap("old.cache"));
    }

    @Test
    public void recordsADownloadInTheFileItWasStartedFor() throws Exception {
        String uri = host.serve("/late.mp3", "audio/mpeg", new byte[2]);
        AudioCacheService service = start();
        // The download starts while first.cache is active and ends after second.cache is
        // activated, so the item is missing from the active map but written to first.cache as
        // DOWNLOADED.
        service.activateFile("first.cache", false);
        service.download(uri);
        service.activateFile("second.cache", false);
        assertEquals(uri, host.await(PREFIX + "DOWNLOADED").getStringExtra("com.example.app.extra.FROM_URI"));
        assertFalse(service.containsItem(uri));

        AudioCacheMap first = mapOf();
        first.readFrom(host.app.getFileStreamPath("first.cache"));
        assertTrue(first.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getItem(uri).status);
    }
}
