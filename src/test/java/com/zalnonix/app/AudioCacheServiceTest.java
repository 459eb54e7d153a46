/*
 * Robolectric tests that drive AudioCacheService through action intents and a TestHost, which
 * serves bytes under a content type and returns their URI, starts services, and waits for or
 * counts the broadcasts whose actions it was built with. The tests cover downloading, skipping a
 * file already cached, refusing an HTML reply, deleting, reporting status to a bound client, and
 * dropping the least recently used entry from a size-limited AudioCacheMap. Each test waits for
 * the broadcasts it expects before asserting, so checks run after the service's background work.
 */
package com.zalnonix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Broadcast actions of the cache service; the host is given all five so tests can await or
     * count any of them.
     */
    private static final String DOWNLOADED = "com.example.app.AudioCache.broadcast.DOWNLOADED";
    private static final String DELETED = "com.example.app.AudioCache.broadcast.DELETED";
    private static final String ERROR = "com.example.app.AudioCache.broadcast.ERROR";
    private static final String ALREADY_IN_CACHE = "com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String STATUS_CHANGE = "com.example.app.AudioCache.broadcast.STATUS_CHANGE";

    private final TestHost host = new TestHost(DOWNLOADED, DELETED, ERROR, ALREADY_IN_CACHE, STATUS_CHANGE);

    @After
    public void tearDown() {
        // Runs after every test, passing or failing, so host state does not carry into the next
        // test.
        host.close();
    }

    /**
     * Builds a cache-service intent from the action name, with the source URI in the FROM_URI
     * extra.
     */
    static Intent intent(String action, String fromUri) {
        return new Intent("com.example.app.AudioCache.action." + action).putExtra("com.example.app.extra.FROM_URI", fromUri);
    }

    private static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void downloadsEachFileIntoTheCacheOnce() throws Exception {
        String first = host.serve("/first.mp3", "audio/mpeg", "first".getBytes());
        String second = host.serve("/second.ogg", "audio/ogg", "second".getBytes());
        // Both downloads are then checked through this one service, so the test relies on the
        // second start reaching the same instance.
        AudioCacheService service = host.start(AudioCacheService.class, intent("DOWNLOAD", first));
        host.start(AudioCacheService.class, intent("DOWNLOAD", second));
        // Waiting for the second DOWNLOADED holds the test until both downloads have reported.
        host.await(DOWNLOADED, 2);

        // The downloads may finish in either order, so each broadcast is checked against its own
        // FROM_URI, and its TO_PATH must equal the service's local path for that URI.
        for (Intent downloaded : new Intent[]{host.await(DOWNLOADED, 1), host.await(DOWNLOADED, 2)}) {
            String fromUri = downloaded.getStringExtra("com.example.app.extra.FROM_URI");
            assertTrue(service.isCachedItem(fromUri));
            assertEquals(service.getLocalPath(fromUri), downloaded.getStringExtra("com.example.app.extra.TO_PATH"));
        }
        // The local file keeps the source's extension: a .ogg URI gives a .ogg path.
        assertTrue(service.getLocalPath(second).endsWith(".ogg"));
        assertArrayEquals("first".getBytes(), read(service.getLocalPath(first)));
        assertArrayEquals("second".getBytes(), read(service.getLocalPath(second)));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(second).status);

        // A repeat request for a cached file must answer ALREADY_IN_CACHE and post no
        // notification.
        host.start(AudioCacheService.class, intent("DOWNLOAD", first));
        host.await(ALREADY_IN_CACHE);
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadFile returns false and still posts no notification.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(host.serve("/third.mp3", "audio/mpeg", new byte[1]), false, false, null));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void reportsARefusedReplyWithItsMessage() throws Exception {
        // A text/html reply is refused: the ERROR broadcast names the file, its message contains
        // the content type, and the item stays in ERROR and uncached.
        String page = host.serve("/login", "text/html; charset=utf-8", "<html></html>".getBytes());
        AudioCacheService service = host.start(AudioCacheService.class, intent("DOWNLOAD", page));
        Intent error = host.await(ERROR);
        assertEquals(page, error.getStringExtra("com.example.app.extra.FILE"));
        assertTrue(error.getStringExtra("com.example.app.extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(page).status);
        assertFalse(service.isCachedItem(page));
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String uri = host.serve("/track.mp3", "audio/mpeg", "track".getBytes());
        AudioCacheService service = host.start(AudioCacheService.class, intent("DOWNLOAD", uri));
        host.await(DOWNLOADED);
        String path = service.getLocalPath(uri);

        // After DELETE the broadcast carries the old path, the file is gone, and a second delete
        // returns false because nothing is cached under that URI.
        host.start(AudioCacheService.class, intent("DELETE", uri));
        Intent deleted = host.await(DELETED);
        assertEquals(path, deleted.getStringExtra("com.example.app.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCachedItem(uri));
        assertFalse(service.deleteCachedFile(uri));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSetsAnItemAndHearsItsStatus() {
        // onBind is called directly and its binder cast unchecked to ServiceBinder<AudioCacheApi>,
        // hence the suppressed warning.
        Intent bind = new Intent(host.app, AudioCacheService.class);
        AudioCacheService service = host.start(AudioCacheService.class, new Intent("com.example.app.AudioCache.action.START"));
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(bind)).getService();
        final List<String> heard = new ArrayList<>();
        api.setStatusListener((key, status) -> heard.add(key + " " + status));

        // One progress-and-status set gives one STATUS_CHANGE broadcast, one listener call and
        // progress 40 on the item.
        api.setItemProgressStatus("song", 40, CacheItem.CacheStatus.DOWNLOADING);
        Intent change = host.await(STATUS_CHANGE);
        assertEquals("song", change.getStringExtra("com.example.app.extra.FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra("com.example.app.extra.STATUS"));
        assertEquals(40, api.getCacheItem("song").progress);
        // Setting the same status again is no change.
        api.setItemStatus("song", CacheItem.CacheStatus.DOWNLOADING);
        // Lets pending work run, so a second broadcast would be counted if sent; a count of 1 and
        // a single listener entry show the repeat sent nothing.
        host.step();
        assertEquals(1, host.count(STATUS_CHANGE));
        assertEquals(1, heard.size());
        assertEquals("song DOWNLOADING", heard.get(0));
    }

    @Test
    public void dropsTheLeastRecentlyUsedFilePastItsSize() throws Exception {
        String first = host.serve("/1.mp3", "audio/mpeg", new byte[3]);
        String second = host.serve("/2.mp3", "audio/mpeg", new byte[3]);
        AudioCacheService service = host.start(AudioCacheService.class, intent("DOWNLOAD", first));
        host.await(DOWNLOADED);
        String firstPath = service.getLocalPath(first);
        // A map of size 1 is registered and activated after the first download, so it holds only
        // the first file and the second download pushes it out.
        AudioCacheService.registerCacheMap("small", new AudioCacheMap(1, null));
        service.activateFile("small", true);
        assertTrue(service.isCachedItem(first));

        host.start(AudioCacheService.class, intent("DOWNLOAD", second));
        // Eviction appears as DELETED for the first URI with its old path; the file and entry are
        // gone and the second download still completes.
        Intent deleted = host.await(DELETED);
        assertEquals(first, deleted.getStringExtra("com.example.app.extra.FROM_URI"));
        assertEquals(firstPath, deleted.getStringExtra("com.example.app.extra.TO_PATH"));
        assertFalse(new File(firstPath).exists());
        assertFalse(service.containsItem(first));
        host.await(DOWNLOADED, 2);
        assertTrue(service.isCachedItem(second));
    }

    @Test
    public void aReadEntryIsKeptWhenTheMapIsFull() {
        final List<String> dropped = new ArrayList<>();
        // Capacity 2 with a drop callback: after a and b are cached, reading a makes b the least
        // recently used, so adding c drops only b.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> dropped.add(key));
        for (String key : new String[]{"a", "b"}) {
            map.setLocalFileName(key, key + ".mp3");
            map.setCached(key, true);
        }
        // isCached counts as a use and moves a ahead of b.
        map.isCached("a");
        map.setStatus("c", CacheItem.CacheStatus.QUEUED);
        assertEquals(Arrays.asList("b"), dropped);
        assertTrue(map.contains("a"));
    }
}
