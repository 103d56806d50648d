package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its description and its tracks.
 */
public class Playlist
{
  /** One track of a playlist. */
  static final class Track
  {
    final String file;
    final String title;
    final String description;
    final String trackType;

    Track(final String file, final String title, final String description, final String trackType)
    {
      this.file = file;
      this.title = title;
      this.description = description;
      this.trackType = trackType;
    } // end constructor
  } // end class Track

  /** The state shared by a Serializer and an Expander. */
  abstract static class Task
  {
    enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

    /** Set to CANCELLED from another thread to stop the task. */
    volatile State state = State.PENDING;

    final void cancel()
    {
      // This only sets the flag. The loops in read and expand check it before each track, so the
      // task stops at the next track.
      state = State.CANCELLED;
    } // end cancel

    final boolean isCancelled()
    {
      return state == State.CANCELLED;
    } // end isCancelled
  } // end class Task

  String id;
  String name;
  String description;
  String publisher;
  String author;
  String version;
  final List<Track> tracks = new ArrayList<Track>();

  private Playlist(final String id, final String name)
  {
    this.id = id;
    this.name = name;
  } // end constructor

  /**
  * Creates the playlist that a Serializer has read.
  * @param serializer the Serializer.
  * @param context a Context.
  */
  Playlist(final Serializer serializer, final Context context)
  {
    this(serializer.playlist.id, serializer.playlist.name);
    description = serializer.playlist.description;
    publisher = serializer.playlist.publisher;
    author = serializer.playlist.author;
    version = serializer.playlist.version;
    // The list is new, but the Track objects are shared; their fields are final.
    tracks.addAll(serializer.playlist.tracks);
  } // end constructor

  /**
  * Reads and writes a playlist in an app-private file: the time of writing, the playlist's
  * strings, the number of tracks, and the four strings of each track.
  */
  static final class Serializer extends Task
  {
    /** The time at which the playlist was written. */
    long timestampMillis;

    private Playlist playlist;

    /** Creates a Serializer that reads a playlist. */
    Serializer()
    {
    } // end constructor

    /** Creates a Serializer that writes a playlist. */
    Serializer(final Playlist playlist)
    {
      this.playlist = playlist;
    } // end constructor

    /**
    * Reads a playlist; stops early when the state is set to CANCELLED.
    * @throws java.io.FileNotFoundException if there is no such file.
    */
    void read(final Context context, final String filename) throws IOException
    {
      state = State.RUNNING;
      try
      {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try
        {
          timestampMillis = in.readLong();
          // Java evaluates arguments left to right, so id is read before name, matching the order
          // in which write stores them.
          playlist = new Playlist(readString(in), readString(in));
          playlist.description = readString(in);
          playlist.publisher = readString(in);
          playlist.author = readString(in);
          playlist.version = readString(in);
          // The count is read once, and a zero or negative count reads no tracks.
          for (int i = in.readInt(); i > 0; --i)
          {
            if (isCancelled())
              return;
            playlist.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
          } // end for
        } // end try
        finally
        {
          in.close();
        } // end finally
      } // end try
      catch (IOException e)
      {
        // A missing file and a truncated one, which raises EOFException, both end as FAILED.
        state = State.FAILED;
        throw e;
      } // end catch
      // A cancel that arrives after the last track still leaves the state CANCELLED.
      if (!isCancelled())
        state = State.DONE;
    } // end read

    /** Writes the playlist with the current time. */
    void write(final Context context, final String filename) throws IOException
    {
      state = State.RUNNING;
      final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
      try
      {
        // The timestamp changes even if the write fails later.
        timestampMillis = System.currentTimeMillis();
        out.writeLong(timestampMillis);
        // This order, followed by the track count and then each track's four strings, must match
        // read.
        for (String value : new String[] { playlist.id, playlist.name, playlist.description, playlist.publisher, playlist.author, playlist.version })
          writeString(out, value);
        out.writeInt(playlist.tracks.size());
        for (Track track : playlist.tracks)
          for (String value : new String[] { track.file, track.title, track.description, track.trackType })
            writeString(out, value);
        state = State.DONE;
      } // end try
      catch (IOException e)
      {
        state = State.FAILED;
        throw e;
      } // end catch
      finally
      {
        out.close();
      } // end finally
    } // end write

    /** Reads a string written by writeString; a null string reads back as null. */
    private static String readString(final DataInputStream in) throws IOException
    {
      return in.readBoolean() ? in.readUTF() : null;
    } // end readString

    private static void writeString(final DataOutputStream out, final String value) throws IOException
    {
      // The flag lets null come back as null, distinct from "".
      out.writeBoolean(value != null);
      // writeUTF throws for a string longer than 65535 bytes in its encoding.
      if (value != null)
        out.writeUTF(value);
    } // end writeString
  } // end class Serializer

  /**
  * Builds a playlist from arrays of track files, titles, descriptions and types.
  */
  static final class Expander extends Task
  {
    String description;
    String publisher;
    String author;
    String version;

    private final Playlist playlist;

    Expander(final String id, final String name)
    {
      playlist = new Playlist(id, name);
    } // end constructor

    /**
    * Adds one track for each file, taking its title, description and type at the same index;
    * stops early when cancelled.
    * @return this Expander.
    */
    Expander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes)
    {
      state = State.RUNNING;
      // The files array sets the track count; shorter title, description or type arrays give
      // nulls, and extra entries are ignored.
      for (int i = 0; i < files.length; ++i)
      {
        // The tracks added so far stay, and the state stays CANCELLED.
        if (isCancelled())
          return this;
        playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
      } // end for
      state = State.DONE;
      return this;
    } // end expand

    private static String at(final String[] values, final int index)
    {
      return index < values.length ? values[index] : null;
    } // end at

    /** @return the playlist with the tracks expanded so far. */
    Playlist build()
    {
      // The fields are copied at call time. Every call returns the same Playlist, so a later
      // expand adds tracks to a playlist that was already returned.
      playlist.description = description;
      playlist.publisher = publisher;
      playlist.author = author;
      playlist.version = version;
      return playlist;
    } // end build
  } // end class Expander
} // end class Playlist
