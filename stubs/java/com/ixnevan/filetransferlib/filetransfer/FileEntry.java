package com.ixnevan.filetransferlib.filetransfer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the remote-support file transfer library's file entry, because that library
 * belongs to the native core that is not built here. Describes one local file or directory.
 */
public class FileEntry {
    public enum EntryType {
        File,
        Directory
    }

    private final String name;
    private final String path;

    public FileEntry(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public FileEntry(File file) {
        this(file.getName(), file.getAbsolutePath());
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public EntryType getType() {
        return new File(path).isDirectory() ? EntryType.Directory : EntryType.File;
    }

    public long getLastModified() {
        return new File(path).lastModified();
    }

    /**
     * The entry as listed to the partner: name (UTF-16LE, NUL-terminated), type (1 byte: 0 file,
     * 1 directory), size and last modification time (8 bytes each, little-endian).
     */
    public byte[] toByteArray() {
        File file = new File(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] n = (name + '\u0000').getBytes(StandardCharsets.UTF_16LE);
        out.write(n, 0, n.length);
        out.write(getType() == EntryType.Directory ? 1 : 0);
        ByteBuffer numbers = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        numbers.putLong(file.length()).putLong(file.lastModified());
        out.write(numbers.array(), 0, 16);
        return out.toByteArray();
    }
}
