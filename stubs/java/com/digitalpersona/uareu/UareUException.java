// Stand-in for DigitalPersona U.are.U (com.digitalpersona.uareu), which the registry does not
// serve: a fingerprint reader SDK. Its error.
package com.digitalpersona.uareu;

public class UareUException extends Exception {
    public UareUException(String message) {
        super(message);
    }
}
