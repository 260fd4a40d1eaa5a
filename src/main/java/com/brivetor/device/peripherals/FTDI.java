package com.brivetor.device.peripherals;

/**
 * USB serial (ttyUSB) devices: list, open (returns a handle, -1 on failure), read, write, close.
 */
public interface FTDI {
    String[] getDevicesList();

    int open(String deviceName, int mode, int baudRate);

    void close(int fd);

    int read(int fd, byte[] buf);

    void write(int fd, byte[] buf, int size);
}
