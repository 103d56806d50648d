/*
 * Tests FileDownloader, an IntentService, against a local HTTP server. download runs one request
 * on the test thread and idles the main looper so the local broadcasts reach the recorder. The
 * tests check the order and extras of the broadcasts, where the file lands, how failures are
 * reported and what cancelling does. Cancelling runs the download on a worker thread against a
 * server that holds back half the body until the cancel has been handled.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Served body; the PROGRESS byte counts and the saved file are compared against it.
     */
    private static final byte[] AUDIO = "ID3 audio bytes".getBytes();

    private HttpServer server;
    private List<Intent> broadcasts;
    private File dir;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        server = Host.serve(AUDIO);
        broadcasts = Host.record("FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
        dir = Host.context().getCacheDir();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The extra "request" checks that every broadcast repeats the request's extras; a null toPath
     * leaves TO_PATH out, which makes the request invalid.
     */
    private Intent request(String path, String toPath) {
        Intent intent = new Intent(Host.context(), FileDownloader.class)
                .putExtra(Host.EXTRA + "FROM_URI", Host.url(server, path))
                .putExtra("request", "kept");
        return toPath == null ? intent : intent.putExtra(Host.EXTRA + "TO_PATH", toPath);
    }

    private void download(Intent intent) {
        // handleIntent runs onHandleIntent synchronously; idling the main looper then delivers the
        // broadcasts it posted.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails if more than one broadcast matches and returns null if none does.
     */
    private Intent only(String action) {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("broadcast." + action)) {
                assertEquals(null, found);
                found = intent;
            }
        return found;
    }

    @Test
    public void downloadToAPathReportsEachStepWithTheRequestsExtras() throws Exception {
        File file = new File(dir, "saved.mp3");
        download(request("/rain.mp3", file.getPath()));
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED"), Host.actions(broadcasts));
        for (Intent intent : broadcasts)
            assertEquals("kept", intent.getStringExtra("request"));
        // A single PROGRESS with both counts equal to AUDIO.length, because the server sends that
        // Content-Length and the body in one write.
        assertEquals(AUDIO.length, only("PROGRESS").getLongExtra(Host.EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, only("PROGRESS").getLongExtra(Host.EXTRA + "TOTAL_BYTES", 0));
        assertEquals(file.getPath(), only("DOWNLOADED").getStringExtra(Host.EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void downloadIntoADirectoryNamesTheFileAfterTheUrl() throws Exception {
        // When TO_PATH is an existing directory, the file takes the URL's last segment, giving
        // Music/rain.mp3.
        File music = new File(dir, "Music");
        music.mkdirs();
        download(request("/sounds/rain.mp3", music.getPath()));
        File file = new File(music, "rain.mp3");
        assertEquals(file.getPath(), only("DOWNLOADED").getStringExtra(Host.EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void failuresReportAnErrorAndLeaveNoFile() {
        File file = new File(dir, "missing.mp3");
        // A 404 reports ERROR with the status in the message and leaves no file.
        download(request("/missing.mp3", file.getPath()));
        assertTrue(only("ERROR").getStringExtra(Host.EXTRA + "ERROR_MESSAGE").contains("404"));
        assertFalse(file.exists());

        broadcasts.clear();
        // Host.serve answers ".html" paths with text/html, and listing that type as unacceptable
        // turns the download into an ERROR naming it.
        ArrayList<String> unacceptable = new ArrayList<>(Arrays.asList("text/html"));
        file = new File(dir, "page.html");
        download(request("/page.html", file.getPath())
                .putExtra(Host.EXTRA + "ACCEPT_HEADER", "audio/*")
                .putStringArrayListExtra(Host.EXTRA + "UNACCEPTABLE_MIME_TYPES", unacceptable));
        assertTrue(only("ERROR").getStringExtra(Host.EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(file.exists());

        broadcasts.clear();
        // A request without TO_PATH, and one with no extras at all, both fail with the
        // invalid-parameters string.
        download(request("/rain.mp3", null));
        assertEquals(Host.context().getString(R.string.error_invalid_parameters),
                only("ERROR").getStringExtra(Host.EXTRA + "ERROR_MESSAGE"));

        broadcasts.clear();
        download(new Intent(Host.context(), FileDownloader.class));
        assertEquals(Host.context().getString(R.string.error_invalid_parameters),
                only("ERROR").getStringExtra(Host.EXTRA + "ERROR_MESSAGE"));
    }

    /**
     * Runs a download on a worker thread, as IntentService does, against a server that holds back
     * the rest of the file until a cancel request for cancelPath has been handled.
     */
    private File downloadWhileCancelling(String cancelPath) throws Exception {
        // started opens once the first half is flushed; cancelled opens after the cancel is
        // handled, and only then does the server write the second half. Both waits stop after 10
        // seconds.
        final CountDownLatch started = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        server.createContext("/slow.mp3", exchange -> {
            // The declared length is twice AUDIO, so the downloader keeps reading after the first
            // write.
            exchange.sendResponseHeaders(200, AUDIO.length * 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                started.countDown();
                cancelled.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        File file = new File(dir, "slow.mp3");
        final Intent download = request("/slow.mp3", file.getPath());
        final IntentServiceController<FileDownloader> controller =
                Robolectric.buildIntentService(FileDownloader.class, download).create();
        // onHandleIntent runs on its own thread so the test thread can deliver the cancel through
        // onStartCommand while the download blocks.
        Thread worker = new Thread(() -> controller.get().onHandleIntent(download));
        worker.start();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // A null cancelPath sends a bare cancel; otherwise the cancel names a URL through
        // FROM_URI.
        Intent cancel = cancelPath == null ? new Intent(FileDownloader.ACTION_CANCEL)
                : request(cancelPath, null).setAction(FileDownloader.ACTION_CANCEL);
        controller.get().onStartCommand(cancel, 0, 2);
        cancelled.countDown();
        // Bounded so a download that never ends cannot hang the test.
        worker.join(10000);
        // IntentService hands the cancel request on to onHandleIntent too.
        controller.get().onHandleIntent(cancel);
        shadowOf(Looper.getMainLooper()).idle();
        return file;
    }

    @Test
    public void cancellingTheCurrentUrlStopsTheDownload() throws Exception {
        File file = downloadWhileCancelling("/slow.mp3");
        assertTrue(Host.actions(broadcasts).contains("FileDownloader.broadcast.CANCELLED"));
        assertFalse(Host.actions(broadcasts).contains("FileDownloader.broadcast.ERROR"));
        assertFalse(Host.actions(broadcasts).contains("FileDownloader.broadcast.DOWNLOADED"));
        // A cancelled download broadcasts neither DOWNLOADED nor ERROR, and its partial file is
        // gone.
        assertFalse(file.exists());
    }

    @Test
    public void aCancelWithNoExtrasStopsTheCurrentDownload() throws Exception {
        File file = downloadWhileCancelling(null);
        assertTrue(Host.actions(broadcasts).contains("FileDownloader.broadcast.CANCELLED"));
        assertFalse(file.exists());
    }

    @Test
    public void cancellingAnotherUrlLeavesTheDownloadGoing() throws Exception {
        File file = downloadWhileCancelling("/other.mp3");
        assertEquals(Arrays.asList("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED"), Host.actions(broadcasts));
        // The untouched download completes with both halves, 2 × 15 = 30 bytes.
        assertEquals(AUDIO.length * 2, file.length());
    }
}
