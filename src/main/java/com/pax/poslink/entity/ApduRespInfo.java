/*
 * Carries a response made of two bytes, an output array and a stated length, filled by the
 * constructor or setters.
 */
package com.pax.poslink.entity;

public class ApduRespInfo {

    private byte swA;
    private byte swB;
    /**
     * The array is kept by reference, not copied, and nothing ties lenOut to its length, so
     * callers keep the two consistent.
     */
    private byte[] dataOut;
    private int lenOut;

    /**
     * Leaves the array null and the other fields zero.
     */
    public ApduRespInfo() {

    }

    public ApduRespInfo(byte swA, byte swB, byte[] dataOut, int lenOut) {
        this.swA = swA;
        this.swB = swB;
        this.dataOut = dataOut;
        this.lenOut = lenOut;
    }

    public byte[] getDataOut() {
        return dataOut;
    }

    public int getLenOut() {
        return lenOut;
    }

    public byte getSwA() {
        return swA;
    }

    public byte getSwB() {
        return swB;
    }

    public void setDataOut(byte[] dataOut) {
        this.dataOut = dataOut;
    }

    public void setLenOut(int lenOut) {
        this.lenOut = lenOut;
    }

    public void setSwA(byte swA) {
        this.swA = swA;
    }

    public void setSwB(byte swB) {
        this.swB = swB;
    }
}
