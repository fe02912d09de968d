package com.cynelia.alquranterjemahaudio;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, which Android plays on a device: starts the app's services with the intents
 * given, delivers every intent that a service starts to that service, runs the loopers until all
 * is idle and records each local broadcast. Run as
 * mvn -q test -Dtest=AppHost -Dintents="SERVICE ACTION KEY=VALUE ...; SERVICE ..."
 * (README); with -Dfiles=DIR the app's private files are kept in DIR between runs, as on a
 * device. The tests drive the services through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static final String PACKAGE = "com.cynelia.alquranterjemahaudio";
    static final Class<?>[] SERVICES = {AudioCacheService.class, FileDownloader.class,
            Audioplayer_1579719131_7d2f425b98_PlaylistManager.class, AudioCacheLoader.class,
            AudioCacheSaver.class, AudioCacheUpdater.class};
    static final String[] RESULTS = {"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADING", "PROGRESS",
            "DOWNLOADED", "DELETED", "LOADED", "FILE_NOT_FOUND", "SAVED", "CANCELLED", "ERROR"};

    final Context context = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private int startId;

    public AppHost() {
        // AsyncTasks run where they are executed; their results still come on the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a new process: no receivers left from an earlier one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"AudioCache", "FileDownloader", "AudioCacheLoader", "AudioCacheSaver", "AudioCacheUpdater"}) {
            for (String result : RESULTS) {
                filter.addAction(PACKAGE + "." + name + ".broadcast." + result);
            }
        }
        for (String result : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(Audioplayer_1579719131_7d2f425b98_PlaylistManager.getPrefix() + "broadcast." + result);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void run() throws IOException {
        File files = System.getProperty("files") == null ? null : new File(System.getProperty("files"));
        if (files != null) {
            copyFiles(files, context.getFilesDir());
        }
        for (String spec : System.getProperty("intents", "").split(";")) {
            if (spec.trim().length() > 0) {
                start(parse(spec.trim()));
            }
        }
        for (Intent intent : broadcasts) {
            StringBuilder line = new StringBuilder(intent.getAction());
            for (String key : intent.getExtras().keySet()) {
                line.append("\n    ").append(key).append(" = ").append(intent.getExtras().get(key));
            }
            System.out.println(line);
        }
        if (files != null) {
            // what the app deleted goes from DIR too
            for (File file : listFiles(files)) {
                if (file.isFile() && !new File(context.getFilesDir(), file.getName()).exists()) {
                    Files.delete(file.toPath());
                }
            }
            files.mkdirs();
            copyFiles(context.getFilesDir(), files);
        }
    }

    private static File[] listFiles(File dir) {
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    private static void copyFiles(File from, File to) throws IOException {
        for (File file : listFiles(from)) {
            if (file.isFile()) {
                Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * SERVICE [ACTION] [KEY=VALUE ...]: SERVICE ends a service's class name; an ACTION or KEY
     * without a dot is that service's action or extra of that name; a VALUE is @array/NAME for
     * that resource, true or false, digits for a long, else a string.
     */
    Intent parse(String spec) {
        String[] words = spec.split("\\s+");
        Class<?> service = null;
        for (Class<?> candidate : SERVICES) {
            if (candidate.getSimpleName().endsWith(words[0])) {
                service = candidate;
            }
        }
        boolean manager = service == Audioplayer_1579719131_7d2f425b98_PlaylistManager.class;
        String prefix = manager ? Audioplayer_1579719131_7d2f425b98_PlaylistManager.getPrefix()
                : PACKAGE + "." + service.getSimpleName().replace("AudioCacheService", "AudioCache") + ".";
        Intent intent = new Intent(context, service);
        for (int i = 1; i < words.length; i++) {
            int equals = words[i].indexOf('=');
            if (equals < 0) {
                intent.setAction(words[i].contains(".") ? words[i] : prefix + "action." + words[i]);
                continue;
            }
            String key = words[i].substring(0, equals);
            String value = words[i].substring(equals + 1);
            key = key.contains(".") ? key : PACKAGE + (manager ? ".PlaylistManager" : "") + ".extra." + key;
            if (value.startsWith("@array/")) {
                intent.putExtra(key, context.getResources().getIdentifier(value.substring(7), "array", PACKAGE));
            } else if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else if (value.matches("\\d+")) {
                intent.putExtra(key, Long.parseLong(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    /**
     * The running instance of the service class, created as Android creates it for a first start
     * or bind.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    // delivers the intent to its service, then all that follows until the app is idle
    void start(Intent intent) {
        deliver(intent);
        idle();
    }

    void deliver(Intent intent) {
        ComponentName component = intent.getComponent();
        try {
            service(Class.forName(component.getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(component.getClassName(), e);
        }
        destroyStopped();
    }

    // a service that stopped itself is destroyed, dropping what it had queued, and the next
    // start creates a new one
    private void destroyStopped() {
        for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(running.entrySet())) {
            if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                entry.getValue().destroy();
                running.remove(entry.getKey());
            }
        }
    }

    void idle() {
        boolean busy = true;
        while (busy) {
            for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
                if (controller.get() instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            destroyStopped();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            busy = next != null;
            if (busy) {
                deliver(next);
            }
        }
    }
}
