/*
 * Finds the USB device and its interface and endpoints, and runs Android's USB permission flow.
 * requestUSBPermissionIfNeed checks permission with hasPermission and finds the device with
 * getDevice. It then registers a one-shot receiver with registerPermissionGrantBroadcast before
 * calling requestPermission, so the system's reply broadcast has a listener waiting. The reply is
 * matched through ACTION_USB_PERMISSION, which both the PendingIntent and the receiver filter use.
 */
package com.pax.poscomm.usb.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.widget.Toast;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poscomm.utils.CommLog;

import java.util.ArrayList;

public class USBUtil {

    /**
     * The PendingIntent in requestPermission and the filter in registerPermissionGrantBroadcast
     * must use the same action, or the permission reply is never received.
     */
    private static final String ACTION_USB_PERMISSION = "com.pax.poslink.USB_PERMISSION";

    /**
     * @return null when no device was found
     */
    public static UsbDevice getDevice(Context context) {
        UsbDevice device = null;
        // Each call builds a new USB host helper only to list peers, and it returns the first
        // entry flagged as a PAX device.
        ICommUsbHost commUsbHost = PaxGLComm.getInstance(context).createUsbHost();
        ArrayList<ICommUsbHost.IUsbDeviceInfo> deviceInfoList = commUsbHost.getPeerDevice();
        if (deviceInfoList == null) {
            return null;
        }
        for (ICommUsbHost.IUsbDeviceInfo deviceInfo : deviceInfoList) {
            if (deviceInfo.isPaxDevice()) {
                device = deviceInfo.getDevice();
                break;
            }
        }
        return device;
    }

    /**
     * The attached device of that name (as UsbManager lists it), or null.
     */
    public static UsbDevice getDevice(Context context, String deviceName) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return usbManager == null ? null : usbManager.getDeviceList().get(deviceName);
    }

    /**
     * Returns the first bulk endpoint whose direction equals the argument (UsbConstants.USB_DIR_IN
     * or USB_DIR_OUT). It returns null when the interface has none.
     */
    public static UsbEndpoint getEndPoint(UsbInterface usbInterface, int direction) {
        int count = usbInterface.getEndpointCount();
        for (int i = 0; i < count; i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * Prefers the first interface of the CDC data or communications class. If neither exists, it
     * falls back to interface 0.
     */
    public static UsbInterface getInterface(UsbDevice usbDevice) {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            if (UsbConstants.USB_CLASS_CDC_DATA == usbInterface.getInterfaceClass() || UsbConstants.USB_CLASS_COMM == usbInterface.getInterfaceClass()) {
                return usbInterface;
            }
        }
        return usbDevice.getInterface(0);
    }

    /**
     * Returns false when no PAX device is attached or the USB service is unavailable, without
     * asking the user.
     */
    public static boolean hasPermission(Context context) {
        UsbDevice usbDevice = getDevice(context);
        if (usbDevice == null) {
            return false;
        }
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return usbManager != null && usbManager.hasPermission(usbDevice);
    }

    /**
     * Runs the callback only when the detached device matches the vendor and product id of the
     * device found at registration. The receiver is never unregistered.
     */
    public static void registerAttachDeviceBroadcast(final Context context, final Runnable detachRunnable) {
        context.registerReceiver(new BroadcastReceiver() {
            // The device is looked up once, when the receiver is created. If none is attached at
            // that moment, the field stays null and the callback can never run.
            private final UsbDevice registeredDevice = USBUtil.getDevice(context);

            @Override
            public void onReceive(Context context, Intent intent) {
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                    UsbDevice usbDevice = registeredDevice;
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // The current device is the one found when the receiver was registered.
                    if (device != null && usbDevice != null && device.getProductId() == usbDevice.getProductId() && device.getVendorId() == usbDevice.getVendorId()) {
                        detachRunnable.run();
                    }
                }
            }
        }, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    /**
     * One-shot: the receiver unregisters itself after the first broadcast it receives. A grant
     * that carries no device calls neither callback, and a denial calls onFail.
     */
    public static void registerPermissionGrantBroadcast(final Context context, final UsbPermissionCallback callback){
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if (device != null) {
                                callback.onGranted(device);
                            }
                        } else {
                            callback.onFail();
                        }
                    }
                }
                context.unregisterReceiver(this);
            }
        }, new IntentFilter(ACTION_USB_PERMISSION));
    }

    public static void requestPermission(Context context, UsbManager usbManager, UsbDevice usbDevice){
        // FLAG_MUTABLE lets the system add the device and grant extras to the broadcast.
        // setPackage limits delivery to this app's own receivers.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        usbManager.requestPermission(usbDevice, permissionIntent);
    }

    /**
     * Does nothing when permission is already held. The callbacks only show a toast and log the
     * outcome, so callers cannot observe the result directly.
     */
    public static void requestUSBPermissionIfNeed(final Context context){
        if(!hasPermission(context)){
            UsbDevice usbDevice = USBUtil.getDevice(context);
            USBUtil.registerPermissionGrantBroadcast(context, new UsbPermissionCallback() {
                @Override
                public void onGranted(UsbDevice device) {
                    Toast.makeText(context, "Get permission to access the USB device", Toast.LENGTH_SHORT).show();
                    CommLog.v("USB Permission Granted");
                }

                @Override
                public void onFail() {
                    Toast.makeText(context, "No permission to access the USB device", Toast.LENGTH_SHORT).show();
                    CommLog.v("USB Permission Granted Fail");
                }
            });
            if(usbDevice == null){
                Toast.makeText(context, "Please plug in the POS machine with USB.", Toast.LENGTH_SHORT).show();
                CommLog.v("Please plug in the POS machine with USB.");
                return;
            }
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

            USBUtil.requestPermission(context, usbManager, usbDevice);
        }
    }

    /**
     * onGranted receives the device carried by the permission broadcast, and onFail is called when
     * the user denies access.
     */
    public interface UsbPermissionCallback {
        void onGranted(UsbDevice usbDevice);
        void onFail();
    }

}
