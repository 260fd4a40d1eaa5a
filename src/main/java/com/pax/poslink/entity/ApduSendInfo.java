/*
 * Carries a command array, input data and two short counts; with no constructor, the arrays start
 * null and the counts zero.
 */
package com.pax.poslink.entity;

public class ApduSendInfo {

    private byte[] command;
    private byte[] dataIn;
    private short lc;
    private short le;

    public byte[] getCommand() {
        return command;
    }

    public byte[] getDataIn() {
        return dataIn;
    }

    /**
     * The getters widen short to int, so setLe((short) 256) reads back 256, while (short) 40000
     * wraps and reads back -25536.
     */
    public int getLc() {
        return lc;
    }

    public int getLe() {
        return le;
    }

    public void setCommand(byte[] command) {
        this.command = command;
    }

    public void setDataIn(byte[] dataIn) {
        this.dataIn = dataIn;
    }

    public void setLc(short lc) {
        this.lc = lc;
    }

    public void setLe(short le) {
        this.le = le;
    }
}
