package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, as Android does it: runs each service that the app starts, in turn, and
 * delivers the local broadcasts.
 */
final class Host {

    /**
     * Ends with a dot; every action and extra name starts with it.
     */
    static final String PACKAGE = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.";

    static final String EXTRA = PACKAGE + "extra.";

    /**
     * Starts each test as a new process would: without the local broadcast receivers and cache maps
     * of earlier tests. AsyncTasks' background work runs at once.
     */
    static void setUp() throws ReflectiveOperationException {
        // The manager is a static singleton; clearing it drops receivers registered by earlier
        // tests.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // AsyncTask background work runs on the calling thread, so it finishes before the call
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The cache maps are held in a static registry that outlives a test; these names are the
        // ones the tests use.
        AudioCacheService.registerCache("tracks", null);
        AudioCacheService.registerCache("old", null);
    }

    /**
     * Serves audio on 127.0.0.1 at any path, but 404 for a path holding "missing" and a page of
     * text/html for one ending in ".html".
     */
    static HttpServer serve(final byte[] audio) throws IOException {
        // Port 0 takes a free port; a backlog of 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : audio;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The exact body length is sent, so the client sees a complete, sized response.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Records the local broadcasts of the named actions, each named after the prefix, e.g.
     * record("AudioCache.broadcast.", "SAVED").
     */
    static List<Intent> record(String prefix, String... names) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names)
            filter.addAction(PACKAGE + prefix + name);
        // An intent matches only if the filter holds each of its categories, so broadcasts with
        // the default category still get through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Records every AudioCache broadcast. */
    static List<Intent> recordAudioCache() {
        return record("AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "CANCELLED", "SAVED", "LOADED", "STATUS_CHANGE");
    }

    /** The actions of the broadcasts, without the package prefix. */
    static List<String> actions(List<Intent> broadcasts) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(PACKAGE.length()));
        return actions;
    }

    /** Runs the started services and delivers the broadcasts until nothing is left to do. */
    @SuppressWarnings("unchecked")
    static void run() throws Exception {
        // Idling first runs posted work that may start further services; the loop ends only when
        // idling leaves no start request pending.
        for (;;) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null)
                return;
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service))
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent().destroy();
            else
                Robolectric.buildService((Class<Service>) service, intent).create().startCommand(0, 1);
        }
    }

    /** An AudioCacheService Intent of the action, e.g. "DOWNLOAD", with FROM_URI set when url is given. */
    static Intent audioCacheIntent(String action, String url) {
        // E.g. PACKAGE + "AudioCache.action.DOWNLOAD".
        Intent intent = new Intent(PACKAGE + "AudioCache.action." + action);
        if (url != null)
            intent.putExtra(EXTRA + "FROM_URI", url);
        return intent;
    }
}
