/*
 * Request models subclass this and build the outgoing POSLink object in pack().
 */
package com.pax.poslink.base;

/**
 * A request model; pack() gives the POSLink request object that is sent for it.
 */
public abstract class BaseRequest<T> {

    protected abstract T pack();
}
