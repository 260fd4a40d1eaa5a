/*
 * Wraps a USB host channel from PaxGLComm as one process-wide connection. open picks a device,
 * either by the stored name when one is set or else USBUtil's default, then connects and sets
 * connected. realRead polls non-blocking receives into recvBuffer and hands them out in pieces.
 * realSend probes the link and reopens it once if it has dropped. A ReentrantLock serializes open,
 * close, testOpen and each receive fetch, and the connected flag ends any read loop once the link
 * is found down or closed.
 */
package com.pax.poslink.usb;

import com.pax.poscomm.usb.utils.USBUtil;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.GLCommDebug;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poslink.Log;
import com.pax.poslink.connection.AbstractUsbConnection;
import com.pax.poslink.util.LogStaticWrapper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The type Pax usb connection.
 *
 * @hide
 */
public class PaxUsbConnection extends AbstractUsbConnection {
    private Context context;
    private boolean connected;
    private IComm comm;
    private byte[] recvBuffer;
    private int recvOffset;
    private Lock lock = new ReentrantLock();
    private String usbDeviceName;
    private static volatile PaxUsbConnection instance;


    private PaxUsbConnection(Context context) {
        this.context = context;
    }

    /**
     * Check connection boolean.
     *
     * @return the boolean
     */
    private boolean checkConnection() {
        // The link is probed by sending an empty array. A send failure or a DISCONNECTED status
        // clears connected, which also stops realRead's loop.
        try {
            comm.send(new byte[0]);
        } catch (CommException e) {
            e.printStackTrace();
            connected = false;
            return false;
        }
        if (comm.getConnectStatus().equals(IComm.EConnectStatus.DISCONNECTED)) {
            connected = false;
            return false;
        }
        return true;
    }

    /**
     * 单例模式获取实例
     *
     * @param context 上下文
     * @return the pax usb connection
     */
    public static synchronized PaxUsbConnection getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, and later calls ignore their context argument.
            instance = new PaxUsbConnection(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void close() {
        if (comm == null) {
            return;
        }

        LogStaticWrapper.getLog().d("PAX USB close");
        try {
            lock.lock();
            LogStaticWrapper.getLog().d("PAX USB cancel Recv");
            // The pending receive is cancelled before disconnecting, all under the lock. connected
            // is cleared in finally, so it drops even when disconnect throws.
            comm.cancelRecv();
            comm.disconnect();
            LogStaticWrapper.getLog().d("PAX USB disconnect succ");
        } catch (CommException e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
            connected = false;
            LogStaticWrapper.getLog().d("PAX USB close finished");
        }
    }

    @Override
    public int open() {
        try {
            lock.lock();
            ICommUsbHost proxy = PaxGLComm.getInstance(context).createUsbHost();
            GLCommDebug.setDebugLevel(GLCommDebug.EDebugLevel.DEBUG_LEVEL_NONE);
            comm = proxy;
            UsbDevice usbDevice = null;
            if (!TextUtils.isEmpty(usbDeviceName)) {
                usbDevice = USBUtil.getDevice(context, usbDeviceName);
            } else {
                usbDevice = USBUtil.getDevice(context);
            }
            // With no matching device, -1 is returned although comm was already replaced, and
            // connected keeps its earlier value.
            if (usbDevice == null) {
                return -1;
            }
            proxy.setUsbDevice(usbDevice, null, 0);
            comm.connect();
            connected = true;
            return 0;
        } catch (CommException e) {
            e.printStackTrace();
            connected = false;
            return -1;
        } finally {
            lock.unlock();
        }
    }

    @Override
    protected int realRead(byte[] data, int length, int readTimeoutMs) {
        try {
            long start_time = System.currentTimeMillis();
            int read_total_len = 0;
            // The loop ends when the requested length is reached, the timeout passes or connected
            // goes false.
            while (connected && read_total_len < length && (System.currentTimeMillis() - start_time < readTimeoutMs)) {
                try {
                    lock.lock();
                    // A new chunk is fetched only when the current one is absent or used up.
                    // recvOffset records how much of it was handed out, so a chunk larger than a
                    // request is finished on later calls.
                    if (recvBuffer == null || recvOffset >= recvBuffer.length) {
                        recvBuffer = comm.recvNonBlocking();
                        recvOffset = 0;
                        if (!checkConnection())
                            return -1;
                    }
                } finally {
                    lock.unlock();
                }

                if (recvBuffer != null && recvBuffer.length != 0) {
                    // The copy takes the smallest of three sizes: what remains in the chunk, the
                    // length of data, and what the request still needs. For example, a 50-byte
                    // chunk at offset 10 with 30 bytes still wanted copies 30.
                    int cnt = Math.min(Math.min(recvBuffer.length - recvOffset, data.length), length - read_total_len);
                    System.arraycopy(recvBuffer, recvOffset, data, read_total_len, cnt);
                    recvOffset += cnt;
                    read_total_len += cnt;
                } else {
                    recvBuffer = null;
                    // An empty poll waits 15 ms when the timeout is Integer.MAX_VALUE and 1 ms
                    // otherwise.
                    if (readTimeoutMs == Integer.MAX_VALUE) {
                        SystemClock.sleep(15);
                    } else {
                        SystemClock.sleep(1);
                    }
                }
            }

            // Returns -1 when the link is down, the byte count when anything arrived, and -2 when
            // the timeout passed with nothing read.
            if (!connected) {
                return -1;
            } else if (read_total_len > 0) {
                return read_total_len;
            } else {
                return -2;
            }
        } catch (CommException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        return -1;
    }

    @Override
    protected int realSend(byte[] data, int timeout) {
        try {
            if (!checkConnection()) {
                LogStaticWrapper.getLog().v("Usb lose connect， Try to reconnect.");
                // A dropped link is reopened once, and the receive state is reset before sending.
                int ret = open();
                if (ret != 0) {
                    LogStaticWrapper.getLog().v("USB CONNECT ERROR.");
                    return -1;
                }
                reset();
                LogStaticWrapper.getLog().v("Reconnect success");
            }
            comm.setSendTimeout(timeout);
            comm.send(data);
            // Success reports the full array length.
            return data.length;
        } catch (CommException e) {
            Log.exceptionLog(e);
            return -1;
        }
    }

    @Override
    public boolean portTxPoolCheck() {
        return true;
    }

    @Override
    public void reset() {
        // Dropping the chunk makes the next read fetch fresh data. comm must already be set by
        // open or testOpen.
        comm.reset();
        recvBuffer = null;
        recvOffset = 0;
    }

    public void setUsbDeviceName(String usbDeviceName) {
        this.usbDeviceName = usbDeviceName;
    }

    /**
     * Connects like open, to the named port or the default device, and replaces comm. Unlike open,
     * it neither sets connected nor changes the debug level.
     */
    public int testOpen(String usbPort) {
        try {
            lock.lock();
            ICommUsbHost proxy = PaxGLComm.getInstance(context).createUsbHost();
            comm = proxy;
            UsbDevice usbDevice = null;
            if (!TextUtils.isEmpty(usbPort)) {
                usbDevice = USBUtil.getDevice(context, usbPort);
            } else {
                usbDevice = USBUtil.getDevice(context);
            }

            if (usbDevice == null) {
                return -1;
            }
            proxy.setUsbDevice(usbDevice, null, 0);
            comm.connect();
            return 0;
        } catch (CommException e) {
            return -1;
        } finally {
            lock.unlock();
        }
    }
}
