/*
 * Abstract base for printer drivers that keeps each printer's settings in a PrinterProperties
 * object, stores it as JSON in DBPinPadDevice records, tracks connection state and queues print
 * jobs. The constructor starts listening for device-data and USB broadcasts. initialize() then
 * restores saved properties and either asks for USB permission or reports the printer connected at
 * once. USB broadcasts are filtered by vendor, product, address and serial, then routed to
 * onDeviceConnected or onDeviceDisconnected. Ready and close events run one at a time on a shared
 * single-thread executor, and every change of the ready flag is broadcast. Print calls check the
 * printer's status, get a job from the subclass's createPrintJob and submit it to this printer's
 * own single-thread print queue.
 */
package com.velmeren.Devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBPinPadDevice;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.UsbService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Abstract printer wrapper.
 * Implements printing tasks and property configuration.
 * Defines event hooks for derived classes, notifying about printer connection status change.
 */
public abstract class Printer implements Cloneable {
    /**
     * Action of the local broadcast that setPrinterReady sends each time the ready flag actually
     * changes value.
     */
    public static final String PRINTER_CONNECTION_STATUS_CHANGED = "PRINTER_CONNECTION_STATUS_CHANGED";
    /**
     * Settings key holding the full printer id (the "<id>@<device id>" form) of the default
     * printer; an empty value means no default is set.
     */
    public static final String SETTINGS_DEFAULT_PRINTER_ID_KEY = "SETTINGS_DEFAULT_PRINTER_ID_KEY";

    public static final int DEFAULT_LABEL_FONT_SIZE = 23;
    public static final int DEFAULT_PRINT_JOB_DELAY = 500;
    /**
     * Fallback receipt width in dots: 72 mm times 8 dots per mm gives 576, used by
     * getPrintableWidth when the stored width is 0.
     */
    public static final int DEFAULT_RECEIPT_WIDTH = 72 * 8;
    /**
     * 48 mm times 8 dots per mm gives 384 dots; the 4-inch constant below works the same way, 104
     * times 8 giving 832.
     */
    protected static final int DEFAULT_RECEIPT_WIDTH_2_INCHES = 48 * 8;
    protected static final int DEFAULT_RECEIPT_WIDTH_3_INCHES = 72 * 8;
    protected static final int DEFAULT_RECEIPT_WIDTH_4_INCHES = 104 * 8;
    public static final int DOTS_PER_MM = 8;

    protected static final int DEFAULT_DPI = 203;

    /**
     * The usual raw TCP printing port, for subclasses that connect over LAN.
     */
    public static final int DEFAULT_PRINTER_PORT = 9100;

    /**
     * Address prefixes that setAddress looks for after upper-casing the address to pick the
     * interface type, and that getDisplayAddress strips.
     */
    protected static final String BT_PORT_PREFIX = "BT:";
    protected static final String TCP_PORT_PREFIX = "TCP:";
    protected static final String TCPS_PORT_PREFIX = "TCPS:";
    protected static final String USB_PORT_PREFIX = "USB:";

    /**
     * Initial kitchenFuturePrintDelay for new properties; setKitchenPrintTime treats this field as
     * seconds.
     */
    private static final int DEFAULT_KITCHEN_PRINT_TIME = 24;

    /**
     * Address given by the three-argument constructor before updateUsbDeviceSettings applies the
     * real device name; setAddress skips logging when it is set to this value.
     */
    private static final String DEFAULT_PRINTER_ADDRESS_USB = "usb/000/000/";

    /**
     * A USB serial number must be longer than this, so at least 4 characters, before it is used as
     * the printer id or to match a connected device.
     */
    private static final int MIN_SERIAL_NUMBER_LENGTH = 3;

    /**
     * Discovery timeout for subclasses, in milliseconds.
     */
    protected static final int DEFAULT_DISCOVERY_TIMEOUT = 15000; // 15 sec.

    /**
     * Registering the receivers here means every constructed instance listens for device-data and
     * USB broadcasts until close() unregisters them.
     */
    public Printer() {
        setObservingBroadcasts(true);
    }

    /**
     * The id becomes "<printerId>@<device id>" through getExtendedDeviceId; setAddress runs before
     * setName, and this address has no '.' or ':', so the interface type starts as USB.
     */
    public Printer(Context context, String printerId, String modelName) {
        this();
        mContext = context;
        setPrinterId(getExtendedDeviceId(printerId));
        setAddress(DEFAULT_PRINTER_ADDRESS_USB);
        setName(modelName);
    }

    /**
     * Properties are restored first so the printer's saved settings are in place before it is
     * reported connected. USB printers only ask for permission here, and the PERMISSION_GRANTED
     * broadcast later completes the connection. Bluetooth and LAN printers go straight to
     * onDeviceConnected.
     */
    public void initialize() {
        logMessage("Printer initializing");

        restoreSavedProperties();

        if (getInterfaceType() == InterfaceType.USB) {
            UsbService usbService = UsbService.getCurrentService();
            if (usbService == null) {
                logMessage("Initialization failed, USB service unavailable!");
                return;
            }

            UsbDevice usbDevice = findUsbDevice();
            if (usbDevice == null) {
                logMessage("Initialization failed, USB device not found!");
                return;
            }

            // The answer comes back as a PERMISSION_GRANTED or PERMISSION_DENIED broadcast, which
            // onBroadcastReceived handles.
            usbService.requestUserPermission(usbDevice);
        } else {
            // Non-USB printers need no permission request
            onDeviceConnected();
        }
    }

    /**
     * Returns null when no UsbService is running, just as it does when no matching device is
     * found.
     */
    protected static UsbDevice findUsbDevice(int vendorId, int productId) {
        UsbService usbService = UsbService.getCurrentService();
        if (usbService != null) {
            return usbService.findSerialPortDevice(vendorId, productId);
        }
        return null;
    }

