/*
 * Adapts a serial-port implementation to INormalConnection. On the first open it picks the
 * implementation from the external UART class loaders that are present, and it keeps that choice
 * for later calls. Reads poll that port until enough bytes arrive or the time runs out, and writes
 * pass the text straight through.
 */
package com.pax.poslink.uart;

import com.pax.poslink.ASerialPort;
import com.pax.poslink.ExternalClass;
import com.pax.poslink.connection.INormalConnection;

public class UartConnection implements INormalConnection {
    public ASerialPort m_uart = null;
    private String port = "";
    private String baudRate = "";

    /**
     * The first argument is the port name and the second the baud rate; every open passes both on
     * to the port.
     */
    public UartConnection(String type, String param) {
        this.port = type;
        this.baudRate = param;
    }

    /**
     * Reads chunks of up to 1024 bytes until recSize bytes are gathered or timeout ms pass.
     * Example: reads of 4 then 6 with recSize 10 return 10. A zero-byte read loops again at once,
     * and a negative one returns -1, dropping what was gathered. Time is checked only between
     * reads, and a timeout of 0 or less returns 0 straight away.
     */
    private int readBytes(byte[] recbuf, int recSize, int timeout) {
        long startTime = System.currentTimeMillis();
        byte[] tempReadBytes = new byte[1024];
        int totalReadBytes = 0;

        while (true) {
            if ((System.currentTimeMillis() - startTime) >= timeout) {
                break;
            }
            if (totalReadBytes >= recSize) {
                break;
            }
            int readBytes = m_uart.readData(tempReadBytes, Math.min(tempReadBytes.length, recSize - totalReadBytes));
            if (readBytes > 0) {
                System.arraycopy(tempReadBytes, 0, recbuf, totalReadBytes, readBytes);
                totalReadBytes += readBytes;
            } else if (readBytes < 0) {
                return -1;
            }
        }

        return totalReadBytes;
    }

    @Override
    public void close() {
        if (m_uart != null)
            m_uart.close();
    }

    @Override
    public int open() {
        if (m_uart != null) {
            return m_uart.open(port, baudRate);
        }
        // When exactly one loader is present, its implementation is used. Both present gives -9
        // and neither gives -10, and in those cases m_uart stays null.
        if (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) != null
                && ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) == null) {
            m_uart = new CasioVr100SerialPort();
            return m_uart.open(port, baudRate);
        } else if (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) == null
                && ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) != null) {
            m_uart = new CasioUartSerialPort();
            return m_uart.open(port, baudRate);
        } else if (ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) != null
                && ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) != null) {
            return -9;
        } else {
            return -10;
        }
    }

    @Override
    public void reset() {
        // Only open sets m_uart, so reset, syncRead and syncWrite need a prior open call; before
        // that they can throw NullPointerException.
        m_uart.reset();
    }

    @Override
    public int syncRead(byte[] payload, int maxReadSize, int timeoutMillis) {
        return readBytes(payload, maxReadSize, timeoutMillis);
    }

    @Override
    public int syncWrite(String payload, int originalSize) {
        // Returns the port's write status, not a byte count, and originalSize has no effect on
        // what is sent.
        return m_uart.writeData(payload);
    }

    @Override
    public boolean portTxPoolCheck() {
        return true;
    }
}
