package com.cynelia.alquranterjemahaudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p/>
 * Creating a load intent
 * Start the Load action to read a new playlist file into memory, replacing any previously loaded Playlist object:
 * </p>
 * <p/>
 * Intent intent = Audioplayer_1579719131_7d2f425b98_PlaylistManager.createLoadIntent(getApplicationContext(), filename);
 * startService(intent);
 * <p/>
 * <p/>
 * **/

public class Audioplayer_1579719131_7d2f425b98_PlaylistManager extends IntentService {

    // IntentService can perform, e.g. ACTION_LOAD
    public static final String ACTION_LOAD = "com.cynelia.alquranterjemahaudio.Audioplayer_1579719131_7d2f425b98.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.cynelia.alquranterjemahaudio.Audioplayer_1579719131_7d2f425b98.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.cynelia.alquranterjemahaudio.Audioplayer_1579719131_7d2f425b98.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.cynelia.alquranterjemahaudio.Audioplayer_1579719131_7d2f425b98.PlaylistManager.action.CANCEL";

    // Broadcasts notify registered receivers of a loaded, saved, or expanded playlist, or an error.
    // They are sent with the default category.
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.cynelia.alquranterjemahaudio.Audioplayer_1579719131_7d2f425b98.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.cynelia.alquranterjemahaudio.Audioplayer_1579719131_7d2f425b98.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.cynelia.alquranterjemahaudio.Audioplayer_1579719131_7d2f425b98.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.cynelia.alquranterjemahaudio.Audioplayer_1579719131_7d2f425b98.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_ERROR = "com.cynelia.alquranterjemahaudio.Audioplayer_1579719131_7d2f425b98.PlaylistManager.broadcast.ERROR";

    // Shared preferences hold the status between sessions
    public static final String PREFERENCES_NAME = "com.cynelia.alquranterjemahaudio.Audioplayer_1579719131_7d2f425b98.PlaylistManager";
    public static final String PREFERENCES_KEY_STATUS = "STATUS";

    private static final String EXTRA_PREFIX = "com.cynelia.alquranterjemahaudio.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // Helper to broadcast our intents to registered listeners
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    // The playlist currently loaded and ready for use by the AudioService
    private static Playlist currentPlaylist;

    // Used by the background thread for loading and expanding Playlists
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Create a new PlaylistManager
     */
    public Audioplayer_1579719131_7d2f425b98_PlaylistManager() {
        super("Audioplayer_1579719131_7d2f425b98_PlaylistManager");
    }

    /**
     * Create an intent that loads the playlist file on a background thread
     *
     * @param context
     * @param filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579719131_7d2f425b98_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check in loadPlaylist off, so a load started this way
        // accepts a playlist file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Load the identified playlist file
     *
     * @param filename
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;
        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // The time is taken before the file is read, so the time spent loading does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename); // throws FileNotFound
                // loading may have been cancelled or may have failed
                if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                    // check if the playlist is too old to use
                    long ageMillis = now - playlistFile.timestamp;
                    // Checked only when maxAgeMillis is positive. A timestamp in the future
                    // (negative age) also counts as stale. For example, with a one-day limit of
                    // 86,400,000 ms, a file written 25 hours ago has an age of 90,000,000 ms and
                    // is rejected as STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return newPlaylist;
                    }
                    newPlaylist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here. currentPlaylist is set later,
                    // in onHandleIntent, and only if the load was not cancelled.
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            } catch (FileNotFoundException e) {
                // No broadcast is sent here. onHandleIntent sends PLAYLIST_NOT_LOADED, which
                // carries this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Retrieve the most recent playlist manager status.
     * The activity may have been restored without any communication with the service,
     * and this status will help us know whether to wait for a playlist to load or expand.
     *
     * @param context
     * @return the stored status, or UNKNOWN if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(Audioplayer_1579719131_7d2f425b98_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null && preferences.contains(Audioplayer_1579719131_7d2f425b98_PlaylistManager.PREFERENCES_KEY_STATUS)) {
            String defString = PlaylistStatus.UNKNOWN.name();
            String statusString = preferences.getString(Audioplayer_1579719131_7d2f425b98_PlaylistManager.PREFERENCES_KEY_STATUS, defString);
            // setStatus always stores status.name(), so the stored string maps back to a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Returns the prefix used for the intent actions.
     *
     * @return the prefix used for the intent actions.
     */
    public static String getPrefix() {
        // This matches the start of the ACTION_ and broadcast constants, but not EXTRA_PREFIX.
        return "com.cynelia.alquranterjemahaudio.Audioplayer_1579719131_7d2f425b98.PlaylistManager.";
    }

