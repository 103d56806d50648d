/*
 * Tests AudioCacheService under Robolectric by sending it Intents and calling the instance its
 * binder returns. Each test gets a fresh Host setup, a local HTTP server that serves AUDIO at any
 * path, a recorder of every AudioCache broadcast and a newly created service. send starts one
 * command and then lets Host.run execute the services it started (the downloader, saver or loader)
 * and deliver the broadcasts until nothing is left to do. Assertions then read item statuses, file
 * paths, files on disk and the extras of the latest matching broadcast. The map files "tracks" and
 * "old" are unregistered by Host.setUp before each test.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Body the server returns for every audio path; downloaded files are compared byte for byte
     * against it.
     */
    private static final byte[] AUDIO = "RIFF audio bytes".getBytes();

    private HttpServer server;
    private String url;
    private List<Intent> broadcasts;
    private ServiceController<AudioCacheService> controller;
    /**
     * The same object as controller.get(), reached through the binder, so tests can swap its
     * fields (such as cache) directly.
     */
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Host.setUp resets the LocalBroadcastManager singleton, so it must run before
        // recordAudioCache; a receiver registered first would sit on the discarded instance and
        // record nothing.
        Host.setUp();
        server = Host.serve(AUDIO);
        // The last path segment, "rain.mp3", becomes the cached file's name, as the tests assert.
        url = Host.url(server, "/sounds/rain.mp3");
        broadcasts = Host.recordAudioCache();
        startService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private void startService() {
        // Only create() runs here, so the service has no command until a test sends one.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = ((ServiceBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    private void send(Intent intent) throws Exception {
        // Starts one command with flags 0 and start id 1; Host.run then executes whatever services
        // that command started.
        controller.withIntent(intent).startCommand(0, 1);
        Host.run();
    }

    /**
     * Later matches overwrite earlier ones, so this returns the most recent broadcast of the
     * action, or null when none arrived.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("AudioCache.broadcast." + action))
                found = intent;
        return found;
    }

    private String extra(Intent intent, String name) {
        return intent.getStringExtra(Host.EXTRA + name);
    }

    /**
     * Selects the "tracks" map and runs the loader it starts; with no saved file yet, the new
     * empty map is kept.
     */
    private void selectTracks() throws Exception {
        service.selectCache("tracks", false);
        Host.run();
    }

    @Test
    public void downloadQueuesTheDownloaderAndCachesTheFile() throws Exception {
        // Without Host.run the downloader is only queued, so the item is still QUEUED and the
        // started intent can be inspected.
        controller.withIntent(Host.audioCacheIntent("DOWNLOAD", url)).startCommand(0, 1);
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(url).status);
        // peek leaves the intent queued, so the Host.run below still runs the downloader.
        Intent downloader = shadowOf(Host.context()).peekNextStartedService();
        assertEquals(FileDownloader.class.getName(), downloader.getComponent().getClassName());
        // The target is the service's cache directory joined with the URL's last segment.
        String path = new File(service.getCacheDirectory(), "rain.mp3").getPath();
        assertEquals(path, extra(downloader, "TO_PATH"));

        Host.run();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.hasCachedFile(url));
        assertEquals(path, extra(last("DOWNLOADED"), "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));

        // A second request for a cached URL answers ALREADY_IN_CACHE, and the check below shows no
        // new downloader was started.
        send(Host.audioCacheIntent("DOWNLOAD", url));
        assertEquals(path, extra(last("ALREADY_IN_CACHE"), "TO_PATH"));
        // The finished download left the foreground, and the cached URL raised it no more.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(null, shadowOf(Host.context()).getNextStartedService());
    }

    @Test
    public void bindAnswersForTheDownloadedKey() throws Exception {
        assertSame(controller.get(), service);
        send(Host.audioCacheIntent("DOWNLOAD", url));
        assertEquals("rain.mp3", service.getFileName(url));
        assertEquals(new File(service.getCacheDirectory(), "rain.mp3").getPath(), service.getFilePath(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);
        // A key that is not tracked, here differing only by a query string, answers READY and an
        // empty file path.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url + "?other").status);
        assertEquals("", service.getFilePath(url + "?other"));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        send(Host.audioCacheIntent("DOWNLOAD", url));
        String path = service.getFilePath(url);
        send(Host.audioCacheIntent("DELETE", url));
        assertFalse(new File(path).exists());
        assertFalse(service.hasCachedFile(url));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(url).status);
        // The DELETED broadcast carries both the key and the removed path.
        assertEquals(url, extra(last("DELETED"), "FROM_URI"));
        assertEquals(path, extra(last("DELETED"), "TO_PATH"));
    }

    @Test
    public void aDeleteThatFinishesAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        send(Host.audioCacheIntent("DOWNLOAD", url));
        String path = service.getFilePath(url);
        // deleteCachedFile returns true once the deletion is started; destroying the service
        // before Host.run shows the file is still removed and DELETED still broadcast.
        assertTrue(service.deleteCachedFile(url));
        controller.destroy();
        Host.run();
        assertFalse(new File(path).exists());
        assertEquals(path, extra(last("DELETED"), "TO_PATH"));
    }

    @Test
    public void pastItsCapacityTheMapDeletesTheLeastRecentlyUsedFile() throws Exception {
        // A map of capacity 2 that shares the service's delete and status callbacks, so evictions
        // still remove files and broadcast.
        AudioCacheMap small = new AudioCacheMap(2, service.cache.deleteCallback);
        small.statusCallback = service.cache.statusCallback;
        service.cache = small;
        String first = Host.url(server, "/a.mp3"), second = Host.url(server, "/b.mp3");
        send(Host.audioCacheIntent("DOWNLOAD", first));
        send(Host.audioCacheIntent("DOWNLOAD", second));
        String secondPath = service.getFilePath(second);
        // Touching first makes second the least recently used: order a, b becomes b, a, and adding
        // c past capacity 2 evicts b.
        service.getItem(first);
        send(Host.audioCacheIntent("DOWNLOAD", Host.url(server, "/c.mp3")));

        assertFalse(service.isTracked(second));
        assertFalse(new File(secondPath).exists());
        assertTrue(service.hasCachedFile(first));
        assertEquals(second, extra(last("DELETED"), "FROM_URI"));
        assertEquals(secondPath, extra(last("DELETED"), "TO_PATH"));
    }

    @Test
    public void reservedNamesAvoidOtherEntriesAndFiles() throws Exception {
        // A map of capacity 8 with no delete callback, used on its own.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setFileName("http://a/rain.mp3", map.reserveFileName("http://a/rain.mp3"));
        assertEquals("rain.mp3", map.getFileName("http://a/rain.mp3"));
        // Reserving again for the same key gives the same name; another key with the same last
        // segment gets a numeric suffix before the extension.
        assertEquals("rain.mp3", map.reserveFileName("http://a/rain.mp3"));
        assertEquals("rain-1.mp3", map.reserveFileName("http://b/rain.mp3"));
        new File(map.getCacheDirectory()).mkdirs();
        new File(map.getCacheDirectory(), "rain-1.mp3").createNewFile();
        // A file already on disk also blocks a name, so the next free one is rain-2.mp3.
        assertEquals("rain-2.mp3", map.reserveFileName("http://b/rain.mp3"));
        // A URL with no last segment falls back to the name "audio".
        assertEquals("audio", map.reserveFileName("http://a/"));
    }

    @Test
    public void downloadErrorIsBroadcastWithTheMessageAndTheKey() throws Exception {
        // Host.serve answers 404 for any path containing "missing".
        String missing = Host.url(server, "/missing.mp3");
        send(Host.audioCacheIntent("DOWNLOAD", missing));
        Intent error = last("ERROR");
        assertEquals(missing, extra(error, "FILE"));
        // The error message carries the HTTP status, the item turns ERROR and the foreground is
        // left.
        assertTrue(extra(error, "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(missing).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void selectingAFileThatIsNotThereKeepsTheNewEmptyMap() throws Exception {
        // selectCache registers the new map at once, before its loader runs.
        service.selectCache("tracks", false);
        AudioCacheMap selected = service.cache;
        assertSame(selected, AudioCacheService.getCache("tracks"));
        Host.run();
        // The loader finds no file and reports ERROR with an empty FILE, yet the selected map and
        // currentFilename stay.
        assertEquals("", extra(last("ERROR"), "FILE"));
        assertSame(selected, service.cache);
        assertEquals("tracks", service.currentFilename);
    }

    @Test
    public void aFinishedDownloadSavesTheSelectedFileOnlyWhenChanged() throws Exception {
        selectTracks();
        send(Host.audioCacheIntent("DOWNLOAD", url));
        assertEquals("tracks", extra(last("SAVED"), "FILENAME"));
        File file = Host.context().getFileStreamPath("tracks");
        // The saved file holds a tab-separated line of URL, file name and true for the downloaded
        // entry.
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains(url + "\train.mp3\ttrue"));

        // With the file removed, ONLY_IF_CHANGED writes and broadcasts nothing because nothing
        // changed since the last save, while a plain SAVE_CACHE writes again.
        file.delete();
        int count = broadcasts.size();
        send(Host.audioCacheIntent("SAVE_CACHE", null).putExtra(Host.EXTRA + "ONLY_IF_CHANGED", true));
        assertFalse(file.exists());
        assertEquals(count, broadcasts.size());
        send(Host.audioCacheIntent("SAVE_CACHE", null));
        assertTrue(file.exists());

        // A change made while the saver is writing is still unsaved when its reply comes.
        controller.withIntent(Host.audioCacheIntent("SAVE_CACHE", null)).startCommand(0, 1);
        Thread.sleep(5);
        // This change comes after the save was requested, so once the saver replies the map still
        // counts as changed and an ONLY_IF_CHANGED request starts AudioCacheSaver again.
        service.setItemStatus(url, CacheItem.CacheStatus.READY);
        Host.run();
        controller.withIntent(Host.audioCacheIntent("SAVE_CACHE", null).putExtra(Host.EXTRA + "ONLY_IF_CHANGED", true)).startCommand(0, 1);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(Host.context()).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void selectingASavedFileLoadsItInANewService() throws Exception {
        selectTracks();
        send(Host.audioCacheIntent("DOWNLOAD", url));
        String path = service.getFilePath(url);
        controller.destroy();
        // Unregistering "tracks" makes the new service load the map from its file rather than
        // reuse the one in memory.
        AudioCacheService.registerCache("tracks", null);

        startService();
        selectTracks();
        assertEquals("tracks", extra(last("LOADED"), "FILENAME"));
        assertTrue(service.hasCachedFile(url));
        assertEquals(path, service.getFilePath(url));

        // Clearing first means the LOADED below can only come from this LOAD_CACHE request.
        broadcasts.clear();
        send(Host.audioCacheIntent("LOAD_CACHE", null));
        assertEquals("tracks", extra(last("LOADED"), "FILENAME"));
        assertTrue(service.hasCachedFile(url));
    }

    @Test
    public void aFileLoadedAfterItWasDeselectedCanBeLoadedAgain() throws Exception {
        // Writes an empty map to the file "old", which is not the selected map.
        new AudioCacheMap(8, null).write(Host.context(), "old");
        Intent load = Host.audioCacheIntent("LOAD_CACHE", null).putExtra(Host.EXTRA + "FILENAME", "old");
        send(load);
        // Loading a file that is not selected broadcasts no LOADED, and a second request still
        // starts AudioCacheLoader.
        assertEquals(null, last("LOADED"));
        controller.withIntent(load).startCommand(0, 1);
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(Host.context()).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheActiveMap() throws Exception {
        // The download is recorded in "old"; switching to "tracks" afterwards leaves the entry out
        // of the active map.
        service.selectCache("old", false);
        Host.run();
        send(Host.audioCacheIntent("DOWNLOAD", url));
        assertTrue(Host.context().getFileStreamPath("old").exists());
        selectTracks();
        assertFalse(service.hasCachedFile(url));

        // Starting the loader directly with MERGE_AND_DELETE folds the entries of "old" into the
        // registered "tracks" map and removes the "old" file.
        Host.context().startService(new Intent(Host.context(), AudioCacheLoader.class)
                .putExtra(Host.EXTRA + "FILENAME", "old")
                .putExtra(Host.EXTRA + "MERGE_AND_DELETE", true));
        Host.run();
        assertEquals("old", extra(last("LOADED"), "FILENAME"));
        assertTrue(service.hasCachedFile(url));
        assertSame(service.cache, AudioCacheService.getCache("tracks"));
        assertFalse(Host.context().getFileStreamPath("old").exists());
    }

    @Test
    public void aDownloadForAnotherFileIsRecordedInThatFile() throws Exception {
        selectTracks();
        // The download is only queued when the selection moves to "other", so the finished entry
        // is written into "tracks" and is not tracked in the active map.
        controller.withIntent(Host.audioCacheIntent("DOWNLOAD", url)).startCommand(0, 1);
        service.selectCache("other", false);
        Host.run();

        assertFalse(service.isTracked(url));
        assertEquals(url, extra(last("DOWNLOADED"), "FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
        File file = Host.context().getFileStreamPath("tracks");
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains(url + "\train.mp3\ttrue"));
    }
}
