package com.PelviTo.Mahdi;

import android.os.Binder;

/** What a bound client gets from onBind: the service itself, seen through T. */
class ServiceBinder<T> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
