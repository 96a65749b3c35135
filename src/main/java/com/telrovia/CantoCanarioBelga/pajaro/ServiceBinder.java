package com.telrovia.CantoCanarioBelga.pajaro;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: bound clients in this process reach the
 * service itself through serviceReference.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<>(service);
    }
}
