// Stand-in for the Elo peripheral library (com.jalmetro.library), which the registry does not
// serve: the terminal's native access to its serial devices. Here a device is the file at its path
// (a tty such as /dev/ttyUSB1, or any file a test names): the handle returned by open is an index
// into the files opened, and reads and writes go to that file. The customer display's commands
// are logged.
package com.jalmetro.library;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class EloPeripheralManager {
    private static final List<RandomAccessFile> sOpenFiles = new ArrayList<>();

    /** listener: the library's event listener; the serial calls here report nothing through it. */
    public EloPeripheralManager(Context context, Object listener) {
    }

    public int openPrinter(String path, int baudRate, int flags) {
        return open(path);
    }

    public void closePrinter(int fd) {
        close(fd);
    }

    public int readPrinter(int fd, byte[] buffer) {
        return read(fd, buffer);
    }

    public void writePrinter(int fd, byte[] buffer, int length) {
        write(fd, buffer, length);
    }

    /** The paths of the USB serial devices (/dev/ttyUSB*). */
    public String[] ttyUSB_getDevicesList() {
        List<String> devices = new ArrayList<>();
        File[] files = new File("/dev").listFiles((dir, name) -> name.startsWith("ttyUSB"));
        if (files != null) {
            for (File file : files) {
                devices.add(file.getAbsolutePath());
            }
        }
        return devices.toArray(new String[0]);
    }

    public int ttyUSB_open(String deviceName, int mode, int baudRate) {
        return open(deviceName);
    }

    public void ttyUSB_close(int fd) {
        close(fd);
    }

    public int ttyUSB_read(int fd, byte[] buffer) {
        return read(fd, buffer);
    }

    public void ttyUSB_write(int fd, byte[] buffer, int length) {
        write(fd, buffer, length);
    }

    public void cfdClear() {
        Log.d("CFD", "cleared");
    }

    public void cfdSetBacklight(boolean on) {
        Log.d("CFD", "backlight " + (on ? "on" : "off"));
    }

    /** line 1 or 2; the display has no other line. */
    public void cfdSetLine(int line, String text) {
        if (line < 1 || line > 2) {
            throw new IllegalArgumentException("No display line " + line);
        }
        Log.d("CFD", "line " + line + ": " + text);
    }

    private static synchronized int open(String path) {
        try {
            sOpenFiles.add(new RandomAccessFile(path, "rw"));
            return sOpenFiles.size() - 1;
        } catch (IOException | SecurityException e) {
            return -1;
        }
    }

    private static synchronized RandomAccessFile file(int fd) {
        return fd >= 0 && fd < sOpenFiles.size() ? sOpenFiles.get(fd) : null;
    }

    private static synchronized void close(int fd) {
        RandomAccessFile file = file(fd);
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
            sOpenFiles.set(fd, null);
        }
    }

    private static int read(int fd, byte[] buffer) {
        RandomAccessFile file = file(fd);
        try {
            return file != null ? file.read(buffer) : -1;
        } catch (IOException e) {
            return -1;
        }
    }

    private static void write(int fd, byte[] buffer, int length) {
        RandomAccessFile file = file(fd);
        if (file != null) {
            try {
                file.write(buffer, 0, length);
            } catch (IOException ignored) {
            }
        }
    }
}
