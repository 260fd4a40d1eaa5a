/*
 * Mutable holder for serial-port settings whose setters store any value without validation, with
 * nested constant groups for parity modes and port numbers.
 */
package com.pax.poslink.peripheries;

public class SerialPortParameters {

    public interface ParityCheck {
        int NONE = 0;
        int EVEN = 1;
        /**
         * ODD is -1, so parity values are codes, not an ordered scale.
         */
        int ODD = -1;
    }

    public interface ComPort {
        int COM1 = 0;
        int COM2 = 1;
        int PINPAD = 3;
        int USBDEV = 11;
    }

    private int baudRate = 1200;
    private int dataBits = 7;
    /**
     * The defaults are 1200 baud, 7 data bits, parity 1 (the same as ParityCheck.EVEN) and 1 stop
     * bit. The default comPort matches none of the ComPort constants until setComPort is called.
     */
    private int parityCheck = 1;
    private int stopBits = 1;
    private int comPort = -23456;

    public int getBaudRate() {
        return baudRate;
    }

    public int getComPort() {
        return comPort;
    }

    public int getDataBits() {
        return dataBits;
    }

    public int getParityCheck() {
        return parityCheck;
    }

    public int getStopBits() {
        return stopBits;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public void setComPort(int comPort) {
        this.comPort = comPort;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public void setParityCheck(int parityCheck) {
        this.parityCheck = parityCheck;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }

}
