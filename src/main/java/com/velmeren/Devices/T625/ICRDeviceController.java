/*
 * Keeps one process-wide handle to a NorvaTor printer device and prepares its printer for
 * printing. initDevice opens and connects the device on first use and keeps it in static fields
 * that every caller shares. reset and resetIfNeeded apply fixed printer settings. releaseDevice
 * disconnects the device and forgets it, so the next initDevice opens a new one. The same object
 * is registered as the device's callback, and only the platen sensor event acts, by resetting the
 * printer and cutting paper.
 */
package com.velmeren.Devices.T625;

import android.content.Context;

import com.norvator.api.tseries.NorvaTor;
import com.norvator.api.tseries.NorvaTorCallback;
import com.norvator.api.tseries.ble.BleDeviceInfo;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.ref.WeakReference;

public class ICRDeviceController implements NorvaTorCallback {
    public static final String NORVATOR_SCANNER_DATA_RECEIVED = "NORVATOR_SCANNER_DATA_RECEIVED";

    private static final int PRINT_QUALITY = 8;

    private static final ICRDeviceController sInstance = new ICRDeviceController();
    private static boolean sNeedsReset = true;

    private static WeakReference<NorvaTor> sNorvaTorRef;
    /**
     * Strong reference held next to the weak one, so the weak reference cannot be cleared while
     * this is set and getNorvaTor keeps returning the device until releaseDevice nulls both.
     */
    private static NorvaTor sNorvaTor;

    public static ICRDeviceController getInstance() {
        return sInstance;
    }

    public NorvaTor getNorvaTor() {
        return sNorvaTorRef != null ? sNorvaTorRef.get() : null;
    }

    public void initDevice(Context context) throws Exception {
        // If constructing, initializing or connecting throws, the flag stays false and no
        // reference is stored, so a later call starts over.
        sNeedsReset = false;
        NorvaTor norvaTor = getNorvaTor();
        if (norvaTor == null) {
            norvaTor = new NorvaTor(context, this);
            norvaTor.initialize(0);
            norvaTor.connect();
            sNorvaTor = norvaTor;
            sNorvaTorRef = new WeakReference<>(norvaTor);
        }

        // Set before initPrinter, so the fixed settings still count as needed whether or not
        // initPrinter throws, until reset succeeds.
        sNeedsReset = true;
        norvaTor.initPrinter();
    }

    public void reset(NorvaTor norvaTor) {
        if (norvaTor == null) { return; }
        try {
            norvaTor.resetPrinter();
            norvaTor.setPrinterSettings(0, 0, 576, PRINT_QUALITY);
            // Cleared only when both calls succeed; on failure the exception is logged and the
            // flag is kept, so resetIfNeeded tries again.
            sNeedsReset = false;
        } catch (Exception e) {
            LogManager.log(e);
        }
    }

    public void resetIfNeeded() {
        NorvaTor norvaTor = getNorvaTor();
        if (norvaTor != null && sNeedsReset) {
            reset(norvaTor);
        }
    }

    public void releaseDevice() {
        NorvaTor norvaTor = getNorvaTor();
        if (norvaTor == null) { return; }
        try {
            norvaTor.disconnect();
            norvaTor.release();
        } catch (Exception e) {
            LogManager.log(e);
        }

        // Both references are cleared even when disconnect or release threw.
        sNorvaTorRef = null;
        sNorvaTor = null;
    }

    @Override
    public void onPrinterAutocutterError() {

    }

    @Override
    public void onPrinterPaperFeedMotorDrive(int statusNumber) {

    }

    @Override
    public void onPrinterPaperJamError() {

    }

    @Override
    public void onPrinterPaperNearEndSensor(int statusNumber) {

    }

    @Override
    public void onPrinterOutOfPaperSensor(int statusNumber) {

    }

    @Override
    public void onPrinterPaperFeedByTheSwitch(int statusNumber) {

    }

    @Override
    public void onPrinterDrawerSensor(int statusNumber) {

    }

    @Override
    public void onPrinterAutomaticRecoveryError() {

    }

    @Override
    public void onPrinterPlatenSensor(int statusNumber) {
        final NorvaTor norvaTor = getNorvaTor();
        if (norvaTor == null) { return; }

        // On status 0 the printer settings are reapplied before the cut; any other status does
        // nothing.
        if (statusNumber == 0) {
            reset(norvaTor);
            norvaTor.cutPaper();
        }

    }

    @Override
    public void onPrinterHeadError() {

    }

    @Override
    public void onScannerDataReceived(int port, byte[] data, int length) {
    }

    @Override
    public void onBleConnectionStatusUpdate(String macAddress, int status) {

    }

    @Override
    public void onBleDiscoveredDevice(BleDeviceInfo bleDeviceInfo) {

    }

    @Override
    public void onBleError(int errCode) {

    }

    @Override
    public void onCashDrawerStatusUpdate(int status) {

    }

    @Override
    public void onPortDataReceived(int portId, byte[] data, int len) {

    }
}