    /**
     * Used by the instance lookup below, which passes the display address as the string argument
     * when the subclass gives no product ids.
     */
    private static UsbDevice findUsbDevice(int vendorId, String serialNumber) {
        UsbService usbService = UsbService.getCurrentService();
        if (usbService != null) {
            return usbService.findSerialPortDevice(vendorId, serialNumber);
        }
        return null;
    }

    /**
     * Returns null when the subclass gives no vendor id. With a product id list, ids are tried in
     * list order and the first device found wins. Without one, the device is matched by vendor id
     * and the current display address.
     */
    private UsbDevice findUsbDevice() {
        UsbDevice usbDevice = null;

        Integer vendorId = getVendorId();
        List<Integer> productIds = getProductIds();
        if (vendorId != null) {
            if (productIds != null) {
                for (Integer productId : productIds) {
                    usbDevice = findUsbDevice(vendorId, productId);
                    if (usbDevice != null) {
                        break;
                    }
                }
            } else {
                usbDevice = findUsbDevice(vendorId, getDisplayAddress());
            }
        }

        return usbDevice;
    }

    /**
     * Applies the attached device's data. The lower-cased device name becomes the address, which
     * also resets the cached display address and interface type. On API 21 and up, the product
     * name without dots becomes the name, and setName adds the brand. A serial longer than 3
     * characters replaces the id with "<serial>@<device id>". Properties are then reloaded,
     * because saved records are keyed by that id.
     */
    private void updateUsbDeviceSettings(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return;
        }

        String deviceName = usbDevice.getDeviceName().toLowerCase();
        setAddress(deviceName);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String usbDeviceProductName = usbDevice.getProductName();
            if (!TextUtils.isEmpty(usbDeviceProductName)) {
                // Strip dots from the product name
                setName(usbDeviceProductName.replace(".", ""));
            }

