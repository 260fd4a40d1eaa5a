/*
 * Runs a bound Android service that finds USB serial devices, asks the user for permission to use
 * them, opens them with fixed line settings and reports each step as an app broadcast. System
 * attach, detach and permission broadcasts reach onBroadcastReceived, which renames their action
 * to one of the public ACTION_USB_SERVICE_* values and hands them to postIntent, which sends them
 * from the main thread. Opening and closing ports run as tasks on one single-thread executor, so a
 * close queued before an open finishes before that open starts. Open ports are kept in mOpenPorts
 * under a VID:PID key. The receiver is registered in onCreate and removed in onDestroy, which also
 * closes every port still in the map.
 */
package com.velmeren.Helpers;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbService extends Service {
    /**
     * Public action names that postIntent sends through BroadcastManager, so listeners can match
     * on these values.
     */
    public static final String ACTION_USB_SERVICE_PERMISSION_DENIED   = "android.hardware.usb.action.USB_PERMISSION_DENIED";
    public static final String ACTION_USB_SERVICE_PERMISSION_GRANTED  = "android.hardware.usb.action.USB_PERMISSION_GRANTED";
    public static final String ACTION_USB_SERVICE_DEVICE_NOT_FOUND    = "android.hardware.usb.action.USB_DEVICE_NOT_FOUND";
    public static final String ACTION_USB_SERVICE_DEVICE_CONNECTED    = "android.hardware.usb.action.USB_DEVICE_CONNECTED";
    public static final String ACTION_USB_SERVICE_DEVICE_DISCONNECTED = "android.hardware.usb.action.USB_DEVICE_DISCONNECTED";
    public static final String ACTION_USB_SERVICE_DEVICE_READY        = "android.hardware.usb.action.USB_DEVICE_READY";
    public static final String ACTION_USB_SERVICE_DEVICE_NOT_READY    = "android.hardware.usb.action.USB_DEVICE_NOT_READY";

    /* This action is used for internal in-service purposes only */
    private static final String ACTION_USB_SERVICE_PERMISSION_STATUS  = "android.hardware.usb.action.USB_PERMISSION_STATUS";

    /**
     * Extra keys put on DEVICE_NOT_FOUND intents to say which search failed; the VID/PID search
     * uses DEVICE_PID and the address search uses DEVICE_ADDRESS.
     */
    public static final String DEVICE_VID      = "DEVICE_VID";
    public static final String DEVICE_PID      = "DEVICE_PID";
    public static final String DEVICE_ADDRESS  = "DEVICE_ADDRESS";

    /**
     * Applied in ConnectionThread.run together with 8 data bits, 1 stop bit, no parity and no flow
     * control.
     */
    private static final int DEFAULT_BAUD_RATE = 9600;

    private IBinder mBinder = new UsbBinder();

    private UsbManager mUsbManager;
    private ExecutorService mSerialExecutor;

    /**
     * Keyed by getDeviceId. Entries are added only after a port opens in ConnectionThread.run and
     * are removed by the close task or cleared in onDestroy.
     */
    private HashMap<String, UsbSerialDevice> mOpenPorts = new HashMap<>();

    /**
     * A weak reference does not keep the service alive, so getCurrentService returns null once the
     * referenced instance has been collected or was never set.
     */
    private static WeakReference<UsbService> sCurrentService;

    public synchronized static UsbService getCurrentService() {
        return sCurrentService != null ? sCurrentService.get() : null;
    }

    public synchronized static void setCurrentService(UsbService service) {
        sCurrentService = service != null ? new WeakReference<>(service) : null;
    }

    /**
     * Returns only ports opened by this service and not yet closed; a device that is attached but
     * not opened gives null.
     */
    public UsbSerialDevice getSerialDevice(UsbDevice device) {
        if (device == null) {
            return null;
        }

        return mOpenPorts.get(getDeviceId(device));
    }

    private boolean mIsObservingBroadcasts = false;

    /**
     * Keeps the flag in step with the receiver, because a repeated register or an unregister of a
     * receiver that is not registered would be wrong; the early return makes repeated calls with
     * the same value do nothing.
     */
    public void setObservingBroadcasts(boolean observeBroadcasts) {
        if (observeBroadcasts == mIsObservingBroadcasts) {
            return;
        }

        mIsObservingBroadcasts = observeBroadcasts;

        if (observeBroadcasts) {
            IntentFilter filter = new IntentFilter();

            filter.addAction(ACTION_USB_SERVICE_PERMISSION_STATUS);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

            registerReceiver(mUsbStatusReceiver, filter);
        } else {
            unregisterReceiver(mUsbStatusReceiver);
        }
    }

    private final BroadcastReceiver mUsbStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceived(intent);
        }
    };

    /**
     * The system intent is reused with only its action replaced, so any extras it already carries
     * are passed on to listeners unchanged. Actions not in the switch leave eventAction null and
     * are dropped.
     */
    private void onBroadcastReceived(Intent intent) {
        String action = intent.getAction();

        if (action == null) {
            return;
        }

        String eventAction = null;
        switch (action) {
            case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                eventAction = ACTION_USB_SERVICE_DEVICE_CONNECTED;
                break;

            case UsbManager.ACTION_USB_DEVICE_DETACHED:
                eventAction = ACTION_USB_SERVICE_DEVICE_DISCONNECTED;
                break;

            case ACTION_USB_SERVICE_PERMISSION_STATUS:
                // A missing extra counts as denied, so the result is PERMISSION_DENIED unless the
                // system explicitly reports a grant.
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                eventAction = granted ? ACTION_USB_SERVICE_PERMISSION_GRANTED : ACTION_USB_SERVICE_PERMISSION_DENIED;
                break;
        }

        if (eventAction != null) {
            intent.setAction(eventAction);
            postIntent(intent);
        }
    }

    /**
     * Posting to the main looper sends every status from the main thread, including statuses
     * raised on the executor thread in ConnectionThread.run, and keeps them in the order they were
     * posted.
     */
    protected void postIntent(final Intent intent) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BroadcastManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * Lazily created, and created again if it was shut down, so an open or close requested after
     * onDestroy gets a new executor rather than a rejected task.
     */
    protected ExecutorService getSerialExecutor() {
        if (mSerialExecutor == null || mSerialExecutor.isShutdown()) {
            mSerialExecutor = Executors.newSingleThreadExecutor();
        }
        return mSerialExecutor;
    }

    /**
     * Returned from onBind so that a client which binds can call the public methods directly on
     * this instance.
     */
    public class UsbBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }

    @Override
    public void onCreate() {
        setObservingBroadcasts(true);

        mUsbManager = (UsbManager) getSystemService(USB_SERVICE);

        // Only logs the devices attached at startup; nothing is opened here.
        HashMap<String, UsbDevice> usbDevices = mUsbManager.getDeviceList();
        for (Map.Entry<String, UsbDevice> usbDeviceEntry : usbDevices.entrySet()) {
            UsbDevice usbDevice = usbDeviceEntry.getValue();
            LogManager.log("USB Service > Device detected Class: %d, VID/PID: [%d, %d]",
                    usbDevice.getDeviceClass(), usbDevice.getVendorId(), usbDevice.getProductId());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogManager.log("USB Service > Started");
        // With START_NOT_STICKY the system does not recreate the service after killing it unless a
        // new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        setObservingBroadcasts(false);
        LogManager.log("USB Service > Stopped");

        // shutdownNow drops queued open and close tasks, so ports that are still open are
        // closed here directly.
        if (mSerialExecutor != null && !mSerialExecutor.isShutdown()) {
            mSerialExecutor.shutdownNow();
        }

        // Closes each port directly on the calling thread, since the executor no longer runs the
        // queued close tasks.
        for (UsbSerialDevice serialDevice : mOpenPorts.values()) {
            serialDevice.close();
        }
        mOpenPorts.clear();

        super.onDestroy();
    }

    public void requestUserPermission(UsbDevice device) {
        // Request code 0 reuses the same PendingIntent for every request, so the result
        // arrives as the internal PERMISSION_STATUS action and is rebroadcast as GRANTED or DENIED
        // without naming which device it was for.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_SERVICE_PERMISSION_STATUS).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
        // Returns at once; the user's answer arrives later through mUsbStatusReceiver.
        mUsbManager.requestPermission(device, mPendingIntent);
    }

    /**
     * Returns the first device from the system list whose vendor ID matches and whose product ID
     * matches, or any product when productId is 0. For example vendorId 1027 with productId 0
     * accepts any product from that vendor. A vendorId of 0 or less skips the scan and goes
     * straight to the not-found broadcast.
     */
    public UsbDevice findSerialPortDevice(int vendorId, int productId) {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

        LogManager.log("USB Service > Starting USB ports scan for VID/PID: [%d, %d]", vendorId, productId);

        if (vendorId > 0) {
            for (Map.Entry<String, UsbDevice> deviceEntry : deviceList.entrySet()) {
                UsbDevice device = deviceEntry.getValue();
                int foundVendorId = device.getVendorId();
                int foundProductId = device.getProductId();

                if (foundVendorId == vendorId && (foundProductId == productId || productId == 0)) {
                    LogManager.log("USB Service > Match for VID/PID: [%d, %d] found: \n%s", vendorId, productId, device);
                    return device;
                }
            }
        }

        LogManager.log("USB Service > USB ports scan finished for VID/PID: [%d, %d], no matches found", vendorId, productId);

        // Sent on every null result, so a caller can either check the return value or wait for
        // this broadcast.
        Intent intent = new Intent(ACTION_USB_SERVICE_DEVICE_NOT_FOUND);
        intent.putExtra(DEVICE_VID, vendorId);
        intent.putExtra(DEVICE_PID, productId);
        postIntent(intent);

        return null;
    }

    /**
     * Matches the vendor ID and a case-insensitive substring of the device name. For example
     * address "001/002" matches a device named "/dev/bus/usb/001/002". A vendorId of 0 or less, or
     * a null or empty address, skips the scan.
     */
    public UsbDevice findSerialPortDevice(int vendorId, String address) {
        HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();

        LogManager.log("USB Service > Starting USB ports scan for VID/Address: [%d, %s]", vendorId, address);

        if (vendorId > 0 && !TextUtils.isEmpty(address)) {
            address = address.toLowerCase();

            for (Map.Entry<String, UsbDevice> deviceEntry : deviceList.entrySet()) {
                UsbDevice device = deviceEntry.getValue();
                int foundVendorId = device.getVendorId();
                String foundAddress = device.getDeviceName().toLowerCase();

                if (foundVendorId == vendorId && foundAddress.contains(address)) {
                    LogManager.log("USB Service > Match for VID/PID: [%d, %s] found: \n%s", vendorId, address, device);
                    return device;
                }
            }
        }

        LogManager.log("USB Service > USB ports scan finished for VID/Address: [%d, %s], no matches found", vendorId, address);

        Intent intent = new Intent(ACTION_USB_SERVICE_DEVICE_NOT_FOUND);
        intent.putExtra(DEVICE_VID, vendorId);
        // Holds the lowercased address when a scan ran, otherwise the address exactly as it was
        // passed in.
        intent.putExtra(DEVICE_ADDRESS, address);
        postIntent(intent);

        return null;
    }

    /**
     * Queues a close of any port already open under the same key before the connection task. The
     * single-thread executor runs them in that order, so the old port is released before the
     * device is opened again.
     */
    public void openSerialDevice(UsbDevice device, UsbSerialInterface.UsbReadCallback serialPortCallback) {
        if (device == null) {
            return;
        }

        closeSerialDevice(device);

        getSerialExecutor().submit(new ConnectionThread(device, serialPortCallback));
    }

    public void closeSerialDevice(UsbDevice device) {
        if (device == null) {
            return;
        }

        final String deviceId = getDeviceId(device);

        // Runs on the executor thread so that it is ordered with connection tasks. A device with
        // no open port makes this a no-op.
        getSerialExecutor().submit(new Runnable() {
            @Override
            public void run() {
                UsbSerialDevice serialDevice = mOpenPorts.get(deviceId);
                if (serialDevice != null) {
                    LogManager.log("USB Service > Closing serial device");
                    serialDevice.close();
                    mOpenPorts.remove(deviceId);
                }
            }
        });
    }

    /**
     * Used as a Runnable submitted to the executor, so run() executes on the executor's worker
     * thread. It opens the device, claims the serial interface, starts reading and posts either
     * DEVICE_READY or DEVICE_NOT_READY.
     */
    private class ConnectionThread extends Thread {
        private UsbDevice mDevice;
        private UsbDeviceConnection mConnection;
        private UsbSerialDevice mSerialDevice;
        private UsbSerialInterface.UsbReadCallback mSerialPortCallback;

        /**
         * Set by interrupt(). It stops run() before the device is opened and keeps a status intent
         * from being posted afterwards.
         */
        private volatile boolean mIsCancelled = false;

        ConnectionThread(UsbDevice device, UsbSerialInterface.UsbReadCallback serialPortCallback) {
            this.setName("UsbServiceOpenSerialPort-" + getDeviceId(device));

            mDevice = device;
            mSerialPortCallback = serialPortCallback;
        }

        /**
         * Closes the serial port before the raw connection it uses, and nulls both fields so that
         * a second call does nothing.
         */
        private void closeConnection() {
            LogManager.log("USB Service > Closing serial connection");
            if (mSerialDevice != null) {
                mSerialDevice.close();
                mSerialDevice = null;
            }

            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }

        public UsbDevice getDevice() {
            return mDevice;
        }

        @Override
        public void interrupt() {
            super.interrupt();
            mIsCancelled = true;
        }

        @Override
        public void run() {
            if (mDevice == null || mIsCancelled) {
                return;
            }

            // A null connection usually means the app has no permission for this device;
            // DEVICE_NOT_READY is posted with the device attached.
            mConnection = mUsbManager.openDevice(mDevice);

            if (mConnection == null) {
                LogManager.log("USB Service > Opening device connection failed");
                if (!mIsCancelled) {
                    Intent intent = new Intent(ACTION_USB_SERVICE_DEVICE_NOT_READY);
                    intent.putExtra(UsbManager.EXTRA_DEVICE, mDevice);
                    postIntent(intent);
                }
                return;
            }

            LogManager.log("USB Service > Creating serial interface...");
            mSerialDevice = UsbSerialDevice.createUsbSerialDevice(mDevice, mConnection);

            String serialDeviceStatus = ACTION_USB_SERVICE_DEVICE_NOT_READY;

            if (mSerialDevice != null) {
                LogManager.log("USB Service > Opening serial port...");
                if(mSerialDevice.open()){
                    mSerialDevice.setBaudRate(DEFAULT_BAUD_RATE);
                    mSerialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
                    mSerialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
                    mSerialDevice.setParity(UsbSerialInterface.PARITY_NONE);
                    mSerialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);

                    serialDeviceStatus = ACTION_USB_SERVICE_DEVICE_READY;
                    LogManager.log("USB Service > Serial interface claimed");
                } else {
                    LogManager.log("USB Service > Failed to claim serial interface");
                }
            } else {
                LogManager.log("USB Service > Failed to create serial interface, no driver available");
                // Clearing the device leaves the DEVICE_NOT_READY intent below without
                // EXTRA_DEVICE.
                mDevice = null;
            }

            // Only a successfully opened port is stored and starts reading into the caller's
            // callback; every failure releases whatever was opened.
            if (serialDeviceStatus.equals(ACTION_USB_SERVICE_DEVICE_READY)) {
                mOpenPorts.put(getDeviceId(mDevice), mSerialDevice);
                mSerialDevice.read(mSerialPortCallback);
            } else {
                closeConnection();
            }

            if (mIsCancelled) {
                LogManager.log("Connection was cancelled, intent will not be posted");
                return;
            }

            Intent intent = new Intent(serialDeviceStatus);
            if (mDevice != null) {
                intent.putExtra(UsbManager.EXTRA_DEVICE, mDevice);
            }
            postIntent(intent);
        }
    }

    private String getDeviceId(UsbDevice device) {
        // Builds the key from the decimal IDs, so vendor 1027 and product 24577 give "1027:24577".
        return String.format("%s:%s", device.getVendorId(), device.getProductId());
    }
}
