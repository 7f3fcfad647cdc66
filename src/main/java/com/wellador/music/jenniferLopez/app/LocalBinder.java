package com.wellador.music.jenniferLopez.app;

import android.os.Binder;

/**
 * Hands a bound client of this process the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
