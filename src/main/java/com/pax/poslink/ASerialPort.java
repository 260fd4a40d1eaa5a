/*
 * Each serial driver must open a port from a port name and a baud rate given as text, write a
 * string, read up to a length into a caller's buffer, reset and close. The protected fields are
 * state left to subclasses; none is set here.
 */
package com.pax.poslink;

import java.lang.reflect.Method;

/**
 * A serial port driver. The vendor drivers are reached by reflection: SerialCom and DeviceCommon
 * are their classes, mSerialPort the open port, m_uart_buffer holds bytes read but not yet
 * handed out.
 */
public abstract class ASerialPort {
    protected Class<?> SerialCom;
    protected Class<?> DeviceCommon;
    protected Object mSerialPort;
    protected Method method;
    protected byte[] m_uart_buffer;
    protected int m_uart_bufferLen;

    public abstract int open(String comBase, String baudRate);

    public abstract void close();

    public abstract int writeData(String wrBuf);

    public abstract int readData(byte[] rdBuf, int rdBufLen);

    public abstract void reset();
}
