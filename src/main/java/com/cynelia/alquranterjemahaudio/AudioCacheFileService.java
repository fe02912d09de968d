package com.cynelia.alquranterjemahaudio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * What the loader, saver and updater of cache files share. Each answers with a local broadcast
 * named after its class, com.cynelia.alquranterjemahaudio.CLASS.broadcast.RESULT, carrying the
 * extras of the intent it was given. A CANCEL action, com.cynelia.alquranterjemahaudio.CLASS.action.CANCEL,
 * cancels the running work as FileDownloader does; the work then answers CANCELLED.
 */
public abstract class AudioCacheFileService extends IntentService {

    LocalBroadcastManager broadcastManager;
    volatile boolean cancelled;
    // the saver and updater are started with startForegroundService
    private final boolean foreground;

    AudioCacheFileService(String name, boolean foreground) {
        super(name);
        this.foreground = foreground;
    }

    /**
     * Does the intent's work and returns the result that is broadcast. An IOException is
     * broadcast as ERROR with its message.
     */
    abstract String handle(Intent intent) throws IOException;

    private String name(String kind, String result) {
        return "com.cynelia.alquranterjemahaudio." + getClass().getSimpleName() + "." + kind + "." + result;
    }

    AudioCacheMap newMap() {
        return new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
    }

    // reads the app's file of that name; FileNotFoundException when there is none
    AudioCacheMap readMap(String fileName) throws IOException {
        AudioCacheMap map = newMap();
        try (InputStream in = openFileInput(fileName)) {
            map.load(in);
        }
        return map;
    }

    /**
     * Writes the map to the app's file of that name through a temporary file, so that a cancelled
     * or failed save leaves the old file whole. Returns false when cancelled.
     */
    boolean writeMap(String fileName, AudioCacheMap map) throws IOException {
        File file = getFileStreamPath(fileName);
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            map.save(out);
        }
        if (cancelled) {
            temp.delete();
            return false;
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file.getAbsolutePath());
        }
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (foreground) {
            // the "audio_cache" channel is created by AudioCacheService, which starts these services
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            builder.setContentTitle(getString(R.string.audio_manager_notification_channel));
            builder.setSmallIcon(android.R.drawable.stat_notify_sync);
            startForeground(R.id.audio_cache_file_notification, builder.build());
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && name("action", "CANCEL").equals(intent.getAction())) {
            cancelled = true;
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || name("action", "CANCEL").equals(intent.getAction())) {
            return;
        }
        Intent answer = new Intent();
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        String result;
        try {
            result = cancelled ? "CANCELLED" : handle(intent);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
            answer.putExtra("com.cynelia.alquranterjemahaudio.extra.ERROR_MESSAGE", e.getMessage());
        }
        answer.setAction(name("broadcast", result));
        broadcastManager.sendBroadcast(answer);
    }
}
