// Replacement for UsbSerialDevice of felhr UsbSerial (com.felhr.usbserial), which the registry does
// not serve: a serial port over a USB CDC-ACM device. It claims the data interface of the
// UsbDeviceConnection it is given, sets the line coding with SET_LINE_CODING, reads the bulk IN
// endpoint on its own thread and writes to the bulk OUT endpoint.
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Arrays;

public class UsbSerialDevice implements UsbSerialInterface {
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int REQUEST_TYPE_OUT = 0x21;
    private static final int TIMEOUT = 1000;

    private final UsbDeviceConnection mConnection;
    private final UsbInterface mControlInterface;
    private final UsbInterface mDataInterface;
    private final UsbEndpoint mIn;
    private final UsbEndpoint mOut;
    private int mBaudRate = 9600;
    private int mDataBits = DATA_BITS_8;
    private int mStopBits = STOP_BITS_1;
    private int mParity = PARITY_NONE;
    private int mFlowControl = FLOW_CONTROL_OFF;
    private volatile Thread mReadThread;

    private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface control, UsbInterface data, UsbEndpoint in, UsbEndpoint out) {
        mConnection = connection;
        mControlInterface = control;
        mDataInterface = data;
        mIn = in;
        mOut = out;
    }

    /** A serial device over the first interface with a bulk IN and a bulk OUT endpoint, or null. */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        UsbInterface control = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                control = usbInterface;
            }
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
            if (in != null && out != null) {
                return new UsbSerialDevice(connection, control != null ? control : usbInterface, usbInterface, in, out);
            }
        }
        return null;
    }

    public boolean open() {
        if (!mConnection.claimInterface(mDataInterface, true)) {
            return false;
        }
        if (mControlInterface != mDataInterface) {
            mConnection.claimInterface(mControlInterface, true);
        }
        // DTR and RTS on
        mConnection.controlTransfer(REQUEST_TYPE_OUT, SET_CONTROL_LINE_STATE, 0x03, mControlInterface.getId(), null, 0, TIMEOUT);
        return applyLineCoding();
    }

    /**
     * Leaves DTR and RTS on and never closes the UsbDeviceConnection, whereas felhr's CDC close
     * turns the control lines off and closes the connection. The reader stops only after its
     * current bulkTransfer returns, which can take up to TIMEOUT ms.
     */
    public void close() {
        Thread readThread = mReadThread;
        mReadThread = null;
        if (readThread != null) {
            readThread.interrupt();
        }
        mConnection.releaseInterface(mDataInterface);
        if (mControlInterface != mDataInterface) {
            mConnection.releaseInterface(mControlInterface);
        }
    }

    public void setBaudRate(int baudRate) {
        mBaudRate = baudRate;
        applyLineCoding();
    }

    public void setDataBits(int dataBits) {
        mDataBits = dataBits;
        applyLineCoding();
    }

    public void setStopBits(int stopBits) {
        mStopBits = stopBits;
        applyLineCoding();
    }

    public void setParity(int parity) {
        mParity = parity;
        applyLineCoding();
    }

    /** CDC-ACM has no flow control request; the setting is kept for the caller's sake only. */
    public void setFlowControl(int flowControl) {
        mFlowControl = flowControl;
    }

    /** Starts reading: each chunk that arrives on the bulk IN endpoint goes to the callback. */
    public void read(final UsbReadCallback callback) {
        Thread readThread = new Thread("UsbSerialDevice-read") {
            @Override
            public void run() {
                byte[] buffer = new byte[Math.max(64, mIn.getMaxPacketSize())];
                while (mReadThread == this) {
                    int length = mConnection.bulkTransfer(mIn, buffer, buffer.length, TIMEOUT);
                    if (length > 0) {
                        callback.onReceivedData(Arrays.copyOf(buffer, length));
                    }
                }
            }
        };
        mReadThread = readThread;
        readThread.start();
    }

    /**
     * Blocks until every chunk of at most one OUT packet is sent, and returns quietly with the
     * rest unsent after a failed or empty transfer; felhr's write only queues the bytes for its
     * own writer thread.
     */
    public void write(byte[] data) {
        for (int offset = 0; offset < data.length; ) {
            int length = Math.min(mOut.getMaxPacketSize() > 0 ? mOut.getMaxPacketSize() : 64, data.length - offset);
            int sent = mConnection.bulkTransfer(mOut, data, offset, length, TIMEOUT);
            if (sent <= 0) {
                return;
            }
            offset += sent;
        }
    }

    private boolean applyLineCoding() {
        int stopBits = mStopBits == STOP_BITS_15 ? 1 : mStopBits == STOP_BITS_2 ? 2 : 0;
        byte[] coding = {
                (byte) mBaudRate, (byte) (mBaudRate >> 8), (byte) (mBaudRate >> 16), (byte) (mBaudRate >> 24),
                (byte) stopBits, (byte) mParity, (byte) mDataBits};
        return mConnection.controlTransfer(REQUEST_TYPE_OUT, SET_LINE_CODING, 0, mControlInterface.getId(), coding, coding.length, TIMEOUT) >= 0;
    }
}
