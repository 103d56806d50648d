package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages background loading, saving, and expanding of a playlist.
 */
public class Audioplayer_1598451776_ac13d2deb8_PlaylistManager extends IntentService
{
  /** Stores the name of the Intent filter to load a playlist. */
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  /** Stores the name of the Intent filter to expand a playlist. */
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  /** Stores the name of the Intent filter to save a playlist. */
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  /** Stores the name of the Intent filter to cancel loading, expanding, or saving a playlist. */
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

  /** Stores the name of the broadcast sent when a playlist has been loaded. */
  private static final String ACTION_PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  /** Stores the name of the broadcast sent when a playlist could not be loaded. */
  private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  /** Stores the name of the broadcast sent when a playlist has been expanded. */
  private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  /** Stores the name of the broadcast sent when a playlist has been saved. */
  private static final String ACTION_PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  /** Stores the name of the broadcast sent when an error occurs. */
  private static final String ACTION_PLAYLIST_ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";

  /** Stores the name of the Intent extra containing the playlist filename. */
  private static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.PlaylistManager.extra.FILENAME";
  /** Stores the name of the Intent extra containing the playlist ID. */
  private static final String EXTRA_PLAYLIST_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.PlaylistManager.extra.PLAYLIST_ID";
  /** Stores the name of the Intent extra containing the playlist manager status. */
  private static final String EXTRA_STATUS = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.PlaylistManager.extra.STATUS";
  /** Stores the name of the Intent extra indicating whether to save the playlist after expanding it. */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Stores the name of the Intent extra whose value indicates
   * the maximum age of a loaded playlist, in milliseconds.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /** Stores the name of the Intent extra containing an Android resource array of filenames for expanding a Playlist. */
  private static final String EXTRA_FILES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.PlaylistManager.extra.FILES_RES_ID";
  /** Stores the name of the Intent extra containing an Android resource array of titles for expanding a Playlist. */
  private static final String EXTRA_TITLES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.PlaylistManager.extra.TITLES_RES_ID";
  /** Stores the name of the Intent extra containing an Android resource array of descriptions for expanding a Playlist. */
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /** Stores the name of the Intent extra containing an Android resource array of track types for expanding a Playlist. */
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /** Stores the name of the SharedPreferences object that stores the playlist manager status. */
  private static final String PLAYLIST_MANAGER_PREFERENCES = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.Audioplayer_1598451776_ac13d2deb8.PlaylistManager";

  /** Stores the name of the preference key that stores the status of the playlist manager. */
  private static final String PREF_KEY_STATUS = "STATUS";

  /** Stores a reference to the playlist I/O object. */
  private volatile Playlist.Serializer playlistIo;

  /** Stores a reference to the playlist expander. */
  private volatile Playlist.Expander expander;

  /** Indicates whether this service should stop loading, expanding, or saving a playlist. */
  private volatile boolean cancelled;

  /** Stores the current playlist. */
  private static Playlist currentPlaylist;

  /** Stores local broadcast manager. */
  private LocalBroadcastManager broadcastManager;

  /** Stores the DownloadStatus of the current or most recently executed Intent. */
  private volatile DownloadStatus status = DownloadStatus.UNKNOWN;

  /** Creates a PlaylistManager. */
  public Audioplayer_1598451776_ac13d2deb8_PlaylistManager()
  {
    super("Audioplayer_1598451776_ac13d2deb8_PlaylistManager");
  } // end default constructor

  /**
  * Returns an Intent that starts the PlaylistManager service to load a playlist.
  * The returned Intent sets no maximum playlist age.
  * @param context a Context used to create the returned Intent.
  * @param filename the filename of the playlist to load.
  * @return the Intent.
  */
  static Intent createLoadIntent(Context context, final String filename)
  {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598451776_ac13d2deb8_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of zero disables the staleness check in loadPlaylist, so a playlist loaded through
    // this Intent is never rejected as stale; an Intent without this extra gets the 24-hour
    // default in onHandleIntent instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
  } // end createLoadIntent

  /**
  * Loads a playlist.
  * @param filename the filename of the playlist to load.
  * @param maxAgeMillis the maximum age of the playlist in milliseconds.
  * @return the Playlist is successfully loaded, or null if the Playlist could not be loaded, or if the Playlist age exceeds the maximum age.
  */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
  {
    playlistIo = new Playlist.Serializer();
    if (playlistIo != null)
      try
      {
        final long loadTimeMillis = System.currentTimeMillis();
        playlistIo.read(this, filename);

        // A cancelled read returns null without setting a status, so the status stays whatever the
        // caller set before, such as LOADING; a failed read reports ERROR_LOADING.
        if (playlistIo.isCancelled())
          return null;
        else if (playlistIo.state == Playlist.Serializer.State.FAILED)
        {
          setStatus(DownloadStatus.ERROR_LOADING);
          return null;
        } // end else if
        else
        {
          final long ageMilliSecs = loadTimeMillis - playlistIo.timestampMillis;
          // A timestamp later than the load time gives a negative age, which also counts as stale;
          // e.g. with maxAgeMillis 86400000 a playlist written 90000000 ms ago is rejected.
          if ((maxAgeMillis > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMillis)))
          {
            setStatus(DownloadStatus.STALE);
            return null;
          } // end if

          final Playlist playlist = new Playlist(playlistIo, this);
          setStatus(DownloadStatus.FRESH);
          // AudioService is told about the playlist before it is returned, and before
          // onHandleIntent stores it as the current playlist and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        } // end else
      } // end try
      catch (FileNotFoundException e)
      {
        setStatus(DownloadStatus.NOT_FOUND);
      } // end catch
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(DownloadStatus.ERROR_LOADING);
      } // end catch

