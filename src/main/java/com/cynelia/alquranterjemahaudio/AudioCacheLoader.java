package com.cynelia.alquranterjemahaudio;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file named FILENAME into a map and registers it under that name:
 * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. A MERGE_AND_DELETE extra goes back on the answer.
 */
public class AudioCacheLoader extends AudioCacheFileService {

    public AudioCacheLoader() {
        super("AudioCacheLoader", false);
    }

    @Override
    String handle(Intent intent) throws IOException {
        String fileName = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FILENAME");
        AudioCacheMap map;
        try {
            map = readMap(fileName);
        } catch (FileNotFoundException e) {
            return "FILE_NOT_FOUND";
        }
        if (cancelled) {
            return "CANCELLED";
        }
        AudioCacheService.registerMap(fileName, map);
        return "LOADED";
    }
}
