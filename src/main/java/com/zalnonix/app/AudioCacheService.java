/*
 * Keeps the app's audio download cache: an AudioCacheMap of entries keyed by source URI, saved to
 * and loaded from a named cache file. Requests arrive through onStartCommand or through calls from
 * bound clients. Downloads, saves and loads each run in a separate service, and their results come
 * back as local broadcasts to four inner receivers. Those receivers update the active map,
 * rebroadcast under AudioCache actions and release shared bookkeeping: the saving and loading name
 * guards, pendingDownloads and foregroundCount. When foregroundCount returns to zero, a changed
 * map is saved and the foreground notification stops. A static registry keyed by cache file name
 * keeps maps beyond the service instance so they can be found after loads.
 */
package com.zalnonix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every public accessor works on whichever map cacheMap points to at the moment, so a file switch
 * in activateFile or a merge in the loader receiver changes what bound clients see.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the private SharedPreferences file in which markNotFound stores one "notfound_" flag
     * per cache file name.
     */
    private static final String SHARED_PREFERENCE_TAG = "AudioCacheService";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Created in onCreate; every broadcast send and receiver registration goes through it, so the
     * service must be created before any of these run.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the active cache file; empty until activateFile sets it. It is the fallback name for
     * SAVE_CACHE and LOAD_CACHE and is passed to the downloader with each request. It also decides
     * which downloader broadcasts count as belonging to the active file.
     */
    String currentFileName = "";
    /**
     * Name of a load held back until the running save ends; the saver receiver starts it on any
     * save outcome, and startLoad clears it once that load starts.
     */
    private String pendingLoadName = "";
    /**
     * Time of the last status change; hasPendingChanges compares it with lastSavedTime.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Cache file being saved right now, or empty. startSave refuses a second save under this name,
     * and saver broadcasts are acted on only when they carry this name.
     */
    private String savingFileName;
    /**
     * Time the running save started; copied into lastSavedTime when that save succeeds.
     */
    private long savingStartTime;
    /**
     * Cache file being loaded right now, or empty; it guards startLoad and the loader receiver the
     * way savingFileName guards saves.
     */
    private String loadingFileName;
    private StatusListener statusListener;
    /**
     * URIs of downloads in flight; created lazily and reset to null when the last one is removed,
     * so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Count of outstanding downloads holding the service in the foreground. Example: two started
     * downloads give 2. The first DOWNLOADED brings it to 1 and the notification stays. The second
     * brings it to 0, which saves a changed map and calls stopForeground(true). Decrements are
     * clamped at zero, so a result for a download that never raised the count cannot drive it
     * negative.
     */
    private int foregroundCount;
    /**
     * Registry from cache file name to map, shared by all instances and created as a
     * ConcurrentHashMap on first registration.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates rewrite a single notification instead of creating
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Receives deletion results from the map and turns each into a DELETED broadcast, or into an
     * ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The inline map gives accessors a map before onCreate runs; onCreate replaces it only if it
     * is null or the EMPTY instance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Attached to the active map as its status listener. Each status change marks the cache as
     * changed and is broadcast as STATUS_CHANGE with the key and the status enum name. It then
     * reaches the external listener.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // This stamp is what makes hasPendingChanges true, so any status change, even QUEUED
            // or DOWNLOADING, lets the next conditional save write the file.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.app.extra.STATUS", status.name());
            intent.putExtra("com.example.app.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // notify the external listener, if any
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Sets up everything that requests depend on. Each receiver is registered only while its field
     * is null, so a repeated call would not register it twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Must come before any download, since downloadFile asks NetworkChecker.isAvailable before
        // starting one.
        NetworkChecker.init(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0 (API 26); the id "audio_cache" must
        // match the one used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration, so
            // download progress stays quiet.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        // Without this listener, status changes would neither be broadcast nor mark the cache as
        // changed.
        cacheMap.statusListener = statusChangeListener;
        if (downloaderReceiver == null) {
            // The downloader's five outcomes, all handled by FileDownloaderReceiver.
            IntentFilter intentFilter = new IntentFilter("com.example.app.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in progress, so the first startSave is not blocked.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load in progress, for the same reason.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // Results of AudioCacheUpdater, which this service starts for finished downloads
            // tagged with another cache file.
            IntentFilter intentFilter = new IntentFilter("com.example.app.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.app.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.example.app.AudioCache.action.START")) {
        } else if (action.equals("com.example.app.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED true, the save runs only when hasPendingChanges holds. Example:
            // lastChangeTime 100 and lastSavedTime 100 skip the save; a status change at 150 lets
            // it run.
            boolean changed = intent.getBooleanExtra("com.example.app.extra.ONLY_IF_CHANGED", false);
            if (!changed || hasPendingChanges()) {
                save(fileName);
            }
        } else if (action.equals("com.example.app.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // startLoad drops an empty name and a name that is already being loaded.
            startLoad(fileName);

        } else if (action.equals("com.example.app.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.example.app.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.app.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
            // The PendingIntent travels with the download and is sent when the download completes
            // with AUTOPLAY set.
            PendingIntent resumePendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
            downloadFile(fromUri, overwrite, autoPlay, resumePendingIntent);

        } else if (action.equals("com.example.app.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
            // The boolean result of deleteCachedFile is not used here; failures surface only as
            // ERROR broadcasts.
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each call adds one to foregroundCount. Because the notification id is fixed, repeated calls
     * replace one notification rather than stacking them.
     */
    private void startForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves to the current file only when hasPendingChanges holds; called when the last download
     * ends and from onDestroy.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Saves the active map under the given name with no change check; empty and duplicate names
     * are filtered in startSave.
     */
    final void save(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * Needs a non-empty name, a map, and no save already running under that name. The map is
     * registered under the name before the saver starts. savingStartTime is taken now, so changes
     * made after this moment stay pending after SAVED. ContextCompat.startForegroundService uses
     * startForegroundService on Android 8.0 and later, and startService before that.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            saverIntent.putExtra("com.example.app.extra.FILENAME", fileName);
            savingFileName = fileName;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Same guards as startSave. Starting the deferred load clears pendingLoadName, so that load is
     * not started a second time after the next save.
     */
    final void startLoad(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.app.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loaderIntent);
            if (fileName.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * An empty name is ignored; a null map removes the entry for the name, and any other map
     * replaces it.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName != null && fileName.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(fileName, cacheMap);
                } else {
                    audioCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or for a name that was never
     * registered.
     */
    public static AudioCacheMap findCacheMap(String fileName) {
        AudioCacheMap map = null;
        if (fileName != null && fileName.length() > 0 && audioCacheMaps != null) {
            map = audioCacheMaps.get(fileName);
        }
        return map;
    }

    /**
     * Makes fileName the active cache file. With nothing registered, a fresh map becomes active,
     * is registered and a load starts; the LOADED handler later calls this again and takes
     * whatever map is registered under the name. With a registered map, listeners move onto it.
     * When newCacheMap is true and it is a different object, the entries of the map in use are
     * merged into it before it takes over. In both paths, currentFileName is set last.
     */
    final void activateFile(String fileName, boolean newCacheMap) {
        AudioCacheMap cacheMap = findCacheMap(fileName);
        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            this.cacheMap.statusListener = statusChangeListener;
            registerCacheMap(fileName, this.cacheMap);
            startLoad(fileName);
        } else {
            cacheMap.deleteListener = deleteListener;
            cacheMap.statusListener = statusChangeListener;
            if (newCacheMap && this.cacheMap != null && cacheMap != this.cacheMap) {
                cacheMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = cacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * The size value given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    private boolean hasPendingChanges() {
        // Changes count as pending while the last status change is newer than the last confirmed
        // save. Status changes stamp lastChangeTime, and only the SAVED broadcast advances
        // lastSavedTime, to the time that save started, so changes made while it ran stay pending.
        return lastChangeTime > lastSavedTime;
    }

    /**
     * ArraySet ignores duplicates, so repeated DOWNLOADING broadcasts leave a single entry for a
     * URI.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Null-safe, so a null set or a null URI reads as not pending.
     */
    final boolean isPendingDownload(String fromUri) {
        if (pendingDownloads == null || fromUri == null) {
            return false;
        }
        return pendingDownloads.contains(fromUri);
    }


    /**
     * Same as downloadFile with no overwrite, no autoplay and no resume intent.
     */
    public final boolean download(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Created on first use on the "audio_cache" channel. It is ongoing, so the user cannot swipe
     * it away while downloads run, and it alerts only once, so progress updates are silent.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true in three cases. First, the URI is already pending: nothing new starts and the
     * count is unchanged. Second, the entry is cached and its file still exists: the status
     * becomes READY and ALREADY_IN_CACHE is broadcast. Third, a download was started. Returns
     * false when there is no map, the URI is empty or there is no network. Example: a cached entry
     * whose file was removed from disk falls through to a fresh download even with overwrite
     * false.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent resumePendingIntent) {
        if (isPendingDownload(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getLocalPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                // QUEUED goes through the status listener, so the cache counts as changed from
                // here on.
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File directory = new File(cacheMap.getCacheDirectory());
                // Creates the cache directory if it is missing; the result of mkdirs is not
                // checked.
                directory.mkdirs();
                // The new local name is stored in the map before the intent is built, so
                // getLocalPath below returns the path for this download.
                String toPath = cacheMap.makeLocalFileName(fromUri);
                cacheMap.setLocalFileName(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                intent.putExtra("com.example.app.extra.TO_PATH", cacheMap.getLocalPath(fromUri));
                intent.putExtra("com.example.app.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.example.app.extra.AUTOPLAY", autoPlay);
                // Tags the request with the active cache file; FileDownloaderReceiver compares
                // this tag with currentFileName when the result arrives.
                intent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.example.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (resumePendingIntent != null) {
                    intent.putExtra("com.example.app.extra.AUTOPLAY_INTENT", resumePendingIntent);
                }
                intent.putExtra("com.example.app.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);
                // The foreground notification and its count go up only for a download that is
                // started, so that its completion takes them down again.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // Recorded after starting, so a repeat request for the same URI returns early
                // instead of adding a second foreground count.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true whenever the key is cached, even if its path is empty and nothing happens, or
     * the later deletion fails. Returns false when there is no map, the URI is empty or the key is
     * not cached. An existing file is deleted in a FileDeleteTask and the map is updated in its
     * callback. A missing file only has its entry reset at once, with no broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (cacheMap.isCached(fromUri)) {
                final String toPath = cacheMap.getLocalPath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    File file = new File(toPath);
                    if (file.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        // Only a successful delete clears the cached flag; a
                                        // failure leaves the entry unchanged and reports the path.
                                        if (success) {
                                            cacheMap.setCached(fromUri, false);
                                            cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(fromUri, toPath);
                                        } else {
                                            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
                                        }
                                    }
                                }
                        );
                        deleteTask.execute(toPath);
                    } else {
                        cacheMap.setCached(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * This accessor and the ones below delegate to the active map. While cacheMap is null, as it
     * is after onDestroy, they fall back to an empty string, false, a default item or no action.
     */
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getCacheDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.createDefault();
    }

    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isCachedItem(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Enabling an item sets the map's cached flag for the key.
     */
    public final void setItemEnabled(String key, boolean enabled) {
        if (cacheMap != null) {
            cacheMap.setCached(key, enabled);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Sets progress and status in a single map call.
     */
    public final void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressAndStatus(key, progress, status);
        }
    }

    public final String getLocalPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getLocalPath(key);
        }
        return "";
    }

    public final String getLocalFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getLocalFileName(key);
        }
        return "";
    }

    /**
     * Holds one listener; a new call replaces the old one, and null removes it.
     */
    public final void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Receivers are unregistered first, so no result can arrive after the map is gone. Then a
     * changed map is saved while cacheMap is still set, since startSave ignores a null map.
     * Listeners are detached last because the map can stay in the static registry and would
     * otherwise call back into a destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * of them had unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Bound clients receive a ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * This helper and the broadcast helpers below send only through the local broadcast manager.
     * Each adds CATEGORY_DEFAULT, so any receiving filter must list that category, as the filters
     * in onCreate do.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.example.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A generic error with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * FILE carries either a download key or a cache file name, depending on the caller.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.example.app.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.example.app.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes a "notfound_" flag for the key into the private preferences, and apply writes it to
     * disk asynchronously. A null or empty key writes nothing.
     */
    private static void markNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_TAG, Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Applies downloader results to the active map. A result counts when it is tagged with the
     * current file or when its URI is already in the active map; any other result is ignored here.
     * The exception is a DOWNLOADED result tagged with another file, which is handed to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean forCurrentFile;
            String action = intent.getAction();
            // Null when the request carried no cache file name; such a result can still apply
            // through the contains check.
            String fileName = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");

            // true when the broadcast belongs to the currently active cache file
            if (fileName != null && fileName.equals(currentFileName)) {
                forCurrentFile = true;
            } else {
                forCurrentFile = false;
            }
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The contains check lets results of downloads started under an earlier file
                    // still update a key that the active map knows.
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // A download first seen here joins the pending set without raising
                        // foregroundCount; its later release is absorbed by the clamp at zero.
                        addPendingDownload(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.example.app.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.example.app.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.example.app.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.example.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        // The cached flag is set first, then DOWNLOADED, whose status change marks
                        // the map as changed for the save that follows.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                        // With AUTOPLAY set, the resume PendingIntent from the request is sent;
                        // one that has been cancelled is skipped.
                        if (autoPlay) {
                            PendingIntent resumePendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                            if (resumePendingIntent != null) {
                                try {
                                    resumePendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Decided before the URI is removed below, because the removal would make
                        // isPendingDownload false.
                        boolean pending = false;
                        if (forCurrentFile || isPendingDownload(fromUri)) {
                            pending = true;
                        }
                        // An emptied set goes back to null, which addPendingDownload and
                        // isPendingDownload both handle.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Releases this download's foreground hold; the last release saves a
                        // changed map before stopForeground(true) removes the notification.
                        if (pending) {
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result is forwarded only when it has a non-empty file name other than the
                    // current one, plus a URI and a path. It is forwarded even if the block above
                    // already updated the active map. The updater gets all of the downloader's
                    // extras, so AUTOPLAY and the resume intent ride along, plus the file name,
                    // KEY and PATH.
                    if (!forCurrentFile) {
                        // record the download in the cache file it belongs to
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.example.app.extra.KEY", fromUri);
                            updateIntent.putExtra("com.example.app.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.example.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        // Both byte counts default to 0 when the extra is missing.
                        long progressBytes = intent.getLongExtra("com.example.app.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.example.app.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.example.app.extra.TO_PATH");
                        String fileDescription = "";
                        // The notification shows only the last path segment, so "dir/a.mp3"
                        // becomes "a.mp3". When the path has neither kind of slash, the whole path
                        // is shown.
                        if (toPath != null) {
                            fileDescription = toPath;
                            int slashIndex = toPath.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = toPath.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                fileDescription = toPath.substring(slashIndex + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileDescription)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so this updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancelled download gets CANCELLED status and releases its foreground hold like a
            // completion, but no AudioCache broadcast is sent.
            if ("com.example.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (forCurrentFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Sets ERROR and rebroadcasts with the downloader's message when there is one, or else
            // the generic error. It then releases the foreground hold.
            if ("com.example.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cacheMap.contains(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.example.app.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (forCurrentFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Acts only on results for savingFileName and ignores results for any other name. Every
     * outcome clears the guard and starts a deferred load, so a load held back behind a save runs
     * whether the save succeeds, is cancelled or fails.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Uses the start time of the save, not the current time. Example: a save
                    // starts at 1000, a status change comes at 1200, and SAVED arrives at 1500.
                    // lastSavedTime becomes 1000, still below 1200, so the change stays pending.
                    lastSavedTime = savingStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.example.app.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.example.app.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        // pendingLoadName is cleared even if startLoad refused the name, so a
                        // deferred load is tried only once.
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            if ("com.example.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
            if ("com.example.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoad(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }


    /**
     * Handles loader results. A MERGE_AND_DELETE load folds another cache file into the active
     * one, while a plain load activates the loaded file if it is still the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                        // A merge of the current file into itself is ignored.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The loaded map absorbs the active map's entries, becomes active and
                            // is registered under currentFileName. The source file is deleted,
                            // flagged as not found and dropped from the registry. lastChangeTime
                            // is stamped so the merged result is written by the next conditional
                            // save.
                            AudioCacheMap cacheMap = findCacheMap(fileName);
                            // With no registered map for the name, the merge is dropped without a
                            // broadcast and loadingFileName stays as it is.
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteListener;
                                cacheMap.statusListener = statusChangeListener;
                                if (cacheMap != AudioCacheService.this.cacheMap) {
                                    if (AudioCacheService.this.cacheMap != null) {
                                        cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                    }
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                registerCacheMap(currentFileName, AudioCacheService.this.cacheMap);

                                // the merged cache file is no longer needed
                                File oldFile = getFileStreamPath(fileName);
                                final String oldFileName = oldFile.getAbsolutePath();
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in a FileDeleteTask whose
                                // result is not used.
                                if (oldFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public void onDeleted(boolean success) {
                                                }
                                            }
                                    );
                                    task.execute(oldFileName);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (audioCacheMaps != null) {
                                    if (fileName.length() > 0) {
                                        audioCacheMaps.remove(fileName);
                                    }
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                    } else {
                        // A plain load is applied only if it is still the current file. A load for
                        // another file is only kept in the registry, and its loading name cleared.
                        if (fileName.equals(currentFileName)) {
                            // Passing true merges the entries of the map in use into the loaded
                            // one when they are different objects, so entries added while the load
                            // ran are kept.
                            activateFile(fileName, true);
                            if (fileName.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            // Stamped so that the merged map counts as changed.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            }
            // Only a cancel of the load in flight is reported, and it clears the guard.
            if ("com.example.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            if ("com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                // For a merge source, a missing file is only flagged as not found. For a plain
                // load in flight, it is reported as an error and the guard is cleared.
                if (intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            // Errors in a merge load are not reported; a plain load in flight reports a generic
            // error and clears the guard.
            if ("com.example.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
                if (!intent.getBooleanExtra("com.example.app.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of AudioCacheUpdater, which are keyed by KEY rather than by cache file name.
     * SAVED sends the resume intent when AUTOPLAY is set and broadcasts DOWNLOADED. For a pending
     * URI, each of the three outcomes also removes the URI and releases its foreground hold;
     * CANCELLED and ERROR send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.example.app.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.example.app.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent resumePendingIntent = intent.getParcelableExtra("com.example.app.extra.AUTOPLAY_INTENT");
                        if (resumePendingIntent != null) {
                            try {
                                resumePendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only pending URIs touch foregroundCount, so an updater result for a download
                    // this instance is not tracking leaves the count alone.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            if ("com.example.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.example.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.app.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
