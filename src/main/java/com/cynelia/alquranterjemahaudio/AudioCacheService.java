/*
 * Keeps an in-memory audio cache map for one named cache file, queues audio downloads to a
 * separate downloader service, and loads and saves the map through loader, saver and updater
 * services. Those services answer with local broadcasts, which four inner receivers registered in
 * onCreate turn into state changes on currentMap and into the service's own AudioCache broadcasts.
 * The static mapsByFile registry lets the other services reach a map by file name. pendingLoadName
 * and pendingSaveName stop duplicate loads and saves for a name already in flight. activeDownloads
 * counts holders of the foreground notification; when it drops to zero, the map is saved if
 * lastChangeTime is newer than lastSaveTime, and foreground stops.
 */
package com.cynelia.alquranterjemahaudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Passed as the first constructor argument to each AudioCacheMap this service creates, and
     * exposed through getCacheCapacity.
     */
    private static final int CACHE_CAPACITY = 1024;
    /**
     * Prefix of the boolean preference keys written by markNotFound. For example, cache file
     * "a.cache" is stored under the key "notfound_a.cache".
     */
    private static final String NOTFOUND_PREFIX = "notfound_";
    /**
     * Name of the private SharedPreferences file that holds the notfound_ flags.
     */
    private static final String PREF_NAME = "AudioCacheService";
    // cache maps shared with the loader/saver services, keyed by cache file name
    private static Map<String, AudioCacheMap> mapsByFile;
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so the
     * broadcasts stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Starts empty and is set only by switchToFile. Downloads are tagged with it, and incoming
     * results are compared against it to decide whether they belong to currentMap.
     */
    String currentFileName = "";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * File name of the load in flight, or empty or null when none is running. loadCache refuses a
     * second request for the same name until a loader result clears it.
     */
    private String pendingLoadName;
    /**
     * File name of the save in flight. startSaver drops requests for this name until a saver
     * result clears it.
     */
    private String pendingSaveName;
    // cache file to load once the running save has finished
    private String nextLoadName = "";
    /**
     * Wall-clock milliseconds of the latest status change, load or merge, as set by markChanged.
     */
    private long lastChangeTime;
    /**
     * Set only by markSaved, to the start time of the save that succeeded.
     */
    private long lastSaveTime;
    // when the save in flight started; a successful save counts the changes made before it
    private long saveStartTime;
    // urls whose download is tracked by this service
    private Set<String> pendingUrls;
    /**
     * Each download call adds one through startForegroundNotification, and each onDownloadFinished
     * takes one away. Foreground ends when it reaches zero.
     */
    private int activeDownloads;
    /**
     * A null receiver field means that receiver is not registered; onCreate registers the
     * receivers and onDestroy clears them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Installed into every map this service owns. It turns the map's delete results into a DELETED
     * broadcast, or into an ERROR broadcast carrying the unable_to_delete_file message with the
     * path.
     */
    private final AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(final String key, final String path, final boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * The map for currentFileName. switchToFile and mergeAndDelete replace it, and onDestroy sets
     * it to null. It is built by the field initializer before onCreate, and onCreate attaches
     * statusChangeListener to it.
     */
    AudioCacheMap currentMap = new AudioCacheMap(CACHE_CAPACITY, deleteCallback);
    /**
     * A single optional client listener. setStatusListener replaces it; it does not add a second
     * one.
     */
    private AudioCacheApi.StatusListener clientStatusListener;
    /**
     * Every state change counts as an unsaved change. The listener records the change first, then
     * sends STATUS_CHANGE with the state name and the url or path, and then forwards the change to
     * the client listener.
     */
    private final AudioCacheApi.StatusListener statusChangeListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(final String urlOrPath, final CacheItem.ItemState state) {
            markChanged();
            final Intent intent = new Intent();
            intent.setAction("com.cynelia.alquranterjemahaudio.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cynelia.alquranterjemahaudio.extra.STATUS", state.name());
            intent.putExtra("com.cynelia.alquranterjemahaudio.extra.FILE", urlOrPath);
            broadcastManager.sendBroadcast(intent);
            if (clientStatusListener != null) {
                clientStatusListener.onStatusChanged(urlOrPath, state);
            }
        }
    };

    /**
     * Lets other classes build maps with the same capacity as this service.
     */
    static int getCacheCapacity() {
        return CACHE_CAPACITY;
    }
    /**
     * All holders share one notification id. A repeated call therefore replaces the visible
     * notification instead of adding another, but it still adds one to the holder count.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }
    // hands a download finished for another cache file over to the updater service
    private void sendSetDownloaded(String fileName, String url, String filePath, final Intent intent) {
        // All three values are needed for the updater to record the download. If any is null or
        // empty, the result for that other cache file is dropped.
        if (fileName == null || fileName.isEmpty() || (url == null || url.isEmpty()) || (filePath == null || filePath.isEmpty())) {
            return;
        }
        Intent saveIntent = new Intent("com.cynelia.alquranterjemahaudio.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        // Copies every extra from the downloader broadcast first, so the autoplay flag and
        // autoplay intent travel along. The three puts that follow then overwrite any extras with
        // the same keys.
        if (intent != null) {
            saveIntent.putExtras(intent.getExtras());
        }
        saveIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.AUDIO_CACHE_FILENAME", fileName);
        saveIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.KEY", url);
        saveIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.PATH", filePath);
        // Started as a foreground service so the updater may run while the app is in the
        // background on newer platforms.
        ContextCompat.startForegroundService(this, saveIntent);
    }
    private void startSaver(final String fileName, final AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (map == null) {
            return;
        }
        // A save for this name is already running, so the request is dropped. Changes made since
        // saveStartTime stay unsaved and are picked up by the next saveIfChanged.
        if (fileName.equals(pendingSaveName)) {
            return;
        }
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        // The saver receives only the file name, so the map must be reachable through findMap
        // under that name before the service starts.
        registerMap(fileName, map);
        saveIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.FILENAME", fileName);
        pendingSaveName = fileName;
        // Taken before the saver starts, so a later markSaved counts only the changes made up to
        // this moment as saved.
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saveIntent);
    }
    /**
     * A null map removes the entry for the name. The registry is created lazily as a
     * ConcurrentHashMap because other services also read and write it.
     */
    public static void registerMap(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (mapsByFile == null) {
            mapsByFile = new ConcurrentHashMap<>();
        }
        if (mapsByFile != null) {
            if (map != null) {
                mapsByFile.put(fileName, map);
            } else {
                mapsByFile.remove(fileName);
            }
        }
    }
    /**
     * Returns null for an empty name, before anything has been registered, or when the name has no
     * entry.
     */
    public static AudioCacheMap findMap(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return null;
        }
        if (mapsByFile != null) {
            return mapsByFile.get(fileName);
        }
        return null;
    }
    // takes over the loaded map of another cache file and deletes that file
    private boolean mergeAndDelete(String fileName) {
        // Refusing the current file keeps the method from deleting the cache file that currentMap
        // is saved to.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(currentFileName)) {
            return false;
        }
        // The loaded map is looked up in the registry by the name the loader reported. If no map
        // is registered under that name, nothing is merged or deleted.
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        if (map == null) {
            return false;
        }
        if (map != null) {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusChangeListener;
            // The loaded map takes in the entries of the current map and then becomes the current
            // map. The contents of both are kept in one object.
            if (map != currentMap) {
                if (currentMap != null) {
                    map.mergeFrom(currentMap);
                }
            }
            currentMap = map;
            // Registered under the current file name, so the merged map is the one the next save
            // writes for the current file.
            AudioCacheService.registerMap(currentFileName, currentMap);
        }
        // getFileStreamPath resolves the name inside the app's private files directory. The delete
        // runs as a background task, and its result is not checked.
        File file = getFileStreamPath(fileName);
        final String filePath = file.getAbsolutePath();
        if (file.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean result) { }
                    }).execute(filePath);
        }
        // Records under the notfound_ key that the merged file has been removed.
        markNotFound(this, fileName);
        // Drops the old name from the registry, so findMap no longer returns the merged map under
        // it.
        if (fileName != null && fileName.length() > 0 && mapsByFile != null) {
            mapsByFile.remove(fileName);
        }
        return true;
    }
    /**
     * apply writes the flag in the background and does not report failure. A null or empty name
     * writes nothing.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref == null) {
            return;
        }
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
        editor.apply();
    }
    /**
     * Used after the last download finishes and on destroy, so an idle service writes the map only
     * when something changed.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentMap);
        }
    }
    /**
     * Sent in place of DOWNLOADED when download finds the url already cached with its file on
     * disk.
     */
    private void notifyAlreadyInCache(String url, String filePath) {
        Intent alreadyIntent = new Intent();
        alreadyIntent.setAction("com.cynelia.alquranterjemahaudio.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI", url);
        alreadyIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(alreadyIntent);
    }
    private void markSaved() {
        // Uses the save's start time, not the current time. Example: a change at 100, a save
        // starting at 150, another change at 200 and SAVED arriving at 300 give lastSaveTime 150,
        // so the change at 200 still counts as unsaved.
        lastSaveTime = saveStartTime;
    }
    /**
     * Both times start at 0, so nothing counts as unsaved until the first change. When the SAVED
     * broadcast arrives, lastSaveTime takes the time the save started, so changes made during the
     * save stay unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }
    /**
     * One builder is made lazily and reused. Settings from earlier calls, such as the progress set
     * by PROGRESS broadcasts, stay on it unless a later call overwrites them.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate for Android O and later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache");
            builder.setContentTitle(getString(R.string.status_downloading));
            builder.setCategory(Notification.CATEGORY_SERVICE);
            builder.setSmallIcon(android.R.drawable.stat_sys_download);
            builder.setTicker("");
            builder.setOnlyAlertOnce(true);
            builder.setOngoing(true);
            builder.setShowWhen(false);
            notificationBuilder = builder;
        }
        return notificationBuilder;
    }
    /**
     * The set is dropped to null once it is empty. isPending and addPendingUrl both handle a null
     * set.
     */
    private void removePendingUrl(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }
    /**
     * The map is saved before foreground stops, while the service still holds foreground. The
     * clamp keeps extra finish calls from driving the count below zero. stopForeground(true) also
     * removes the notification.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    /**
     * Returns the text after the last separator. For example, "/a/b/x.mp3" gives "x.mp3" and
     * "c:\d\y.mp3" gives "y.mp3". A backslash is looked for only when there is no slash. A path
     * with no separator comes back whole, a trailing separator gives "", and null gives "".
     */
    private static String fileNameOf(String filePath) {
        if (filePath == null) {
            return "";
        }
        int index = filePath.lastIndexOf('/');
        if (index < 0) {
            index = filePath.lastIndexOf('\\');
        }
        if (index >= 0) {
            index++;
            return filePath.substring(index);
        }
        return filePath;
    }
    /**
     * Uses an ArraySet, so adding a url that is already pending has no effect.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }
    /**
     * Always saves currentMap, even under a name other than currentFileName. startSaver then
     * registers currentMap under that name.
     */
    void saveCache(final String fileName) {
        startSaver(fileName, currentMap);
    }
    /**
     * Like the setters below, it does nothing once onDestroy has set currentMap to null.
     */
    public void setItemProgress(String id, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(id, progress);
        }
    }
    public void setItemStateAt(String id, int index, CacheItem.ItemState state) {
        if (currentMap != null) {
            currentMap.setState(id, index, state);
        }
    }
    public void setItemState(String id, CacheItem.ItemState state) {
        if (currentMap != null) {
            currentMap.setState(id, state);
        }
    }
    void broadcastDownloaded(String url, String filePath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.cynelia.alquranterjemahaudio.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI", url);
        downloadedIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }
    /**
     * If no map is registered for the name, an empty map is registered and a load is sent. The
     * current contents are not carried over in that case, whatever preserveContents says. If a map
     * exists, it is reused, and the current contents are merged in only when preserveContents is
     * true.
     */
    void switchToFile(String fileName, boolean preserveContents) {
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        if (map == null) {
            currentMap = new AudioCacheMap(CACHE_CAPACITY, deleteCallback);
            currentMap.statusListener = statusChangeListener;
            AudioCacheService.registerMap(fileName, currentMap);
            loadCache(fileName);
        } else {
            // Reattaches this service's callbacks, so delete results and state changes from the
            // reused map reach this service.
            map.deleteCallback = deleteCallback;
            map.statusListener = statusChangeListener;
            if (preserveContents && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
            }
            currentMap = map;
        }
        // Set after the load is sent. The LOADED receiver applies a plain load only when its name
        // equals currentFileName.
        currentFileName = fileName;
    }
    /**
     * The foreground notification starts before any check. The paths that return without queueing
     * end it through onDownloadFinished, as a finished download does. Returns true when the url is
     * already pending, already cached with its file on disk, or newly queued. Returns false when
     * the url is null or empty or the device is offline.
     */
    public boolean download(String sourceUrl, boolean forceOverwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // A url that is already tracked returns before the notification is touched, so
        // activeDownloads is not raised a second time.
        if (isPending(sourceUrl)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("").build();
        // Foreground starts before any check, so every return below is either queued or balanced
        // by onDownloadFinished.
        startForegroundNotification(notification);
        if (currentMap != null) {
            if (sourceUrl != null && sourceUrl.length() > 0) {
                // A cached entry whose file is missing from disk falls through and is downloaded
                // again. forceOverwrite skips this check entirely.
                if (!forceOverwrite && currentMap.contains(sourceUrl)) {
                    final String localFileName = currentMap.getFilePath(sourceUrl);
                    File localFile = new File(localFileName);
                    if (localFile.exists()) {
                        currentMap.setState(sourceUrl, CacheItem.ItemState.READY);
                        notifyAlreadyInCache(sourceUrl, localFileName);
                        onDownloadFinished();
                        return true;
                    }
                }
                // When offline, the url is not queued and control falls through to the
                // finish-and-return-false path at the end.
                if (ConnectivityUtils.isConnected()) {
                    currentMap.setState(sourceUrl, CacheItem.ItemState.QUEUED);
                    File dir = new File(currentMap.getDirPath());
                    // Creates the cache directory if it is missing; the result is not checked.
                    dir.mkdirs();
                    final String fileName = currentMap.generateFileName(sourceUrl);
                    currentMap.setFilePath(sourceUrl, fileName);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI", sourceUrl);
                    // TO_PATH is read back through getFilePath after setFilePath, so it reflects
                    // how the map turns the generated name into a path.
                    downloadIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.TO_PATH", currentMap.getFilePath(sourceUrl));
                    downloadIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.AUTOPLAY", autoPlay);
                    // Tags the download with the current cache file. The receiver can then tell
                    // whether the result belongs to currentMap or must go to the updater for
                    // another file.
                    downloadIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    downloadIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        downloadIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    // forceOverwrite only bypasses the cached-file check above; the downloader is
                    // always told not to overwrite.
                    downloadIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.OVERWRITE", false);
                    ArrayList<String> blackList = new ArrayList<>();
                    blackList.add("text/html");
                    // Lists the MIME types the downloader must reject, here text/html.
                    downloadIntent.putStringArrayListExtra("com.cynelia.alquranterjemahaudio.extra.UNACCEPTABLE_MIME_TYPES", blackList);
                    startService(downloadIntent);
                    // Marked pending after the downloader starts, so later calls for the same url
                    // return true at the top without queueing it again.
                    addPendingUrl(sourceUrl);
                    return true;
                }
            }
        }
        // Releases the foreground hold taken above for a null or empty url, a missing map, or no
        // connectivity.
        onDownloadFinished();
        return false;
    }
    /**
     * Returns "" when no map is present.
     */
    public String getCachePath() {
        if (currentMap != null) {
            return currentMap.getDirPath();
        }
        return "";
    }
    void loadCache(final String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        // A load already running for this name is not started a second time.
        if (fileName.equals(pendingLoadName)) {
            return;
        }
        Intent loadIntent = new Intent(this, AudioCacheLoader.class);
        loadIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.FILENAME", fileName);
        pendingLoadName = fileName;
        startService(loadIntent);
        // A load started here for the deferred name also satisfies that deferral, so the saver
        // receivers will not start it again.
        if (fileName.equals(nextLoadName)) {
            nextLoadName = "";
        }
    }
    void broadcastDeleted(String url, String filePath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.cynelia.alquranterjemahaudio.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI", url);
        deletedIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(deletedIntent);
    }
    public void setItemFlag(String id, boolean flag) {
        if (currentMap != null) {
            currentMap.setFlag(id, flag);
        }
    }
    /**
     * Carries an empty FILE extra, so listeners cannot tie this error to a particular item.
     */
    void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.cynelia.alquranterjemahaudio.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }
    void broadcastErrorMessage(String id, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.cynelia.alquranterjemahaudio.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.FILE", id);
        broadcastManager.sendBroadcast(errorIntent);
    }
    /**
     * Returns false for a null url, and while no url is tracked.
     */
    boolean isPending(String url) {
        return (pendingUrls != null) && (url != null) && pendingUrls.contains(url);
    }
    /**
     * Queues without overwrite, without autoplay and without an autoplay intent.
     */
    public boolean queueDownload(String url) {
        return download(url, false, false, null);
    }
    /**
     * Returns false when there is no map, the id is null or empty, the device is offline, or the
     * id is not cached. It returns true for a cached id even when the stored path is empty and
     * nothing is done.
     */
    public boolean deleteCache(String id) {
        if (currentMap == null) {
            return false;
        }
        if (id == null || id.length() <= 0) {
            return false;
        }
        if (!ConnectivityUtils.isConnected()) {
            return false;
        }
        if (currentMap.contains(id)) {
            final String filePath = currentMap.getFilePath(id);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                // An existing file is deleted in a background task, and the DELETED or ERROR
                // broadcast comes from its callback. A missing file only resets the flag and
                // state, with no broadcast.
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                currentMap.setFlag(id, false);
                                currentMap.setState(id, CacheItem.ItemState.READY);
                                broadcastDeleted(id, filePath);
                            } else {
                                broadcastErrorMessage(id, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    currentMap.setFlag(id, false);
                    currentMap.setState(id, CacheItem.ItemState.READY);
                }
            }
            return true;
        }
        return false;
    }
    /**
     * With no map, returns CacheItem.empty() instead of null.
     */
    public CacheItem getItem(String id) {
        if (currentMap != null) {
            return currentMap.getItem(id);
        }
        return CacheItem.empty();
    }
    public boolean hasItem(String id) {
        if (currentMap != null) {
            return currentMap.hasItem(id);
        }
        return false;
    }
    public boolean isCached(String id) {
        if (currentMap != null) {
            return currentMap.contains(id);
        }
        return false;
    }
    public String getFilePath(String id) {
        if (currentMap != null) {
            return currentMap.getFilePath(id);
        }
        return "";
    }
    public String getFileName(String id) {
        if (currentMap != null) {
            return currentMap.getFileName(id);
        }
        return "";
    }
    /**
     * Pass null to stop forwarding status changes to a client.
     */
    public void setStatusListener(AudioCacheApi.StatusListener listener) {
        clientStatusListener = listener;
    }
    void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.cynelia.alquranterjemahaudio.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }
    void broadcastCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.cynelia.alquranterjemahaudio.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(cancelledIntent);
    }
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. This one uses low importance, hides
        // the notification on the lock screen, and turns off the badge, lights and vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Replaces a missing map or the EMPTY map with a fresh one before statusChangeListener is
        // attached to it.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(CACHE_CAPACITY, deleteCallback);
        }
        currentMap.statusListener = statusChangeListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cynelia.alquranterjemahaudio.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cynelia.alquranterjemahaudio.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cynelia.alquranterjemahaudio.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cynelia.alquranterjemahaudio.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cynelia.alquranterjemahaudio.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cynelia.alquranterjemahaudio.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.cynelia.alquranterjemahaudio.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.cynelia.alquranterjemahaudio.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Cleared when the receiver registers, so no earlier save name blocks a new save.
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cynelia.alquranterjemahaudio.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.cynelia.alquranterjemahaudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.cynelia.alquranterjemahaudio.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.cynelia.alquranterjemahaudio.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Cleared in the same way, so no earlier load name blocks a new load.
                pendingLoadName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cynelia.alquranterjemahaudio.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.cynelia.alquranterjemahaudio.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.cynelia.alquranterjemahaudio.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }
    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no loader, saver or downloader result can reach
        // the service while it is torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the pending save name lets the final saveIfChanged below start even when a
            // save was in flight. Its SAVED result will not be received, because the saver
            // receiver is already gone.
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map can stay reachable through the static registry, so its callbacks are detached to
        // keep it from calling into this destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only creates or keeps the service running; it does nothing else.
        if (action.equals("com.cynelia.alquranterjemahaudio.AudioCache.action.START")) {
        } else if (action.equals("com.cynelia.alquranterjemahaudio.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FILENAME");
            // With no FILENAME extra, the current file is used. If both are empty, fileName stays
            // null or empty and startSaver ignores the request.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.cynelia.alquranterjemahaudio.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set to true, the save happens only when lastChangeTime is newer
            // than lastSaveTime.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.cynelia.alquranterjemahaudio.AudioCache.action.LOAD_CACHE")) {
            // The name is resolved the same way as for SAVE_CACHE, and loadCache ignores an empty
            // result.
            String fileName = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadCache(fileName);
        } else if (action.equals("com.cynelia.alquranterjemahaudio.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cynelia.alquranterjemahaudio.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cynelia.alquranterjemahaudio.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cynelia.alquranterjemahaudio.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelia.alquranterjemahaudio.extra.AUTOPLAY_INTENT");
            // The return value is ignored. Callers learn the outcome from the DOWNLOADED,
            // ALREADY_IN_CACHE or ERROR broadcasts.
            download(url, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.cynelia.alquranterjemahaudio.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI");
            deleteCache(url);
        }
        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind when a client binds again.
        return true;
    }
    /**
     * Handles results for downloads that finished for another cache file and were passed to the
     * updater by sendSetDownloaded.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelia.alquranterjemahaudio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.KEY");
                if (url == null || url.length() <= 0) {
                    return;
                }
                String localFileName = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.PATH");
                // The autoplay intent was copied from the downloader broadcast, so playback starts
                // only once the other file's cache has recorded the download. A cancelled
                // PendingIntent is ignored.
                if (intent.getBooleanExtra("com.cynelia.alquranterjemahaudio.extra.AUTOPLAY", false)) {
                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cynelia.alquranterjemahaudio.extra.AUTOPLAY_INTENT");
                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException ignored) { }
                    }
                }
                // DOWNLOADED is broadcast either way. The foreground hold is released only when
                // this service tracked the url, because only then did it count the download.
                if (isPending(url)) {
                    removePendingUrl(url);
                    broadcastDownloaded(url, localFileName);
                    onDownloadFinished();
                } else {
                    broadcastDownloaded(url, localFileName);
                }
            } else if ("com.cynelia.alquranterjemahaudio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancel or an error releases the hold for a tracked url and sends no broadcast
                // of its own.
                String url = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        removePendingUrl(url);
                        onDownloadFinished();
                    }
                }
            } else if ("com.cynelia.alquranterjemahaudio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (isPending(url)) {
                        removePendingUrl(url);
                        onDownloadFinished();
                    }
                }
            }
        }
    }
    /**
     * Each branch compares the AUDIO_CACHE_FILENAME tag with currentFileName. A result is applied
     * to currentMap when the tags match, or when currentMap already has the url.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = fileName != null && fileName.equals(currentFileName);
            if ("com.cynelia.alquranterjemahaudio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    // The url is added to pendingUrls here too, so the final DOWNLOADED, CANCELLED
                    // or ERROR result is paired with onDownloadFinished.
                    if (isCurrent || currentMap.hasItem(url)) {
                        String filePath = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.TO_PATH");
                        currentMap.setState(url, CacheItem.ItemState.DOWNLOADING);
                        addPendingUrl(url);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.cynelia.alquranterjemahaudio.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI", url);
                        downloadingIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.TO_PATH", filePath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // This branch returns; the DOWNLOADING branch above has none, but the later checks do
            // not match its action.
            if ("com.cynelia.alquranterjemahaudio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || currentMap.hasItem(url)) {
                        String filePath = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.TO_PATH");
                        currentMap.setFlag(url, true);
                        currentMap.setState(url, CacheItem.ItemState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.cynelia.alquranterjemahaudio.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cynelia.alquranterjemahaudio.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) { }
                            }
                        }
                        // Read before removePendingUrl, because removing the url changes what
                        // isPending returns.
                        boolean wasPending = isCurrent || isPending(url);
                        removePendingUrl(url);
                        broadcastDownloaded(url, filePath);
                        // For the current file, the hold is released even if the url was never
                        // tracked; the clamp in onDownloadFinished keeps the count from going
                        // negative.
                        if (wasPending) {
                            onDownloadFinished();
                        }
                    }
                    // A download tagged for another file is also handed to the updater, even when
                    // currentMap was updated above because it has the url.
                    if (!isCurrent) {
                        String localFileName = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.TO_PATH");
                        sendSetDownloaded(fileName, url, localFileName, intent);
                    }
                }
                return;
            }
            if ("com.cynelia.alquranterjemahaudio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || currentMap.hasItem(url)) {
                        // Both extras default to 0. The longs are cast to int for the determinate
                        // progress bar.
                        long bytes = intent.getLongExtra("com.cynelia.alquranterjemahaudio.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.cynelia.alquranterjemahaudio.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.TO_PATH");
                        String notificationText = "";
                        if (filePath != null) {
                            // Shows only the last path segment. For example, TO_PATH
                            // "/x/y/001.mp3" shows "001.mp3".
                            notificationText = fileNameOf(filePath);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(notificationText)
                                .setProgress((int) total, (int) bytes, false)
                                .build();
                        // Reuses the foreground notification id, so this updates the same
                        // notification instead of posting a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.cynelia.alquranterjemahaudio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || currentMap.hasItem(url)) {
                        // The state is always set to CANCELLED, but the hold is released only for
                        // the current file or a tracked url.
                        currentMap.setState(url, CacheItem.ItemState.CANCELLED);
                        if (isCurrent || isPending(url)) {
                            removePendingUrl(url);
                            onDownloadFinished();
                        }
                    }
                }
                return;
            }
            if ("com.cynelia.alquranterjemahaudio.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || currentMap.hasItem(url)) {
                        currentMap.setState(url, CacheItem.ItemState.ERROR);
                        // A non-empty ERROR_MESSAGE is forwarded with the url; otherwise the
                        // generic error broadcast without a file is sent.
                        String message = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(url, message);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPending(url)) {
                            removePendingUrl(url);
                            onDownloadFinished();
                        }
                    }
                }
                return;
            }
        }
    }
    /**
     * A plain LOADED result is applied only when it names the current file. Either way it clears
     * pendingLoadName when it names the pending load. Results for merge-and-delete loads go through
     * mergeAndDelete instead.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelia.alquranterjemahaudio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                } else if (intent.getBooleanExtra("com.cynelia.alquranterjemahaudio.extra.MERGE_AND_DELETE", false)) {
                    // mergeAndDelete returns false for the current file or an unregistered map,
                    // and then no change is recorded and no LOADED broadcast is sent.
                    if (mergeAndDelete(fileName)) {
                        markChanged();
                        broadcastLoaded(fileName);
                    }
                } else {
                    if (fileName.equals(currentFileName)) {
                        // The loaded map is found through the registry, and the map that was
                        // current until now is merged into it because preserveContents is true.
                        switchToFile(fileName, true);
                        if (fileName.equals(nextLoadName)) {
                            nextLoadName = "";
                        }
                        // Marks the map changed, so the merged result is written by the next save.
                        markChanged();
                        broadcastLoaded(fileName);
                        pendingLoadName = "";
                    } else if (fileName.equals(pendingLoadName)) {
                        pendingLoadName = "";
                    }
                }
                return;
            }
            if ("com.cynelia.alquranterjemahaudio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FILENAME");
                // Only the pending load's cancellation is rebroadcast; others are ignored.
                if (fileName == null || !fileName.equals(pendingLoadName)) {
                } else {
                    broadcastCancelled(fileName);
                    pendingLoadName = "";
                }
                return;
            }
            if ("com.cynelia.alquranterjemahaudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FILENAME");
                // A merge-and-delete load of a missing file only records the notfound_ flag and
                // raises no error.
                if (intent.getBooleanExtra("com.cynelia.alquranterjemahaudio.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName == null || !fileName.equals(pendingLoadName)) {
                } else {
                    broadcastError();
                    pendingLoadName = "";
                }
                return;
            }
            if ("com.cynelia.alquranterjemahaudio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FILENAME");
                boolean delete = intent.getBooleanExtra("com.cynelia.alquranterjemahaudio.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete loads, and errors for loads other than the pending
                // one, are silent.
                if (delete || fileName == null || !fileName.equals(pendingLoadName)) {
                } else {
                    broadcastError();
                    pendingLoadName = "";
                }
                return;
            }
        }
    }
    /**
     * Only results naming pendingSaveName count. Each of them clears the pending save and then
     * starts the deferred load in nextLoadName, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelia.alquranterjemahaudio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FILENAME");
                if (fileName == null || !fileName.equals(pendingSaveName)) {
                } else {
                    // Only a successful save moves lastSaveTime. After a cancel or an error, the
                    // changes stay unsaved.
                    markSaved();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.cynelia.alquranterjemahaudio.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.cynelia.alquranterjemahaudio.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(savedIntent);
                    pendingSaveName = "";
                    if (nextLoadName != null && nextLoadName.length() > 0) {
                        // The deferred load starts only after the save's SAVED, CANCELLED or ERROR
                        // result has arrived, so it never overlaps that save.
                        loadCache(nextLoadName);
                        nextLoadName = "";
                    }
                }
                return;
            }
            if ("com.cynelia.alquranterjemahaudio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FILENAME");
                if (fileName == null || !fileName.equals(pendingSaveName)) {
                } else {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if (nextLoadName != null && nextLoadName.length() > 0) {
                        loadCache(nextLoadName);
                        nextLoadName = "";
                    }
                }
                return;
            }
            if ("com.cynelia.alquranterjemahaudio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FILENAME");
                if (fileName == null || !fileName.equals(pendingSaveName)) {
                } else {
                    broadcastError();
                    pendingSaveName = "";
                    if (nextLoadName != null && nextLoadName.length() > 0) {
                        loadCache(nextLoadName);
                        nextLoadName = "";
                    }
                }
                return;
            }
        }
    }
}
