package com.brivetor.device.peripherals;

import com.brivetor.device.enums.BeepType;
import com.brivetor.device.enums.Status;
import com.brivetor.device.enums.TriggerMode;
import com.brivetor.device.exceptions.UnsupportedPeripheralMethodException;

/**
 * Barcode reader. Scans go to the BarcodeReadCallback that is set; sendCommand sends a reader command and returns its reply (null when not connected).
 */
public interface BarCodeReader {
    interface BarcodeReadCallback {
        void onBarcodeRead(byte[] barcode);
    }

    void setEnabled(boolean enabled);

    Status getStatus();

    String getModelName();

    String getFirmwareVersion() throws UnsupportedPeripheralMethodException;

    void beep(BeepType beepType);

    void setTriggerMode(TriggerMode triggerMode);

    void setKbMode();

    boolean isKbMode();

    void setBarcodeReadCallback(BarcodeReadCallback callback);

    byte[] sendCommand(byte[] command);
}
