package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file named by the FILENAME extra into a new map, registers it under
 * that name ({@link AudioCacheService#registerCache}), and replies LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // The new map is registered only after the whole file has been read, so a read that fails
        // partway leaves whatever is already registered under this name unchanged.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        String reply;
        try {
            cache.read(this, filename);
            AudioCacheService.registerCache(filename, cache);
            reply = "LOADED";
        } catch (FileNotFoundException e) {
            reply = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            reply = "ERROR";
        }
        // The reply carries the request's extras, so a receiver can tell which file it is about.
        AudioCacheSaver.reply(this, BROADCAST_PREFIX + reply, intent);
    }
}
