// Stand-in for DigitalPersona U.are.U (com.digitalpersona.uareu), which the registry does not
// serve: a fingerprint reader SDK. Reads stored templates back.
package com.digitalpersona.uareu;

public class Importer {
    public Fmd ImportFmd(byte[] data, Fmd.Format format, Fmd.Format targetFormat) throws UareUException {
        if (data == null || data.length == 0) {
            throw new UareUException("Empty template");
        }
        // The bytes are not converted, only labelled with targetFormat, unlike the SDK, which
        // converts between formats.
        return new Fmd(data, targetFormat);
    }
}
