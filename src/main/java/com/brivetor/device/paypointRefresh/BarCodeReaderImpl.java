package com.brivetor.device.paypointRefresh;

import android.content.Context;

import com.brivetor.device.enums.BeepType;
import com.brivetor.device.enums.EloPlatform;
import com.brivetor.device.enums.Status;
import com.brivetor.device.enums.TriggerMode;
import com.brivetor.device.exceptions.UnsupportedPeripheralMethodException;
import com.brivetor.device.peripherals.BarCodeReader;

/**
 * The NUMA barcode reader. It works only as a USB keyboard, so it is always in keyboard mode, its
 * scans arrive as key events and it takes no commands.
 */
public class BarCodeReaderImpl implements BarCodeReader {
    private final Context context;
    private boolean isEnabled = true;

    public BarCodeReaderImpl(Context context) {
        this.context = context;
    }

    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    @Override
    public Status getStatus() {
        return isEnabled ? Status.ENABLED : Status.DISABLED;
    }

    @Override
    public String getModelName() {
        return EloPlatform.PAYPOINT_REFRESH.toString();
    }

    @Override
    public String getFirmwareVersion() throws UnsupportedPeripheralMethodException {
        throw new UnsupportedPeripheralMethodException("Firmware Version not available in platform",
                "getFirmwareVersion", "Bar Code Reader");
    }

    @Override
    public void beep(BeepType beepType) {
    }

    @Override
    public void setTriggerMode(TriggerMode triggerMode) {
    }

    @Override
    public void setKbMode() {
    }

    @Override
    public boolean isKbMode() {
        return true;
    }

    @Override
    public void setBarcodeReadCallback(BarcodeReadCallback callback) {
    }

    @Override
    public byte[] sendCommand(byte[] command) {
        return null;
    }
}
