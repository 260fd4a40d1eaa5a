/*
 * Declares the peripheral operations the app needs on this platform: the customer facing display
 * lines, the barcode reader, and, through MsrAdapter, the card reader. Callers depend on this
 * interface rather than on the device manager directly.
 */
package com.velmeren.Devices.JalmeTro.apiadapter;

import com.brivetor.device.enums.TriggerMode;
import com.brivetor.device.peripherals.BarCodeReader;

/**
 * The peripherals of an Elo platform that the app drives: customer facing display, barcode reader
 * and magnetic stripe reader.
 */
public interface ApiAdapter extends MsrAdapter {
    void cfdClear();

    void cfdSetBacklight(boolean on);

    void cfdSetLine(int line, String text);

    void setBarCodeReaderCallback(BarCodeReader.BarcodeReadCallback callback);

    void setBarCodeReaderEnabled(boolean enabled);

    boolean isBarCodeReaderEnabled();

    boolean isBarCodeReaderKbdMode();

    void setBarCodeReaderKbdMode();

    void setBarCodeReaderTriggerMode(TriggerMode triggerMode);

    /**
     * Passes raw bytes to the barcode reader and returns its reply. The factory's implementation
     * returns null when there is no reader.
     */
    byte[] sendCommand(byte[] command);
}
