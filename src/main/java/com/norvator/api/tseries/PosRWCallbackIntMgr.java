/*
 * A lazily created shared dispatcher that receives device callbacks and passes only incoming port
 * data on to its registered listeners; every other callback has an empty body and is dropped.
 * PosSimpleRWPeripheral adds and removes listeners here, so bytes received on a port reach, for
 * example, ScannerOpticonImpl's internal listener through this class.
 */
package com.norvator.api.tseries;

import com.norvator.api.tseries.ble.BleDeviceInfo;

public class PosRWCallbackIntMgr extends CallbackIntMgr implements NorvaTorCallback {
    private static PosRWCallbackIntMgr instance;

    private PosRWCallbackIntMgr() {
    }

    /**
     * Created on the first call; later calls return that same object, so every peripheral shares
     * one listener list.
     */
    public static PosRWCallbackIntMgr getInstance() {
        if(instance == null) {
            instance = new PosRWCallbackIntMgr();
        }

        return instance;
    }

    @Override
    public void onPortDataReceived(int portid, byte[] data, int size) {
        // Each listener is cast to PosRWCallbackInt, so a listener of another type in the list
        // would throw ClassCastException and stop delivery to those after it.
        for (CallbackInt l : listeners) {
            ((PosRWCallbackInt)l).onPortDataReceived(portid, data, size);
        }
    }

    @Override
    public void onScannerDataReceived(int portid, byte[] data, int size) {

    }
    @Override
    public void onBleConnectionStatusUpdate(String strAddress, int nStatus) {

    }
    @Override
    public void onBleDiscoveredDevice(BleDeviceInfo _BleDeviceInfo){

    }
    @Override
    public void onBleError(int nErrorCode){

    }

    @Override
    public void onCashDrawerStatusUpdate(int status){};
    @Override
    public void onPrinterHeadError(){};
    @Override
    public void onPrinterPaperJamError(){};
    @Override
    public void onPrinterAutomaticRecoveryError(){};
    @Override
    public void onPrinterAutocutterError(){};
    @Override
    public void onPrinterDrawerSensor(int status){};
    @Override
    public void onPrinterPlatenSensor(int status){};
    @Override
    public void onPrinterPaperNearEndSensor(int status){};
    @Override
    public void onPrinterOutOfPaperSensor(int status){};
    @Override
    public void onPrinterPaperFeedMotorDrive(int status){};
    @Override
    public void onPrinterPaperFeedByTheSwitch(int status){};
}
