/*
 * Builds the framed log-upload request for the terminal. With the server details the terminal
 * returns, it zips the given local files in memory and sends them over SFTP. unpackResult parses
 * the details, connects, uploads into the remote folder and disconnects after any connection,
 * mapping each failing stage to its own negative code.
 */
package com.pax.poslink.device;

import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.entity.UploadResult;
import com.jcraft.jsch.ChannelSftp;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Log upload: asks the terminal (A80) for the upload server, then sends the POS's own log files
 * there as one zip.
 */
public class UploadPacker {

    public static String buildRequest() {
        // The body is the command and its field, joined by FS and closed by ETX. The LRC is
        // computed over the body only, without the leading STX, and is appended after it.
        String body = "A80" + POSLinkCommon.FS + "1.63" + POSLinkCommon.ETX;
        return POSLinkCommon.STX + body + POSLinkCommon.lrc(body);
    }

    /**
     * serverInfo is host US port US user US password US remote folder. Returns 0 when the files
     * were uploaded, -1 for bad server info, -2 when the connection failed, -3 when the upload
     * failed.
     */
    public static int unpackResult(String serverInfo, String[] uploadPaths, UploadResult uploadResult) {
        // Limit -1 keeps empty parts, so an empty password still counts as a field; fewer than
        // five parts returns -1.
        String[] info = serverInfo.split(String.valueOf(POSLinkCommon.US), -1);
        if (info.length < 5) {
            return -1;
        }
        int port;
        try {
            // The port text is trimmed before parsing; a non-number returns -1 before any
            // connection is tried.
            port = Integer.parseInt(info[1].trim());
        } catch (NumberFormatException e) {
            return -1;
        }
        SftpUploader uploader = new SftpUploader();
        ChannelSftp channel = uploader.connect(info[0], port, info[2], info[3]);
        // A null channel means no connection, reported as -2 before any zip work.
        if (channel == null) {
            return -2;
        }
        // Any exception while zipping or uploading, including an unreadable file, returns -3; the
        // finally block disconnects on every path that got a connection.
        try (InputStream zip = zipFiles(uploadPaths)) {
            uploader.upload(info[4], zip, channel);
            return 0;
        } catch (Exception e) {
            return -3;
        } finally {
            uploader.disconnect();
        }
    }

    private static InputStream zipFiles(String[] paths) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (String path : paths) {
                File file = new File(path);
                // Missing paths and directories are skipped, so an archive with no entries can
                // still be uploaded.
                if (!file.isFile()) {
                    continue;
                }
                // Entries use only the file name, so two paths ending in the same name make
                // ZipOutputStream throw ZipException, which ends as -3.
                zos.putNextEntry(new ZipEntry(file.getName()));
                try (FileInputStream in = new FileInputStream(file)) {
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        zos.write(buf, 0, n);
                    }
                }
                zos.closeEntry();
            }
        }
        // The whole archive is held in memory before the upload starts.
        return new ByteArrayInputStream(out.toByteArray());
    }
}
