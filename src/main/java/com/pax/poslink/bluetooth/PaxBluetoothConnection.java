/*
 * A single shared instance that wraps one IComm channel from PaxGLComm to one Bluetooth address,
 * choosing a classic or BLE channel from the remote device type. connected and connectedAddress
 * record the current link, so connecting again to the same address only resets buffers, while
 * connecting to another address first disconnects the old channel. checkIsConnect and failed
 * connects and sends clear this state. The timeout setters use comm directly, so connect must have
 * created it first.
 */
package com.pax.poslink.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

public class PaxBluetoothConnection implements IBluetoothConnection {
    private IComm comm = null;
    private String connectedAddress = "";
    private boolean connected;
    private static volatile PaxBluetoothConnection instance = null;
    private Context context;

    private PaxBluetoothConnection(Context context) {
        this.context = context;
    }

    /**
     * The first call's context is kept, and contexts passed in later calls are ignored.
     * synchronized keeps two threads from creating two instances.
     */
    public static synchronized PaxBluetoothConnection getInstance(Context context) {
        if (instance == null) {
            instance = new PaxBluetoothConnection(context);
        }
        return instance;
    }

    @Override
    public void checkIsConnect() {
        try {
            // Probes the link with a 1-byte read and a 10 ms timeout, and any byte that happens to
            // be waiting is consumed and dropped. This method can only clear connected, never set
            // it, so a CommException makes the next connect rebuild the channel.
            if (comm != null && comm.getConnectStatus().equals(IComm.EConnectStatus.CONNECTED)) {
                comm.setRecvTimeout(10);
                comm.recv(1);
            } else {
                connected = false;
            }
        } catch (CommException e) {
            connected = false;
            Log.exceptionLog(e);
        }
    }

    @Override
    public void connect(int i, String address) throws BluetoothException {

        // For example, if the link is connected to address A, connect(i, A) only resets comm's
        // buffers and ignores the timeout i.
        if (connected && connectedAddress.equals(address)) {
            comm.reset();
            return;
        }

        if (comm != null) {
            disconnect();
        }
        comm = PaxGLComm.getInstance(context).createBt(address);
        // The device type decides the channel: DEVICE_TYPE_CLASSIC gets createBt, and every other
        // type gets createBle.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        if (device.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) {
            comm = PaxGLComm.getInstance(context).createBt(address);
        } else {
            comm = PaxGLComm.getInstance(context).createBle(address);
        }
        comm.setConnectTimeout(i);
        try {
            comm.connect();
            connectedAddress = address;
            connected = true;

        } catch (CommException e) {
            e.printStackTrace();
            // Both fields are cleared so the same-address shortcut is not taken next time. The
            // CommException is not kept as a cause; it is replaced by a BluetoothException with a
            // fixed message.
            connected = false;
            connectedAddress = "";
            throw new BluetoothException("connect error");
        }
    }

    @Override
    public void disconnect() {
        LogStaticWrapper.getLog().d("PAX BT close start");
        try {

            if (comm != null) {
                comm.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.exceptionLog(e);
        } finally {
            // The finally block runs even when comm.disconnect throws, so the state always reads
            // as disconnected afterwards.
            connected = false;
            connectedAddress = "";
            LogStaticWrapper.getLog().d("PAX BT close finish");
        }
    }

    @Override
    public byte[] recv(int i) throws BluetoothException {
        try {

            return comm.recv(i);
        } catch (Exception e) {
            e.printStackTrace();
            Log.exceptionLog(e);
            throw new BluetoothException("recv error");
        }


    }

    @Override
    public void reset() {
        try {

            comm.reset();
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }

    @Override
    public void send(byte[] bytes) throws BluetoothException {
        try {
            comm.send(bytes);
        } catch (Exception e) {
            // A send failure drops the whole link, so the next connect opens a new channel instead
            // of reusing this one.
            disconnect();
            e.printStackTrace();
            Log.exceptionLog(e);
            throw new BluetoothException("send error");
        }

    }

    @Override
    public void setRecvTimeout(int i) {
        comm.setRecvTimeout(i);

    }

    @Override
    public void setSendTimeout(int i) {
        comm.setSendTimeout(i);

    }
}
