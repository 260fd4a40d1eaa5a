/*
 * Treats the device file that config.portName names as a port, opened for reading and writing with
 * RandomAccessFile. Whether the port is open depends only on mPort being non-null. read, write and
 * available all go through mPort. The stream from getInputStream reads through this same object.
 * The config's baud rate, data bits, parity and stop bits are never applied.
 */
package com.norvator.api.tseries.connector;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A COM port: the serial device file that the config names (e.g. /dev/ttyS1), read and written
 * as a file. The line settings are those the port already has.
 */
public class ComConnector implements IConnector {
    private static final int BUFFER_SIZE = 1024;

    private final Context mContext;
    private RandomAccessFile mPort;

    public ComConnector(Context context) {
        mContext = context;
    }

    @Override
    public boolean open(ConnectorConfig config) {
        try {
            // Only portName is used; if the file can't be opened or access is denied, open returns
            // false and the port stays closed.
            mPort = new RandomAccessFile(config.portName, "rw");
            return true;
        } catch (IOException | SecurityException e) {
            mPort = null;
            return false;
        }
    }

    @Override
    public void close() throws IOException {
        // mPort is cleared before port.close(), so isOpened reports false even when close throws.
        RandomAccessFile port = mPort;
        mPort = null;
        if (port != null) {
            port.close();
        }
    }

    @Override
    public boolean isOpened() {
        return mPort != null;
    }

    @Override
    public int write(byte[] buffer, int offset, int count) throws Exception {
        if (mPort == null) {
            throw new IOException("COM port not open");
        }
        // RandomAccessFile.write either writes all count bytes or throws, so returning count is
        // accurate.
        mPort.write(buffer, offset, count);
        return count;
    }

    @Override
    public int read(byte[] buffer, int offset, int maxReadCount) {
        try {
            return mPort != null ? mPort.read(buffer, offset, maxReadCount) : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public InputStream getInputStream() {
        // A new stream is made on each call. It holds no state of its own, so every stream reads
        // from the same file position.
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // The mask keeps a 0xFF byte as 255 instead of -1. A read that returns 0 or -1 is
                // reported as end of stream.
                return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
            }

            @Override
            public int read(byte[] buffer, int offset, int maxReadCount) {
                return ComConnector.this.read(buffer, offset, maxReadCount);
            }
        };
    }

    @Override
    public int getBufferSize() {
        return BUFFER_SIZE;
    }

    @Override
    public int available() {
        try {
            // This is the file length minus the current position, floored at 0. Closed ports and
            // I/O errors give 0.
            return mPort != null ? (int) Math.max(0, mPort.length() - mPort.getFilePointer()) : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public int getType() {
        return TYPE_COM;
    }
}
