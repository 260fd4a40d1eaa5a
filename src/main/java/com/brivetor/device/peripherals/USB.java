package com.brivetor.device.peripherals;

/**
 * USB power control.
 */
public interface USB {
}
