package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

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
 * Background service that manages audio downloads and cache lifecycle.
 *
 * <p>It coordinates file downloads, tracks local audio files, persists the cache map
 * to disk, and broadcasts status updates to the UI via local broadcasts.</p>
 *
 * <p>The service operates in several modes:</p>
 * <ul>
 *   <li><b>Foreground</b> — when downloads are active, shows a download notification
 *       and runs in the foreground</li>
 *   <li><b>Background</b> — when idle, operates as a standard started service</li>
 * </ul>
 *
 * <p>The service implements {@link CacheStatusListener}. Status changes coming from the
 * {@link AudioCacheMap} are relayed to an optional external {@link StatusCallback}
 * and via local broadcast intents.</p>
 *
 * @see AudioCacheMap
 * @see FileDownloader
 * @see AudioCacheSaver
 * @see AudioCacheLoader
 */
public class AudioCacheService extends Service implements CacheStatusListener {

    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    private LocalBroadcastManager localBroadcaster;

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /** Set of URLs currently being downloaded, tracked to match completion events. */
    private Set<String> pendingUrls;

    /** Number of foreground requests still open. Service exits foreground when 0. */
    private int activeDownloads;

    /** Epoch millis when the cache was last modified in memory. Used to decide if save is needed. */
    private long lastChangeTime;

    /** Epoch millis when the cache was last persisted to disk. Compared against lastChangeTime. */
    private long lastSaveTime;

    /** Filename currently being saved to disk. Used to prevent duplicate save requests. */
    private String savingFilename;

    /** Epoch millis when the save in flight was started. Becomes lastSaveTime when it completes. */
    private long savingTime;

    /** Filename that will be loaded after the current save operation completes. */
    private String queuedFilename = "";

    /** Filename currently being loaded from disk. Used to prevent duplicate load requests. */
    private String loadingFilename;

    /**
     * Optional external status callback.
     * Receives the same status updates as local broadcasts.
     */
    private StatusCallback externalStatusCallback;

    /**
     * Registry of all active cache maps keyed by filename.
     *
     * <p>This static map allows different components to share
     * the same {@link AudioCacheMap} instance for a given filename.</p>
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /** SharedPreferences file name for persisting file-not-found markers. */
    private static final String PREFS_NAME = "AudioCacheService";

    /** Preference key prefix for "file not found" markers. */
    private static final String PREF_NOT_FOUND_PREFIX = "notfound_";

    /** Capacity passed to newly created cache maps. */
    static int getCacheSize() { return 1024; }

    /**
     * Stores a "not found" marker for a filename in SharedPreferences.
     *
     * @param context  Context to access SharedPreferences
     * @param filename The filename to mark
     */
    private static void markFileNotFound(Context context, String filename) {
        // Empty names are ignored. The key is the prefix plus the filename; for example, "a.dat"
        // is stored as "notfound_a.dat".
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean(PREF_NOT_FOUND_PREFIX.concat(String.valueOf(filename)), true);
        editor.apply();
    }

    /**
     * Registers or deregisters a cache map in the static registry.
     *
     * @param filename The filename key
     * @param cache    The cache map to register, or null to deregister
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) return;
        // The registry is static and created on first use, so every service instance and caller
        // shares one map per filename.
        if (cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();
        // A null map removes the entry, so registering null is the way to forget a filename.
        if (cache == null) {
            cacheRegistry.remove(filename);
            return;
        }
        cacheRegistry.put(filename, cache);
    }

    /**
     * Retrieves a registered cache map by filename.
     *
     * @param filename The filename key
     * @return The cache map, or null if not found
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0) return null;
        if (cacheRegistry != null)
            return cacheRegistry.get(filename);
        return null;
    }

    /** The currently selected filename whose cache is active in this service. */
    String currentFilename = "";

    /**
     * Deletion callback registered on the {@link #cache} map.
     *
     * <p>Sends a deleted broadcast when a file is successfully deleted, or an error broadcast when deletion fails.</p>
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String filePath, boolean success) {
            // Deletion failures become error broadcasts whose message carries the file path.
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, filePath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * The active cache map for the currently selected filename.
     *
     * <p>All download/delete operations operate on this map. It is
     * switched by {@link #selectCache(String, boolean)} and {@link #mergeCache(String)}.</p>
     */
    AudioCacheMap cache = new AudioCacheMap(getCacheSize(), deleteCallback);

