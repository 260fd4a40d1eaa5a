/*
 * Manages one GATT connection. connect() starts it; the callback runs service discovery and then
 * reports connected, or reports disconnected on loss or failed discovery. Values that arrive from
 * notifications or completed reads are kept as trimmed text per characteristic, and they are also
 * appended to that characteristic's byte queue once a stream has been requested. Reads and writes
 * are only started here, and their results come back through the callback.
 */
package com.norvator.api.tseries.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The GATT link to a BLE terminal. What a characteristic notifies or returns from a read is queued
 * in that characteristic's input stream; writes go to the characteristic straight away.
 */
public class BluetoothLeService {
    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    private final Context mContext;
    /**
     * One queue per characteristic, made on the first stream request; cleared on disconnect, so
     * streams handed out earlier get no more data.
     */
    private final Map<UUID, ByteQueueInputStream> mStreams = new HashMap<>();
    /**
     * Last value of every characteristic that reported, kept across disconnect because only the
     * streams are cleared.
     */
    private final Map<UUID, String> mValues = new HashMap<>();
    private BluetoothGatt mGatt;
    private ConnectionListener mListener;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Connected is not reported yet; the listener hears of it only after discovery
            // succeeds.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && mListener != null) {
                mListener.onDisconnected();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (mListener != null) {
                // A failed discovery is reported to the listener as a disconnection.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    mListener.onConnected();
                } else {
                    mListener.onDisconnected();
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Failed reads leave the stored value and stream unchanged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                received(characteristic.getUuid(), characteristic.getValue());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            received(characteristic.getUuid(), characteristic.getValue());
        }
    };

    public BluetoothLeService(Context context) {
        mContext = context;
    }

    /**
     * Returns false, leaving the listener unset, when there is no adapter or the address is
     * malformed. True only means the request was made; autoConnect false asks for a direct
     * connection.
     */
    public boolean connect(String address, ConnectionListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        mListener = listener;
        BluetoothDevice device = adapter.getRemoteDevice(address);
        mGatt = device.connectGatt(mContext, false, mGattCallback);
        return mGatt != null;
    }

    /**
     * GATT resources are released and the reference is dropped, so later lookups find nothing
     * until the next connect.
     */
    public void disconnect() {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
        synchronized (mStreams) {
            mStreams.clear();
        }
    }

    /**
     * Returns the first match across the discovered services; it finds nothing before discovery or
     * without a link.
     */
    public BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
        if (mGatt == null || uuid == null) {
            return null;
        }
        for (BluetoothGattService service : mGatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    /** The stream of what the characteristic sends; notifications are switched on. Null if absent. */
    public InputStream getCharacteristicInputStream(UUID uuid) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(uuid);
        if (characteristic == null) {
            return null;
        }
        synchronized (mStreams) {
            ByteQueueInputStream stream = mStreams.get(uuid);
            // Only the first request for a characteristic switches notifications on; later
            // requests get the same stream back. Values that arrived before this point were never
            // queued.
            if (stream == null) {
                stream = new ByteQueueInputStream();
                mStreams.put(uuid, stream);
                mGatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                        UUID.fromString(BlePosTerminalGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
                // Without the descriptor, only local notification is enabled.
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    mGatt.writeDescriptor(descriptor);
                }
            }
            return stream;
        }
    }

    /**
     * Starts an asynchronous read; the value reaches received() through onCharacteristicRead.
     */
    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mGatt != null && characteristic != null && mGatt.readCharacteristic(characteristic);
    }

    /**
     * Returns false when the characteristic is not found; true only means the write was started.
     */
    public boolean writeCharacteristic(UUID uuid, byte[] data) {
        BluetoothGattCharacteristic characteristic = findCharacteristic(uuid);
        if (characteristic == null) {
            return false;
        }
        characteristic.setValue(data);
        return mGatt.writeCharacteristic(characteristic);
    }

    /** The last value read from the characteristic, as text; null before it was read. */
    public String getStringValue(UUID uuid) {
        synchronized (mValues) {
            return mValues.get(uuid);
        }
    }

    private void received(UUID uuid, byte[] value) {
        if (value == null) {
            return;
        }
        synchronized (mValues) {
            // Decoded with the platform default charset and trimmed of surrounding whitespace.
            mValues.put(uuid, new String(value).trim());
        }
        ByteQueueInputStream stream;
        synchronized (mStreams) {
            stream = mStreams.get(uuid);
        }
        // The map lock is released before adding, since the queue takes concurrent adds by itself.
        if (stream != null) {
            stream.add(value);
        }
    }

    /** Bytes queued as they arrive; read() takes what is there and never waits. */
    static class ByteQueueInputStream extends InputStream {
        /**
         * One boxed Byte per element; the concurrent queue lets the callback thread add while a
         * reader polls, with no shared lock.
         */
        private final ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<>();

        void add(byte[] data) {
            for (byte b : data) {
                mQueue.add(b);
            }
        }

        @Override
        public int available() {
            // The number of bytes queued right now; it never waits for more.
            return mQueue.size();
        }

        @Override
        public int read() {
            Byte b = mQueue.poll();
            // Masking turns the signed byte into 0 to 255, for example -16 into 240, so -1 means
            // only that the queue is empty.
            return b == null ? -1 : b & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) {
            int count = 0;
            Byte b;
            // Copies at most length bytes: with 5 queued and length 3, it returns 3 and leaves 2.
            // An empty queue gives 0 here.
            while (count < length && (b = mQueue.poll()) != null) {
                buffer[offset + count++] = b;
            }
            return count;
        }
    }
}
