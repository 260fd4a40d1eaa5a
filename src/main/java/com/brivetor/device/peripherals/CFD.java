package com.brivetor.device.peripherals;

/**
 * Customer facing display.
 */
public interface CFD {
}
