/*
 * Carries one service object of type T from onBind to the caller holding the binder, who casts it
 * and calls getService, as the tests do.
 */
package com.norrevan.lila;

import android.os.Binder;

/**
 * The Binder a service returns from onBind. A caller that binds gets the service through it.
 */
public class ServiceBinder<T>
extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