    return null;
  } // end loadPlaylist

  /**
  * Returns the DownloadStatus of the most recently executed Intent.
  * @param contextWrapper a ContextWrapper.
  * @return the DownloadStatus; if unknown, returns {@link DownloadStatus#UNKNOWN}.
  */
  static DownloadStatus getStatus(final ContextWrapper contextWrapper)
  {
    DownloadStatus retVal = DownloadStatus.UNKNOWN;
    final SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains(PREF_KEY_STATUS))
      retVal = DownloadStatus.valueOf(preferences.getString(PREF_KEY_STATUS, DownloadStatus.UNKNOWN.name()));

    return retVal;
  } // end getStatus

  /**
  * Returns the prefix shared by all Intent actions.
  * @return the prefix.
  */
  public static String getActionPrefix()
  {
    return "com.Free.Natural.Sounds.Ringtones.Effects.Hot.Audioplayer_1598451776_ac13d2deb8.PlaylistManager.";
  } // end getActionPrefix

  /**
  * Sets the current playlist.
  * @param playlist the playlist.
  */
  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  } // end setCurrentPlaylist

  /**
  * Saves a Playlist to a file.
  * @param playlist the playlist.
  * @param filename the filename of the audio file containing the playlist.
  */
  private void savePlaylist(final Playlist playlist, final String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(DownloadStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    } // end if

    setStatus(DownloadStatus.SAVING);
    playlistIo = new Playlist.Serializer(playlist);

    if (playlistIo == null)
      return;

    try
    {
      playlistIo.write(this, filename);
      setStatus(DownloadStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } // end try
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(DownloadStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } // end catch
  } // end savePlaylist

  /**
  * Sets the status of the most recently executed Intent.
  * @param status the DownloadStatus.
  */
  private void setStatus(final DownloadStatus status)
  {
    this.status = status;
    // The status is written both to the field, read by broadcastError, and to SharedPreferences,
    // read by the static getStatus queries from other components.
    putStatus(PREF_KEY_STATUS, status);
  } // end setStatus

  /**
  * Broadcasts an ACTION_PLAYLIST_SAVED_BROADCAST broadcast.
  * @param filename the filename of the file containing the Playlist.
  */
  private void broadcastPlaylistSaved(final String filename)
  {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  } // end broadcastPlaylistSaved

  /**
  * Puts a <var>value</var> associated with a specfied <var>key</var>
  * into this object's PLAYLIST_MANAGER_PREFERENCES preference store.
  * @param key the key.
  * @param value the value.
  */
  private void putStatus(final String key, final DownloadStatus value)
  {
    final SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
    if (preferences != null)
    {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, value.name());
        // commit writes synchronously, so getStatus called right after sees the new value.
        editor.commit();
      } // end if
    } // end if
  } // end putStatus

  /**
  * Broadcasts an ACTION_PLAYLIST_ERROR_BROADCAST broadcast.
  * @param filename the filename of the file containing the Playlist.
  * @param playlistId the ID of the Playlist.
  */
  private void broadcastError(final String filename, final String playlistId)
  {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_ERROR_BROADCAST);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  } // end broadcastError

  /**
  * Returns the current Playlist.
  * @return the Playlist; null if no Playlist.
  */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  } // end getCurrentPlaylist

  /**
  * Returns <code>true</code> if and only if expanding a playlist is in progress.
  * @param contextWrapper a ContextWrapper.
  * @return <code>true</code> if and only if expanding a playlist is in progress.
  */
  static boolean isExpanding(final ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == DownloadStatus.EXPANDING;
  } // end isExpanding

  /**
  * Returns <code>true</code> if and only if a playlist is being loaded or expanded.
  * @param contextWrapper a ContextWrapper.
  * @return <code>true</code> if and only if a playlist is being loaded or expanded.
  */
  static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
  {
    final DownloadStatus status = getStatus(contextWrapper);
    return status == DownloadStatus.LOADING || status == DownloadStatus.EXPANDING;
  } // end isLoadingOrExpanding

  /**
  * Returns <code>true</code> if and only if a playlist is being saved or expanded.
  * @param contextWrapper a ContextWrapper.
  * @return <code>true</code> if and only if a playlist is being saved or expanded.
  */
  static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
  {
    final DownloadStatus status = getStatus(contextWrapper);
    return status == DownloadStatus.SAVING || status == DownloadStatus.EXPANDING;
  } // end isSavingOrExpanding

  /** Called when the service is being created. */
  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  } // end onCreate

  /** Called when the service is being destroyed. */
  @Override
  public void onDestroy()
  {
    // A write in progress is left running when the service is destroyed; only reads and expansions
    // are cancelled.
    if (status != DownloadStatus.SAVING && playlistIo != null
        && (playlistIo.state == Playlist.Serializer.State.PENDING || playlistIo.state == Playlist.Serializer.State.RUNNING))
      playlistIo.state = Playlist.Serializer.State.CANCELLED;

    if (expander != null &&
            (expander.state == Playlist.Expander.State.PENDING ||
            expander.state == Playlist.Expander.State.RUNNING))
      expander.cancel();

    super.onDestroy();
  } // end onDestroy

  /**
  * Handles each Intent.
  * @param intent the Intent.
  */
  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (intent == null)
      return;

    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(DownloadStatus.LOADING);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // Retrieve the maximum age of the loaded playlist or use default of 24 hours.
      final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

      if (filename == null || "".equals(filename))
      {
        setStatus(DownloadStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      } // end if

      // Open the playlist.
      final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
      // Cancellation is checked after loading so a cancel that arrived during the read reports
      // CANCELLED_LOADING rather than a not-loaded result.
      if (cancelled ||
              (playlistIo != null && playlistIo.isCancelled()) ||
              (expander != null && expander.isCancelled()))
      {
        setStatus(DownloadStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      } // end if

      // Broadcast the result.
      if (playlist == null)
      {
        final Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
      } // end if
      else
      {
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is replaced only on a successful, uncancelled load.
        currentPlaylist = playlist;
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);
      } // end else
    } // end if
    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(DownloadStatus.EXPANDING);

      Playlist playlist = null;

      // Expansion works from a local copy of the static playlist, so a concurrent
      // setCurrentPlaylist call cannot change it mid-expansion.
      final Playlist loadedPlaylist = currentPlaylist;
      if (loadedPlaylist == null)
      {
        setStatus(DownloadStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      } // end if

      // Retrieve and preprocess the extra values.
      final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      // A null filename passes this test, so saving may be requested with no filename;
      // savePlaylist then reports ERROR_SAVING.
      final boolean savePlaylist = !"".equals(filename) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      if (cancelled)
      {
        setStatus(DownloadStatus.CANCELLED_EXPANDING);
        broadcastError(null, loadedPlaylist.id);
      } // end if
      else if (loadedPlaylist != null)
      {
        final Resources resources = getResources();
        if (resources != null && (expander = new Playlist.Expander(loadedPlaylist.id, loadedPlaylist.name)) != null)
        {
          // Expand the audio files.
          final String[] files = resources.getStringArray(filesResId);
          final String[] titles = resources.getStringArray(titlesResId);
          final String[] descriptions = resources.getStringArray(descriptionsResId);
          final String[] trackTypes = resources.getStringArray(trackTypesResId);

          expander.description = loadedPlaylist.description;
          expander.publisher = loadedPlaylist.publisher;
          expander.author = loadedPlaylist.author;
          expander.version = loadedPlaylist.version;

          playlist = expander.expand(files, titles, descriptions, trackTypes).build();
        } // end if
      } // end else if

      if ((expander != null) && expander.isCancelled())
      {
        setStatus(DownloadStatus.CANCELLED_EXPANDING);
        broadcastError(null, loadedPlaylist.id);
      } // end if
      else if (playlist != null)
      {
        setStatus(DownloadStatus.EXPANDED);
        // AudioService receives the expanded playlist, which then also replaces currentPlaylist.
        AudioService.onPlaylistExpanded(playlist);

        if (playlist != null)
        {
          final Intent expandedIntent = new Intent();
          expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = playlist;
          expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(expandedIntent);
        } // end if

        // Save the playlist.
        if (savePlaylist)
          savePlaylist(playlist, filename);
      } // end else if
      else
      {
        setStatus(DownloadStatus.ERROR_EXPANDING);
        broadcastError(null, loadedPlaylist.id);
      } // end else
    } // end else if
    else if (ACTION_SAVE.equals(action))
    {
      // ACTION_SAVE saves whatever playlist is current when the Intent is handled, not when it was
      // sent.
      setStatus(DownloadStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
    } // end else if
    else if (ACTION_CANCEL.equals(action))
    {

    } // end else if
  } // end onHandleIntent

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      // Cancel is handled here rather than in onHandleIntent because IntentService queues Intents
      // one at a time; this runs on the main thread while a load or expansion may still be running
      // on the worker thread.
      if (ACTION_CANCEL.equals(action))
      {
        // The flag is never reset, so every later Intent handled by this service instance is
        // treated as cancelled.
        cancelled = true;
        if (playlistIo != null)
          playlistIo.state = Playlist.Serializer.State.CANCELLED;
        if (expander != null)
          expander.cancel();

        // stopSelf ends the service, and onDestroy then cancels any remaining read or expansion.
        stopSelf();
      } // end if
    } // end if

    return super.onStartCommand(intent, flags, startId);
  } // end onStartCommand

} // end PlaylistManager
