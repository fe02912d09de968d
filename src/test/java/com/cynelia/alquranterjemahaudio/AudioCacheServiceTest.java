package com.cynelia.alquranterjemahaudio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cache service bound as a client binds it, FileDownloader and the cache file services run by
 * AppHost, against a small HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String ACTION = "com.cynelia.alquranterjemahaudio.AudioCache.action.";
    static final String BROADCAST = "com.cynelia.alquranterjemahaudio.AudioCache.broadcast.";
    static final String EXTRA = "com.cynelia.alquranterjemahaudio.extra.";
    static final byte[] A = new byte[3000];
    static final byte[] B = new byte[7000];

    private HttpServer server;
    private AppHost host;
    private AudioCacheService service;
    private AudioCacheApi api;
    private String urlA;
    private String urlB;
    private final List<String> states = new ArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws IOException {
        Arrays.fill(A, (byte) 'a');
        Arrays.fill(B, (byte) 'b');
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().startsWith("/a") ? A : B;
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        urlA = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3";
        urlB = "http://127.0.0.1:" + server.getAddress().getPort() + "/b.mp3";
        // the registry of cache maps is static, as in a process
        ReflectionHelpers.setStaticField(AudioCacheService.class, "mapsByFile", null);
        host = new AppHost();
        service = host.service(AudioCacheService.class);
        api = ((LocalServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        api.setStatusListener((urlOrPath, state) -> states.add(urlOrPath + " " + state));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private List<String> broadcasts(String result) {
        List<String> urls = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals(BROADCAST + result)) {
                urls.add(intent.getStringExtra(EXTRA + "FROM_URI"));
            }
        }
        return urls;
    }

    private Intent intent(String action, String url) {
        return new Intent(ACTION + action, null, host.context, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url);
    }

    private File writeCacheFile(String name, String text) throws IOException {
        File file = host.context.getFileStreamPath(name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    @Test
    public void downloadsIntoTheCacheAndAnswersTheBoundClient() throws IOException {
        final NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        final List<Integer> progressShown = new ArrayList<>();
        api.setStatusListener((urlOrPath, state) -> {
            states.add(urlOrPath + " " + state);
            if (state == CacheItem.ItemState.DOWNLOADED) {
                Notification notification = shadowOf(notifications).getAllNotifications().get(0);
                progressShown.add(notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        });
        assertTrue(api.download(urlA, false, false, null));
        assertTrue(api.queueDownload(urlB));
        host.idle();

        assertArrayEquals(A, Files.readAllBytes(new File(api.getFilePath(urlA)).toPath()));
        assertArrayEquals(B, Files.readAllBytes(new File(api.getFilePath(urlB)).toPath()));
        assertEquals(new File(api.getCachePath(), api.getFileName(urlA)).getPath(), api.getFilePath(urlA));
        assertEquals(Arrays.asList(urlA + " QUEUED", urlB + " QUEUED", urlA + " DOWNLOADING", urlA + " DOWNLOADED",
                urlB + " DOWNLOADING", urlB + " DOWNLOADED"), states);
        assertEquals(6, broadcasts("STATUS_CHANGE").size());
        assertEquals(Arrays.asList(A.length, B.length), progressShown);
        assertEquals(Arrays.asList(urlA, urlB), broadcasts("DOWNLOADED"));
        assertTrue(api.isCached(urlA) && api.isCached(urlB));
        assertEquals(CacheItem.ItemState.DOWNLOADED, api.getItem(urlB).state);
        // the last download gone, the foreground notification goes too
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedUrlIsAnsweredFromItsFileUntilDeleted() {
        api.download(urlA, false, false, null);
        host.idle();
        File file = new File(api.getFilePath(urlA));

        assertTrue(api.download(urlA, false, false, null));
        host.idle();
        assertEquals(Arrays.asList(urlA), broadcasts("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.ItemState.READY, api.getItem(urlA).state);
        // a request that queues nothing leaves no foreground notification
        assertTrue(shadowOf(service).isForegroundStopped());

        assertTrue(api.deleteCache(urlA));
        host.idle();
        assertFalse(file.exists());
        assertFalse(api.isCached(urlA));
        assertEquals(Arrays.asList(urlA), broadcasts("DELETED"));

        assertFalse(api.download("", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(api.deleteCache(urlB));
    }

    @Test
    public void theDownloadAndDeleteIntentsDoWhatTheCallsDo() {
        Intent played = new Intent("play");
        PendingIntent autoplay = PendingIntent.getBroadcast(host.context, 0, played, PendingIntent.FLAG_IMMUTABLE);
        host.start(intent("DOWNLOAD", urlA).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        File file = new File(api.getFilePath(urlA));
        assertTrue(file.exists() && api.isCached(urlA));
        assertEquals("play", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        host.start(intent("DELETE", urlA));
        assertFalse(file.exists());
        assertEquals(Arrays.asList(urlA), broadcasts("DELETED"));
    }

    @Test
    public void aMapPastItsCapacityDeletesTheLeastRecentlyUsedFile() {
        service.currentMap = new AudioCacheMap(1, service.currentMap.deleteCallback);
        api.download(urlA, false, false, null);
        host.idle();
        File file = new File(api.getFilePath(urlA));
        assertTrue(file.exists());

        api.download(urlB, false, false, null);
        host.idle();
        assertFalse(file.exists() || api.hasItem(urlA));
        assertTrue(api.isCached(urlB));
        assertEquals(Arrays.asList(urlA), broadcasts("DELETED"));
    }

    @Test
    public void savesTheCacheToItsFile() throws IOException {
        api.download(urlA, false, false, null);
        api.download(urlB, false, false, null);
        host.idle();
        host.start(new Intent(ACTION + "SAVE_CACHE", null, host.context, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "main.cache"));

        List<String> lines = Files.readAllLines(host.context.getFileStreamPath("main.cache").toPath());
        assertEquals(Arrays.asList(urlA + "\t" + api.getFileName(urlA) + "\ttrue", urlB + "\t" + api.getFileName(urlB) + "\ttrue"), lines);
        assertEquals(1, broadcasts("SAVED").size());
    }

    @Test
    public void switchingToACacheFileLoadsIt() throws IOException {
        writeCacheFile("main.cache", urlA + "\ta.mp3\ttrue\n" + urlB + "\tb.mp3\ttrue\n");
        AudioCacheService.registerMap("main.cache", null);
        service.switchToFile("main.cache", false);
        host.idle();

        assertEquals(1, broadcasts("LOADED").size());
        assertTrue(api.isCached(urlA) && api.isCached(urlB));
        assertEquals(new File(api.getCachePath(), "b.mp3").getPath(), api.getFilePath(urlB));
    }

    @Test
    public void loadingAMissingOrMalformedCacheFileIsAnError() throws IOException {
        Intent load = new Intent(ACTION + "LOAD_CACHE", null, host.context, AudioCacheService.class);
        host.start(load.putExtra(EXTRA + "FILENAME", "missing.cache"));
        writeCacheFile("bad.cache", "no tabs here\n");
        host.start(load.putExtra(EXTRA + "FILENAME", "bad.cache"));

        assertEquals(2, broadcasts("ERROR").size());
        assertEquals(0, broadcasts("LOADED").size());
    }

    @Test
    public void mergeAndDeleteTakesTheOldFilesItemsAndDeletesIt() throws IOException {
        api.download(urlA, false, false, null);
        host.idle();
        File old = writeCacheFile("old.cache", urlB + "\tb.mp3\ttrue\n");
        host.start(new Intent(host.context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        assertTrue(api.isCached(urlA) && api.isCached(urlB));
        assertFalse(old.exists());
        assertEquals(1, broadcasts("LOADED").size());
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThereByTheUpdater() throws IOException {
        service.switchToFile("first.cache", false);
        api.download(urlA, false, false, null);
        service.switchToFile("second.cache", false);
        host.idle();

        assertFalse(api.hasItem(urlA));
        String fileName = service.currentMap.generateFileName(urlA);
        assertEquals(Arrays.asList(urlA + "\t" + fileName + "\ttrue"),
                Files.readAllLines(host.context.getFileStreamPath("first.cache").toPath()));
        assertTrue(new File(service.getCachePath(), fileName).exists());
        assertEquals(Arrays.asList(urlA), broadcasts("DOWNLOADED"));
    }
}
