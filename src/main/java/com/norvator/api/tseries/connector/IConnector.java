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

    OutputStream getOutputStream();

    InputStream getInputStream();

    int getBufferSize();

    int available();

    int getType();
}
