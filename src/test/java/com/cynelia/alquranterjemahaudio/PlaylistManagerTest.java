/*
 * Drives the playlist manager service through Robolectric, building a fresh service per intent,
 * calling its handler directly and collecting the broadcasts it sends. Playlist files are written
 * to app storage as a save-time line followed by key=value lines and tab-separated tracks. The
 * tests check that loading publishes the playlist to both the manager and AudioService.playlist
 * and records a FRESH status. They also check that stale, missing and malformed files, and failed
 * expands and saves, are broadcast with matching statuses, and that an expanded and saved playlist
 * loads back with both tracks. A cancel received first ends a later load as cancelled, and status
 * queries read a name stored in shared preferences.
 */
package com.cynelia.alquranterjemahaudio;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import static com.cynelia.alquranterjemahaudio.Audioplayer_1579719131_7d2f425b98_PlaylistManager.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extras are keyed by this prefix plus a name; the tests build the keys by hand to pin down
     * what the manager reads and writes.
     */
    private static final String EXTRA = "com.cynelia.alquranterjemahaudio.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000, used both as a maximum age and to
     * backdate a file by two days.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private Application context;
    private List<Intent> received;

    @Before
    public void setUp() {
        // Both the manager's current playlist and the player's playlist are static, so they are
        // cleared before each test to keep one test's playlist from satisfying another.
        setCurrentPlaylist(null);
        AudioService.playlist = null;
        context = RuntimeEnvironment.getApplication();
        // The tests read broadcasts from the list of a new AppHost after each run; handle clears
        // it first, so it holds only the latest run's broadcasts.
        received = new AppHost().broadcasts;
    }

    private Intent intent(String action, String filename) {
        // An explicit intent for the manager carrying the filename extra; a null or empty filename
        // is used to provoke the error cases.
        return new Intent(action, null, context, Audioplayer_1579719131_7d2f425b98_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private Audioplayer_1579719131_7d2f425b98_PlaylistManager create(Intent intent) {
        return Robolectric.buildService(Audioplayer_1579719131_7d2f425b98_PlaylistManager.class, intent).create().get();
    }

    /** Runs the intent through a new manager and returns the broadcasts it sent */
    private List<Intent> handle(Intent intent) {
        received.clear();
        // onHandleIntent is called directly on a created service instead of going through
        // startService, so the work runs synchronously on the test thread.
        create(intent).onHandleIntent(intent);
        // Idling the main looper lets anything the handler posted there run before the list is
        // returned.
        ShadowLooper.idleMainLooper();
        return received;
    }

    private void writeFile(String filename, long savedAt, String lines) throws IOException {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        // The first line is the save time in milliseconds, which a load with a maximum age
        // compares against; the rest is the playlist body.
        out.write((savedAt + "\n" + lines).getBytes("UTF-8"));
        out.close();
    }

    private void loadPlaylistFile() throws IOException {
        // Written with the current time, so it counts as fresh; its track line holds file, title,
        // description and type, separated by tabs.
        writeFile("quran.txt", System.currentTimeMillis(), "id=quran audio\nbasePath=/audio/\ntitle=Al Quran\n"
                + "track=001.mp3\tAl Fatihah\tThe opening\taudio\n");
        handle(createLoadIntent(context, "quran.txt"));
    }

    private static void assertBroadcast(Intent intent, String action, PlaylistStatus status) {
        assertEquals(action, intent.getAction());
        assertEquals(status.name(), intent.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadPublishesThePlaylistAndBroadcastsItsId() throws IOException {
        loadPlaylistFile();

        assertEquals(1, received.size());
        assertEquals(ACTION_BROADCAST_PLAYLIST_LOADED, received.get(0).getAction());
        assertEquals("quran audio", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = getCurrentPlaylist();
        assertEquals("Al Quran", playlist.title);
        assertEquals("The opening", playlist.tracks.get(0).description);
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, readStatus(context));
    }

    @Test
    public void loadReportsStaleMissingAndMalformedFilesAsNotLoaded() throws IOException {
        // Saved two days ago and loaded with a one-day limit, so it must be reported STALE rather
        // than loaded.
        writeFile("old.txt", System.currentTimeMillis() - 2 * DAY, "id=old\n");
        Intent stale = intent(ACTION_LOAD, "old.txt").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
        assertBroadcast(handle(stale).get(0), ACTION_BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.STALE);

        Intent missing = intent(ACTION_LOAD, "missing.txt").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY);
        assertBroadcast(handle(missing).get(0), ACTION_BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.NOT_FOUND);

        // A body line with no equals sign is what makes this file malformed.
        writeFile("bad.txt", System.currentTimeMillis(), "this line has no key\n");
        assertBroadcast(handle(createLoadIntent(context, "bad.txt")).get(0), ACTION_BROADCAST_PLAYLIST_NOT_LOADED, PlaylistStatus.ERROR_LOADING);
        // None of the three failures may publish a playlist.
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void expandWithSaveWritesAFileThatLoadsBothTracks() throws IOException {
        loadPlaylistFile();
        // Expansion takes its new track data from four parallel string-array resources and, with
        // the save flag, writes the result to the given filename.
        Intent expand = intent(ACTION_EXPAND, "expanded.txt")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1579719131_7d2f425b98_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1579719131_7d2f425b98_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1579719131_7d2f425b98_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1579719131_7d2f425b98_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);

        List<Intent> broadcasts = handle(expand);
        assertEquals(2, broadcasts.size());
        assertEquals(ACTION_BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        // Order matters: the expanded broadcast comes before the saved one.
        assertEquals(ACTION_BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        // the player is handed the expanded playlist
        assertEquals(2, AudioService.playlist.tracks.size());

        // Cleared so the following load has to rebuild the playlist from the saved file rather
        // than keep the expanded one in memory.
        setCurrentPlaylist(null);
        assertEquals(ACTION_BROADCAST_PLAYLIST_LOADED, handle(createLoadIntent(context, "expanded.txt")).get(0).getAction());
        Playlist loaded = getCurrentPlaylist();
        assertEquals("Al Quran", loaded.title);
        assertEquals(2, loaded.tracks.size());
        Playlist.Track track = loaded.tracks.get(1);
        // Joining the fields checks every field of the added track in one assertion; this second
        // track comes from the resource arrays.
        assertEquals("002.mp3|Track 2|The second track|audio", track.file + "|" + track.title + "|" + track.description + "|" + track.type);
    }

    @Test
    public void expandWithoutPlaylistAndSaveWithoutFilenameBroadcastErrors() throws IOException {
        // setUp cleared the playlist, so there is nothing to expand and the result is
        // ERROR_EXPANDING.
        assertBroadcast(handle(intent(ACTION_EXPAND, null)).get(0), ACTION_BROADCAST_ERROR, PlaylistStatus.ERROR_EXPANDING);

        loadPlaylistFile();
        // An empty filename fails with ERROR_SAVING even though a playlist is loaded.
        assertBroadcast(handle(intent(ACTION_SAVE, "")).get(0), ACTION_BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING);
    }

    @Test
    public void loadAfterCancelEndsAsCancelledLoading() throws IOException {
        writeFile("quran.txt", System.currentTimeMillis(), "id=quran audio\n");
        Intent load = createLoadIntent(context, "quran.txt");
        Audioplayer_1579719131_7d2f425b98_PlaylistManager manager = create(load);
        // The cancel goes through onStartCommand on the same instance before the load is handled,
        // so the service must keep the cancellation until the load checks it.
        manager.onStartCommand(intent(ACTION_CANCEL, null), 0, 1);
        manager.onHandleIntent(load);
        ShadowLooper.idleMainLooper();

        assertBroadcast(received.get(0), ACTION_BROADCAST_ERROR, PlaylistStatus.CANCELLED_LOADING);    }

    @Test
    public void statusQueriesAnswerFromTheStoredStatus() {
        // With nothing stored yet, the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(context));
        storeStatus(PlaylistStatus.EXPANDING);
        // EXPANDING satisfies all three queries, while LOADING and SAVING each satisfy only the
        // combined query that names them.
        assertTrue(isExpanding(context) && isLoadingOrExpanding(context) && isSavingOrExpanding(context));
        storeStatus(PlaylistStatus.LOADING);
        assertTrue(isLoadingOrExpanding(context));
        assertFalse(isExpanding(context) || isSavingOrExpanding(context));
        storeStatus(PlaylistStatus.SAVING);
        assertTrue(isSavingOrExpanding(context));
        assertFalse(isExpanding(context) || isLoadingOrExpanding(context));
    }

    private void storeStatus(PlaylistStatus status) {
        // commit writes synchronously, unlike apply, so the queries that follow see the new
        // status.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(PREFERENCES_KEY_STATUS, status.name()).commit();
    }
}
