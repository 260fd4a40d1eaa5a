// Stand-in for DigitalPersona U.are.U (com.digitalpersona.uareu), which the registry does not
// serve: a fingerprint reader SDK. Its USB error.
package com.digitalpersona.uareu.dpfpddusbhost;

public class DPFPDDUsbException extends Exception {
    public DPFPDDUsbException(String message) {
        super(message);
    }
}
