package com.elnomex.snoring.sounds.effects;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service without keeping the service alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() gives null once the service has been collected, so callers must check it.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<>(service);
    }
}