    /**
     * Internal status callback registered on the active cache map.
     *
     * <p>When a status change is received:
     * <ol>
     *   <li>Updates the last change time (used to decide if a save is needed)</li>
     *   <li>Broadcasts a STATUS_CHANGE intent so the UI updates</li>
     *   <li>Forwards to {@link #externalStatusCallback} if set</li>
     * </ol>
     */
    private StatusCallback internalStatusCallback = new StatusCallback() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // The change time is updated first, so a save triggered by the listeners below already
            // sees the change.
            AudioCacheService.this.updateLastChangeTime();
            Intent intent = new Intent();
            intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.STATUS", status.name());
            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FILE", key);
            AudioCacheService.this.localBroadcaster.sendBroadcast(intent);
            if (AudioCacheService.this.externalStatusCallback != null) {
                AudioCacheService.this.externalStatusCallback.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Shows a foreground notification for a download start.
     *
     * <p>Promotes the started service to a foreground service.</p>
     *
     * @param notification The newly constructed notification for the download starting
     */
    private void showForegroundNotification(Notification notification) {
        // Each call opens one foreground request. It is closed by onDownloadFinished, and the
        // service leaves the foreground only when the count returns to zero.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Records the current time as the last cache modification time.
     */
    private void updateLastChangeTime() {
        this.lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Starts {@link AudioCacheUpdater} to record a downloaded file path in another cache file.
     *
     * @param filename     The cache filename the download belongs to
     * @param key          The download URI used to identify the record
     * @param path         The local file path where the file was saved
     * @param sourceIntent Intent whose extras are copied to the request (optional)
     */
    private void requestSetDownloaded(String filename, String key, String path,
                                      Intent sourceIntent) {
        if (filename != null && !filename.isEmpty()) {
            if (key != null && !key.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent intent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (sourceIntent != null) {
                        // The source extras are copied first, so the filename, key and path put
                        // below overwrite any extras with the same keys.
                        intent.putExtras(sourceIntent.getExtras());
                    }
                    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.AUDIO_CACHE_FILENAME", filename);
                    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.KEY", key);
                    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.PATH", path);
                    // This is started as a foreground service, so the updater is expected to call
                    // startForeground itself.
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Broadcasts a deletion action for a file after it has been removed from storage.
     *
     * @param key  The URL or key that was associated with the deleted file
     * @param path The local file path of the deleted file
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FROM_URI", key);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.TO_PATH", path);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error action for a given cache operation.
     *
     * @param key            The source file URI which triggered the action
     * @param errorMessage   Detailed error description
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FILE", key);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * BroadcastReceiver that handles download status and progress updates for triggered downloads.
     *
     * <p>Intercepts download lifecycle events, updating the notification progress
     * and the current in-memory cache map.</p>
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename));

            String uri;
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Hot.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                // Events for a different cache file are ignored unless the URI is also tracked in
                // the active map. This keeps foreign downloads from adding entries or pending URLs
                // here.
                if (!isCurrentFile && !AudioCacheService.this.cache.isTracked(uri)) return;
                String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.TO_PATH");
                AudioCacheService.this.cache.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                AudioCacheService.this.addPendingUrl(uri);
                Intent status = new Intent();
                status.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCache.broadcast.DOWNLOADING");
                status.addCategory("android.intent.category.DEFAULT");
                status.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FROM_URI", uri);
                status.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.TO_PATH", toPath);
                AudioCacheService.this.localBroadcaster.sendBroadcast(status);
            }
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Hot.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) return;
                // The same rule as the other actions applies: only the current file, or a URI
                // already tracked in the active map, updates the active map.
                if (isCurrentFile || AudioCacheService.this.cache.isTracked(uri)) {
                    String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.TO_PATH");
                    // The flag is set before the status changes, so status listeners that react to
                    // DOWNLOADED already see the item marked.
                    AudioCacheService.this.cache.setItemFlag(uri, true);
                    AudioCacheService.this.cache.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                    // Autoplay fires only when the request asked for it and carried a
                    // PendingIntent. If the target was cancelled, the exception is swallowed and
                    // the download still completes normally.
                    if (intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // Whether the URL was pending must be read before removePendingUrl runs,
                    // because removal erases the membership test. A URL of the current file always
                    // counts as pending here, so its finish always closes one foreground request.
                    boolean wasPending = isCurrentFile || AudioCacheService.this.isPending(uri);
                    AudioCacheService.this.removePendingUrl(uri);
                    AudioCacheService.this.broadcastDownloaded(uri, toPath);
                    // onDownloadFinished only runs for downloads this service counted. Each call
                    // decrements activeDownloads, so it must pair with one earlier
                    // showForegroundNotification.
                    if (wasPending) {
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
                // A download that belongs to another cache file is not recorded in the active map.
                // AudioCacheUpdater is started to write the path into that file, and its SAVED
                // reply reaches AudioCacheUpdaterReceiver.
                if (!isCurrentFile) {
                    String toPathFinal = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.TO_PATH");
                    AudioCacheService.this.requestSetDownloaded(cacheFilename, uri, toPathFinal, intent);
                }
                return;
            }
            if (!"com.Free.Natural.Sounds.Ringtones.Effects.Hot.FileDownloader.broadcast.PROGRESS".equals(action)) {
                if ("com.Free.Natural.Sounds.Ringtones.Effects.Hot.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FROM_URI");
                    if (uri == null || uri.length() <= 0) return;
                    if (!isCurrentFile && !AudioCacheService.this.cache.isTracked(uri)) return;
                    AudioCacheService.this.cache.setItemStatus(uri, CacheItem.CacheStatus.CANCELLED);
                    // Cancellation and error close a foreground request only when the URL was
                    // pending. Events for downloads this service never counted leave
                    // activeDownloads untouched.
                    boolean wasPending = isCurrentFile || AudioCacheService.this.isPending(uri);
                    if (wasPending) {
                        AudioCacheService.this.removePendingUrl(uri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                    return;
                }
                if ("com.Free.Natural.Sounds.Ringtones.Effects.Hot.FileDownloader.broadcast.ERROR".equals(action)) {
                    uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FROM_URI");
                    if (uri == null || uri.length() <= 0) return;
                    if (!isCurrentFile && !AudioCacheService.this.cache.isTracked(uri)) return;
                    AudioCacheService.this.cache.setItemStatus(uri, CacheItem.CacheStatus.ERROR);

                    String msg = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        AudioCacheService.this.broadcastErrorMessage(uri, msg);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    boolean wasPending = isCurrentFile || AudioCacheService.this.isPending(uri);
                    if (wasPending) {
                        AudioCacheService.this.removePendingUrl(uri);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
                return;
            }
            // PROGRESS
            uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FROM_URI");
            if (uri == null || uri.length() <= 0) return;
            if (!isCurrentFile && !AudioCacheService.this.cache.isTracked(uri)) return;
            {
                long bytesDownloaded = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.PROGRESS_BYTES", 0L);
                long bytesTotal = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.TOTAL_BYTES", 0L);
                String toPath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.TO_PATH");
                // The notification shows only the last path segment of TO_PATH. A missing path
                // shows empty text.
                String fileName = toPath != null ? AudioCacheService.extractFileName(toPath) : "";
                Notification notification = AudioCacheService.this.getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) bytesTotal, (int) bytesDownloaded, false)
                        .build();
                // This uses the same id as startForeground, so each progress event replaces the
                // foreground notification in place instead of adding a new one.
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
            }
        }
    }

    /**
     * BroadcastReceiver that handles completion from {@link AudioCacheSaver}.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FILENAME");
                // SAVED replies for any filename other than the one in flight are dropped. A late
                // reply for an earlier save can therefore neither update lastSaveTime nor clear
                // the in-flight marker.
                if (filename == null || !filename.equals(AudioCacheService.this.savingFilename)) return;
                AudioCacheService.this.updateLastSaveTime();
                Intent broadcast = new Intent();
                broadcast.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCache.broadcast.SAVED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FILENAME", filename);
                AudioCacheService.this.localBroadcaster.sendBroadcast(broadcast);
                // savingFilename is cleared before the queued load starts. A load that follows a
                // save is therefore never blocked by the save it waited for.
                AudioCacheService.this.savingFilename = "";
                // queuedFilename is consumed on SAVED, CANCELLED and ERROR alike. A queued load
                // runs whether or not the save succeeded.
                if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                    AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                    AudioCacheService.this.queuedFilename = "";
                }
            } else {
                if ("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FILENAME");
                    if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                        AudioCacheService.this.broadcastCancelled(filename);
                        AudioCacheService.this.savingFilename = "";
                        if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                            AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                            AudioCacheService.this.queuedFilename = "";
                        }
                    }
                } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FILENAME");
                    if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.savingFilename = "";
                        if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                            AudioCacheService.this.loadCache(AudioCacheService.this.queuedFilename);
                            AudioCacheService.this.queuedFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver that handles completion from {@link AudioCacheLoader}.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                // With merge-and-delete the loaded map is folded into the active one, and the file
                // is not selected. Without it, the result only applies to the filename that is
                // still current.
                boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    if (AudioCacheService.this.mergeCache(filename)) {
                        AudioCacheService.this.updateLastChangeTime();
                        AudioCacheService.this.broadcastLoaded(filename);
                    }
                } else {
                    // A load result for a file that is no longer selected is discarded. The map it
                    // produced stays in the registry but does not become active, and the file can be
                    // loaded again.
                    if (!filename.equals(AudioCacheService.this.currentFilename)) {
                        if (filename.equals(AudioCacheService.this.loadingFilename))
                            AudioCacheService.this.loadingFilename = "";
                        return;
                    }
                    // Switch to the loaded map, merging in the entries held in memory so far
                    AudioCacheService.this.selectCache(filename, true);
                    if (filename.equals(AudioCacheService.this.queuedFilename)) {
                        AudioCacheService.this.queuedFilename = "";
                    }
                    AudioCacheService.this.updateLastChangeTime();
                    AudioCacheService.this.broadcastLoaded(filename);
                    // loadingFilename is cleared last. A LOAD_CACHE for the same name that arrives
                    // during this handler is still treated as a duplicate.
                    AudioCacheService.this.loadingFilename = "";
                }
            } else {
                if ("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FILENAME");
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastCancelled(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FILENAME");
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.MERGE_AND_DELETE", false);
                    // With merge-and-delete, a missing file is only remembered as not found. No
                    // error is broadcast and loadingFilename is left unchanged.
                    if (mergeAndDelete) {
                        AudioCacheService.markFileNotFound(AudioCacheService.this, filename);
                    } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FILENAME");
                    boolean mergeAndDelete = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.MERGE_AND_DELETE", false);
                    // Errors from merge-and-delete loads are silent. Only a plain load of the file
                    // currently loading produces an error broadcast.
                    if (!mergeAndDelete) {
                        if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                            AudioCacheService.this.broadcastError();
                            AudioCacheService.this.loadingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * BroadcastReceiver that handles completion from {@link AudioCacheUpdater}.
     *
     * <p>Receives SAVED notifications from the download details update process,
     * handles autoplay triggering, removes the download from the pending set
     * and stops the foreground notification if it was the last active task.</p>
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.KEY");
                if (key == null || key.length() <= 0) return;

                String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.PATH");
                // As with DOWNLOADED, a cancelled autoplay target is ignored.
                if (intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) {}
                    }
                }

                // The downloaded broadcast is sent either way. Only a pending key also closes a
                // foreground request, so each pending URL finishes at most once.
                if (AudioCacheService.this.isPending(key)) {
                    AudioCacheService.this.removePendingUrl(key);
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    AudioCacheService.this.onDownloadFinished();
                } else {
                    AudioCacheService.this.broadcastDownloaded(key, path);
                }
                return;
            }

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePendingUrl(key);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
                return;
            }

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.this.removePendingUrl(key);
                        AudioCacheService.this.onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Merges an external named cache map into the active cache.
     *
     * <p>Used when the {@link AudioCacheLoader} loads a cache file with the merge-and-delete
     * flag. The current active map is merged into the loaded map, which then becomes
     * the active one, and the loaded file is deleted.</p>
     *
     * @param filename The filename of the cache to merge
     * @return true if the merge was performed, false if the filename is empty, is the current one,
     *         or has no registered map
     */
    private boolean mergeCache(String filename) {
        // Merging the current file into itself is refused. Otherwise the active map would be
        // deleted as if it were a foreign file.
        if (filename == null || filename.length() <= 0 || filename.equals(currentFilename))
            return false;

        AudioCacheMap incoming = AudioCacheService.getCache(filename);
        if (incoming != null) {
            // The incoming map takes over this service's callbacks, so its later status and
            // delete events are relayed like those of the active map.
            incoming.deleteCallback = deleteCallback;
            incoming.statusCallback = internalStatusCallback;
            // The active entries are copied into the incoming map, never the reverse. Skipping
            // the identical map avoids merging a map into itself.
            if (incoming != cache && cache != null) {
                incoming.mergeFrom(cache);
            }
            cache = incoming;
            // The merged map is registered under the current filename, so later lookups and
            // saves for the current file find it.
            AudioCacheService.registerCache(currentFilename, cache);

            // Delete the old file
            File f = getFileStreamPath(filename);
            String oldPath = f.getAbsolutePath();
            if (f.exists()) {
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onFileDeleted(boolean success) {
                        // No-op
                    }
                });
                task.execute(oldPath);
            }

            // The merged file is marked not found and dropped from the registry. After this, only
            // the current filename refers to the merged entries.
            AudioCacheService.markFileNotFound(this, filename);
            if (filename != null && filename.length() > 0 && cacheRegistry != null)
                cacheRegistry.remove(filename);

            return true;
        }
        return false;
    }

