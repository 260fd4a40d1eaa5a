/*
 * Blocking serial link over a PaxPortManager, kept as one lazily created instance. A ReentrantLock
 * serializes open, close and each port receive, and the opened flag is shared by them and the read
 * loop. Reads poll the port in small chunks until the requested length is reached, the timeout
 * passes or the port closes. After an empty poll the loop sleeps and probes the port with an empty
 * checked send, and a failed probe marks the connection closed.
 */
package com.pax.poslink.connection;

import android.content.Context;
import android.os.SystemClock;

import com.pax.poslink.device.PaxPortManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.lang.reflect.Field;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PaxIntegrateDeviceConnection extends AbstractUsbConnection {
    private final PaxPortManager port;
    private static PaxIntegrateDeviceConnection instance;
    private boolean opened;
    private Lock lock;

    private PaxIntegrateDeviceConnection(Context context) {
        lock = new ReentrantLock();
        port = new PaxPortManager(context, (byte)0x13);
    }

    /**
     * The test is strictly greater than, so a zero timeout still polls within the first
     * millisecond.
     */
    private static boolean isTimedOut(int timeout, long systemTime) {
        return System.currentTimeMillis() - systemTime > timeout;
    }

    public static PaxIntegrateDeviceConnection getInstance(Context context) {
        if (instance == null)
            instance = new PaxIntegrateDeviceConnection(context.getApplicationContext());
        return instance;
    }

    @Override
    public void close() {
        if(!opened) {
            return;
        }
        try {
            lock.lock();
            opened = false;
            port.close();
        } finally {
            lock.unlock();
        }

    }

    @Override
    public int open() {
        // Any negative port result becomes -1 and leaves opened unchanged; success sets opened,
        // which realRead needs before it polls at all.
        try {
            lock.lock();
            String param = "115200,8,N,1";
            int ret = port.open(param);
            LogStaticWrapper.getLog().v("Open ret=" + ret);
            if(ret < 0) {
                return -1;
            } else {
                opened = true;
                return 0;
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean portTxPoolCheck() {
        return port.isTxPoolReady();
    }

    @Override
    protected int realRead(byte[] buf, int lenToRead, int timeoutMillis) {
        byte[] result;
        int length = 0;
        long systemTime = System.currentTimeMillis();
        // Each pass asks for at most 100 of the remaining bytes: for lenToRead 250 with full
        // replies, the requests are 100, 100, then 50.
        while (opened && !isTimedOut(timeoutMillis, systemTime) && length < lenToRead) {
            try {
                lock.lock();
                result = port.receive(Math.min(100, lenToRead - length), 0);
            } finally {
                lock.unlock();
            }
            if (result.length > 0) {
                System.arraycopy(result, 0, buf, length, result.length);
                length += result.length;
            } else {
                // With NO_TIME_OUT the idle wait is 15 ms; otherwise it is 1 ms, which keeps timed
                // reads close to their limit.
                if (timeoutMillis == PaxIntegrateDeviceConnection.NO_TIME_OUT) {
                    SystemClock.sleep(15);
                } else {
                    SystemClock.sleep(1);
                }

                if(!checkPortAlive()) {
                    return -1;
                }
            }
        }
        // A port closed during the read, by close or by a failed probe, returns -1 even if bytes
        // were copied.
        if (!opened) {
            return -1;
        }
        // A timeout after partial data returns the shorter count; with nothing read it returns
        // TIME_OUT_ERROR.
        return length > 0 ? length : TIME_OUT_ERROR;
    }

    @Override
    protected int realSend(byte[] buf, int timeoutMills) {
        // The timeout is not passed to the port, and the result is always 0.
        port.send(buf);
        return 0;
    }

    @Override
    public void reset() {
        port.reset();
    }

    // Sends an empty packet to verify that the port is still usable
    private boolean checkPortAlive() {
        try {
            port.sendChecked("".getBytes());
            return true;
        } catch (Exception ex) {
            try {
                logPortError(ex.getCause());
            } catch (Exception e2) {}

            ex.printStackTrace();
            LogStaticWrapper.getLog().e("Port close when recv data.");

            // Clearing opened makes this read return -1 and stops later read loops before they
            // poll.
            opened = false;
            return false;
        }
    }

    /**
     * Reads a public int field exceptionCode from the cause by reflection; a cause without that
     * field, or a null cause, throws, and checkPortAlive ignores the exception.
     */
    private void logPortError(Throwable ex) throws NoSuchFieldException, IllegalAccessException {
        Field code = ex.getClass().getField("exceptionCode");
        int ret = code.getInt(ex);
        LogStaticWrapper.getLog().e("PortManager Error=" + ret);
    }
}
