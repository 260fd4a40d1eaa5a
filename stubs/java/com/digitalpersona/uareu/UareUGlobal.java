// Stand-in for DigitalPersona U.are.U (com.digitalpersona.uareu), which the registry does not
// serve: a fingerprint reader SDK.
package com.digitalpersona.uareu;

import android.content.Context;

public class UareUGlobal {
    public static ReaderCollection GetReaderCollection(Context context) throws UareUException {
        return new ReaderCollection();
    }

    public static Engine GetEngine() {
        return new Engine();
    }

    public static Importer GetImporter() {
        return new Importer();
    }
}
