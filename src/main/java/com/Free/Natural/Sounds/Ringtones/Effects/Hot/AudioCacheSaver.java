package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under the FILENAME extra ({@link AudioCacheService#getCache})
 * to the app-private file of that name, and replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheSaver.broadcast.";

    static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Raises the notification that a service started with startForegroundService owes, on the
     * channel that AudioCacheService makes.
     */
    static void showNotification(Service service) {
        // A service started with startForegroundService has to call startForeground soon after it
        // starts, or the system stops the app. On Android 8 and later, the "audio_cache" channel
        // must already exist.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    /**
     * Sends a local reply broadcast that carries the request's extras.
     */
    static void reply(Context context, String action, Intent request) {
        Intent intent = new Intent(action);
        // Every category of the intent has to appear in a filter for it to match, so receivers
        // must list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied, including the file name, so the reply names the file it
        // answers.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null here, meaning nothing is registered under the name, is answered with ERROR like a
        // failed write.
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        try {
            if (cache == null)
                throw new IOException("No cache is registered under " + filename);
            cache.write(this, filename);
            reply(this, BROADCAST_PREFIX + "SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            reply(this, BROADCAST_PREFIX + "ERROR", intent);
        }
    }
}
