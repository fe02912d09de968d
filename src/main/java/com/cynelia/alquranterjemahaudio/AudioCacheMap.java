package com.cynelia.alquranterjemahaudio;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Cache items by url, kept in order of use, the least recently used first. Their files lie under
 * getDirPath(). Past capacity the least recently used item is dropped and its file deleted, which
 * deleteCallback is told of. The methods are synchronized because the loader, saver and updater
 * services use maps on their worker threads.
 */
public class AudioCacheMap {
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean deleted);
    }

    DeleteCallback deleteCallback;
    AudioCacheApi.StatusListener statusListener;
    private final int capacity;
    // access order: every get or put moves the item to the end
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    // the app's folder on external storage, which no Context is needed to name
    String getDirPath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.cynelia.alquranterjemahaudio/cache/audio").getAbsolutePath();
    }

    // a name that stays the same for the url, with the url's extension
    String generateFileName(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return extension.length() > 0 ? name + "." + extension : name;
    }

    synchronized boolean hasItem(String id) {
        return items.containsKey(id);
    }

    // cached: the item's file has been downloaded
    synchronized boolean contains(String id) {
        CacheItem item = items.get(id);
        return item != null && item.downloaded;
    }

    synchronized CacheItem getItem(String id) {
        CacheItem item = items.get(id);
        return item != null ? item : CacheItem.empty();
    }

    synchronized String getFileName(String id) {
        CacheItem item = items.get(id);
        return item != null ? item.fileName : "";
    }

    // the full path of the item's file, or "" when it has none
    synchronized String getFilePath(String id) {
        String fileName = getFileName(id);
        return fileName.length() > 0 ? new File(getDirPath(), fileName).getAbsolutePath() : "";
    }

    synchronized void setFilePath(String id, String fileName) {
        CacheItem item = items.get(id);
        if (item != null) {
            item.fileName = fileName;
        }
    }

    synchronized void setFlag(String id, boolean downloaded) {
        CacheItem item = items.get(id);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    synchronized void setProgress(String id, int progress) {
        CacheItem item = items.get(id);
        if (item != null) {
            item.progress = progress;
        }
    }

    void setState(String id, CacheItem.ItemState state) {
        synchronized (this) {
            obtain(id).state = state;
        }
        notifyStatus(id, state);
    }

    void setState(String id, int index, CacheItem.ItemState state) {
        synchronized (this) {
            CacheItem item = obtain(id);
            item.index = index;
            item.state = state;
        }
        notifyStatus(id, state);
    }

    // takes copies of the other map's items that this one lacks
    void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (!items.containsKey(entry.getKey())) {
                    CacheItem item = obtain(entry.getKey());
                    item.fileName = entry.getValue().fileName;
                    item.downloaded = entry.getValue().downloaded;
                    item.state = entry.getValue().state;
                    item.progress = entry.getValue().progress;
                    item.index = entry.getValue().index;
                }
            }
        }
    }

    /**
     * Writes one line an item, least recently used first: url, file name and downloaded flag,
     * separated by tabs.
     */
    synchronized void save(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            writer.write(entry.getKey() + "\t" + entry.getValue().fileName + "\t" + entry.getValue().downloaded + "\n");
        }
        writer.flush();
    }

    // reads what save wrote; a line of another form is an IOException
    synchronized void load(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] fields = line.split("\t", -1);
            if (fields.length != 3 || fields[0].length() <= 0) {
                throw new IOException("Malformed cache line: " + line);
            }
            CacheItem item = obtain(fields[0]);
            item.fileName = fields[1];
            item.downloaded = Boolean.parseBoolean(fields[2]);
        }
    }

    private void notifyStatus(String id, CacheItem.ItemState state) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(id, state);
        }
    }

    // the item for id, added when missing; past capacity the least recently used one goes
    private CacheItem obtain(String id) {
        CacheItem item = items.get(id);
        if (item == null) {
            item = new CacheItem();
            items.put(id, item);
            while (items.size() > capacity) {
                Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
                items.remove(eldest.getKey());
                deleteFile(eldest.getKey(), eldest.getValue().fileName);
            }
        }
        return item;
    }

    private void deleteFile(final String key, String fileName) {
        final File file = new File(getDirPath(), fileName);
        if (fileName.length() <= 0 || !file.exists()) {
            return;
        }
        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
            @Override
            public void onResult(boolean result) {
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleteResult(key, file.getAbsolutePath(), result);
                }
            }
        }).execute(file.getAbsolutePath());
    }
}
