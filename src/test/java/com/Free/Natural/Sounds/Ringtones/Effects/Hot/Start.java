package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/**
 * Starts the app in its host: sends AudioCacheService a DOWNLOAD for the URL given as -Durl, runs
 * the services that it starts and prints each AudioCache broadcast.
 *
 * <p>mvn -B test -Dtest=Start -Durl=http://127.0.0.1:8000/rain.mp3</p>
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // Recording starts before the service exists, so broadcasts sent during creation or the
        // start command are printed too.
        List<Intent> broadcasts = Host.recordAudioCache();
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        // Flags 0 and start id 1 make this a first, plain start; without -Durl the URL passed is
        // null.
        service.withIntent(Host.audioCacheIntent("DOWNLOAD", System.getProperty("url"))).startCommand(0, 1);
        Host.run();
        for (Intent intent : broadcasts) {
            System.out.println(intent.getAction());
            for (String key : intent.getExtras().keySet())
                System.out.println("    " + key + " = " + intent.getExtras().get(key));
        }
    }
}
