/*
 * Holds a playlist's fields and tracks and moves them between JSON and objects.
 * PlaylistLoader.load reads a file holding a timestamp and a playlist object, and the
 * Playlist(loader, context) constructor turns that object into fields. For save, toJson writes the
 * same keys back. PlaylistExpander gathers tracks over one or more addTracks calls and copies them
 * into a new Playlist in build. Both helpers keep a volatile state that advance moves forward, and
 * once that state is CANCELLED no later advance changes it.
 */
package com.zalnonix.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio player's playlist: what it is and its tracks. A PlaylistLoader reads and writes it in
 * one of the app's private files, a PlaylistExpander builds it from lists of tracks.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String title;
    public final String description;
    public final String genre;
    public final String artwork;
    public final String metadata;
    public final List<Track> tracks;

    private Playlist(String id, String title, String description, String genre, String artwork, String metadata,
                     List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.genre = genre;
        this.artwork = artwork;
        this.metadata = metadata;
        this.tracks = tracks;
    }

    /**
     * Builds the playlist that a loader has read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // The loader must have loaded a playlist: its data is null before load and when the file
        // had no playlist object. Missing keys read as empty strings.
        this(loader.data.optString("id"), loader.data.optString("title"), loader.data.optString("description"),
                loader.data.optString("genre"), loader.data.optString("artwork"), loader.data.optString("metadata"),
                new ArrayList<Track>());
        JSONArray array = loader.data.optJSONArray("tracks");
        // A file without a tracks array gives a playlist with no tracks.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"),
                    track.optString("type")));
        }
    }

    /**
     * Uses the same keys the loader constructor reads, so a saved playlist loads back with the
     * same fields.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            array.put(new JSONObject()
                    .put("file", track.file)
                    .put("title", track.title)
                    .put("description", track.description)
                    .put("type", track.type));
        }
        return new JSONObject()
                .put("id", id)
                .put("title", title)
                .put("description", description)
                .put("genre", genre)
                .put("artwork", artwork)
                .put("metadata", metadata)
                .put("tracks", array);
    }

    /**
     * Loads a playlist from a file, or saves one to it, with the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            NOT_STARTED, IN_PROGRESS, CANCELLED, NOT_LOADED, LOADED
        }

        public volatile LoadState state = LoadState.NOT_STARTED;
        public long timestampMillis;
        private final Playlist playlist;
        /**
         * The file's playlist object, set by load.
         */
        private JSONObject data;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * CANCELLED is final: once state holds it, advance leaves it there.
         */
        private void advance(LoadState next) {
            if (state != LoadState.CANCELLED) {
                state = next;
            }
        }

        /**
         * @throws java.io.FileNotFoundException when the app has no file of that name
         */
        public void load(Context context, String filename) throws IOException {
            advance(LoadState.IN_PROGRESS);
            // When the file is missing, or parsing fails below, the exception leaves state at
            // IN_PROGRESS.
            String text = JsonFiles.read(context.getFileStreamPath(filename));
            try {
                JSONObject file = new JSONObject(text);
                data = file.optJSONObject("playlist");
                // A file with no playlist object ends NOT_LOADED and keeps the old timestamp.
                if (data == null) {
                    advance(LoadState.NOT_LOADED);
                } else {
                    timestampMillis = file.getLong("timestamp");
                    advance(LoadState.LOADED);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Needs the playlist given to the constructor. It writes the current time as the timestamp
         * but changes neither state nor timestampMillis.
         */
        public void save(Context context, String filename) throws IOException {
            try {
                JSONObject file = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("playlist", playlist.toJson());
                JsonFiles.write(context.getFileStreamPath(filename), file.toString());
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from lists of tracks, until it is cancelled.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            NOT_STARTED, IN_PROGRESS, CANCELLED, EXPANDED
        }

        /**
         * Volatile so that a cancel from another thread is seen by the addTracks loop.
         */
        public volatile ExpandState state = ExpandState.NOT_STARTED;
        /**
         * Public and read at build time, so set them before build.
         */
        public String description = "";
        public String genre = "";
        public String artwork = "";
        public String metadata = "";
        private final String id;
        private final String title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        private void advance(ExpandState next) {
            if (state != ExpandState.CANCELLED) {
                state = next;
            }
        }

        /**
         * The four arrays run in parallel by index, and each must be at least as long as files.
         * With three files and two titles, two tracks are added and the third index throws.
         * Cancelling is checked before each track, and repeated calls append.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            advance(ExpandState.IN_PROGRESS);
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Copies the tracks, so later addTracks calls don't change a built playlist. After a
         * cancel it still builds with the tracks added so far, and state stays CANCELLED.
         */
        public Playlist build() {
            advance(ExpandState.EXPANDED);
            return new Playlist(id, title, description, genre, artwork, metadata, new ArrayList<>(tracks));
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
