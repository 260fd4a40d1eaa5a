/*
 * Decides, for each item position, whether that item can be printed on a given printer.
 */
package com.velmeren.Devices;

public interface PrintableAdapter {
    boolean isItemPrintable(int position, Printer printer);
}
