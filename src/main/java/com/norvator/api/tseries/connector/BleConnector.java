/*
 * Wraps one BLE link, held by a BluetoothLeService, as a port: reading comes from an input stream
 * that the service gives for the read characteristic, and writing goes to the write
 * characteristic. open must succeed before write works, and it checks that every configured
 * characteristic exists. Reads need no open flag; they use whatever stream open stored.
 * requestRead asks the terminal to send the read characteristic's value, which then shows up on
 * that stream. close only drops this object's flag and stream and leaves the service as it is.
 */
package com.norvator.api.tseries.connector;

import com.norvator.api.tseries.ble.BluetoothLeService;

import java.io.IOException;
import java.io.InputStream;

/**
 * A port over BLE: reads what the config's read characteristic sends, writes to its write
 * characteristic (either may be absent).
 */
public class BleConnector implements IConnector {
    /**
     * Reported through getBufferSize; write does not split data into chunks of this size.
     */
    private static final int BUFFER_SIZE = 20;

    private final BluetoothLeService mService;
    private ConnectorConfig mConfig;
    private InputStream mInputStream;
    private boolean mOpened;

    public BleConnector(BluetoothLeService service) {
        mService = service;
    }

    @Override
    public boolean open(ConnectorConfig config) {
        // Stored before the checks, so requestRead and write can see it; it stays stored even when
        // open returns false.
        mConfig = config;
        if (config.readUuid != null) {
            // A null stream means the service has no such characteristic, so open fails and
            // mOpened stays false.
            mInputStream = mService.getCharacteristicInputStream(config.readUuid);
            if (mInputStream == null) {
                return false;
            }
        }
        // The write characteristic is only looked up here; write later passes the service the
        // UUID, not this lookup's result.
        if (config.writeUuid != null && mService.findCharacteristic(config.writeUuid) == null) {
            return false;
        }
        mOpened = true;
        return true;
    }

    /** Asks the terminal for the read characteristic's value; it arrives on the input stream. */
    public void requestRead() {
        // This does nothing without a read characteristic, or before any open has stored a config.
        if (mConfig != null && mConfig.readUuid != null) {
            mService.readCharacteristic(mService.findCharacteristic(mConfig.readUuid));
        }
    }

    @Override
    public void close() throws IOException {
        // After close, read returns -1 and available returns 0, because both test the stream for
        // null.
        mOpened = false;
        mInputStream = null;
    }

    @Override
    public boolean isOpened() {
        return mOpened;
    }

    @Override
    public int write(byte[] buffer, int offset, int count) throws Exception {
        // Both checks are needed: a read-only config passes open but has no characteristic to
        // write to.
        if (!mOpened || mConfig.writeUuid == null) {
            throw new IOException("BLE port cannot be written");
        }
        // The slice is copied so the service gets exactly count bytes; for example, offset 4 and
        // count 3 send buffer[4..6].
        byte[] data = new byte[count];
        System.arraycopy(buffer, offset, data, 0, count);
        // A false result becomes an exception, so write returns count only after the service
        // accepted all of it.
        if (!mService.writeCharacteristic(mConfig.writeUuid, data)) {
            throw new IOException("BLE write failed");
        }
        return count;
    }

    @Override
    public int read(byte[] buffer, int offset, int maxReadCount) {
        try {
            // Both a missing stream and an IOException give -1, the same value as end of stream.
            return mInputStream != null ? mInputStream.read(buffer, offset, maxReadCount) : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public InputStream getInputStream() {
        return mInputStream;
    }

    @Override
    public int getBufferSize() {
        return BUFFER_SIZE;
    }

    @Override
    public int available() {
        try {
            return mInputStream != null ? mInputStream.available() : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public int getType() {
        return TYPE_BLE;
    }
}
