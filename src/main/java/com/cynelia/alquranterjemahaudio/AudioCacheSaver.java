package com.cynelia.alquranterjemahaudio;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's file of that name: SAVED, CANCELLED or
 * ERROR.
 */
public class AudioCacheSaver extends AudioCacheFileService {

    public AudioCacheSaver() {
        super("AudioCacheSaver", true);
    }

    @Override
    String handle(Intent intent) throws IOException {
        String fileName = intent.getStringExtra("com.cynelia.alquranterjemahaudio.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        if (map == null) {
            throw new IOException("No cache registered as " + fileName);
        }
        return writeMap(fileName, map) ? "SAVED" : "CANCELLED";
    }
}
