/*
 * Computes CRC-32 checksums of a file, either over all its bytes or over only its first fileSize
 * bytes, reading in 16 KiB blocks. Both methods throw IOException if the file cannot be opened or
 * read.
 */
package com.ixnevan.teamviewerlib.helper;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class FileChecksum
{
    public static long checksum(final String filePath) throws IOException
    {
        final InputStream fileInput = new BufferedInputStream(new FileInputStream(filePath));
        final CRC32 crc = new CRC32();
        final byte[] buffer = new byte[16384];
        int sizeRead;

        while ((sizeRead = fileInput.read(buffer)) != -1)
        {
            crc.update(buffer, 0, sizeRead);
        }

        fileInput.close();

        return crc.getValue();
    }

    /**
     * Returns the CRC of the first min(fileSize, file length) bytes. A fileSize of zero or less
     * skips the loop and returns 0, the CRC of no data.
     */
    public static long partialChecksum(final String filePath, final long fileSize) throws IOException
    {
        final InputStream fileInput = new BufferedInputStream(new FileInputStream(filePath));
        final CRC32 crc = new CRC32();
        final byte[] buffer = new byte[16384];
        long totalSize = 0;

        while (totalSize < fileSize)
        {
            final long remainingSize = fileSize - totalSize;
            // Example: for a fileSize of 20000, the full-buffer branch runs first and reads, say,
            // 16384 bytes. The remaining 3616 is under one block, so the capped read asks for
            // exactly 3616 bytes, and the cast to int cannot overflow.
            if (remainingSize < 16384)
            {
                // If the file ends early this read returns -1 and the loop stops.
                final int sizeRead = fileInput.read(buffer, 0, (int) remainingSize);
                if (sizeRead == -1)
                {
                    break;
                }
                totalSize += sizeRead;
                crc.update(buffer, 0, sizeRead);
            }
            else
            {
                final int sizeRead = fileInput.read(buffer);
                if (sizeRead == -1)
                {
                    break;
                }
                totalSize += sizeRead;
                // Hashes only the bytes read, after the end-of-stream check.
                crc.update(buffer, 0, sizeRead);
            }
        }

        fileInput.close();

        return crc.getValue();
    }
}
