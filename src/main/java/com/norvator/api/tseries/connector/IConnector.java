/*
 * Common contract for COM, USB and BLE ports. Callers open with a ConnectorConfig and then move
 * bytes through read and write or through the two stream views. getType returns one of the TYPE
 * constants, and those same values are what ConnectorConfig stores as commType.
 */
package com.norvator.api.tseries.connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A port to a peripheral: a COM port, a USB device or BLE characteristics.
 */
public interface IConnector {
    int TYPE_COM = 1;
    int TYPE_USB = 2;
    int TYPE_BLE = 3;

    boolean open(ConnectorConfig config);

    void close() throws IOException;

    boolean isOpened();

    int write(byte[] buffer, int offset, int count) throws Exception;

    int read(byte[] buffer, int offset, int maxReadCount);

    /**
     * A stream over write(); a failed write comes out as an IOException.
     */
    default OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int oneByte) throws IOException {
                // One byte goes through the array overload below, so it follows the same path and
                // wraps errors the same way.
                write(new byte[]{(byte) oneByte}, 0, 1);
            }

            @Override
            public void write(byte[] buffer, int offset, int count) throws IOException {
                try {
                    // The count that write returns is ignored; only a thrown exception signals
                    // failure.
                    IConnector.this.write(buffer, offset, count);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        };
    }

    InputStream getInputStream();

    int getBufferSize();

    int available();

    int getType();
}
