package com.zalnonix.app;

/**
 * A stand-in for the audio player's service: its playback is not part of this source. It keeps
 * only the hooks through which the playlist manager hands it the playlist that it is to play.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
