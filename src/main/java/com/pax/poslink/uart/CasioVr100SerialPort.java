/*
 * Drives a serial port through externally loaded classes, calling them only by reflection. The
 * constructor loads the two external classes. open creates a SerialCom instance, opens the chosen
 * COM port and configures the line. readData and writeData then use that instance, and close
 * disconnects it. The inherited m_uart_buffer keeps device bytes beyond what a caller asked for,
 * and readData serves them first on the next call.
 */
package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.Log;

import java.util.Arrays;

class CasioVr100SerialPort extends ASerialPort {
    public CasioVr100SerialPort() {
        try {
            // If loading fails, the error is only logged and the object is still created.
            ClassLoader classLoader = ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100);
            SerialCom = classLoader.loadClass("jp.co.casio.caios.framework.device.SerialCom");
            DeviceCommon = classLoader.loadClass("jp.co.casio.caios.framework.device.DeviceCommon");
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }

    @Override
    public void close() {
        try {
            if (null != mSerialPort) {
                // The link is disconnected before the device is closed. Afterwards the leftover
                // bytes are dropped, so a later open starts with an empty buffer.
                method = SerialCom.getDeclaredMethod("disconnectCom");
                method.invoke(mSerialPort);

                method = SerialCom.getDeclaredMethod("close");
                method.invoke(mSerialPort);

                mSerialPort = null;
                m_uart_buffer = null;
                m_uart_bufferLen = 0;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }

    /**
     * Returns 0 on success, -1 for an unknown port name or an exception, -2 if the device open
     * fails and -3 if the line setup fails. Each failure clears mSerialPort and m_uart_buffer.
     */
    @Override
    public int open(final String port, final String baud) {
        try {
            int portctl = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);

            mSerialPort = SerialCom.newInstance();

            String portstr;
            // A 1024-byte holding area for surplus device bytes, allocated afresh on every open.
            m_uart_buffer = new byte[0x400];
            m_uart_bufferLen = 0;
            // Only COM1 to COM6 in all upper or all lower case are accepted; names such as Com1
            // fall through to -1.
            if (port.compareTo("COM1") == 0 || port.compareTo("com1") == 0) {
                portstr = "SERIAL_TYPE_COM1";
            } else if (port.compareTo("COM2") == 0 || port.compareTo("com2") == 0) {
                portstr = "SERIAL_TYPE_COM2";
            } else if (port.compareTo("COM3") == 0 || port.compareTo("com3") == 0) {
                portstr = "SERIAL_TYPE_COM3";
            } else if (port.compareTo("COM4") == 0 || port.compareTo("com4") == 0) {
                portstr = "SERIAL_TYPE_COM4";
            } else if (port.compareTo("COM5") == 0 || port.compareTo("com5") == 0) {
                portstr = "SERIAL_TYPE_COM5";
            } else if (port.compareTo("COM6") == 0 || port.compareTo("com6") == 0) {
                portstr = "SERIAL_TYPE_COM6";
            } else {
                mSerialPort = null;
                m_uart_buffer = null;
                return -1;
            }
            // The chosen name is looked up as a static int field on SerialCom to get the port
            // constant.
            portctl = SerialCom.getField(portstr).getInt(SerialCom);

            // A non-numeric baud throws NumberFormatException, and the catch below turns that into
            // -1.
            int nbaud = Integer.parseInt(baud);
            switch (nbaud) {
                case 1200:
                    portstr = "SERIAL_BOUDRATE_1200";
                    break;
                case 2400:
                    portstr = "SERIAL_BOUDRATE_2400";
                    break;
                case 4800:
                    portstr = "SERIAL_BOUDRATE_4800";
                    break;
                case 9600:
                    portstr = "SERIAL_BOUDRATE_9600";
                    break;
                case 14400:
                    portstr = "SERIAL_BOUDRATE_14400";
                    break;
                case 19200:
                    portstr = "SERIAL_BOUDRATE_19200";
                    break;
                case 38400:
                    portstr = "SERIAL_BOUDRATE_38400";
                    break;
                case 115200:
                    portstr = "SERIAL_BOUDRATE_115000";
                    break;
                default:
                    // Any other number, such as 57600, falls back to the 9600 constant without an
                    // error.
                    portstr = "SERIAL_BOUDRATE_9600";
                    break;
            }
            int baudctl = SerialCom.getField(portstr).getInt(SerialCom);

            method = SerialCom.getDeclaredMethod("open", new Class[]{int.class, int.class, String.class});
            // Opens the port in the common device mode on the local host; a negative result means
            // the device did not open.
            final int i = (Integer) method.invoke(mSerialPort, new Object[]{portctl, DeviceCommon.getField("DEVICE_MODE_COMMON").getInt(DeviceCommon), DeviceCommon.getField("DEVICE_HOST_LOCALHOST").get(DeviceCommon)});
            if (i < 0) {
                mSerialPort = null;
                m_uart_buffer = null;
                return -2;
            }

            method = SerialCom.getDeclaredMethod("connectCom", int.class, int.class, int.class, int.class, int.class);
            // Sets the chosen baud constant together with the constants named for 8 data bits, no
            // parity, one stop bit and no flow control.
            final boolean b = (Boolean) method.invoke(mSerialPort,
                    new Object[]{baudctl, SerialCom.getField("SERIAL_BITLEN_8").getInt(SerialCom),
                            SerialCom.getField("SERIAL_PARITY_NON").getInt(SerialCom),
                            SerialCom.getField("SERIAL_STOP_1").getInt(SerialCom),
                            SerialCom.getField("SERIAL_FLOW_NON").getInt(SerialCom)});
            if (!b) {
                mSerialPort = null;
                m_uart_buffer = null;
                return -3;
            }
        } catch (Exception e) {
            Log.exceptionLog(e);
            mSerialPort = null;
            m_uart_buffer = null;
            return -1;
        }

        return 0;
    }

    @Override
    public int writeData(final String data) {
        int endstatus = -1;
        // getBytes uses the platform default charset, so non-ASCII text can encode differently
        // from one device to another.
        byte[] buf = data.getBytes();

        try {
            method = SerialCom.getDeclaredMethod("writeData", byte[].class, int.class);
            method.invoke(mSerialPort, buf, buf.length);
            // Success is judged by getEndStatus: a status of 0 gives 0, and any other status gives
            // -1.
            method = SerialCom.getDeclaredMethod("getEndStatus");
            endstatus = (Integer) method.invoke(mSerialPort);
        } catch (Exception e) {
            Log.exceptionLog(e);
            return -1;
        }
        if (endstatus != 0) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int readData(
            final byte[] data,
            final int maxdatalen
    ) {
        // A scratch array the size of the device buffer. It is first used to shift leftover bytes
        // and then to receive one device read.
        byte[] readdata = new byte[0x400];
        final int DevBufferSize = 0x400;
        int alreadyreaddatalen = 0;
        int remanentlen = 0;

        // Leftover bytes from an earlier call are delivered first. Example: 10 buffered and
        // maxdatalen 4: 4 are copied out, the other 6 move to the front of m_uart_buffer, and
        // m_uart_bufferLen becomes 6. data is then full, so the device is not read.
        if (m_uart_bufferLen > 0) {
            if (m_uart_bufferLen > maxdatalen) {
                remanentlen = maxdatalen;
            } else {
                remanentlen = m_uart_bufferLen;
            }
            System.arraycopy(m_uart_buffer, 0, data, 0, remanentlen);
            alreadyreaddatalen += remanentlen;

            System.arraycopy(m_uart_buffer, remanentlen, readdata, 0, m_uart_bufferLen - remanentlen);

            Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
            System.arraycopy(readdata, 0, m_uart_buffer, 0, m_uart_bufferLen);
            m_uart_bufferLen -= remanentlen;
        }

        // At most one device read is made per call, so the result can be shorter than maxdatalen,
        // including 0.
        if (alreadyreaddatalen < maxdatalen) {
            Arrays.fill(readdata, 0, DevBufferSize, (byte) 0);
            int readlen = 0;
            try {
                method = SerialCom.getDeclaredMethod("readData", byte[].class);
                readlen = (Integer) method.invoke(mSerialPort, new Object[]{readdata});
            } catch (Exception e) {
                Log.exceptionLog(e);
                readlen = -1;
            }
            // A failed read returns -1 even when leftover bytes were already copied into data, and
            // those bytes have already left m_uart_buffer.
            if (readlen < 0) {
                return -1;
            }

            if ((alreadyreaddatalen + readlen) <= maxdatalen) {
                System.arraycopy(readdata, 0, data, alreadyreaddatalen, readlen);
                alreadyreaddatalen += readlen;
            } else {
                // The surplus is kept for the next call. Example: nothing buffered, maxdatalen 100
                // and 300 bytes read: 100 go to data, 200 go to m_uart_buffer, and
                // m_uart_bufferLen becomes 200.
                remanentlen = maxdatalen - alreadyreaddatalen;
                System.arraycopy(readdata, 0, data, alreadyreaddatalen, remanentlen);
                alreadyreaddatalen += remanentlen;
                m_uart_bufferLen = readlen - remanentlen;
                Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
                System.arraycopy(readdata, remanentlen, m_uart_buffer, 0, m_uart_bufferLen);
            }
        }

        return alreadyreaddatalen;
    }

    @Override
    public void reset() {
        // Drains pending input with one device read into a 5 KiB buffer whose contents are
        // discarded, then queries the end status. Errors are only logged, and bytes already in
        // m_uart_buffer stay there.
        byte[] readdata = new byte[5 * 1024];

        try {
            method = SerialCom.getDeclaredMethod("readData", byte[].class);
            method.invoke(mSerialPort, new Object[]{readdata});

            method = SerialCom.getDeclaredMethod("getEndStatus");
            method.invoke(mSerialPort);
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }

}
