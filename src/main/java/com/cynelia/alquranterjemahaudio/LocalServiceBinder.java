package com.cynelia.alquranterjemahaudio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a service to a client in the same process. The reference is weak so that a binder kept
 * by a client does not keep a destroyed service alive.
 */
public class LocalServiceBinder<T> extends Binder {
    private final WeakReference<T> service;

    public LocalServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }

    public T getService() {
        return service.get();
    }
}
