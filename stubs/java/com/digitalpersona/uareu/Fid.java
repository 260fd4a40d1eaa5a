// Stand-in for DigitalPersona U.are.U (com.digitalpersona.uareu), which the registry does not
// serve: a fingerprint reader SDK. A captured fingerprint image.
package com.digitalpersona.uareu;

public class Fid {
    public enum Format { ANSI_381_2004, ISO_19794_4_2005 }

    private final byte[] mData;

    public Fid(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
