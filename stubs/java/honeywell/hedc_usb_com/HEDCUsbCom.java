// Stand-in for Honeywell HEDC USB (honeywell.hedc_usb_com), which the registry does not serve: the
// SDK of a Honeywell barcode reader on USB. The reader is the device: connectDevice() looks for a
// Honeywell USB device (vendor 0x0C2E), opens it and reports Connected (else Disconnected); menu
// commands go to its bulk OUT endpoint and the reply is read from its bulk IN endpoint.
package honeywell.hedc_usb_com;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class HEDCUsbCom {
    private static final int HONEYWELL_VENDOR_ID = 0x0C2E;
    private static final byte SYN = 0x16;

    public enum ConnectionState { Disconnected, Connected }

    public interface OnConnectionStateListener {
        void OnConnectionStateEvent(ConnectionState state);
    }

    public interface OnBarcodeListener {
        void OnBarcodeData(byte[] data, int length);
    }

    public interface OnImageListener {
        void OnImageData(byte[] data, int length);
    }

    private final OnConnectionStateListener mStateListener;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mIn;
    private UsbEndpoint mOut;

    public HEDCUsbCom(Context context, OnConnectionStateListener stateListener, OnBarcodeListener barcodeListener,
                      OnImageListener imageListener) {
        mStateListener = stateListener;
    }

    public void connectDevice(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == HONEYWELL_VENDOR_ID && open(usbManager, device)) {
                mStateListener.OnConnectionStateEvent(ConnectionState.Connected);
                return;
            }
        }
        mStateListener.OnConnectionStateEvent(ConnectionState.Disconnected);
    }

    private boolean open(UsbManager usbManager, UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            if (in != null && out != null) {
                UsbDeviceConnection connection = usbManager.hasPermission(device) ? usbManager.openDevice(device) : null;
                if (connection != null && connection.claimInterface(usbInterface, true)) {
                    mConnection = connection;
                    mIn = in;
                    mOut = out;
                    return true;
                }
            }
        }
        return false;
    }

    /** Trigger mode as the menu command TRGMOD (0 manual trigger, 3 presentation). */
    public int SetTriggerMode(byte mode) {
        byte[] command = ("TRGMOD" + mode + ".").getBytes();
        return SendMenuCommand(command, command.length, new byte[64], 64, new int[1], 500);
    }

    /** Sends SYN M CR + command; 0 when the reader answered, -1 otherwise. */
    public int SendMenuCommand(byte[] command, int length, byte[] reply, int replySize, int[] replyLength, int timeout) {
        if (mConnection == null) {
            return -1;
        }
        byte[] packet = new byte[length + 3];
        packet[0] = SYN;
        packet[1] = 'M';
        packet[2] = '\r';
        System.arraycopy(command, 0, packet, 3, length);
        if (mConnection.bulkTransfer(mOut, packet, packet.length, timeout) != packet.length) {
            return -1;
        }
        int read = mConnection.bulkTransfer(mIn, reply, replySize, timeout);
        if (read < 0) {
            return -1;
        }
        replyLength[0] = read;
        return 0;
    }
}
