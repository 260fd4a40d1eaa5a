/*
 * Selects a short or a long beep of the reader.
 */
package com.brivetor.device.enums;

/**
 * Beep of a barcode reader.
 */
public enum BeepType {
    SHORT, LONG
}
