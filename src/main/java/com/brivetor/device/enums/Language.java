/*
 * Selects the character language the printer uses for text.
 */
package com.brivetor.device.enums;

/**
 * Printer character language.
 */
public enum Language {
    ENGLISH, CHINESE
}
