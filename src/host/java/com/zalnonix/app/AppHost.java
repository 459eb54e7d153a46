/*
 * Drives the app's services inside a Robolectric host and prints what they report. main puts the
 * URL in a system property and runs the one test method through JUnit, since the host exists only
 * inside that runner. run goes through three stages in order. First a download is polled until it
 * ends or a minute passes. Then a playlist is expanded and saved, and loaded back from the saved
 * file. Last, two store links are run. Broadcasts are printed and cleared after each stage, so
 * each stage's output holds only its own.
 */
package com.zalnonix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeSet;

/**
 * Runs the app with Robolectric as its Android host, on the URL given on the command line: the
 * audio cache downloads it, the audio player's playlist is expanded from the app's arrays, saved
 * and loaded, and both store links are run. It prints the broadcasts that come back, the tracks
 * and the intents that Android is asked to start. It is not a test: the test command doesn't run
 * it, the README's run command does.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static final String CACHE = "com.example.app.AudioCache.broadcast.";
    private static final String PLAYLIST = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.example.app.PlaylistManager.extra.";

    /**
     * args[0] is required. The exit code is 0 only when run passes, and each failure's trace goes
     * to standard error.
     */
    public static void main(String[] args) {
        System.setProperty("apphost.url", args[0]);
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Prints the action, then the data URI if there is one, then the extras sorted by key. Each
     * extra is shown under the part of its key after the last dot, so
     * com.example.app.PlaylistManager.extra.FILENAME prints as FILENAME=playlist.json.
     */
    private static void print(Intent intent) {
        StringBuilder line = new StringBuilder(intent.getAction());
        if (intent.getData() != null) {
            line.append(' ').append(intent.getDataString());
        }
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new TreeSet<String>() : new TreeSet<>(extras.keySet())) {
            line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
        }
        System.out.println(line);
    }

    private static void printAll(TestHost host) {
        for (Intent intent : host.broadcasts) {
            print(intent);
        }
        // Clearing lets the next stage's printAll show only the broadcasts that arrived since.
        host.broadcasts.clear();
    }

    @Test
    public void run() throws Exception {
        TestHost host = new TestHost(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR",
                CACHE + "STATUS_CHANGE", PLAYLIST + "broadcast.PLAYLIST_EXPANDED", PLAYLIST + "broadcast.PLAYLIST_SAVED",
                PLAYLIST + "broadcast.PLAYLIST_LOADED", PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED", PLAYLIST + "broadcast.ERROR");

        System.out.println("== audio cache");
        host.start(AudioCacheService.class, new Intent("com.example.app.AudioCache.action.DOWNLOAD")
                .putExtra("com.example.app.extra.FROM_URI", System.getProperty("apphost.url")));
        // host.step advances the service's work every 10 ms until any one of the three ending
        // broadcasts has been counted. After 60 seconds the loop ends and whatever arrived is
        // printed.
        long deadline = System.currentTimeMillis() + 60000;
        while (host.count(CACHE + "DOWNLOADED") + host.count(CACHE + "ALREADY_IN_CACHE") + host.count(CACHE + "ERROR") == 0
                && System.currentTimeMillis() < deadline) {
            host.step();
            Thread.sleep(10);
        }
        printAll(host);

        System.out.println("== playlist");
        // Sets an empty current playlist before the expand request is started.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander("Audioplayer_1608102672_34fd2ed728", "Audio player").build());
        host.start(PlaylistManager.class, new Intent(PLAYLIST + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1608102672_34fd2ed728_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1608102672_34fd2ed728_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1608102672_34fd2ed728_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1608102672_34fd2ed728_track_types)
                .putExtra(EXTRA + "FILENAME", "playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // Waiting for SAVED before starting the load means playlist.json has been written by the
        // time the loader reads it.
        host.await(PLAYLIST + "broadcast.PLAYLIST_SAVED");
        host.start(PlaylistManager.class,
                PlaylistManager.createLoadIntent(host.app, "playlist.json"));
        host.await(PLAYLIST + "broadcast.PLAYLIST_LOADED");
        printAll(host);
        // Reads the playlist that the load left as current, one line per track.
        for (Playlist.Track track : PlaylistManager.getCurrentPlaylist().tracks) {
            System.out.println("track " + track.file + " | " + track.title + " | " + track.description + " | " + track.type);
        }

        System.out.println("== store links");
        // Each link starts its intent from a real activity, and getNextStartedActivity returns the
        // intents in the order they were started.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new FirstGooglePlayLink().runIntent(activity);
        print(shadowOf(activity).getNextStartedActivity());
        new SecondGooglePlayLink().runIntent(activity);
        print(shadowOf(activity).getNextStartedActivity());
        host.close();
    }
}
