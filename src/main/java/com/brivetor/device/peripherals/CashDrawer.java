package com.brivetor.device.peripherals;

/**
 * Cash drawer.
 */
public interface CashDrawer {
}
