package com.cynelia.alquranterjemahaudio;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: the cache named AUDIO_CACHE_FILENAME (the registered map, else its file)
 * records KEY as downloaded to PATH and is saved: SAVED, CANCELLED or ERROR, each with the extras
 * it was given.
 */
public class AudioCacheUpdater extends AudioCacheFileService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater", true);
    }

    @Override
    String handle(Intent intent) throws IOException {
        String fileName = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.KEY");
        String path = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.PATH");
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        if (map == null) {
            try {
                map = readMap(fileName);
            } catch (FileNotFoundException e) {
                map = newMap();
            }
        }
        map.setState(key, CacheItem.ItemState.DOWNLOADED);
        // the files of every map lie in the same folder, so the name is what is recorded
        map.setFilePath(key, new File(path).getName());
        map.setFlag(key, true);
        return writeMap(fileName, map) ? "SAVED" : "CANCELLED";
    }
}
