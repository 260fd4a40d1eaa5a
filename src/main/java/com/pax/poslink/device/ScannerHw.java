/*
 * Hardware scanner contract driven by POSLinkScanner: open first, then read with a timeout
 * (POSLinkScanner passes 60000) for one ScanResult, then close. Barcode and scanner settings are
 * read and written as maps.
 */
package com.pax.poslink.device;

import com.pax.poslink.entity.ScanResult;
import com.pax.poslink.exceptions.PaxScannerHwException;

import java.util.Map;

/**
 * The terminal's hardware barcode scanner.
 */
public interface ScannerHw {
    void open() throws PaxScannerHwException;

    void close() throws PaxScannerHwException;

    void stop() throws PaxScannerHwException;

    ScanResult read(int timeout) throws PaxScannerHwException;

    Map<String, Integer> getBarcodeMap() throws PaxScannerHwException;

    void setBarcodeMap(Map<String, Integer> barcodeMaps) throws PaxScannerHwException;

    Map<String, String> getScannerSettings() throws PaxScannerHwException;

    void setScannerSettings(Map<String, String> settings) throws PaxScannerHwException;
}
