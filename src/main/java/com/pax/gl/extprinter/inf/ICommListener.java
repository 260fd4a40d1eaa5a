/*
 * Caller-supplied transport: the printer code pushes bytes through onSend, pulls replies with
 * onRecv, and asks for a reset with onReset.
 */
package com.pax.gl.extprinter.inf;

import com.pax.gl.extprinter.exception.CommException;

/**
 * The link to the printer that the caller supplies: the printer sends and receives through it.
 */
public interface ICommListener {
    void onSend(byte[] data) throws CommException;

    byte[] onRecv(int timeoutMs) throws CommException;

    void onReset();
}
