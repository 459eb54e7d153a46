/*
 * Sends PlaylistManager its load, save, expand and cancel intents through TestHost. It then checks
 * what the manager broadcasts, the status readStatus reports, and the tracks left in both the
 * current playlist and AudioService.playlist. The current playlist is static and shared by all
 * tests, so each test first sets its own through startPlaylist. Broadcasts are counted from the
 * start of each test, so a second wait for an action asks for its second broadcast.
 */
package com.zalnonix.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions add "action." and broadcasts add "broadcast." after this prefix, so both follow
     * whatever prefix the manager reports.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.example.app.PlaylistManager.extra.";

    private final TestHost host = new TestHost(PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR");

    @After
    public void tearDown() {
        host.close();
    }

    private PlaylistManager run(Intent intent) {
        return host.start(PlaylistManager.class, intent);
    }

    private static Intent action(String name, String filename) {
        return new Intent(PREFIX + "action." + name).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Expanding takes the ids of four parallel string-array resources for the new tracks' files,
     * titles, descriptions and types.
     */
    private static Intent expand(String filename) {
        return action("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1608102672_34fd2ed728_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1608102672_34fd2ed728_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1608102672_34fd2ed728_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1608102672_34fd2ed728_track_types);
    }

    /**
     * Flattens each track to "file title description type" so that playlists compare as lists of
     * strings.
     */
    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (Playlist.Track track : playlist.tracks) {
            titles.add(track.file + " " + track.title + " " + track.description + " " + track.type);
        }
        return titles;
    }

    /**
     * Gives the tracks expected after expanding: the first two entries of the four arrays, joined
     * the same way titles joins them. Equality with titles therefore also checks that the playlist
     * holds exactly two tracks.
     */
    private List<String> arrays() {
        Resources res = host.app.getResources();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            titles.add(res.getStringArray(R.array.Audioplayer_1608102672_34fd2ed728_files)[i] + " "
                    + res.getStringArray(R.array.Audioplayer_1608102672_34fd2ed728_titles)[i] + " "
                    + res.getStringArray(R.array.Audioplayer_1608102672_34fd2ed728_descriptions)[i] + " "
                    + res.getStringArray(R.array.Audioplayer_1608102672_34fd2ed728_track_types)[i]);
        }
        return titles;
    }

    /**
     * Makes a playlist with the given id and no tracks added into the current one.
     */
    private static void startPlaylist(String id) {
        PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(id, "Mix").build());
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(host.app);
    }

    @Test
    public void expandsTheCurrentPlaylistAndSavesIt() {
        startPlaylist("expanded");
        // Saving after expanding gives both PLAYLIST_EXPANDED and PLAYLIST_SAVED and leaves the
        // status at SAVED.
        run(expand("expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("expanded", host.await(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        host.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(arrays(), titles(PlaylistManager.getCurrentPlaylist()));
        assertEquals(arrays(), titles(AudioService.playlist));
    }

    @Test
    public void loadsASavedPlaylistWhileItIsFresh() throws Exception {
        startPlaylist("saved");
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("saved", "Mix");
        expander.genre = "Jazz";
        String[] names = {"one.mp3"};
        // addTracks takes four parallel arrays; passing one name for all four gives the track
        // "one.mp3 one.mp3 one.mp3 one.mp3" checked below.
        new Playlist.PlaylistLoader(expander.addTracks(names, names, names, names).build()).save(host.app, "saved.json");

        run(PlaylistManager.createLoadIntent(host.app, "saved.json"));
        assertEquals("saved", host.await(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Jazz", loaded.genre);
        assertEquals(titles(loaded), titles(AudioService.playlist));
        assertEquals("one.mp3 one.mp3 one.mp3 one.mp3", titles(loaded).get(0));

        // After 5 ms the saved file is older than the 1 ms maximum age, so the load is refused as
        // STALE.
        Thread.sleep(5);
        run(action("LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // An absent file gives the second PLAYLIST_NOT_LOADED, with NOT_FOUND, which also becomes
        // the stored status.
        run(action("LOAD", "none.json"));
        assertEquals("NOT_FOUND", host.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", 2).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());
    }

    @Test
    public void savesTheCurrentPlaylist() {
        startPlaylist("current");
        run(action("SAVE", "current.json"));
        assertEquals("current.json", host.await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(true, host.app.getFileStreamPath("current.json").exists());

        // SAVE without FILENAME fails with ERROR_SAVING, which is both broadcast and stored.
        run(new Intent(PREFIX + "action.SAVE"));
        assertEquals("ERROR_SAVING", host.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        startPlaylist("cancelled");
        new Playlist.PlaylistLoader(PlaylistManager.getCurrentPlaylist()).save(host.app, "c.json");
        // One CANCEL sent first makes both the next load and the next expand fail, as
        // CANCELLED_LOADING and CANCELLED_EXPANDING.
        run(new Intent(PREFIX + "action.CANCEL"));
        run(action("LOAD", "c.json"));
        assertEquals("CANCELLED_LOADING", host.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        run(expand("c.json"));
        Intent error = host.await(PREFIX + "broadcast.ERROR", 2);
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // The expand error names the current playlist's id.
        assertEquals("cancelled", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(0, host.count(PREFIX + "broadcast.PLAYLIST_LOADED") + host.count(PREFIX + "broadcast.PLAYLIST_EXPANDED"));
    }
}
