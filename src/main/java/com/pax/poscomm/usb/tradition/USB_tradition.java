/*
 * Opens a USB host link to the first attached device the PaxGLComm helper reports as a PAX device,
 * and reads and writes bytes over it. connect creates a new host object, stores it in iComm and
 * opens it. writeBuffer reconnects when iComm is null or a probe fails, and then sends. readBuffer
 * pulls chunks with non-blocking receives. Any bytes of a chunk that are not yet handed out stay
 * in currentReadBuffer between calls, and reset discards them. A ReentrantLock serialises connect,
 * disconnect and the fetching of chunks. Every failure is reported as -50.
 */
package com.pax.poscomm.usb.tradition;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poscomm.config.CommCfg;
import com.pax.poscomm.usb.UsbConnection;
import com.pax.poscomm.usb.utils.USBUtil;
import com.pax.poscomm.utils.CommLog;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class USB_tradition extends UsbConnection {

    /**
     * Send timeout that writeBuffer uses when the caller passes zero or a negative value.
     */
    public static final int TIMEOUT_WRITE = 5000;

    /**
     * Set true only after a successful connect. It is cleared by disconnect, by a failed connect
     * and by a failed probe. readBuffer stops looping once it turns false.
     */
    private boolean isConnected;

    private IComm iComm;

    private Lock lock = new ReentrantLock();

    /**
     * Last chunk returned by recvNonBlocking. The index below counts how many of its bytes have
     * already been copied out, so a 10-byte chunk read 4 bytes at a time is served over three
     * calls.
     */
    private byte[] currentReadBuffer;
    private int indexHasReadFromReadBuffer;

    public USB_tradition(CommCfg commCfg) {
        super(commCfg);
    }

    /**
     * Probes the link by sending an empty array. It returns true unless the send throws or the
     * status reads DISCONNECTED, and both of those also clear isConnected. readBuffer calls it
     * with the lock held, writeBuffer without it.
     */
    private boolean isStillConnected() {
        boolean bIsStillConnected = false;

        try {
            // an empty send probes whether the link is still alive
            iComm.send(new byte[0]);
            if (iComm.getConnectStatus().equals(IComm.EConnectStatus.DISCONNECTED)) {
                isConnected = false;
            } else {
                bIsStillConnected = true;
            }
        } catch (CommException e) {
            e.printStackTrace();
            isConnected = false;
        }

        return bIsStillConnected;
    }

    @Override
    public int connect() {
        // Each call replaces iComm with a new host object, even when no device is found. In that
        // case 0 is not returned and isConnected is left as it was.
        Context context = commCfg.getContext();
        try {
            lock.lock();
            CommLog.d(getCommCfgStr(commCfg));

            ICommUsbHost commUsbHost = PaxGLComm.getInstance(context).createUsbHost();
            iComm = commUsbHost;

            UsbDevice device = USBUtil.getDevice(context);

            if (device == null) {
                return -50;
            }

            commUsbHost.setUsbDevice(device, null, 0);
            iComm.connect();
            isConnected = true;
        } catch (CommException e) {
            isConnected = false;
            e.printStackTrace();
            return -50;
        } finally {
            lock.unlock();
        }
        return 0;
    }

    /**
     * The finally block clears isConnected and iComm even if the library throws, so the next
     * writeBuffer reconnects from scratch.
     */
    @Override
    public void disconnect() {
        CommLog.v("PAX USB close");
        if (iComm == null) {
            return;
        }
        try {
            lock.lock();
            CommLog.d("PAX USB cancel Recv");
            iComm.cancelRecv();
            iComm.disconnect();
        } catch (CommException e) {
            e.printStackTrace();
        } finally {
            isConnected = false;
            iComm = null;
            lock.unlock();
        }
    }

    @Override
    public int readBuffer(byte[] buffer, int expectReadLen, int timeoutMillis) {
        iComm.setRecvTimeout(timeoutMillis);

        try {
            int actualReadLen = 0;
            long timeLimitMillis = System.currentTimeMillis();
            while (isConnected && actualReadLen < expectReadLen
                    && System.currentTimeMillis() - timeLimitMillis < timeoutMillis) {
                try {
                    lock.lock();
                    if (iComm == null) {
                        return -50;
                    }
                    // A new chunk is fetched only once the previous one is fully consumed, and
                    // every fetch is followed by a liveness probe.
                    if (currentReadBuffer == null || indexHasReadFromReadBuffer >= currentReadBuffer.length) {
                        currentReadBuffer = iComm.recvNonBlocking();
                        indexHasReadFromReadBuffer = 0;

                        if (!isStillConnected()) {
                            return -50;
                        }
                    }
                } finally {
                    lock.unlock();
                }

                if (currentReadBuffer == null || currentReadBuffer.length == 0) {
                    currentReadBuffer = null;
                    if (timeoutMillis == Integer.MAX_VALUE) { // wait 15ms when "not time limit"
                        SystemClock.sleep(15);
                    } else {
                        SystemClock.sleep(1);
                    }
                    continue;
                }

                // copy what is left of the current chunk into the caller's buffer
                int residue = currentReadBuffer.length - indexHasReadFromReadBuffer;
                // The copy is limited by what is left of the chunk, by the caller's buffer size
                // and by what is still wanted. For example, with 6 bytes left, a 64-byte buffer,
                // expectReadLen 10 and 8 already read, min(6, 64, 2) copies 2.
                int readCount = Math.min(Math.min(residue, buffer.length), expectReadLen - actualReadLen);
                System.arraycopy(currentReadBuffer, indexHasReadFromReadBuffer, buffer, actualReadLen, readCount);
                indexHasReadFromReadBuffer += readCount;
                actualReadLen += readCount;
            }
            if (isConnected) {
                return actualReadLen;
            }
            return -50;
        } catch (CommException e) {
            CommLog.exceptionLog(e);
            CommLog.d("PaxUsbConnection real Read error");
            return -50;
        }
    }

    @Override
    public void reset() {
        // Dropping the buffered chunk means bytes received before the reset are never returned by
        // a later read.
        iComm.reset();
        currentReadBuffer = null;
        indexHasReadFromReadBuffer = 0;
    }

    @Override
    public int writeBuffer(byte[] sendMessage, int sendTimeOut) {
        // Returns 0 once the message is handed to send, and -50 when reconnecting fails or the
        // library throws. Each write is preceded by an empty probe send.
        try {
            if (iComm == null || !isStillConnected()) {
                CommLog.v("Usb lose connect， Try to reconnect.");
                if (connect() != 0) {
                    CommLog.v("USB CONNECT ERROR.");
                    return -50;
                } else {
                    CommLog.v("Reconnect success");
                }
            }
            iComm.setSendTimeout(sendTimeOut > 0 ? sendTimeOut : TIMEOUT_WRITE);
            iComm.send(sendMessage);
        } catch (CommException e) {
            CommLog.exceptionLog(e);
            return -50;
        }
        return 0;
    }
}
