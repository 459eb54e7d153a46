package com.zalnonix.app;

import android.os.Binder;

/**
 * The binder that a local service returns from onBind: a bound client gets the service from it.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
