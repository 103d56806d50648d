package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

/**
 * The player side of the app: holds the playlist that playback uses.
 */
public class AudioService
{
  /** Stores the playlist that playback uses. */
  static volatile Playlist playlist;

  /**
  * Called when a playlist has been loaded.
  * @param playlist the playlist that playback is to use.
  */
  static void onPlaylistLoaded(final Playlist playlist)
  {
    // The field is volatile, so a playlist set on one thread is seen by the others. Both handlers
    // set the same field, and the latest call wins.
    AudioService.playlist = playlist;
  } // end onPlaylistLoaded

  /**
  * Called when a playlist has been expanded.
  * @param playlist the expanded playlist that playback is to use.
  */
  static void onPlaylistExpanded(final Playlist playlist)
  {
    AudioService.playlist = playlist;
  } // end onPlaylistExpanded
} // end class AudioService
