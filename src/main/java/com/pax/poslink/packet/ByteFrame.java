/*
 * Holds a frame's head and body byte arrays as passed in; the getters return those same arrays,
 * not copies.
 */
package com.pax.poslink.packet;

public class ByteFrame {
    private byte[] head;
    private byte[] body;

    public ByteFrame(byte[] frameHead, byte endCharacter, byte checkValue, byte[] frameBody) {
        this.head = frameHead;
        this.body = frameBody;
    }


    public byte[] getBody() {
        return body;
    }

    public byte[] getHead() {
        return head;
    }
}
