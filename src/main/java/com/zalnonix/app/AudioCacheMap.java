/*
 * Keeps each key's CacheItem in an access-ordered LinkedHashMap, so get and put make an entry the
 * most recent and the eldest is the one evicted. Setters create a default item for an unknown key
 * through item, while getItem and getLocalFileName return a default without storing it. Every
 * access to the map is synchronized on the instance. setStatus calls its listener outside that
 * lock, and only on a real change. writeTo and readFrom keep the items in a JSON array in
 * least-recently-used order, so a round trip keeps that order.
 */
package com.zalnonix.app;

import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The items of an audio cache by key (the source URI). It holds at most maxEntries of them: a new
 * key past that drops the least recently used entry and deletes its cached file.
 */
public class AudioCacheMap {

    /**
     * Told of each evicted item's file deletion. success is true also when the file was already
     * gone.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * A placeholder for a map that has not been made yet.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    volatile StatusListener statusListener;
    volatile FileDeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxEntries, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // With access order true and maxEntries 2: puts of a and b, a get of a, then a put of c
        // leave size 3. The eldest, b, is evicted, and a and c remain.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With maxEntries 0, as in EMPTY, each new key is evicted by the same put that
                // added it.
                if (size() <= maxEntries) {
                    return false;
                }
                deleteCachedFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteCachedFile(String key, CacheItem item) {
        if (item.cached && item.localFileName.length() > 0) {
            File file = new File(getCacheDirectory(), item.localFileName);
            boolean success = file.delete() || !file.exists();
            FileDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(key, file.getPath(), success);
            }
        }
    }

    /**
     * Callers hold the lock. The insert here is what can evict the eldest entry.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.createDefault();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * Returns the stored item itself, so changes to it change the map. An unknown key gets a fresh
     * default that is not stored.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.createDefault();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    /**
     * A new key starts READY, so setting READY on it tells the listener nothing.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        CacheItem.CacheStatus oldStatus;
        synchronized (this) {
            CacheItem item = item(key);
            oldStatus = item.status;
            item.status = status;
        }
        StatusListener listener = statusListener;
        if (oldStatus != status && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * @return the cache folder, in the app's temporary folder (its cache folder on Android)
     */
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * @return a file name made from the URI, with the URI's extension
     */
    public String makeLocalFileName(String uri) {
        // Name-based UUIDs map the same URI to the same file name every time. A URI ending in
        // song.mp3 gets the UUID plus .mp3; one with no extension gets the bare UUID.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String name = UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))).toString();
        return extension.length() > 0 ? name + "." + extension : name;
    }

    public synchronized void setLocalFileName(String key, String localFileName) {
        item(key).localFileName = localFileName;
    }

    public synchronized String getLocalFileName(String key) {
        return getItem(key).localFileName;
    }

    public String getLocalPath(String key) {
        String localFileName = getLocalFileName(key);
        return localFileName.length() > 0 ? new File(getCacheDirectory(), localFileName).getPath() : "";
    }

    /**
     * Puts every entry of other into this map; where a key is in both, other's entry wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copying under other's lock and then putting under this one means the two locks are never
        // held at once. The copy shares other's CacheItem objects, and the puts can evict entries
        // here and delete their files.
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    /**
     * Writes the items to a cache file, least recently used first.
     */
    synchronized void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("cached", item.cached)
                        .put("file", item.localFileName)
                        .put("progress", item.progress)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        JsonFiles.write(file, array.toString());
    }

    /**
     * Adds the items of a cache file that writeTo wrote.
     */
    synchronized void readFrom(File file) throws IOException {
        try {
            // Keys already present are updated in place and moved to most recent. A missing field
            // or an unknown status stops the read, and the items before it stay applied.
            JSONArray array = new JSONArray(JsonFiles.read(file));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = item(object.getString("key"));
                item.cached = object.getBoolean("cached");
                item.localFileName = object.getString("file");
                item.progress = object.getInt("progress");
                item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
