package com.minemex.kevvo.farruko.darell.arcangel.nengoflow;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so a client that
 * keeps the binder does not keep a destroyed service alive; service.get() may then be null.
 */
public class AudioServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public AudioServiceBinder(T service) {
        // Only a weak reference is kept; whoever created the service keeps it alive.
        this.service = new WeakReference<>(service);
    }
}
