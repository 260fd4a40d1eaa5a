package com.brivetor.device.peripherals;

import android.graphics.Bitmap;

import com.brivetor.device.enums.Alignment;
import com.brivetor.device.enums.Language;
import com.brivetor.device.exceptions.UnsupportedPeripheralMethodException;

import java.io.IOException;

/**
 * Receipt printer.
 */
public interface Printer {
    void setBold(boolean isBold);

    void setAlignment(Alignment align);

    void setLanguage(Language language) throws UnsupportedPeripheralMethodException;

    void setChineseMode(boolean isChineseMode) throws UnsupportedPeripheralMethodException;

    void setFontSize(int fontWidth, int fontHeight);

    void print(String data);

    void print(byte[] data);

    void printImage(Bitmap bitmap, int compression, int threshold, int width, int height);

    void feed(int lines);

    void printBarcode(String barcode, boolean showText, int width, int height);

    boolean hasPaper() throws IOException;

    void setBaudRate(int baudRate);

    void setPrinterPath(String printerPath);
}
