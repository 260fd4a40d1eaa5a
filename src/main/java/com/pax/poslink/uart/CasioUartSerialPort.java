/*
 * Adapts a serial-port class that is loaded at run time through a class loader from ExternalClass
 * to the ASerialPort interface, calling every device method on mSerialPort by reflection. The
 * constructor resolves the SerialCom and DeviceCommon classes. open must succeed before writeData,
 * readData or reset are used, because each of them invokes methods on mSerialPort. open and
 * readData share m_uart_buffer, a 1024-byte holding area for received bytes beyond what a caller
 * asked for, and close drops it along with the port.
 */
package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.Log;

import java.util.Arrays;

class CasioUartSerialPort extends ASerialPort {

    public CasioUartSerialPort() {
        try {
            // A loading failure is only logged, so construction itself never throws.
            ClassLoader loader = ExternalClass.getExtClass((ExternalClass.CLASSTYPE.UART_CASIO_VR7000));
            SerialCom = loader.loadClass("jp.co.casio.vx.framework.device.SerialCom");
            DeviceCommon = loader.loadClass("jp.co.casio.vx.framework.device.DeviceCommon");
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }

    @Override
    public void close() {
        try {
            if (mSerialPort != null) {
                // The port is disconnected before it is closed. If either call throws, the
                // exception is logged and the fields keep their values; after a clean close, a
                // second close does nothing.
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

    @Override
    public int open(String comBase, String baudRate) {
        try {
            // All-ones sentinel: every branch below either replaces it or returns -1, so it never
            // reaches the device open call.
            int comType = 0xFFFFFFFF;
            int baudRate_temp, baudRate_int;
            int para_data_bit = 0, para_parity = 0, para_stop_bit = 0, para_flow = 0;
            baudRate_temp = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
            // A device instance and an empty holding buffer are created before the port name is
            // checked, so every failure path below clears them again.
            mSerialPort = SerialCom.newInstance();
            m_uart_buffer = new byte[1024];
            m_uart_bufferLen = 0;
            // Only the exact spellings COMn or comn, for n from 1 to 6, are accepted. For example,
            // "com3" picks SERIAL_TYPE_COM3, while "Com3" or "COM7" returns -1.
            if (comBase.compareTo("COM1") == 0
                    || comBase.compareTo("com1") == 0) {
                comType = SerialCom.getField("SERIAL_TYPE_COM1").getInt(SerialCom);
            } else if (comBase.compareTo("COM2") == 0
                    || comBase.compareTo("com2") == 0) {
                comType = SerialCom.getField("SERIAL_TYPE_COM2").getInt(SerialCom);
            } else if (comBase.compareTo("COM3") == 0
                    || comBase.compareTo("com3") == 0) {
                comType = SerialCom.getField("SERIAL_TYPE_COM3").getInt(SerialCom);
            } else if (comBase.compareTo("COM4") == 0
                    || comBase.compareTo("com4") == 0) {
                comType = SerialCom.getField("SERIAL_TYPE_COM4").getInt(SerialCom);
            } else if (comBase.compareTo("COM5") == 0
                    || comBase.compareTo("com5") == 0) {
                comType = SerialCom.getField("SERIAL_TYPE_COM5").getInt(SerialCom);
            } else if (comBase.compareTo("COM6") == 0
                    || comBase.compareTo("com6") == 0) {
                comType = SerialCom.getField("SERIAL_TYPE_COM6").getInt(SerialCom);
            } else {
                mSerialPort = null;
                m_uart_buffer = null;
                return -1;
            }

            // The numeric rate is mapped to the matching SERIAL_BOUDRATE constant. 115200 uses the
            // field named SERIAL_BOUDRATE_115000, and any rate not listed, such as 57600, falls
            // back to the 9600 constant.
            baudRate_int = Integer.parseInt(baudRate);
            switch (baudRate_int) {
                case 1200:
                    baudRate_temp = SerialCom.getField("SERIAL_BOUDRATE_1200").getInt(SerialCom);
                    break;
                case 2400:
                    baudRate_temp = SerialCom.getField("SERIAL_BOUDRATE_2400").getInt(SerialCom);
                    break;
                case 4800:
                    baudRate_temp = SerialCom.getField("SERIAL_BOUDRATE_4800").getInt(SerialCom);
                    break;
                case 9600:
                    baudRate_temp = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
                    break;
                case 14400:
                    baudRate_temp = SerialCom.getField("SERIAL_BOUDRATE_14400").getInt(SerialCom);
                    break;
                case 19200:
                    baudRate_temp = SerialCom.getField("SERIAL_BOUDRATE_19200").getInt(SerialCom);
                    break;
                case 38400:
                    baudRate_temp = SerialCom.getField("SERIAL_BOUDRATE_38400").getInt(SerialCom);
                    break;
                case 115200:
                    baudRate_temp = SerialCom.getField("SERIAL_BOUDRATE_115000").getInt(SerialCom);
                    break;
                default:
                    baudRate_temp = SerialCom.getField("SERIAL_BOUDRATE_9600").getInt(SerialCom);
                    break;
            }

            // Return codes are -1 for an unknown port name or an exception, -2 when the device
            // open fails and -3 when connectCom fails.
            method = SerialCom.getDeclaredMethod("open", Integer.TYPE, Integer.TYPE, String.class);
            // The port is opened with DEVICE_MODE_COMMON and the host string
            // DEVICE_HOST_LOCALHOST, both read from DeviceCommon; any negative result counts as
            // failure.
            int int_return = (Integer) method.invoke(mSerialPort, comType,
                    DeviceCommon.getField("DEVICE_MODE_COMMON").getInt(DeviceCommon),
                    (String) DeviceCommon.getField("DEVICE_HOST_LOCALHOST").get(
                            DeviceCommon));
            if (int_return < 0) {
                mSerialPort = null;
                m_uart_buffer = null;
                return -2;
            }

            method = SerialCom.getDeclaredMethod("connectCom", Integer.TYPE,
                    Integer.TYPE, Integer.TYPE,
                    Integer.TYPE, Integer.TYPE);
            // Framing is fixed at 8 data bits, no parity, one stop bit and no flow control; only
            // the baud rate comes from the caller.
            para_data_bit = SerialCom.getField("SERIAL_BITLEN_8").getInt(SerialCom);
            para_parity = SerialCom.getField("SERIAL_PARITY_NON").getInt(SerialCom);
            para_stop_bit = SerialCom.getField("SERIAL_STOP_1").getInt(SerialCom);
            para_flow = SerialCom.getField("SERIAL_FLOW_NON").getInt(SerialCom);
            int_return = (Integer) method.invoke(mSerialPort, baudRate_temp, para_data_bit,
                    para_parity, para_stop_bit, para_flow);
            if (int_return < 0) {
                mSerialPort = null;
                m_uart_buffer = null;
                return -3;
            }
        } catch (Exception e) {
            // Exceptions, including a non-numeric baudRate, are logged and open returns -1.
            Log.exceptionLog(e);
            mSerialPort = null;
            m_uart_buffer = null;
            return -1;
        }
        return 0;
    }

    @Override
    public int writeData(String wrBuf) {
        byte[] realWrBuf = wrBuf.getBytes();
        try {
            method = SerialCom.getDeclaredMethod("writeData", byte[].class,
                    Integer.TYPE);
            method.invoke(mSerialPort, realWrBuf,
                    realWrBuf.length);

            // Success is judged only by getEndStatus after the write: zero gives 0 and any other
            // status gives -1. The value returned by the device's writeData is ignored.
            method = SerialCom.getDeclaredMethod("getEndStatus");
            int int_return = (Integer) method.invoke(mSerialPort);
            if (int_return == 0)
                return 0;
            else
                return -1;
        } catch (Exception e) {
            Log.exceptionLog(e);
            return -1;
        }
    }

    @Override
    public int readData(byte[] rdBuf, int rdBufLen) {
        int realLen = 0;
        byte[] readData = new byte[1024];
        // Leftover bytes from an earlier read are served first. Up to rdBufLen of them go to
        // rdBuf, the rest are shifted to the front of m_uart_buffer, and m_uart_bufferLen shrinks
        // by the amount delivered.
        if (m_uart_bufferLen > 0) {
            realLen = (m_uart_bufferLen > rdBufLen) ? rdBufLen : m_uart_bufferLen;
            System.arraycopy(m_uart_buffer, 0, rdBuf, 0, realLen);
            byte[] data_temp = new byte[1024];
            System.arraycopy(m_uart_buffer, realLen, data_temp, 0, m_uart_bufferLen - realLen);
            Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
            System.arraycopy(data_temp, 0, m_uart_buffer, 0, m_uart_bufferLen);
            m_uart_bufferLen -= realLen;
        }

        // When the leftovers alone fill the request, the device is not read at all.
        if (realLen == rdBufLen)
            return realLen;

        Arrays.fill(readData, 0, 1024, (byte) 0);
        int len = 0;
        try {
            // One readData call fills the 1024-byte scratch array and returns a count. A negative
            // count or an exception yields -1, even if leftover bytes were already copied into
            // rdBuf.
            method = SerialCom.getDeclaredMethod("readData", byte[].class);
            len = (Integer) method.invoke(mSerialPort,
                    new Object[]{readData});
        } catch (Exception e) {
            Log.exceptionLog(e);
            len = -1;
        }
        if (len < 0) {
            return -1;

        } else {
            // New bytes that fit after the leftovers are all delivered. Otherwise only enough to
            // reach rdBufLen is copied and the excess is kept for the next call. Example: rdBufLen
            // 10, 4 leftover bytes and 20 new bytes give copyLen 6, 14 bytes kept and a return of
            // 10.
            if (len + realLen <= rdBufLen) {
                System.arraycopy(readData, 0, rdBuf, realLen, len);
                len += realLen;
            } else {
                int copyLen = rdBufLen - realLen;
                copyLen = (copyLen > rdBuf.length) ? rdBuf.length : copyLen;
                System.arraycopy(readData, 0, rdBuf, realLen, copyLen);
                m_uart_bufferLen = len - copyLen;
                len = rdBufLen;
                // This branch runs only after every leftover byte was consumed, so overwriting the
                // holding buffer from index 0 loses nothing.
                Arrays.fill(m_uart_buffer, 0, m_uart_buffer.length, (byte) 0);
                System.arraycopy(readData, copyLen, m_uart_buffer, 0, m_uart_bufferLen);
            }
        }
        return len;
    }

    @Override
    public void reset() {
        // Pending input is drained by one readData into a 5120-byte array whose contents are
        // discarded, and the getEndStatus result is ignored. m_uart_buffer is left untouched.
        byte[] readData = new byte[5120];
        try {
            method = SerialCom.getDeclaredMethod("readData", byte[].class);
            method.invoke(mSerialPort, new Object[]{readData});
            method = SerialCom.getDeclaredMethod("getEndStatus");
            method.invoke(mSerialPort);
        } catch (Exception e) {
            Log.exceptionLog(e);
        }
    }
}
