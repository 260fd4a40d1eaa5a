package com.pax.gl.commhelper.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the PAX GL comm library (not served). Devices are reached with the Android APIs:
 * Bluetooth through an RFCOMM serial socket, USB through bulk transfers on the device's first
 * interface with a bulk IN and OUT endpoint.
 */
public class PaxGLComm {
    /** Vendor id of the terminals, as the app names it. */
    private static final int PAX_VENDOR_ID = 0x1234;
    private static final UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static PaxGLComm instance;
    private final Context context;

    private PaxGLComm(Context context) {
        this.context = context;
    }

    public static synchronized PaxGLComm getInstance(Context context) {
        if (instance == null) {
            instance = new PaxGLComm(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public ICommUsbHost createUsbHost() {
        return new UsbHost((UsbManager) context.getSystemService(Context.USB_SERVICE));
    }

    public IComm createBt(String macAddress) {
        return new Bt(macAddress);
    }

    /** Low energy links are served by the same serial socket. */
    public IComm createBle(String macAddress) {
        return new Bt(macAddress);
    }

    private abstract static class Base implements IComm {
        volatile EConnectStatus status = EConnectStatus.DISCONNECTED;
        volatile boolean cancelled;
        int connectTimeout = 20000;
        int sendTimeout = 20000;
        int recvTimeout = 20000;

        @Override
        public void setConnectTimeout(int timeoutMs) {
            connectTimeout = timeoutMs;
        }

        @Override
        public void setSendTimeout(int timeoutMs) {
            sendTimeout = timeoutMs;
        }

        @Override
        public void setRecvTimeout(int timeoutMs) {
            recvTimeout = timeoutMs;
        }

        @Override
        public EConnectStatus getConnectStatus() {
            return status;
        }

        @Override
        public void cancelRecv() {
            cancelled = true;
        }

        /** Bytes available now, at most max; empty when none. */
        abstract byte[] read(int max, int timeoutMs) throws CommException;

        @Override
        public byte[] recv(int len) throws CommException {
            cancelled = false;
            byte[] out = new byte[0];
            long end = System.currentTimeMillis() + recvTimeout;
            while (out.length < len && !cancelled && System.currentTimeMillis() < end) {
                byte[] got = read(len - out.length, 100);
                byte[] joined = Arrays.copyOf(out, out.length + got.length);
                System.arraycopy(got, 0, joined, out.length, got.length);
                out = joined;
            }
            return out;
        }

        @Override
        public byte[] recvNonBlocking() throws CommException {
            return read(4096, 0);
        }
    }

    private static class Bt extends Base {
        private final String mac;
        private BluetoothSocket socket;
        private InputStream in;
        private OutputStream out;

        Bt(String mac) {
            this.mac = mac;
        }

        @Override
        public void connect() throws CommException {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                throw new CommException(-1);
            }
            status = EConnectStatus.CONNECTING;
            try {
                socket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SERIAL_UUID);
                socket.connect();
                in = socket.getInputStream();
                out = socket.getOutputStream();
                status = EConnectStatus.CONNECTED;
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                status = EConnectStatus.DISCONNECTED;
                throw new CommException(-2);
            }
        }

        @Override
        public void disconnect() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
            status = EConnectStatus.DISCONNECTED;
        }

        @Override
        public void send(byte[] data) throws CommException {
            try {
                out.write(data);
                out.flush();
            } catch (IOException | NullPointerException e) {
                status = EConnectStatus.DISCONNECTED;
                throw new CommException(-3);
            }
        }

        @Override
        byte[] read(int max, int timeoutMs) throws CommException {
            try {
                long end = System.currentTimeMillis() + timeoutMs;
                while (in.available() == 0 && System.currentTimeMillis() < end) {
                    Thread.sleep(10);
                }
                int n = Math.min(max, in.available());
                byte[] buf = new byte[n];
                int got = n > 0 ? in.read(buf) : 0;
                return Arrays.copyOf(buf, Math.max(got, 0));
            } catch (IOException | InterruptedException | NullPointerException e) {
                status = EConnectStatus.DISCONNECTED;
                throw new CommException(-4);
            }
        }

        @Override
        public void reset() {
            try {
                if (in != null) {
                    in.skip(in.available());
                }
            } catch (IOException ignored) {
            }
        }
    }

    private static class UsbHost extends Base implements ICommUsbHost {
        private final UsbManager manager;
        private UsbDevice device;
        private UsbDeviceConnection connection;
        private UsbInterface usbInterface;
        private UsbEndpoint inEp;
        private UsbEndpoint outEp;

        UsbHost(UsbManager manager) {
            this.manager = manager;
        }

        @Override
        public void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int interfaceIndex) {
            this.device = device;
            this.usbInterface = usbInterface;
        }

        @Override
        public ArrayList<IUsbDeviceInfo> getPeerDevice() {
            ArrayList<IUsbDeviceInfo> list = new ArrayList<>();
            if (manager == null) {
                return list;
            }
            for (final UsbDevice d : manager.getDeviceList().values()) {
                list.add(new IUsbDeviceInfo() {
                    @Override
                    public UsbDevice getDevice() {
                        return d;
                    }

                    @Override
                    public boolean isPaxDevice() {
                        return d.getVendorId() == PAX_VENDOR_ID;
                    }
                });
            }
            return list;
        }

        @Override
        public void connect() throws CommException {
            if (manager == null || device == null) {
                throw new CommException(-1);
            }
            for (int i = 0; usbInterface == null && i < device.getInterfaceCount(); i++) {
                UsbInterface candidate = device.getInterface(i);
                if (bulk(candidate, UsbConstants.USB_DIR_IN) != null && bulk(candidate, UsbConstants.USB_DIR_OUT) != null) {
                    usbInterface = candidate;
                }
            }
            connection = usbInterface == null ? null : manager.openDevice(device);
            if (connection == null || !connection.claimInterface(usbInterface, true)) {
                throw new CommException(-2);
            }
            inEp = bulk(usbInterface, UsbConstants.USB_DIR_IN);
            outEp = bulk(usbInterface, UsbConstants.USB_DIR_OUT);
            status = EConnectStatus.CONNECTED;
        }

        private static UsbEndpoint bulk(UsbInterface itf, int direction) {
            for (int i = 0; i < itf.getEndpointCount(); i++) {
                UsbEndpoint ep = itf.getEndpoint(i);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction) {
                    return ep;
                }
            }
            return null;
        }

        @Override
        public void disconnect() {
            if (connection != null) {
                connection.releaseInterface(usbInterface);
                connection.close();
                connection = null;
            }
            status = EConnectStatus.DISCONNECTED;
        }

        @Override
        public void send(byte[] data) throws CommException {
            if (connection == null) {
                throw new CommException(-3);
            }
            if (data.length > 0 && connection.bulkTransfer(outEp, data, data.length, sendTimeout) < 0) {
                throw new CommException(-3);
            }
        }

        @Override
        byte[] read(int max, int timeoutMs) throws CommException {
            if (connection == null) {
                throw new CommException(-4);
            }
            byte[] buf = new byte[Math.max(max, inEp.getMaxPacketSize())];
            int n = connection.bulkTransfer(inEp, buf, buf.length, Math.max(timeoutMs, 1));
            return n > 0 ? Arrays.copyOf(buf, Math.min(n, max)) : new byte[0];
        }

        @Override
        public void reset() {
        }
    }
}
