/*
 * The read callback for RecvHandler.doRecv. A return of 0 means nothing has arrived yet, and a
 * negative value ends the receive with -1.
 */
package com.pax.poslink.usb;

/**
 * One read from a link: fills data with at most length bytes, returns the count or a negative
 * error.
 */
public interface RecvHandlerExecutor {
    int onDoRecv(byte[] data, int length, int timeout);
}
