package com.cynelia.alquranterjemahaudio;

/**
 * One url in an AudioCacheMap: the name of its file under the map's folder, whether that file
 * has been downloaded, and the state, progress and index of its download.
 */
public class CacheItem {
    public enum ItemState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public boolean downloaded;
    public ItemState state = ItemState.READY;
    public int progress;
    public int index;

    // what is answered for a url that no map holds
    public static CacheItem empty() {
        return new CacheItem();
    }
}