    /**
     * Set the playlist object to use.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // This field is static, so the playlist outlives any single service instance. It is shared
        // by everything in the process.
        currentPlaylist = playlist;
    }

    /**
     * Save the given Playlist object to the identified playlist file
     *
     * @param filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast. A successful save returns early, before those lines.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            } else {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Save the current status.
     *
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        // The status is kept in a field for broadcasts and in preferences for readStatus. Call
        // this before broadcastError, which sends the field's current value.
        this.status = status;
        saveStatus(PREFERENCES_KEY_STATUS, status);
    }

    /**
     * Broadcast an intent indicating that the current Playlist object was saved to the file with the specified file name
     *
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Preserve a status in shared preferences, to be retrieved by the UI when restoring state.
     *
     * @param key
     * @param status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is on disk before any broadcast
                // that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an intent indicating that the current Playlist object has encountered an error.
     *
     * @param filename   indicates that an error occurred while loading or saving a playlist file
     * @param playlistId indicates that an error occurred while expanding a playlist model
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use this to tell cancellation, a missing file and other failures apart.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist
     *
     * @return the current playlist, or null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determine whether the playlist is expanding
     *
     * @param context the Activity requesting status
     * @return true if the Activity should wait for the Playlist before proceeding.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        switch (readStatus(context)) {
            case EXPANDING:
                isExpanding = true;
                break;
            default:
                break;
        }
        return isExpanding;
    }

    /**
     * Determine whether the playlist is loading or expanding
     *
     * @param context the Activity requesting status
     * @return true if the Activity should wait for the Playlist before proceeding.
     *
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        switch (readStatus(context)) {
            case LOADING:
            case EXPANDING:
                isLoadingOrExpanding = true;
                break;
            default:
                break;
        }
        return isLoadingOrExpanding;
    }

    /**
     * Determine whether the playlist is saving or expanding
     *
     * @param context the Activity requesting status
     * @return true if the Activity should wait for the Playlist before proceeding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        switch (readStatus(context)) {
            case SAVING:
            case EXPANDING:
                isSavingOrExpanding = true;
                break;
            default:
                break;
        }
        return isSavingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before onHandleIntent runs, because every broadcast goes through it.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file that is being saved is not cancelled when the service is destroyed. Pending or
        // running loads are cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // This is set before any work starts, so isLoadingOrExpanding reports true while
                // the worker thread is busy.
                setStatus(PlaylistStatus.LOADING);
                // filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // max age
                final long MILLISECS_PER_DAY = (long) 24 * 3600 * 1000;
                // Without the extra, the limit is one day: 24 × 3600 × 1000 = 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist result = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the null result. A cancelled load therefore
                    // ends as CANCELLED_LOADING on the error broadcast, not as
                    // PLAYLIST_NOT_LOADED.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result == null) {
                        Intent iNotLoaded = new Intent();
                        iNotLoaded.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        iNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries STALE, NOT_FOUND, ERROR_LOADING or whatever status loadPlaylist
                        // left in place.
                        iNotLoaded.putExtra(EXTRA_STATUS, this.status.name());
                        iNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(iNotLoaded);
                    } else {
                        if (result != null) {
                            Intent iLoaded = new Intent();
                            iLoaded.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            iLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is published before the broadcast, so receivers that
                            // call getCurrentPlaylist see the new one.
                            Audioplayer_1579719131_7d2f425b98_PlaylistManager.currentPlaylist = result;
                            iLoaded.putExtra(EXTRA_FILENAME, filename);
                            iLoaded.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            localBroadcastManager.sendBroadcast(iLoaded);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;
                    // All four resource ids must be supplied. A missing extra becomes 0, and
                    // getStringArray throws Resources.NotFoundException for that id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Expand the playlist from the resource arrays
                    Playlist result = null;
                    // cancelled is only ever set to true. Once a CANCEL arrives, every later
                    // intent handled by this instance ends as cancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.basePath);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.title = playlist.title;
                                expander.artworkUri = playlist.artworkUri;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                result = expander.withTracks(files, titles, descriptions, trackTypes).expand();
                            }
                        }
                    }
                    // As with loading, cancellation takes priority over a null result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);
                        if (result != null) {
                            Intent iExpanded = new Intent();
                            iExpanded.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            iExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // and it is the one saved below.
                            Audioplayer_1579719131_7d2f425b98_PlaylistManager.currentPlaylist = result;
                            iExpanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            localBroadcastManager.sendBroadcast(iExpanded);
                        }
                        if (save) {
                            savePlaylist(result, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // filename
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist ends as ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand

            }
        }
    }

    /**
     * Handles the cancel action as soon as it arrives, before queued intents are processed
     *
     * @param intent
     * @param flags
     * @param startId
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as soon as the intent arrives, while onHandleIntent may be
        // busy on the worker thread. That is why the fields it touches are volatile.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
