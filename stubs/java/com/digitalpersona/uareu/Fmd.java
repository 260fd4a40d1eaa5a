// Stand-in for DigitalPersona U.are.U (com.digitalpersona.uareu), which the registry does not
// serve: a fingerprint reader SDK. A fingerprint template (its features), kept as bytes.
package com.digitalpersona.uareu;

public class Fmd {
    public enum Format { ANSI_378_2004, ISO_19794_2_2005 }

    private final byte[] mData;
    private final Format mFormat;

    public Fmd(byte[] data, Format format) {
        mData = data;
        mFormat = format;
    }

    public byte[] getData() {
        return mData;
    }

    public Format getFormat() {
        return mFormat;
    }
}
