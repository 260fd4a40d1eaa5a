/*
 * Placeholder entry points: both methods, with or without a declared IOException, do nothing but
 * throw UnsupportedOperationException when called.
 */
package com.pax.poslink;

import java.io.IOException;

class PlatformStubs {
    public static int execute(String req, String cmdExec, String cmdResult) {
        throw new UnsupportedOperationException("Android does not support this");
    }

    public static int executeWithIo(String req, String cmdExec, String cmdResult) throws IOException {
        throw new UnsupportedOperationException("Android does not support this");
    }
}
