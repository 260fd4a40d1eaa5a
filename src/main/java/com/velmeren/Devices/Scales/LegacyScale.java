/*
 * Keeps the inherited reply parsing but sets the port to 7 data bits, even parity, 1 stop bit and
 * XON/XOFF flow control. A null port is ignored, and the baud rate is left unchanged.
 */
package com.velmeren.Devices.Scales;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;

public class LegacyScale extends NciSerialScale {
    @Override
    protected void updateSerialPortSettings(UsbSerialDevice serialPort) {
        if (serialPort == null) {
            return;
        }

        serialPort.setDataBits(UsbSerialInterface.DATA_BITS_7);
        serialPort.setStopBits(UsbSerialInterface.STOP_BITS_1);
        serialPort.setParity(UsbSerialInterface.PARITY_EVEN);
        serialPort.setFlowControl(UsbSerialInterface.FLOW_CONTROL_XON_XOFF);
    }
}
