package com.garbenor.suara_burung_perkutut;

/**
 * The player's side of the shared playlist: the playlist manager hands it each playlist that it
 * loads or expands, and the one handed last is the one that the player plays. Only these hooks
 * are written here; the player itself is not.
 */
public class AudioService {
  /**
   * Volatile, so a reader on any thread sees the playlist handed last; the latest call wins.
   */
  static volatile Playlist playlist;

  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }
}
