package com.brivetor.device.peripherals;

/**
 * Scale.
 */
public interface Scale {
}
