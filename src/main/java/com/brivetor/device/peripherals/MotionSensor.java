package com.brivetor.device.peripherals;

/**
 * Motion sensor.
 */
public interface MotionSensor {
}
