/*
 * Carries the given instance unchanged, so getService returns that same object to every holder of
 * the binder.
 */
package com.rennono.DonkeySounds;

import android.os.Binder;

/**
 * The binder a service returns from onBind: a client in the same process gets the service from it.
 */
public class LocalBinder<T>
        extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
