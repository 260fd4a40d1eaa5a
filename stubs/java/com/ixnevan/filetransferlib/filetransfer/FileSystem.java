package com.ixnevan.filetransferlib.filetransfer;

import java.util.ArrayList;

/**
 * Stand-in for the file transfer library's file system interface, because that library belongs
 * to the native core that is not built here.
 */
public interface FileSystem {
    interface DirectoryListener {
        enum Result {
            Ok,
            AccessDenied
        }

        void onDirectoryListed(Result result, ArrayList<FileEntry> entries);
    }

    boolean deleteFile(String path);

    boolean rename(String from, String to);

    boolean createDirectory(String path);

    boolean exists(String path);

    void listDirectory(String path, DirectoryListener listener);
}
