/*
 * Tests the playlist manager IntentService Audioplayer_1598451776_ac13d2deb8_PlaylistManager.
 * handle builds the service for one intent, runs it synchronously and idles the main looper so the
 * recorded broadcasts arrive. setUp clears AudioService.playlist and installs a current one-track
 * playlist with id "nature" and name "Nature". The tests cover save, load (missing, stale and
 * unnamed files), expanding from array resources, cancel, and the status stored in shared
 * preferences together with the predicates derived from it.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action intents are PREFIX + "action." + name; lastAction strips PREFIX, leaving names such
     * as "broadcast.PLAYLIST_SAVED".
     */
    private static final String PREFIX = Audioplayer_1598451776_ac13d2deb8_PlaylistManager.getActionPrefix();
    /**
     * The prefix for extra keys is written out here, apart from the action prefix the class
     * returns.
     */
    private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Hot.PlaylistManager.extra.";

    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        broadcasts = Host.record("Audioplayer_1598451776_ac13d2deb8.PlaylistManager.broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        // Cleared so that assertSame can show that load and expand assign AudioService.playlist.
        AudioService.playlist = null;
        // Expander takes parallel arrays of files, titles, descriptions and track types, one
        // element each here.
        Audioplayer_1598451776_ac13d2deb8_PlaylistManager.setCurrentPlaylist(
                new Playlist.Expander("nature", "Nature").expand(new String[] { "rain.mp3" },
                        new String[] { "Rain" }, new String[] { "Soft rain" }, new String[] { "audio" }).build());
    }

    private static Intent intent(String action) {
        return new Intent(PREFIX + "action." + action);
    }

    private static IntentServiceController<Audioplayer_1598451776_ac13d2deb8_PlaylistManager> handle(Intent intent) {
        IntentServiceController<Audioplayer_1598451776_ac13d2deb8_PlaylistManager> controller =
                Robolectric.buildIntentService(Audioplayer_1598451776_ac13d2deb8_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /**
     * Throws if nothing was recorded, so it is only called after a handle that broadcasts.
     */
    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String lastAction() {
        return last().getAction().substring(PREFIX.length());
    }

    private String lastStatus() {
        return last().getStringExtra(EXTRA + "STATUS");
    }

    private static DownloadStatus status() {
        return Audioplayer_1598451776_ac13d2deb8_PlaylistManager.getStatus(Host.context());
    }

    private static Intent load(String filename) {
        return Audioplayer_1598451776_ac13d2deb8_PlaylistManager.createLoadIntent(Host.context(), filename);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() {
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "nature.playlist"));
        assertEquals("broadcast.PLAYLIST_SAVED", lastAction());
        assertEquals("nature.playlist", last().getStringExtra(EXTRA + "FILENAME"));
        assertEquals(DownloadStatus.SAVED, status());
        assertTrue(Host.context().getFileStreamPath("nature.playlist").exists());
    }

    @Test
    public void loadGivesBackTheSavedPlaylist() {
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "nature.playlist"));
        // Clearing the current playlist means only the load can supply the one checked below.
        Audioplayer_1598451776_ac13d2deb8_PlaylistManager.setCurrentPlaylist(null);
        handle(load("nature.playlist"));
        assertEquals("broadcast.PLAYLIST_LOADED", lastAction());
        assertEquals("nature", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A load leaves the status FRESH, while a save leaves it SAVED.
        assertEquals(DownloadStatus.FRESH, status());
        Playlist loaded = Audioplayer_1598451776_ac13d2deb8_PlaylistManager.getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Nature", loaded.name);
        assertEquals(1, loaded.tracks.size());
        Playlist.Track track = loaded.tracks.get(0);
        // Joins the four track fields so a single assert checks them all.
        assertEquals("rain.mp3 Rain Soft rain audio", track.file + " " + track.title + " " + track.description + " " + track.trackType);
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws InterruptedException {
        handle(load("missing.playlist"));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("NOT_FOUND", lastStatus());

        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "nature.playlist"));
        // The sleep makes the file older than the 1 ms MAX_AGE_MILLISECS, so that load reports
        // STALE; without a max age the same file loads.
        Thread.sleep(5);
        handle(load("nature.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("broadcast.PLAYLIST_NOT_LOADED", lastAction());
        assertEquals("STALE", lastStatus());
        handle(load("nature.playlist"));
        assertEquals("broadcast.PLAYLIST_LOADED", lastAction());

        // An empty file name reports ERROR with status ERROR_LOADING.
        handle(load(""));
        assertEquals("broadcast.ERROR", lastAction());
        assertEquals("ERROR_LOADING", lastStatus());
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSavesThem() {
        handle(intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.playlist"));
        // Reads the same arrays the request named, to check the tracks built from them.
        String[] files = Host.context().getResources().getStringArray(android.R.array.emailAddressTypes);
        String[] titles = Host.context().getResources().getStringArray(android.R.array.postalAddressTypes);
        Playlist expanded = Audioplayer_1598451776_ac13d2deb8_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals("nature", expanded.id);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        assertEquals(titles[1], expanded.tracks.get(1).title);
        // The first broadcast is PLAYLIST_EXPANDED and the last PLAYLIST_SAVED, because
        // SAVE_AFTER_EXPANDING was set.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("broadcast.PLAYLIST_SAVED", lastAction());
        assertEquals(DownloadStatus.SAVED, status());

        Audioplayer_1598451776_ac13d2deb8_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist and no array ids, expanding reports ERROR_EXPANDING.
        handle(intent("EXPAND"));
        assertEquals("ERROR_EXPANDING", lastStatus());
    }

    @Test
    public void cancelStopsTheNextLoadAndTheStatusAnswersFromTheStore() {
        // Before anything is saved the status is UNKNOWN.
        assertEquals(DownloadStatus.UNKNOWN, status());
        handle(intent("SAVE").putExtra(EXTRA + "FILENAME", "nature.playlist"));
        assertFalse(Audioplayer_1598451776_ac13d2deb8_PlaylistManager.isSavingOrExpanding(Host.context()));

        IntentServiceController<Audioplayer_1598451776_ac13d2deb8_PlaylistManager> controller =
                Robolectric.buildIntentService(Audioplayer_1598451776_ac13d2deb8_PlaylistManager.class, load("nature.playlist")).create();
        // The CANCEL arrives through onStartCommand before the queued load is handled, so that
        // load ends in ERROR with CANCELLED_LOADING.
        controller.get().onStartCommand(intent("CANCEL"), 0, 1);
        controller.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("broadcast.ERROR", lastAction());
        assertEquals("CANCELLED_LOADING", lastStatus());

        // Each status is written straight to the preferences key STATUS and read back by
        // getStatus. answers holds isExpanding, isLoadingOrExpanding and isSavingOrExpanding in
        // that order: LOADING gives false true false, EXPANDING true true true, SAVING false false
        // true.
        String[] statuses = { "LOADING", "EXPANDING", "SAVING" };
        String[] answers = { "false true false", "true true true", "false false true" };
        for (int i = 0; i < statuses.length; i++) {
            Host.context().getSharedPreferences("com.Free.Natural.Sounds.Ringtones.Effects.Hot.Audioplayer_1598451776_ac13d2deb8.PlaylistManager", 0)
                    .edit().putString("STATUS", statuses[i]).commit();
            assertEquals(statuses[i], status().name());
            assertEquals(answers[i], Audioplayer_1598451776_ac13d2deb8_PlaylistManager.isExpanding(Host.context()) + " "
                    + Audioplayer_1598451776_ac13d2deb8_PlaylistManager.isLoadingOrExpanding(Host.context()) + " "
                    + Audioplayer_1598451776_ac13d2deb8_PlaylistManager.isSavingOrExpanding(Host.context()));
        }
    }
}
