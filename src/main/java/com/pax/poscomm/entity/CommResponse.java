/*
 * Describes one receive and holds its result. A caller picks buffer mode, giving its own array and
 * maximum length, or string mode. A channel then fills in the received data and the caller reads
 * it back. The one-argument setReadByBuffer is how a channel hands over a complete reply: it sets
 * both the buffer and its decoded string.
 */
package com.pax.poscomm.entity;

import com.pax.poscomm.constant.CommConst;
import com.pax.poscomm.utils.ProxyUtils;

/**
 * What a read fills: a byte buffer of the requested length, or (read by string) the received
 * text; timeout is how long the read may wait.
 */
public class CommResponse {
    /**
     * Starts as empty values rather than null, so getters are safe before any read.
     */
    private byte[] recvBuffer = new byte[0];
    private int recvLength;
    private String recvString = "";
    private boolean readByString;
    private int timeout;

    public static CommResponse createResponse(String type) {
        return ProxyUtils.getCommResponse(type);
    }

    public byte[] getRecvBuffer() {
        return recvBuffer;
    }

    public int getRecvLength() {
        return recvLength;
    }

    /** Reads into this buffer, at most len bytes. */
    public void setReadByBuffer(byte[] buffer, int len) {
        recvBuffer = buffer;
        recvLength = len;
        // Switches back to buffer mode even after setReadByString; recvString keeps its old value.
        readByString = false;
    }

    /** A channel hands over what it received in one piece. */
    public void setReadByBuffer(byte[] buffer) {
        setReadByBuffer(buffer, buffer.length);
        // Decoded with ISO-8859-1, one char per byte, so bytes {0x41, 0xE9} give "Aé" and the
        // string length equals recvLength.
        recvString = new String(buffer, CommConst.BYTE_TO_STRING_CHARSET);
    }

    public void setReadByString() {
        // Only the mode flag changes; the buffer and length set earlier stay as they are.
        readByString = true;
    }

    public boolean isReadByString() {
        return readByString;
    }

    public String getRecvString() {
        return recvString;
    }

    public void setRecvString(String recvString) {
        this.recvString = recvString;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
