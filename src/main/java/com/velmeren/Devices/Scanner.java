/*
 * Abstract base holding two string key constants and a listener interface that receives scanned
 * data as a string.
 */
package com.velmeren.Devices;

public abstract class Scanner {
    public static final String SCANNER_INPUT = "SCANNER_INPUT";
    public static final String SCANNER_DATA_RECEIVED = "SCANNER_DATA_RECEIVED";

    public interface ScannerListener {
        void onScannerDataReceived(String data);
    }
}
