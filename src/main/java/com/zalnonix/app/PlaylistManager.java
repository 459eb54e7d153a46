/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports outcomes through local broadcasts. Each step records a PlaylistStatus both in a volatile
 * field and in private shared preferences. Other components can therefore query progress through
 * the static read helpers without binding to the service. Loaded or expanded playlists become the
 * static current playlist, which a later EXPAND or SAVE request works from. Cancellation arrives
 * through onStartCommand on the main thread, ahead of the queue, and the worker checks for it
 * after loading and after expanding.
 */
package com.zalnonix.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.zalnonix.app.Playlist.PlaylistExpander;
import com.zalnonix.app.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * These fields are written on the worker thread and read on the main thread in onStartCommand
     * and onDestroy.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request; nothing in this class clears it, so it holds for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives service instances and is shared with callers through the
     * package-private accessors.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // savePlaylist reuses playlistLoader for writing, so while the status is SAVING the loader
        // is left alone; otherwise an unfinished load or expansion is cancelled.
        PlaylistStatus currentStatus = status;
        if ((currentStatus != PlaylistStatus.SAVING) && (playlistLoader != null) &&
                ((playlistLoader.state == PlaylistLoader.LoadState.NOT_STARTED) || (playlistLoader.state == PlaylistLoader.LoadState.IN_PROGRESS))) {
            playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
        }

        if ((playlistExpander != null) &&
                ((playlistExpander.state == PlaylistExpander.ExpandState.NOT_STARTED) || (playlistExpander.state == PlaylistExpander.ExpandState.IN_PROGRESS))) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches running work
        // without waiting behind it; the intent still goes to super, and onHandleIntent then
        // ignores it.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a playlist older than one day counts as stale;
                // createLoadIntent passes 0 to accept any age.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation outranks a successful load: even a loaded playlist is dropped
                    // and reported as CANCELLED_LOADING.
                    if (cancelled ||
                            ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
                            ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            setCurrentPlaylist(playlist);
                            broadcastLoaded(filename, playlist);
                        } else {
                            // The NOT_LOADED broadcast carries the status loadPlaylist left
                            // behind, such as NOT_FOUND or STALE, or LOADING when the loader
                            // loaded nothing.
                            broadcastNotLoaded(filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = currentPlaylist.id;
                    // The four ids name parallel string-array resources read further down; a
                    // missing extra defaults to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still lets the extra decide; savePlaylist then rejects the
                    // null name and reports ERROR_SAVING.
                    boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander takes the current playlist's id, title,
                                // description, genre, artwork and metadata, then appends the
                                // tracks from the four arrays.
                                playlistExpander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);

                                if (playlistExpander != null) {
                                    String[] filenames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    playlistExpander.description = currentPlaylist.description;
                                    playlistExpander.genre = currentPlaylist.genre;
                                    playlistExpander.artwork = currentPlaylist.artwork;
                                    playlistExpander.metadata = currentPlaylist.metadata;
                                    playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checked again after building because a cancel from onStartCommand can arrive
                    // on the main thread while addTracks runs.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The player is handed the expanded playlist, which becomes current
                            // on the next step.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                setCurrentPlaylist(playlist);
                                broadcastExpanded(playlist);
                            }
                            if (saveAfter) {
                                savePlaylist(playlist, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // EXPAND works only on a playlist that was loaded or expanded earlier.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current, which may be null; savePlaylist then reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * @param filename   the filename of the playlist to load
     * @param maxAgeMsec maximum age in milliseconds; 0 or less accepts any age
     * @return the loaded playlist, possibly <code>null</code>
     */
    private Playlist loadPlaylist(String filename, long maxAgeMsec) {
        Playlist playlist = null;

        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the time spent reading does not add to the age.
                final long nowMsec = System.currentTimeMillis();

                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND and any other read failure reports ERROR_LOADING.
                playlistLoader.load(this, filename);
                // In both of these cases the status stays LOADING and null is returned.
                if (playlistLoader.isCancelled()) {
                    // Cancelled: preserve existing status.
                } else if (playlistLoader.state == PlaylistLoader.LoadState.NOT_LOADED) {
                    // Did not load a playlist: preserve existing status.
                } else {
                    long ageMsec = nowMsec - playlistLoader.timestampMillis;
                    // A timestamp in the future also counts as stale. With the one-day default of
                    // 86,400,000 ms, a playlist saved 90,000,000 ms ago is marked STALE and null
                    // is returned.
                    if ((maxAgeMsec > 0L) && ((ageMsec < 0L) || (ageMsec > maxAgeMsec))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * @param playlist the playlist to save
     * @param filename the filename to write it to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the playlistLoader field for writing; onDestroy sees the SAVING status and
            // leaves this loader uncancelled.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    success = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Any failure, including a null playlist or a null or empty filename, ends as ERROR_SAVING
        // with an error broadcast that carries the filename when one was given.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * @param newStatus the new status of this context
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so once this returns, readStatus called from another
        // component sees the new status.
        persistStatus(STATUS_KEY, newStatus);
    }

    /**
     * @param key       the key for the preference
     * @param newStatus the new status
     */
    private void persistStatus(String key, PlaylistStatus newStatus) {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum constant name; readStatus turns it back into a PlaylistStatus
                // with valueOf.
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * @param contextWrapper context wrapper for the context to read the status from
     * @return the status, or <code>PlaylistStatus.UNKNOWN</code> if the status has not yet been written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * These helpers read the persisted status, not the live field, so they work from any context
     * without the service running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 switches off the age check in loadPlaylist, so an old file still loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Includes the current status so receivers can tell why nothing was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status names the failure, such as ERROR_LOADING or CANCELLED_EXPANDING; the filename and
     * playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private static final String STATUS_KEY = "STATUS";

    /**
     * Name of the private preferences file that holds the persisted status under STATUS_KEY.
     */
    private static final String PREFERENCES_NAME = "com.example.app.Audioplayer_1608102672_34fd2ed728.PlaylistManager";

    // action - Service
    private static final String ACTION_PREFIX = "com.example.app.Audioplayer_1608102672_34fd2ed728.PlaylistManager.";
    /**
     * These actions are built from getActionPrefix(); ACTION_PREFIX is a compile-time constant, so
     * it is already set when these fields initialize.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // action - Broadcast
    private static final String ACTION_PLAYLIST_SAVED_BROADCAST() {
        // Broadcast action names are rebuilt on each call from the same prefix as the service
        // actions.
        return getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    }

    private static final String ACTION_PLAYLIST_LOADED_BROADCAST() {
        return getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    }

    private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST() {
        return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    }

    private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST() {
        return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    }

    private static final String ACTION_ERROR_BROADCAST() {
        return getActionPrefix() + "broadcast.ERROR";
    }

    // extra
    private static final String EXTRA_PREFIX = "com.example.app.PlaylistManager.";
    /**
     * Extras use their own prefix, separate from the action prefix.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Public so broadcast receivers can read the playlist id from the LOADED, EXPANDED and ERROR
     * broadcasts.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
