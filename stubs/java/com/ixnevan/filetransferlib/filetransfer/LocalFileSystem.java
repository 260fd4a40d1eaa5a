package com.ixnevan.filetransferlib.filetransfer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the file transfer library's local file system, because that library belongs to
 * the native core that is not built here. Works on this device's files with java.io.File.
 */
public class LocalFileSystem implements FileSystem {
    private static final LocalFileSystem INSTANCE = new LocalFileSystem();

    public static FileSystem getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean deleteFile(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child.getAbsolutePath());
            }
        }
        return file.delete();
    }

    @Override
    public boolean rename(String from, String to) {
        return new File(from).renameTo(new File(to));
    }

    @Override
    public boolean createDirectory(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    @Override
    public boolean exists(String path) {
        return new File(path).exists();
    }

    @Override
    public void listDirectory(String path, DirectoryListener listener) {
        File[] files = new File(path).listFiles();
        ArrayList<FileEntry> entries = new ArrayList<>();
        if (files == null) {
            listener.onDirectoryListed(DirectoryListener.Result.AccessDenied, entries);
            return;
        }
        for (File f : files) {
            entries.add(new FileEntry(f));
        }
        listener.onDirectoryListed(DirectoryListener.Result.Ok, entries);
    }

    /** Adds every file below the directory, depth first. */
    public void addDirectoryContents(String path, List<FileEntry> out) {
        File[] files = new File(path).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                addDirectoryContents(f.getAbsolutePath(), out);
            } else {
                out.add(new FileEntry(f));
            }
        }
    }
}