    /**
     * Saves the current cache to disk if it has been modified since the last save.
     *
     * <p>Compares {@link #lastChangeTime} against {@link #lastSaveTime} and only
     * triggers a save if changes have occurred. Delegates to {@link #startSaver(String, AudioCacheMap)}.</p>
     */
    private void saveIfChanged() {
        // Nothing is written unless an in-memory change is newer than the last confirmed save.
        if (!hasChangedSinceSave())
            return;
        startSaver(this.currentFilename, this.cache);
    }

    /**
     * Broadcasts that a URL is already present in the cache.
     *
     * @param url     The URL that is already cached
     * @param toPath  The local file path where it is stored
     */
    private void broadcastAlreadyCached(String url, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FROM_URI", url);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.TO_PATH", toPath);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Records the time the completed save was started as the last save time, so a change made while
     * the saver was writing still counts as unsaved.
     */
    private void updateLastSaveTime() {
        this.lastSaveTime = this.savingTime;
    }

    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    public final void setItemProgress(String key, int progress) {
        if (this.cache != null)
            this.cache.setItemProgress(key, progress);
    }

    public final void setItemStatusAndProgress(String key, int progress, CacheItem.CacheStatus status) {
        if (this.cache != null)
            this.cache.setItemStatusAndProgress(key, progress, status);
    }

    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (this.cache != null)
            this.cache.setItemStatus(key, status);
    }

    /**
     * Returns true if any changes have been made since the last save.
     *
     * @return true if the cache needs to be persisted
     */
    private boolean hasChangedSinceSave() {
        // The comparison is strict. A change and a save in the same millisecond count as saved;
        // for example, 1000 > 1000 is false.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Starts the {@link AudioCacheSaver} service to write the cache to disk.
     *
     * <p>Only starts if there's no concurrent save for the same filename.</p>
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0 || cacheMap == null) return;
        // While a save for this filename is in flight, further requests for it are dropped.
        // savingFilename is cleared again by AudioCacheSaverReceiver on SAVED, CANCELLED or ERROR.
        if (filename.equals(this.savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the filename, so the map is put into the static registry
        // first, where it can be found by that name.
        AudioCacheService.registerCache(filename, cacheMap);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FILENAME", filename);
        this.savingFilename = filename;
        this.savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * When no map is registered for the filename, a fresh empty map becomes active and a disk load
     * is started. loadFromDisk is then not consulted. When a map exists, loadFromDisk decides
     * whether the previous active entries are merged into it.
     */
    final void selectCache(String filename, boolean loadFromDisk) {
        AudioCacheMap existing = AudioCacheService.getCache(filename);
        if (existing == null) {
            cache = new AudioCacheMap(getCacheSize(), deleteCallback);
            cache.statusCallback = internalStatusCallback;
            AudioCacheService.registerCache(filename, cache);
            loadCache(filename);
        } else {
            existing.deleteCallback = deleteCallback;
            existing.statusCallback = internalStatusCallback;
            if (loadFromDisk && cache != null && existing != cache)
                existing.mergeFrom(cache);
            cache = existing;
        }
        // currentFilename changes only after the map switch. Receivers that compare against it see
        // the new name only once the new map is in place.
        currentFilename = filename;
    }

    public final boolean download(String url, boolean overwrite, boolean startImmediately, PendingIntent startIntent) {
        // A repeated request for a URL already downloading reports success without opening a
        // second foreground request.
        if (isPending(url))
            return true;

        if (this.cache == null || url == null || url.length() <= 0)
            return false;

        // A cached entry counts only if its file still exists on disk. Otherwise the URL is
        // downloaded again into a newly reserved name.
        if (!overwrite && this.cache.hasCachedFile(url)) {
            String targetPath = this.cache.getFilePath(url);
            if (new File(targetPath).exists()) {
                this.cache.setItemStatus(url, CacheItem.CacheStatus.READY);
                broadcastAlreadyCached(url, targetPath);
                return true;
            }
        }
        if (!ConnectivityChecker.isConnected())
            return false;

        this.cache.setItemStatus(url, CacheItem.CacheStatus.QUEUED);
        File dir = new File(this.cache.getCacheDirectory());
        dir.mkdirs();
        // The file name is reserved and stored before TO_PATH is built, because getFilePath reads
        // the name set here.
        String name = this.cache.reserveFileName(url);
        this.cache.setFileName(url, name);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FROM_URI", url);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.TO_PATH", this.cache.getFilePath(url));
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.AUTOPLAY", startImmediately);
        // The current filename travels with the request, so the downloader's replies can be
        // matched to this cache file even after the selection changes.
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.TIMESTAMP", System.currentTimeMillis());
        if (startIntent != null) {
            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.AUTOPLAY_INTENT", startIntent);
        }
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        // The foreground notification is raised only when the downloader is started, so each
        // increment of activeDownloads pairs with one finished download.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        startService(intent);
        // The URL becomes pending only after the downloader was started. A DOWNLOADING event adds
        // it again harmlessly, because the set ignores duplicates.
        addPendingUrl(url);
        return true;
    }

    /**
     * Returns the directory of the active cache map.
     *
     * @return The cache directory, or empty string if there is no active cache
     */
    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getCacheDirectory();
        }
        return "";
    }

    public final void setItemFlag(String key, boolean value) {
        if (this.cache != null)
            this.cache.setItemFlag(key, value);
    }

    /**
     * Removes a URL from the pending downloads set.
     *
     * <p>Called when a download completes, is cancelled, or fails.
     * If no pending downloads remain, the set is nulled out.</p>
     *
     * @param url The URL to remove
     */
    private void removePendingUrl(String url) {
        // The set is released when it becomes empty. isPending and addPendingUrl both handle the
        // null set.
        if (this.pendingUrls != null) {
            this.pendingUrls.remove(url);
            if (this.pendingUrls.isEmpty())
                this.pendingUrls = null;
        }
    }

    /**
     * Called when a download finishes (success, error, or cancellation).
     *
     * <p>Decrements the active download counter. When all downloads are complete,
     * saves the cache to disk and stops the foreground service.</p>
     */
    private void onDownloadFinished() {
        // The counter is clamped at zero, so surplus finish events cannot drive it negative and
        // delay a later stopForeground.
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            // The cache is saved before the service leaves the foreground, while it is still
            // protected from being stopped.
            saveIfChanged();
            // Passing true also removes the download notification.
            stopForeground(true);
        }
    }

    /**
     * Broadcasts a cancelled action for a given filename.
     *
     * @param filename The filename for which the cancellation occurred
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FILENAME", filename);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Convenience method that starts a download with default options.
     *
     * @param url The URL to download
     * @return true if the download was initiated or is a duplicate, false on failure
     */
    public final boolean downloadFile(String url) {
        return download(url, false, false, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel and registers the broadcast receivers.
     *
     * <p>Registers receivers for:</p>
     * <ul>
     *   <li>{@link FileDownloaderReceiver} - intercepts download progress/completion</li>
     *   <li>{@link AudioCacheSaverReceiver} - handles save completion</li>
     *   <li>{@link AudioCacheLoaderReceiver} - handles load completion</li>
     *   <li>{@link AudioCacheUpdaterReceiver} - handles download detail updates</li>
     * </ul>
     */
    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Create notification channel for foreground service notification (Android 8.0+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, with lights, vibration and badges off, keeps the ongoing download
            // notification silent.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing map or the shared empty placeholder is replaced with a real map before
        // callbacks are attached. This keeps the placeholder from receiving this service's
        // callbacks.
        if (this.cache == null || this.cache == AudioCacheMap.emptyCache) {
            this.cache = new AudioCacheMap(getCacheSize(), deleteCallback);
        }
        this.cache.statusCallback = internalStatusCallback;

        // Register FileDownloader broadcast receiver
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Hot.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcaster.registerReceiver(this.downloaderReceiver, filter);
        }

        // Register AudioCacheSaver broadcast receiver
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcaster.registerReceiver(this.saverReceiver, filter);
            // The in-flight markers start empty together with their receivers, so no save or
            // load appears to be running on a fresh instance.
            this.savingFilename = "";
        }

        // Register AudioCacheLoader broadcast receiver
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcaster.registerReceiver(this.loaderReceiver, filter);
            this.loadingFilename = "";
        }

        // Register AudioCacheUpdater broadcast receiver
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcaster.registerReceiver(this.updaterReceiver, filter);
        }
    }

    /**
     * Unregisters all broadcast receivers and persists the cache to disk
     * if changes are pending.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Receivers are already unregistered here, so the saver's reply to this final save is not
        // seen by this instance.
        saveIfChanged();
        if (this.cache != null) {
            // The map can outlive the service in the static registry. Its callbacks are detached
            // so it no longer calls into a destroyed service.
            this.cache.statusCallback = null;
            this.cache.deleteCallback = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCache.action.START")) {
            // START_NOT_STICKY: the system does not restart the service with a null intent after
            // killing it.
            return START_NOT_STICKY;
        }
        if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FILENAME");
            // An empty FILENAME extra falls back to the current file. If both are empty, saveCache
            // does nothing.
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED set, the request is skipped unless an unsaved change exists.
            if (intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.ONLY_IF_CHANGED", false) && !hasChangedSinceSave()) {
                return START_NOT_STICKY;
            }
            saveCache(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            loadCache(filename);
            return START_NOT_STICKY;
        }
        if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.OVERWRITE", false);
            boolean startImmediately = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.AUTOPLAY", false);
            PendingIntent startIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.AUTOPLAY_INTENT");
            download(url, overwrite, startImmediately, startIntent);
            return START_NOT_STICKY;
        }
        if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, for later clients.
        return true;
    }

    /**
     * Lazily creates the notification builder used for download progress.
     *
     * @return The notification builder configured for the audio cache channel
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // One builder is shared and mutated by each progress event, so text and progress from
            // the last event persist until they are overwritten.
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Adds a URL to the pending downloads set.
     *
     * <p>Called when a download is queued or reported as downloading. Used to track
     * which downloads are in progress.</p>
     *
     * @param url The URL being queued
     */
    private void addPendingUrl(String url) {
        if (this.pendingUrls == null) {
            this.pendingUrls = new ArraySet<>();
        }
        this.pendingUrls.add(url);
    }

    /**
     * Extracts just the filename portion from a file path or URL.
     *
     * <p>Returns the part after the last '/' (or '\' if there is no '/').
     * Used for notification display.</p>
     *
     * @param path The full file path or URL
     * @return The filename without any directory components
     */
    private static String extractFileName(String path) {
        if (path == null)
            return "";

        // Forward slashes win over backslashes. For example, "a/b/c.mp3" gives "c.mp3",
        // "dir\x.mp3" gives "x.mp3", "name" is returned whole, and "a/" gives "".
        int startIndex = path.lastIndexOf('/');
        if (startIndex < 0)
            startIndex = path.lastIndexOf('\\');

        if (startIndex < 0)
            return path;

        return path.substring(startIndex + 1);
    }

    /**
     * Broadcasts a general error for the current cache state.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FILE", "");
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Checks if a URL has an active pending download.
     *
     * @param url The URL to check
     * @return true if the URL is in the pending downloads set
     */
    final boolean isPending(String url) {
        // A null URL or an absent set both read as not pending.
        return this.pendingUrls != null && url != null && this.pendingUrls.contains(url);
    }

    /**
     * Starts loading a named cache from disk via {@link AudioCacheLoader}.
     *
     * @param loadFilename The filename to load
     */
    final void loadCache(String loadFilename) {
        // A request for the file already loading is dropped. loadingFilename is cleared again by
        // AudioCacheLoaderReceiver.
        if (loadFilename == null || loadFilename.length() <= 0 || loadFilename.equals(this.loadingFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FILENAME", loadFilename);
        this.loadingFilename = loadFilename;
        startService(intent);
        // A queued request for this same file is satisfied by this load, so it is cleared to avoid
        // loading it twice.
        if (loadFilename.equals(this.queuedFilename)) {
            this.queuedFilename = "";
        }
    }

    /**
     * Broadcasts that a cache file has been loaded from disk.
     *
     * @param filename The filename that was loaded
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FILENAME", filename);
        this.localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String url, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FROM_URI", url);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.TO_PATH", toPath);
        this.localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Deletes a cached file asynchronously via {@link FileDeleteTask}.
     *
     * <p>Only executes if {@link ConnectivityChecker#isConnected()} holds and the URL has a cached file.
     * Resets the item's flag and sets its status to READY after deletion, then broadcasts
     * either a deleted or an error intent.</p>
     *
     * @param url The URL whose cached file should be deleted
     * @return true if the delete operation was handled, false otherwise
     */
    public final boolean deleteCachedFile(String url) {
        if (this.cache == null || url == null || url.length() <= 0)
            return false;
        if (!ConnectivityChecker.isConnected() || !this.cache.hasCachedFile(url))
            return false;

        String filePath = this.cache.getFilePath(url);
        // An entry without a path reports success, but its flag and status are left as they were.
        if (filePath == null || filePath.length() <= 0)
            return true;

        // If the file is already gone, the item is reset directly and no deleted broadcast is
        // sent.
        if (new File(filePath).exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                @Override
                public final void onFileDeleted(boolean success) {
                    if (success) {
                        // The callback runs after the asynchronous delete and uses the map that is
                        // active at that time, if the service has not been destroyed meanwhile.
                        if (cache != null) {
                            cache.setItemFlag(url, false);
                            cache.setItemStatus(url, CacheItem.CacheStatus.READY);
                        }
                        broadcastDeleted(url, filePath);
                    } else {
                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            });
            task.execute(filePath);
        } else {
            this.cache.setItemFlag(url, false);
            this.cache.setItemStatus(url, CacheItem.CacheStatus.READY);
        }

        return true;
    }

    /**
     * @param url The URL to look up
     * @return The CacheItem, or empty CacheItem if there is no active cache
     */
    public final CacheItem getItem(String url) {
        if (this.cache != null) {
            return this.cache.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (this.cache != null)
            return this.cache.isTracked(key);
        return false;
    }

    public final boolean hasCachedFile(String url) {
        if (this.cache != null)
            return this.cache.hasCachedFile(url);
        return false;
    }

    /**
     * Returns the local file path for a cached URL.
     *
     * @param url The URL to look up
     * @return The file path, or empty string if there is no active cache
     */
    public final String getFilePath(String url) {
        if (this.cache != null) {
            return this.cache.getFilePath(url);
        }
        return "";
    }

    /**
     * Returns the short file name for a cached URL.
     *
     * @param key The URL to look up
     * @return The file name, or empty string if there is no active cache
     */
    public final String getFileName(String key) {
        if (this.cache != null) {
            return this.cache.getFileName(key);
        }
        return "";
    }

}
