package com.cynelia.alquranterjemahaudio;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService calls; LocalServiceBinder hands it the service.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String urlOrPath, CacheItem.ItemState state);
    }

    // the listener that is told of every status change besides the STATUS_CHANGE broadcast
    void setStatusListener(StatusListener listener);

    boolean download(String sourceUrl, boolean forceOverwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean queueDownload(String url);

    boolean deleteCache(String id);

    String getCachePath();

    CacheItem getItem(String id);

    boolean hasItem(String id);

    boolean isCached(String id);

    String getFilePath(String id);

    String getFileName(String id);

    void setItemProgress(String id, int progress);

    void setItemStateAt(String id, int index, CacheItem.ItemState state);

    void setItemState(String id, CacheItem.ItemState state);

    void setItemFlag(String id, boolean flag);
}
