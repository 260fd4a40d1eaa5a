/*
 * Thin wrappers over System.arraycopy that always take the destination first, plus a bytewise
 * comparison. Bounds are not checked here, so out-of-range offsets or lengths throw
 * IndexOutOfBoundsException from arraycopy or from the array access.
 */
package com.pax.poslink.device;

/**
 * Byte array copies and comparison for the card commands.
 */
public class ByteArrayUtils {

    /** dst[0..len) = src[0..len) */
    public static void copy(byte[] dst, byte[] src, int len) {
        // A null array throws NullPointerException; a len of 0 copies nothing.
        System.arraycopy(src, 0, dst, 0, len);
    }

    /** dst[dstOffset..dstOffset+len) = src[0..len) */
    public static void copyAt(byte[] dst, int dstOffset, byte[] src, int len) {
        System.arraycopy(src, 0, dst, dstOffset, len);
    }

    /** dst[0..len) = src[srcOffset..srcOffset+len) */
    public static void copyFrom(byte[] dst, byte[] src, int srcOffset, int len) {
        System.arraycopy(src, srcOffset, dst, 0, len);
    }

    /** dst[dstOffset..dstOffset+len) = src[srcOffset..srcOffset+len) */
    public static void copyRange(byte[] dst, int dstOffset, byte[] src, int srcOffset, int len) {
        System.arraycopy(src, srcOffset, dst, dstOffset, len);
    }

    /**
     * 0 when a[aOffset..aOffset+len) equals b[0..len), else the difference of the first unequal
     * bytes.
     */
    public static int compare(byte[] a, int aOffset, byte[] b, int len) {
        for (int i = 0; i < len; i++) {
            if (a[aOffset + i] != b[i]) {
                // Bytes are signed, so the result follows signed order. For example, 0x80 (-128)
                // against 0x01 gives -129, a negative result.
                return a[aOffset + i] - b[i];
            }
        }
        // A len of 0 or less skips the loop and always returns 0.
        return 0;
    }
}
