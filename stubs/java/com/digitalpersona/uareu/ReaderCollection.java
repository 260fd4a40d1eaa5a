// Stand-in for DigitalPersona U.are.U (com.digitalpersona.uareu), which the registry does not
// serve: a fingerprint reader SDK. The readers attached to the device. The readers are hardware behind USB;
// none is attached here, so GetReaders() leaves the collection empty.
package com.digitalpersona.uareu;

import java.util.ArrayList;

public class ReaderCollection extends ArrayList<Reader> {
    public void GetReaders() throws UareUException {
        clear();
    }
}