            String usbDeviceSerialNumber = usbDevice.getSerialNumber();
            if (usbDeviceSerialNumber != null && usbDeviceSerialNumber.length() > MIN_SERIAL_NUMBER_LENGTH) {
                setPrinterId(getExtendedDeviceId(usbDeviceSerialNumber));
                restoreSavedProperties();
            }
        }
    }

    //region Observing USB broadcasts

    private AtomicBoolean mIsObservingBroadcasts = new AtomicBoolean(false);

    private boolean isObservingBroadcasts() {
        return mIsObservingBroadcasts.get();
    }

    /**
     * Idempotent: repeating the current value returns early, so a receiver is never registered or
     * unregistered twice. Both receivers always follow the flag together.
     */
    private void setObservingBroadcasts(boolean observingBroadcasts) {
        if (observingBroadcasts == isObservingBroadcasts()) {
            return;
        }

        mIsObservingBroadcasts.set(observingBroadcasts);

        // Any change to DBPinPadDevice data reloads this printer's properties, so edits saved or
        // synced elsewhere take effect on the live instance.
        BroadcastManager.observeBroadcasts(observingBroadcasts, mDevicesSyncScenarioDidFinishReceiver,
                SyncableEntity.getDataDidChangeEventName(DBPinPadDevice.class));

        BroadcastManager.observeBroadcasts(observingBroadcasts, mUsbStatusReceiver,
                UsbService.ACTION_USB_SERVICE_PERMISSION_GRANTED,
                UsbService.ACTION_USB_SERVICE_PERMISSION_DENIED,
                UsbService.ACTION_USB_SERVICE_DEVICE_CONNECTED,
                UsbService.ACTION_USB_SERVICE_DEVICE_DISCONNECTED);
    }

    private BroadcastReceiver mDevicesSyncScenarioDidFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restoreSavedProperties();
        }
    };

    /**
     * Broadcast receiver for USB notifications
     */
    private final BroadcastReceiver mUsbStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBroadcastReceived(intent);
        }
    };

    /**
     * Handles only USB printers whose subclass supplies a vendor id. Vendor, product and address
     * come from the intent extras, and are replaced by the attached UsbDevice's values when the
     * intent carries one. A vendor or product of 0 counts as unknown and never causes rejection on
     * its own.
     */
    private void onBroadcastReceived(Intent intent) {
        if (getVendorId() == null || getInterfaceType() != InterfaceType.USB) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        int vid = intent.getIntExtra(UsbService.DEVICE_VID, 0);
        int pid = intent.getIntExtra(UsbService.DEVICE_PID, 0);
        String address = intent.getStringExtra(UsbService.DEVICE_ADDRESS);

        UsbDevice device = intent.getParcelableExtra("device");
        if (device != null) {
            vid = device.getVendorId();
            pid = device.getProductId();
            address = device.getDeviceName().toLowerCase();
        }

        // Example: the printer has vendor 100 and display address "usb/001/002", and the intent
        // has vid 100, pid 0 and address "usb/001/003". Vendor and product both pass, but the
        // address differs, so PERMISSION_GRANTED is ignored. DEVICE_CONNECTED still passes, and
        // updateUsbDeviceSettings then adopts the new address.
        boolean vendorDifferent = (vid != 0) && (vid != getVendorId());
        boolean productDifferent = (getProductIds() != null) && (pid != 0) && (!getProductIds().contains(pid));
        boolean addressDifferent = !TextUtils.isEmpty(address) && !address.contains(getDisplayAddress());
        boolean shouldIgnoreAction = vendorDifferent || productDifferent || (addressDifferent && !action.equals(UsbService.ACTION_USB_SERVICE_DEVICE_CONNECTED));
        if (shouldIgnoreAction) {
            return;
        }

        logMessage("USB action received: " + action);
        switch (action) {
            // The device's data is applied before connecting, so the ready event runs with the
            // real address, name and id.
            case UsbService.ACTION_USB_SERVICE_PERMISSION_GRANTED:  // USB permission granted
                updateUsbDeviceSettings(device);
                onPermissionGranted();
                break;

            // Denial changes nothing, so the printer stays not ready.
            case UsbService.ACTION_USB_SERVICE_PERMISSION_DENIED: // USB permission not granted
                break;

            // When the device has a usable serial, this printer accepts it only if its own id
            // contains that serial. For example, id "AB1234@x" rejects serial "CD5678", which
            // keeps a second unit of the same model from taking over this instance.
            case UsbService.ACTION_USB_SERVICE_DEVICE_CONNECTED:  // USB connected
                if (device != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String usbDeviceSerialNumber = device.getSerialNumber();
                    if (usbDeviceSerialNumber != null && usbDeviceSerialNumber.length() > MIN_SERIAL_NUMBER_LENGTH) {
                        String deviceId = getPrinterId();
                        if (!deviceId.contains(usbDeviceSerialNumber)) {
                            return;
                        }
                    }
                }

                updateUsbDeviceSettings(device);
                onDeviceConnected();
                break;

            // Clears the ready flag and throws away any queued jobs.
            case UsbService.ACTION_USB_SERVICE_DEVICE_DISCONNECTED:  // USB disconnected
                onDeviceDisconnected();
                break;
        }
    }

    private void onPermissionGranted() {
        onDeviceConnected();
    }

    /**
     * Acts only when the printer is not yet ready and has not been closed. onPrinterReady is
     * queued on the static serial executor, so ready and close events of all printers run one at a
     * time in submission order. Subclass overrides therefore run off the caller's thread.
     */
    private void onDeviceConnected() {
        if (!isPrinterReady() && isObservingBroadcasts()) {
            logMessage("Printer connected");
            synchronized (this) {
                sSerialExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        onPrinterReady();
                    }
                });
            }
        }
    }

    /**
     * shutdownNow discards pending jobs and interrupts the running one. getPrintQueue makes a new
     * executor the next time a job is added, so printing can resume after a reconnect.
     */
    private void onDeviceDisconnected() {
        logMessage("Printer disconnected");
        setPrinterReady(false);
        getPrintQueue().shutdownNow(); // remove pending print jobs
    }

    /**
     * The base version only sets the ready flag. Reached through onDeviceConnected, it runs on the
     * serial executor thread.
     */
    protected synchronized void onPrinterReady() {
        logMessage("Printer ready");
        setPrinterReady(true);
    }

    /**
     * Closing is handled the same way as a disconnect: the ready flag is cleared and the queue is
     * shut down.
     */
    protected synchronized void onPrinterClosed() {
        onDeviceDisconnected();
    }

    //endregion

    public void close() {
        logMessage("Printer closed");

        // A second close() returns here, because the first one already stopped observing.
        if (!isObservingBroadcasts()) {
            return;
        }

        // Observing stops before any teardown is queued, so later USB broadcasts cannot reconnect.
        // A ready event that is still pending is also turned into a close by setPrinterReady.
        setObservingBroadcasts(false);

        // A printer that never became ready has no connection or queue state to tear down.
        if (!isPrinterReady()) {
            return;
        }

        synchronized (this) {
            sSerialExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    onPrinterClosed();
                }
            });
        }
    }

    private AtomicBoolean mIsPrinterReady = new AtomicBoolean(false);

    private boolean isPrinterReady() {
        return mIsPrinterReady.get();
    }

    /**
     * Returns without broadcasting when the value is unchanged. If the printer is marked ready
     * after close(), onPrinterClosed runs instead. For example, close() during a pending
     * onPrinterReady finds the printer not ready and returns; the queued ready event then lands
     * here and shuts the queue down, leaving the flag false.
     */
    private void setPrinterReady(boolean printerReady) {
        if (printerReady == isPrinterReady()) {
            return;
        }

        if (printerReady && !isObservingBroadcasts()) {
            // Printer was already closed, treat it as disconnected
            onPrinterClosed();
            return;
        }

        mIsPrinterReady.set(printerReady);
        BroadcastManager.sendBroadcast(new Intent(PRINTER_CONNECTION_STATUS_CHANGED));
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Set only by the three-argument constructor; null for instances built with the no-argument
     * constructor.
     */
    private Context mContext;

    public DeviceType getDeviceType() {
        return DeviceType.Printer;
    }

    /**
     * Created on demand by getProperties and replaced as a whole by restoreFromDeviceProperties,
     * so callers should not keep a reference across a restore.
     */
    private PrinterProperties mProperties;

    /**
     * Each interface type maps to a string resource that getIcon resolves through
     * LocalizationManager.
     */
    public enum InterfaceType {
        USB(R.string.ic_usb),
        BT(R.string.ic_bluetooth),
        LAN(R.string.ic_wifi);

        private int iconResId;

        public String getIcon() {
            return LocalizationManager.getString(iconResId);
        }

        InterfaceType(int iconResId) {
            this.iconResId = iconResId;
        }
    }

    /**
     * Null until set or restored from saved JSON.
     */
    public List<String> getCategories() {
        return getProperties().categories;
    }

    public void setCategories(List<String> categories) {
        getProperties().categories = categories;
    }

    /**
     * Looks up the record saved under the full id first. If none exists, it tries the part before
     * '@' for records saved under a bare id; for example, "SN1234@t1" falls back to "SN1234". When
     * neither exists, only printerModes is reset to defaults and the other fields keep their
     * current values. Restored data is not saved back here.
     */
    protected boolean restoreSavedProperties() {
        DBPinPadDevice printer = DBPinPadDevice.getDeviceWithId(getPrinterId(), DeviceType.Printer);
        if (printer != null) {
            restoreFromDeviceProperties(printer.deviceProperties, false);
            return true;
        }

        // An id such as "@t1" has an empty first part and skips the fallback lookup.
        String[] parts = getPrinterId().split("@");
        if (parts.length > 1 && !TextUtils.isEmpty(parts[0])) {
            printer = DBPinPadDevice.getDeviceWithId(parts[0], DeviceType.Printer);
            if (printer != null) {
                restoreFromDeviceProperties(printer.deviceProperties, false);
                return true;
            }
        }

        initializeDefaultProperties(getProperties());
        return false;
    }

    /**
     * Loads another record into this printer only if the record's deviceName contains this class's
     * brand; for example, class FooPrinter gives "Foo". The restored properties are saved under
     * this printer's id. If the default-printer setting pointed at deviceId, it is moved to this
     * printer's id.
     */
    protected boolean restoreSavedProperties(String deviceId) {
        DBPinPadDevice printer = DBPinPadDevice.getDeviceWithId(deviceId, DeviceType.Printer);
        if (printer != null) {
            String brandName = getClass().getSimpleName().replace("Printer", "");
            if (printer.deviceName.contains(brandName)) {
                restoreFromDeviceProperties(printer.deviceProperties, true);
                if (isDefaultPrinterId(deviceId)) {
                    Settings.putString(SETTINGS_DEFAULT_PRINTER_ID_KEY, getPrinterId());
                }
                return true;
            }
        }

        initializeDefaultProperties(getProperties());
        return false;
    }

    /**
     * Leaves the properties unchanged when the JSON is empty or fails to parse, and also while
     * mProperties is still null. A missing printerModes key marks an older format: default modes
     * are computed, then overridden by legacy boolean keys, and any legacy key forces a save. Gson
     * fills absent fields from the no-argument constructor's field initializers.
     */
    private void restoreFromDeviceProperties(String jsonProperties, boolean saveRestoredProperties) {
        if (!TextUtils.isEmpty(jsonProperties)) {
            PrinterProperties properties = PrinterProperties.fromJson(jsonProperties);
            if (properties != null && mProperties != null) {
                if (properties.printerModes == null) {
                    initializeDefaultProperties(properties);
                    saveRestoredProperties |= properties.migrateOldJsonFieldsIfNeeded(jsonProperties);
                }

                // overriding address and device name with information collected from the existing device
                properties.address = mProperties.address;
                properties.displayAddress = mProperties.displayAddress;
                properties.modelName = mProperties.modelName;

                mProperties = properties;
                if (saveRestoredProperties) {
                    saveDeviceProperties();
                }
            }
        }
    }

    /**
     * Gson writes the SerializedName keys and skips the transient displayAddress. The record is
     * keyed by the full printer id and also stores the current name and address.
     */
    public void saveDeviceProperties() {
        Gson gson = new Gson();
        String json = gson.toJson(getProperties(), PrinterProperties.class);
        if (TextUtils.isEmpty(json)) {
            return;
        }
        DBPinPadDevice.saveDevice(getDeviceType(), getPrinterId(), getName(), getAddress(), null, json);
    }

    /**
     * Overwrites printerModes only. Examples: a LAN receipt printer in a food business gets GROUP
     * 8, POS 1, KITCHEN 2 and COMPACT 16, which is 27. A non-food label printer gets 8, 2 and
     * ORDER_BARCODE 32, which is 42. A non-food USB receipt printer gets 8 and 1, which is 9.
     */
    private void initializeDefaultProperties(PrinterProperties properties) {
        boolean isLabelPrinter = isLabelPrinter();
        boolean isLANPrinter = getInterfaceType() == InterfaceType.LAN;
        boolean isFoodBusiness = DBCompany.getCurrentBusinessType().isFoodBusiness();

        properties.printerModes = PrinterProperties.GROUP_ITEMS_MODE;

        if (!isLabelPrinter) {
            properties.printerModes |= PrinterProperties.POS_MODE;
        }

        if (isLabelPrinter || (isFoodBusiness && isLANPrinter)) {
            properties.printerModes |= PrinterProperties.KITCHEN_MODE;
        }

        if (isLabelPrinter) {
            if (isFoodBusiness) {
                properties.printerModes |= PrinterProperties.SINGLE_ITEM_PRINT_MODE;
            } else {
                properties.printerModes |= PrinterProperties.ORDER_BARCODE_PRINT_MODE;
            }
        }

        if (isFoodBusiness) {
            properties.printerModes |= PrinterProperties.COMPACT_MODIFIERS_MODE;
        }
    }

    /**
     * Each log line starts with toString(), giving "<description>@<address>:id:<id>".
     */
    protected void logMessage(String message) {
        LogManager.log("%s > %s", this, message);
    }

    protected void logError(Exception ex, String message) {
        LogManager.log(ex, String.format("%s > %s", this, message));
    }


    protected Integer getDefaultPrintableWidth() {
        return DEFAULT_RECEIPT_WIDTH;
    }

    /**
     * A stored width of 0 or less falls back to the subclass default, which is 576 dots unless
     * overridden.
     */
    public Integer getPrintableWidth() {
        PrinterProperties properties = getProperties();
        return (properties.receiptWidth > 0) ? properties.receiptWidth : getDefaultPrintableWidth();
    }

    public void setPrintableWidth(Integer printableWidth) {
        getProperties().receiptWidth = printableWidth;
    }

    /**
     * Defaults to 0; unlike the width, there is no fallback.
     */
    public Integer getPrintableHeight() {
        return this.getProperties().receiptHeight;
    }

    public void setPrintableHeight(Integer printableHeight) {
        this.getProperties().receiptHeight = printableHeight;
    }

    public Integer getLabelFontSize() {
        return this.getProperties().labelFontSize;
    }

    public void setLabelFontSize(Integer labelFontSize) {
        getProperties().labelFontSize = labelFontSize;
    }

    @Override
    public String toString() {
        return String.format("%s@%s:id:%s", LogManager.getSimpleDescription(this), this.getAddress(), this.getPrinterId());
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the same PrinterProperties, both
     * AtomicBoolean flags, the receivers and the print queue with the original. No constructor
     * runs for the clone.
     */
    @Override
    public Printer clone() {
        Printer clone;
        try {
            clone = (Printer) super.clone();
        } catch (CloneNotSupportedException e) {
            clone = null;
        }
        return clone;
    }

    /**
     * Ties a printer id to this host by appending '@' and ICDevice.getDeviceId(), giving for
     * example "SN1234@<device id>".
     */
    protected String getExtendedDeviceId(String deviceId) {
        return String.format("%s@%s", deviceId, ICDevice.getDeviceId());
    }

    /**
     * Returns the text before the first '@', so "SN1234@x" gives "SN1234". An id without '@' is
     * returned whole.
     */
    protected String getDeviceId() {
        String[] parts = getPrinterId().split("@");
        return (parts.length > 0) ? parts[0] : getPrinterId();
    }

    private String mPrinterId = "";

    public String getPrinterId() {
        return mPrinterId;
    }

    protected void setPrinterId(String printerId) {
        mPrinterId = printerId;
    }

    /**
     * Removes every occurrence of "Printer" from the class's simple name, so FooPrinter gives
     * "Foo".
     */
    protected String getBrandName() {
        String brandName = this.getClass().getSimpleName();
        brandName = brandName.replace("Printer", "");
        return brandName;
    }

    /**
     * For example, name "Foo T1" with location "Bar" gives "Foo T1 @ Bar"; an empty location
     * leaves the name alone.
     */
    public String getNameWithLocation() {
        String name = getName();

        if (!TextUtils.isEmpty(getProperties().location)) {
            name = String.format("%s @ %s", name, getProperties().location);
        }

        return name;
    }

    public String getName() {
        return getProperties().modelName != null ? getProperties().modelName : "";
    }

    /**
     * Empty names are ignored. Otherwise the stored name is the brand, a space, then the result of
     * LocalizationManager.removeSubstring(brandName, name).
     */
    public void setName(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }

        String brandName = getBrandName();
        if (!TextUtils.isEmpty(brandName)) {
            name = brandName + " " + LocalizationManager.removeSubstring(brandName, name);
        }

        getProperties().modelName = name;

        logMessage("Device name set to: " + name);
    }

    public String getAddress() {
        return getProperties().address;
    }

    /**
     * Empty input is ignored. Any other address clears the cached display address and sets the
     * interface type again. "TCP:" or "TCPS:" means LAN, and so does any '.' without "BT:". "BT:",
     * or more than two ':'-separated parts as in a six-part hardware address, means Bluetooth.
     * Anything else means USB.
     */
    public void setAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }

        PrinterProperties properties = getProperties();
        properties.address = address;
        properties.displayAddress = null;

        if (!DEFAULT_PRINTER_ADDRESS_USB.equals(address)) {
            logMessage(String.format("Address set to: %s", address));
        }

        String addressValue = address.toUpperCase();

        boolean isLANInterface = addressValue.contains(TCP_PORT_PREFIX) || addressValue.contains(TCPS_PORT_PREFIX) || (addressValue.contains(".") && !addressValue.contains(BT_PORT_PREFIX));
        boolean isBluetoothInterface = !isLANInterface && (addressValue.contains(BT_PORT_PREFIX) || addressValue.split(":").length > 2);

        if (isLANInterface) {
            mInterfaceType = InterfaceType.LAN;
        } else if (isBluetoothInterface) {
            mInterfaceType = InterfaceType.BT;
        } else {
            mInterfaceType = InterfaceType.USB;
        }
    }

    /**
     * The display address is computed once from the address and cached until setAddress clears it.
     * The address is upper-cased, the prefix for its interface is removed, and the result is
     * lower-cased. An empty address gives an empty result that is never cached.
     */
    public String getDisplayAddress() {
        PrinterProperties properties = getProperties();
        if (!TextUtils.isEmpty(properties.displayAddress)) return properties.displayAddress;

        properties.displayAddress = getAddress();

        if (!TextUtils.isEmpty(properties.displayAddress)) {
            properties.displayAddress = properties.displayAddress.toUpperCase();

            switch (mInterfaceType) {
                case LAN:
                    properties.displayAddress = properties.displayAddress.replace(TCP_PORT_PREFIX, "").replace(TCPS_PORT_PREFIX, "");
                    break;

                case BT:
                    properties.displayAddress = properties.displayAddress.replace(BT_PORT_PREFIX, "");
                    break;

                // "/dev/bus/usb/001/002" is cut at "USB/" to give "usb/001/002". "usb:1-5" becomes
                // "1-5", then "USB/001/005", then "usb/001/005". A dash-separated pair with a
                // non-numeric part makes Integer.valueOf throw NumberFormatException.
                case USB:
                    properties.displayAddress = properties.displayAddress.replace(USB_PORT_PREFIX, "");
                    int cutIndex = properties.displayAddress.indexOf("USB/");
                    if (cutIndex > 0) {
                        properties.displayAddress = properties.displayAddress.substring(cutIndex);
                    }

                    if (properties.displayAddress.contains("-")) {
                        String[] parts = properties.displayAddress.split("-");
                        if (parts.length == 2) {
                            properties.displayAddress = String.format(Locale.US, "USB/%03d/%03d", Integer.valueOf(parts[0]), Integer.valueOf(parts[1]));
                        }
                    }

                    break;
            }

            properties.displayAddress = properties.displayAddress.toLowerCase();
        }

        return properties.displayAddress;
    }

    /**
     * The given value replaces the cached display address until the next setAddress call.
     */
    protected void setDisplayAddress(String displayAddress) {
        getProperties().displayAddress = displayAddress;
    }

    public InterfaceType getInterfaceType() {
        return mInterfaceType;
    }

    /**
     * Changed only by setAddress.
     */
    private InterfaceType mInterfaceType = InterfaceType.USB;

    public String getLocation() {
        return getProperties().location;
    }

    /**
     * A null location is stored as an empty string, so getNameWithLocation adds no suffix.
     */
    public void setLocation(String location) {
        getProperties().location = location != null ? location : "";
    }

    public Boolean isEnabled() {
        return getProperties().isEnabled;
    }

    public void setEnabled(Boolean enabled) {
        getProperties().isEnabled = enabled;
    }

    /**
     * Impact printers always count as kitchen printers, whatever the KITCHEN_MODE bit says.
     */
    public Boolean isKitchenPrinter() {
        return getProperties().isModeEnabled(PrinterProperties.KITCHEN_MODE) || isImpactPrinter();
    }

    public void setKitchenPrinter(Boolean kitchenPrinter) {
        getProperties().updateMode(kitchenPrinter, PrinterProperties.KITCHEN_MODE);
    }

    public Boolean isLabelPrinter() {
        return false;
    }

    public Boolean isImpactPrinter() {
        return false;
    }

    /**
     * Impact printers never count as POS printers, even with POS_MODE set.
     */
    public Boolean isPosPrinter() {
        return getProperties().isModeEnabled(PrinterProperties.POS_MODE) && !isImpactPrinter();
    }

    public void setPosPrinter(Boolean value) {
        getProperties().updateMode(value, PrinterProperties.POS_MODE);
    }

    /**
     * @return Delay before printing kitchen receipts
     */
    public Integer getKitchenPrintTime() {
        return getProperties().kitchenFuturePrintDelay;
    }

    public void setKitchenPrintTime(Integer seconds) {
        getProperties().kitchenFuturePrintDelay = seconds;
    }

    /**
     * Grouping also needs the Default layout. With SINGLE_ITEM_PRINT_MODE set, this returns false
     * even when the group bit is on.
     */
    public Boolean isItemGroupingEnabled() {
        return getProperties().isModeEnabled(PrinterProperties.GROUP_ITEMS_MODE) && (this.getKitchenReceiptLayoutOption() == KitchenReceiptLayoutOption.Default);
    }

    public void setItemGroupingEnabled(Boolean itemGroupingEnabled) {
        getProperties().updateMode(itemGroupingEnabled, PrinterProperties.GROUP_ITEMS_MODE);
    }

    public Boolean isCompactModifiersModeEnabled() {
        return getProperties().isModeEnabled(PrinterProperties.COMPACT_MODIFIERS_MODE);
    }

    public void setCompactModifiersModeEnabled(Boolean value) {
        getProperties().updateMode(value, PrinterProperties.COMPACT_MODIFIERS_MODE);
    }

    /**
     * fromId maps an unknown id to Drawer1, not None.
     */
    public enum CashDrawerOption {
        None(0, R.string.none),
        Drawer1(1, R.string.printer_properties_cash_drawer_option1),
        Drawer2(2, R.string.printer_properties_cash_drawer_option2);

        int mOptionId;
        int mOptionNameResId;

        @Override
        public String toString() {
            return LocalizationManager.getString(mOptionNameResId);
        }

        CashDrawerOption(int id, int nameResId) {
            mOptionId = id;
            mOptionNameResId = nameResId;
        }

        public static CashDrawerOption fromId(int optionId) {
            for (CashDrawerOption option : values()) {
                if (option.mOptionId == optionId) {
                    return option;
                }
            }

            return Drawer1;
        }
    }

    /**
     * Non-POS printers always report None, which turns off openCashDrawer and the drawer flag on
     * image jobs.
     */
    public CashDrawerOption getCashDrawerOption() {
        return isPosPrinter()
                ? CashDrawerOption.fromId(getProperties().cashDrawerOption)
                : CashDrawerOption.None;
    }

    /**
     * Stores the ordinal. The ids 0, 1 and 2 equal the ordinals, so fromId reads back the same
     * option.
     */
    public void setCashDrawerOption(CashDrawerOption option) {
        getProperties().cashDrawerOption = option.ordinal();
    }

    public List<CashDrawerOption> getAvailableCashDrawerOptions() {
        return Arrays.asList(CashDrawerOption.values());
    }

    /**
     * fromId maps an unknown id to Default.
     */
    public enum KitchenReceiptLayoutOption {
        Default(0, R.string.printer_properties_kitchen_receipt_layout_default),
        SingleItemLabel(1, R.string.printer_properties_kitchen_receipt_layout_option1),
        OrderBarcode(2, R.string.printer_properties_kitchen_receipt_layout_option2);

        int mOptionId;
        int mOptionNameResId;

        @Override
        public String toString() {
            return LocalizationManager.getString(mOptionNameResId);
        }

        KitchenReceiptLayoutOption(int id, int nameResId) {
            mOptionId = id;
            mOptionNameResId = nameResId;
        }

        public static KitchenReceiptLayoutOption fromId(int optionId) {
            for (KitchenReceiptLayoutOption option : values()) {
                if (option.mOptionId == optionId) {
                    return option;
                }
            }

            return Default;
        }
    }

    /**
     * Impact printers always use Default. If both mode bits are set, SingleItemLabel wins because
     * it is checked first.
     */
    public KitchenReceiptLayoutOption getKitchenReceiptLayoutOption() {
        if (isImpactPrinter()) {
            return KitchenReceiptLayoutOption.Default;
        }

        PrinterProperties properties = getProperties();
        if (properties.isModeEnabled(PrinterProperties.SINGLE_ITEM_PRINT_MODE)) {
            return KitchenReceiptLayoutOption.SingleItemLabel;
        }

        if (properties.isModeEnabled(PrinterProperties.ORDER_BARCODE_PRINT_MODE)) {
            return KitchenReceiptLayoutOption.OrderBarcode;
        }

        return KitchenReceiptLayoutOption.Default;
    }

    /**
     * Both layout bits are cleared first so at most one stays set. Default leaves both clear.
     */
    public void setKitchenReceiptLayoutOption(KitchenReceiptLayoutOption option) {
        PrinterProperties properties = getProperties();
        properties.updateMode(false, PrinterProperties.SINGLE_ITEM_PRINT_MODE);
        properties.updateMode(false, PrinterProperties.ORDER_BARCODE_PRINT_MODE);

        switch (option) {
            case SingleItemLabel:
                properties.updateMode(true, PrinterProperties.SINGLE_ITEM_PRINT_MODE);
                break;

            case OrderBarcode:
                properties.updateMode(true, PrinterProperties.ORDER_BARCODE_PRINT_MODE);
                break;
        }
    }

    public List<KitchenReceiptLayoutOption> getAvailableKitchenReceiptLayoutOptions() {
        return Arrays.asList(KitchenReceiptLayoutOption.values());
    }

    public Boolean isDefaultPrinter() {
        return isDefaultPrinterId(getPrinterId());
    }

    /**
     * An empty stored value never matches, so no printer counts as default.
     */
    static private Boolean isDefaultPrinterId(String printerId) {
        String value = Settings.getString(SETTINGS_DEFAULT_PRINTER_ID_KEY);
        return !TextUtils.isEmpty(value) && value.equals(printerId);
    }

    /**
     * Passing false clears the setting, whichever printer it currently names.
     */
    static public void updateDefaultPrinter(boolean defaultPrinter, Printer printer) {
        Settings.putString(SETTINGS_DEFAULT_PRINTER_ID_KEY, (defaultPrinter) ? printer.getPrinterId() : "");
    }

    public boolean isConnected() {
        return isPrinterReady();
    }

    /**
     * A null vendor id turns off USB device lookup and broadcast handling for this printer.
     */
    protected Integer getVendorId() {
        return null;
    }

    protected List<Integer> getProductIds() {
        return null;
    }

    /**
     * A fresh object starts with DEFAULT_MODES, which is POS plus GROUP, giving 9.
     */
    public PrinterProperties getProperties() {
        if (mProperties == null) {
            mProperties = new PrinterProperties(PrinterProperties.DEFAULT_MODES);
        }
        return mProperties;
    }

    /**
     * Settings bag turned to and from JSON by Gson under the SerializedName keys. Each mode
     * constant is a distinct power of two, so modes combine with | in printerModes.
     */
    private static class PrinterProperties {
        static final int POS_MODE = 1;
        static final int KITCHEN_MODE = 2;
        static final int GROUP_ITEMS_MODE = 8;
        static final int COMPACT_MODIFIERS_MODE = 16;
        static final int SINGLE_ITEM_PRINT_MODE = 4;
        static final int ORDER_BARCODE_PRINT_MODE = 32;

        static final int DEFAULT_MODES = POS_MODE | GROUP_ITEMS_MODE;

        @SerializedName("deviceName")
        public String modelName = "";
        @SerializedName("deviceAddress")
        public String address = "";
        @SerializedName("printerEnabled")
        public boolean isEnabled = true;
        @SerializedName("printerLocation")
        public String location = "";

        /**
         * Null only when loaded from JSON without this key. It must be set before isModeEnabled or
         * updateMode, because both unbox it.
         */
        @SerializedName("printerModes")
        public Integer printerModes = null;
        @SerializedName("printerCategories")
        public List<String> categories = null;
        @SerializedName("printerReceiptWidth")
        public int receiptWidth = 0;
        @SerializedName("printerReceiptHeight")
        public int receiptHeight = 0;
        @SerializedName("printerLabelFontSize")
        public int labelFontSize = DEFAULT_LABEL_FONT_SIZE;
        @SerializedName("printerKitchenPrintTime")
        public int kitchenFuturePrintDelay = DEFAULT_KITCHEN_PRINT_TIME;
        @SerializedName("printerCashDrawerOption")
        public int cashDrawerOption = CashDrawerOption.Drawer1.ordinal();

        /**
         * Transient, so Gson never stores it; getDisplayAddress rebuilds it from the address.
         */
        public transient String displayAddress = null;

        /**
         * Returns null for empty input or on any parse exception; the exception is logged.
         */
        public static PrinterProperties fromJson(String json) {
            if (TextUtils.isEmpty(json)) {
                return null;
            }

            try {
                Gson gson = new Gson();
                return gson.fromJson(json, PrinterProperties.class);
            } catch (Exception e) {
                LogManager.log(e);
            }
            return null;
        }

        /**
         * Maps legacy boolean keys onto mode bits; "printerItemGroupingEnabled" wins over
         * "itemGroupingEnabled". updateMode always returns true, so the result is true whenever a
         * legacy key is present. A bad value stops the parse with the bits already applied kept
         * and the error logged.
         */
        boolean migrateOldJsonFieldsIfNeeded(String jsonString) {
            boolean shouldSave = false;

            try {
                JSONObject json = new JSONObject(jsonString);

                if (json.has("printerPosMode")) {
                    shouldSave = updateMode(json.getBoolean("printerPosMode"), POS_MODE);
                }

                if (json.has("printerItemGroupingEnabled")) {
                    shouldSave = updateMode(json.getBoolean("printerItemGroupingEnabled"), GROUP_ITEMS_MODE);
                } else if (json.has("itemGroupingEnabled")) {
                    shouldSave = updateMode(json.getBoolean("itemGroupingEnabled"), GROUP_ITEMS_MODE);
                }

                if (json.has("printerKitchenMode")) {
                    shouldSave = updateMode(json.getBoolean("printerKitchenMode"), KITCHEN_MODE);
                }

                if (json.has("printerSingleItemMode")) {
                    shouldSave = updateMode(json.getBoolean("printerSingleItemMode"), SINGLE_ITEM_PRINT_MODE);
                }
            } catch (Exception ex) {
                LogManager.log(ex);
            }

            return shouldSave;
        }

        PrinterProperties() {
            // empty constructor
        }

        PrinterProperties(int modes) {
            this();
            printerModes = modes;
        }

        /**
         * For example, modes 27 and KITCHEN_MODE 2 give 2, so the mode counts as enabled.
         */
        boolean isModeEnabled(int mode) {
            return (mode & printerModes) != 0;
        }

        /**
         * For example, disabling POS_MODE 1 on 27 gives 26. The return value is always true.
         */
        boolean updateMode(boolean enabled, int mode) {
            if (enabled) {
                printerModes = printerModes | mode;
            } else {
                printerModes = printerModes & ~mode;
            }

            return true;
        }
    }

    /**
     * Subclasses return true if they can print a ReceiptBuilder; otherwise Receipt jobs are
     * rejected before queuing.
     */
    public boolean isLineModeSupported() {
        return false;
    }

    //region Printing

    /**
     * Serial executor for printer ready and close events
     */
    private static ExecutorService sSerialExecutor = Executors.newSingleThreadExecutor();

    /**
     * An inner, non-static class, so each instance belongs to a Printer. For example, ("Send
     * failed", 5) gives the message "Send failed, error code: 5".
     */
    public class PrintJobFailedException extends Exception {
        public PrintJobFailedException(String message) {
            super(message);
        }

        public PrintJobFailedException(String messageFormat, int errorCode) {
            this(String.format("%s, error code: %s", messageFormat, errorCode));
        }
    }

    /**
     * Checks are made in order: enabled, connected, then line-mode support for Receipt jobs. The
     * first failure shows an error toast and returns false. Image jobs are labelled "Printer" and
     * all other types "Cash drawer". Only Image jobs record the not-connected analytics event.
     */
    private boolean validatePrinterStatus(PrintJob.Type jobType) {
        String operationName = (jobType == PrintJob.Type.Image ? "Printer" : "Cash drawer");

        if (!isEnabled()) {
            ICAlertDialog.toastError(operationName + " command failed. Printer is disabled.");
            return false;
        } else if (!isConnected()) {
            if (jobType == PrintJob.Type.Image) {
                DeviceManager.recordAnalyticsEvent(String.format("printer_not_connected_%s", getBrandName().toLowerCase()));
            }

            ICAlertDialog.toastError(operationName + " command failed. Printer is not connected.");
            return false;
        } else if (jobType == PrintJob.Type.Receipt && !isLineModeSupported()) {
            ICAlertDialog.toastError(operationName + " command failed. Line mode is not supported.");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Status is checked before the drawer option, so a disabled or disconnected printer shows a
     * toast even when no drawer is set.
     */
    public void openCashDrawer() {
        if (!validatePrinterStatus(PrintJob.Type.DrawerPulse)) {
            return;
        }

        if (getCashDrawerOption() == CashDrawerOption.None) {
            return;
        }

        addToQueue(createPrintJob(PrintJob.Type.DrawerPulse, null, null, true));
    }

    public void printReceipt(ReceiptBuilder receiptBuilder) {
        if (!validatePrinterStatus(PrintJob.Type.Receipt)) {
            return;
        }

        addToQueue(createPrintJob(PrintJob.Type.Receipt, null, receiptBuilder, false));
    }

    /**
     * A null bitmap is rejected before the status check, with its own error toast.
     */
    public void printImage(Bitmap bitmap, boolean openDrawer) {
        if (bitmap == null) {
            ICAlertDialog.toastError("Invalid print job data!");
            return;
        }

        if (!validatePrinterStatus(PrintJob.Type.Image)) {
            return;
        }

        // On booleans the non-short-circuit & gives the same value as &&; both sides are always
        // evaluated.
        boolean doOpenDrawer = openDrawer & (getCashDrawerOption() != CashDrawerOption.None);

        addToQueue(createPrintJob(PrintJob.Type.Image, bitmap, null, doOpenDrawer));
    }

    /**
     * Only the first image carries the drawer flag, so the drawer opens once per batch. An empty
     * list passes validation but queues nothing.
     */
    public void printImages(List<Bitmap> bitmaps, boolean openDrawer) {
        if (!validatePrinterStatus(PrintJob.Type.Image)) {
            return;
        }

        boolean doOpenDrawer = openDrawer & (getCashDrawerOption() != CashDrawerOption.None);

        for (int i = 0; i < bitmaps.size(); i++) {
            PrintJob job = createPrintJob(PrintJob.Type.Image, bitmaps.get(i), null, i == 0 && doOpenDrawer);
            addToQueue(job);
        }
    }

    /**
     * bitmap is null for DrawerPulse and Receipt jobs; receiptBuilder is non-null only for Receipt
     * jobs.
     */
    protected abstract PrintJob createPrintJob(PrintJob.Type type, Bitmap bitmap, ReceiptBuilder receiptBuilder, boolean openDrawer);

    /**
     * Returns a new single-thread executor after shutdownNow, so a reconnected printer can print
     * again.
     */
    @SuppressWarnings("WeakerAccess")
    protected ExecutorService getPrintQueue() {
        if (mPrintQueue == null || mPrintQueue.isShutdown()) {
            mPrintQueue = Executors.newSingleThreadExecutor();
        }
        return mPrintQueue;
    }

    private ExecutorService mPrintQueue;

    /**
     * Synchronized, so concurrent callers submit jobs one after another. The single-thread queue
     * then runs them in submission order. The attached callback has empty bodies.
     */
    private synchronized void addToQueue(PrintJob job) {
        job.setPrintJobCallback(new PrintJob.PrintJobCallback() {
            @Override
            public void onPrintJobStartedExecuting(PrintJob job) {
            }

            @Override
            public void onPrintJobFinished(PrintJob job) {
            }

            @Override
            public void onPrintJobFailed(PrintJob job, Exception exception) {
            }

            @Override
            public void onPrintJobInterrupted(PrintJob job) {
            }
        });

        logMessage(String.format("Print job submitted: %s", job.toString()));
        getPrintQueue().submit(job);
    }

    //endregion

    public static PrinterDiscoveryHandler getDiscoveryHandler(Context context, PrinterDiscoveryHandler.DiscoveryListener discoveryListener) {
        // The base version returns null. Being static, it can only be hidden in a subclass, and
        // callers get a subclass version only by calling it on that class.
        return null;
    }
}
