package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records in a cache file that a key has been downloaded to a path (action SET_DOWNLOADED with the
 * extras AUDIO_CACHE_FILENAME, KEY and PATH), and replies SAVED or ERROR.
 *
 * <p>The map registered under the filename is updated when there is one; otherwise the file's own
 * entries are read first.</p>
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String BROADCAST_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showNotification(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.KEY");
        String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Hot.extra.PATH");
        try {
            // A registered map is changed in place, so everyone holding it sees the new file name
            // at once.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A map built here is only written to the file and never registered.
                cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                try {
                    cache.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A file that was never saved starts out empty.
                }
            }
            // Only the file's name is kept, and getFilePath later joins it to the cache directory,
            // so a path outside that directory will not be found again.
            cache.setFileName(key, new File(path).getName());
            cache.setItemFlag(key, true);
            // The whole map is written, replacing the file.
            cache.write(this, filename);
            AudioCacheSaver.reply(this, BROADCAST_PREFIX + "SAVED", intent);
        } catch (IOException e) {
            e.printStackTrace();
            AudioCacheSaver.reply(this, BROADCAST_PREFIX + "ERROR", intent);
        }
    }
}
