// Stand-in for the posprinter SDK (net.posprinter), which the registry does not serve: a
// receipt printer SDK. The service's binder opens the printer's port, which is where the device
// begins: a TCP socket (e.g. on 127.0.0.1) or the bulk OUT endpoint of a USB device, and runs each
// task on one worker thread.
package net.posprinter.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.IBinder;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.TaskCallback;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PosprinterService extends Service {
    private static final int CONNECT_TIMEOUT = 5000;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final PrinterBinder mBinder = new PrinterBinder();

    private Socket mSocket;
    private UsbDeviceConnection mUsbConnection;
    private UsbEndpoint mUsbOut;

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mExecutor.submit(this::closePort);
        mExecutor.shutdown();
        super.onDestroy();
    }

    private interface PortTask {
        boolean run() throws Exception;
    }

    private void submit(TaskCallback callback, PortTask task) {
        mExecutor.submit(() -> {
            boolean ok;
            try {
                ok = task.run();
            } catch (Exception e) {
                ok = false;
            }
            if (ok) {
                callback.OnSucceed();
            } else {
                callback.OnFailed();
            }
        });
    }

    private void closePort() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
            mSocket = null;
        }
        if (mUsbConnection != null) {
            mUsbConnection.close();
            mUsbConnection = null;
            mUsbOut = null;
        }
    }

    private boolean write(byte[] data) throws IOException {
        if (mSocket != null) {
            OutputStream out = mSocket.getOutputStream();
            out.write(data);
            out.flush();
            return true;
        }
        if (mUsbConnection != null) {
            for (int offset = 0; offset < data.length; ) {
                int length = Math.min(mUsbOut.getMaxPacketSize() * 64, data.length - offset);
                int sent = mUsbConnection.bulkTransfer(mUsbOut, data, offset, length, CONNECT_TIMEOUT);
                if (sent <= 0) {
                    return false;
                }
                offset += sent;
            }
            return true;
        }
        return false;
    }

    private class PrinterBinder extends Binder implements IMyBinder {
        @Override
        public void ConnectNetPort(String ip, int port, TaskCallback callback) {
            submit(callback, () -> {
                closePort();
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT);
                mSocket = socket;
                return true;
            });
        }

        @Override
        public void ConnectUsbPort(Context context, String usbDeviceName, TaskCallback callback) {
            submit(callback, () -> {
                closePort();
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                UsbDevice device = usbManager.getDeviceList().get(usbDeviceName);
                if (device == null) {
                    return false;
                }
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface usbInterface = device.getInterface(i);
                    for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                        UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                        if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                                && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            UsbDeviceConnection connection = usbManager.openDevice(device);
                            if (connection == null || !connection.claimInterface(usbInterface, true)) {
                                return false;
                            }
                            mUsbConnection = connection;
                            mUsbOut = endpoint;
                            return true;
                        }
                    }
                }
                return false;
            });
        }

        @Override
        public void WriteSendData(TaskCallback callback, ProcessData processData) {
            submit(callback, () -> {
                for (byte[] command : processData.processDataBeforeSend()) {
                    if (!write(command)) {
                        return false;
                    }
                }
                return true;
            });
        }

        @Override
        public void DisconnectCurrentPort(TaskCallback callback) {
            submit(callback, () -> {
                closePort();
                return true;
            });
        }
    }
}
