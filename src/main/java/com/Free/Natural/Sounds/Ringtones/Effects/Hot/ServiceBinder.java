package com.Free.Natural.Sounds.Ringtones.Effects.Hot;

import android.app.Service;
import android.os.Binder;

/**
 * Binder that hands a bound client the service itself.
 *
 * @param <T> The type of the service
 */
public class ServiceBinder<T extends Service> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        // A client in another process gets a proxy rather than this binder, so only clients in the
        // same process can call this.
        return service;
    }
}
