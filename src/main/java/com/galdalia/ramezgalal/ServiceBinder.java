package com.galdalia.ramezgalal;

import android.os.Binder;

/**
 * Hands a local service to the client that bound it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Gives the very instance passed to the constructor; nothing is copied.
     */
    public T getService() {
        return service;
    }
}
