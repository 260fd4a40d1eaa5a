/*
 * Builds ESC/POS printer command byte sequences and converts Android bitmaps into packed raster
 * data for them. Fixed commands are static prefix arrays. Parameterised commands append argument
 * bytes through getBytes, which keeps only the low 8 bits of each value, so callers split 16-bit
 * arguments into low and high bytes first. Image output has two stages: convertArgbToMono yields
 * one byte per pixel (1 for dark), then setBit packs those flags most-significant-bit first into
 * rows of whole bytes, which printBitmap wraps in a GS v 0 header. getImageData does the same
 * packing in a single pass, and every method is static.
 */
package com.pax.gl.extprinter.impl;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

class EscPosCommands {

    /**
     * The fixed commands are public, mutable arrays, and the no-argument helpers below return
     * these same instances rather than copies, so callers must never write into a returned array
     * or every later command changes.
     */
    public static final byte[] LINE_FEED = {0x0A};
    public static final byte[] HORIZONTAL_TAB = {0x09};

    /*
     * Mode 是模式选择标志，每位的含义如下(所有命令缺省值为0H)
     * 位0：忽略
     * 位1：忽略
     * 位2：1=正常模式
     *      0=压缩模式
     * 位3：1=下线打印
     *      0=不加下线
     * 位4：1=加重打印
     *      0=不加重
     * 位5：1=双倍高度
     *      0=正常高度
     * 位6：1=双倍宽度
     *      0=正常宽度
     * 位7：忽略
     * */
    public static final byte[] SELECT_PRINT_MODE = {0x1B, 0x21};
    /**
     * Two-byte constants are bare prefixes whose parameter is appended with getBytes; three-byte
     * variants such as UNDERLINE_ON already carry their parameter byte.
     */
    public static final byte[] RIGHT_SIDE_SPACING = {0x1B, 0x20};
    public static final byte[] SELF_TEST = {0x1B, 0x1B};
    public static final byte[] ENABLE_USER_DEFINED_SET = {0x1B, 0x25};
    public static final byte[] DEFINE_USER_CHARACTERS = {0x1B, 0x26};
    public static final byte[] SELECT_BITIMAGE_MODE = {0x1B, 0x2A};
    public static final byte[] INITIALIZE_PRINTER = {0x1B, 0x40};
    public static final byte[] SET_ABSOLUTE_POSITION = {0x1B, 0x24};
    public static final byte[] SET_UNDERLINE = {0x1B, 0x2D};
    public static final byte[] UNDERLINE_ON = {0x1B, 0x2D, 0x01};
    public static final byte[] UNDERLINE_OFF = {0x1B, 0x2D, 0x00};
    public static final byte[] DEFAULT_LINE_SPACING = {0x1B, 0x32};
    public static final byte[] SET_LINE_SPACING = {0x1B, 0x33};
    public static final byte[] CANCEL_USER_DEFINED_CHARACTERS = {0x1B, 0x3F};
    public static final byte[] SET_HORIZONTAL_TAB_POSITIONS = {0x1B, 0x44};
    public static final byte[] SET_EMPHASIZED = {0x1B, 0x45};
    public static final byte[] EMPHASIZED_OFF = {0x1B, 0x45, 0x00};
    public static final byte[] EMPHASIZED_ON = {0x1B, 0x45, 0x01};
    public static final byte[] SET_DOUBLE_STRIKE = {0x1B, 0x47};
    public static final byte[] PRINT_AND_FEED_PAPER_DOTS = {0x1B, 0x4A};
    public static final byte[] SELECT_CHARACTER_FONT = {0x1B, 0x4D};
    public static final byte[] CHARACTER_FONT_A = {0x1B, 0x4D, 0x00};
    public static final byte[] CHARACTER_FONT_B = {0x1B, 0x4D, 0x01};
    public static final byte[] CHARACTER_FONT_C = {0x1B, 0x4D, 0x10};
    public static final byte[] CHARACTER_FONT_D = {0x1B, 0x4D, 0x11};
    public static final byte[] SELECT_ROTATION_MODE = {0x1B, 0x56};
    public static final byte[] SET_RELATIVE_POSITION = {0x1B, 0x5C};
    public static final byte[] SELECT_JUSTIFICATION = {0x1B, 0x61};
    public static final byte[] JUSTIFY_LEFT = {0x1B, 0x61, 0x00};
    public static final byte[] JUSTIFY_CENTER = {0x1B, 0x61, 0x01};
    public static final byte[] JUSTIFY_RIGHT = {0x1B, 0x61, 0x02};
    public static final byte[] PRINT_AND_FEED_LINES = {0x1B, 0x64};
    public static final byte[] GET_PRINTER_STATUS = {0x1B, 0x76};
    public static final byte[] SET_UPSIDE_DOWN_MODE = {0x1B, 0x7B};
    public static final byte[] UPSIDE_DOWN_ON = {0x1B, 0x7B, 0x01};
    public static final byte[] UPSIDE_DOWN_OFF = {0x1B, 0x7B, 0x00};
    public static final byte[] SET_TEXT_SIZE = new byte[]{0x1d, 0x21};
    public static final byte[] TEXT_SIZE_NORMAL = {0x1d, 0x21, 0x00};
    public static final byte[] SET_WHITE_AND_BLACK_REVERSE = {0x1d, 0x42};
    public static final byte[] WHITE_BLACK_REVERSE_ON = {0x1d, 0x42, 0x01};
    public static final byte[] WHITE_BLACK_REVERSE_OFF = {0x1d, 0x42, 0x00};
    public static final byte[] SELECT_POSITION_FOR_HRI_PRINT = {0x1d, 0x48};
    public static final byte[] SET_LEFT_MARGIN = {0x1d, 0x4C};
    public static final byte[] SET_PITCH = {0x1d, 0x50};
    public static final byte[] SELECT_CUT_MODE = {0x1d, 0x56};
    public static final byte[] SET_PRINT_AREA_WIDTH = {0x1d, 0x57};
    public static final byte[] SET_SMOOTH_MODE = {0x1d, 0x62};
    public static final byte[] SELECT_FONT_FOR_HRI = {0x1d, 0x66};
    public static final byte[] SET_BARCODE_HEIGHT = {0x1d, 0x68};
    public static final byte[] PRINT_BARCODE = {0x1d, 0x6b};
    /**
     * Raster header. It is followed by the mode byte, the width in bytes (low, high), the height
     * in rows (low, high) and then the packed row data, as assembled in printBitmap and
     * printBitmapData.
     */
    public static final byte[] BITMAP_DATA_PREFIX = {0x1d, 0x76, 0x30};
    public static final byte[] SET_BARCODE_WIDTH = {0x1d, 0x77};

    public static byte[] cancelUserDefinedCharacters(int charNumbersToRelease) {
        return getBytes(CANCEL_USER_DEFINED_CHARACTERS, charNumbersToRelease);
    }

    /**
     * Returns one byte per pixel in row-major order, 1 where evaluate finds the pixel dark and 0
     * otherwise. For example, a 3x2 bitmap gives 6 bytes, with row 1, column 2 at index 1*3+2 = 5.
     * Returns null for a zero-sized bitmap or if reading any row throws.
     */
    public static byte[] convertArgbToMono(Bitmap bitmap) {
        int nWidth = bitmap.getWidth();
        int nHeight = bitmap.getHeight();
        int[] pixels = new int[nWidth];

        if (bitmap == null || nWidth == 0 || nHeight == 0) {
            return null;
        }

        //每个像素占1个字节
        byte[] result = new byte[nWidth * nHeight];

        int nCurPos = 0;

        //对于每个像素进行灰度判断
        for (int nRow = 0; nRow < nHeight; nRow++) {
            try {
                Arrays.fill(pixels, 0);
                // Reads a single row into the reused buffer, so memory stays at one row of ints
                // whatever the height.
                bitmap.getPixels(pixels, 0, nWidth, 0, nRow, nWidth, 1);

                for (int nCol = 0; nCol < nWidth; nCol++) {
                    result[nCurPos] = (byte) evaluate(Color.red(pixels[nCol]), Color.green(pixels[nCol]), Color.blue(pixels[nCol]));//获取的bitmap彩色转黑白
                    nCurPos++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return result;
    }

    /**
     * Copies the prefix and appends each value as one byte. The cast keeps only the low 8 bits, so
     * 300 becomes 0x2C and -1 becomes 0xFF. With no values the result is a plain copy of src.
     */
    public static byte[] getBytes(byte[] src, int... indices) {
        byte dest[] = new byte[src.length + indices.length];
        System.arraycopy(src, 0, dest, 0, src.length);

        int nPos = 0;
        for (int value : indices) {
            dest[src.length + nPos] = (byte) value;
            nPos++;
        }

        return dest;
    }

    /**
     * 根据出纸宽度获取位图数据
     *
     * @param bitmap         bitmap
     * @param bytesPerLine   行字节数
     * @return byte[]
     */
    public static byte[] getImageData(Bitmap bitmap, int bytesPerLine) {
        // Each row owns exactly bytesPerLine bytes of the zero-filled result, so the bitmap width
        // must not exceed bytesPerLine * 8. Wider rows set bits in the next row's bytes, and on
        // the last row the overflow index is caught and an empty array is returned.
        int bitsPerLine = bytesPerLine * 8;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        byte[] result = new byte[bytesPerLine * height];

        int[] pixels = new int[width];
        if (bitmap == null || width == 0 || height == 0) {
            return new byte[0];
        }

        // bims is the 1-based bit position where the current row starts; it advances by
        // bitsPerLine after each row.
        int bims = 1;
        for (int row = 0; row < height; row++) {
            try {
                bitmap.getPixels(pixels, 0, width, 0, row, width, 1);
                for (int col = 0; col < width; col++) {
                    //对每一个像素点判断黑白
                    int gGrayValue = (int) ((float) Color.red(pixels[col]) * 0.299 + (float) Color.green(pixels[col]) * 0.587 + (float) Color.blue(pixels[col]) * 0.114);
                    // Same threshold as evaluate: a weighted gray below 128 prints black.
                    boolean isBlack = 1 == (gGrayValue < 128 ? 1 : 0);
                    if (isBlack) {
                        // Converts to a 0-based bit index. With bytesPerLine 48, row 1 starts at
                        // bims 385, so column 3 gives i = 387, which is byte 48 with mask 1 <<
                        // (7-3) = 0x10.
                        int i = bims + col - 1;
                        // Only black bits are ORed in; white pixels rely on the array starting at
                        // zero.
                        result[i / 8] = (byte) (result[i / 8] | (byte)(1 << (7 - i % 8)));//黑色像素对应的位置1
                    }
                }
                bims += bitsPerLine;
            } catch (Exception e) {
                e.printStackTrace();
                return new byte[0];
            }
        }
        return result;
    }

    /**
     * 图片最终打印数据<br>
     * 与printBitmap()中生成位图数据的方式相同
     *
     * @param bitmap      bitmap
     * @param bytesPerLine 每行字节数
     * @param rows    行数
     * @return byte[]
     */
    public static byte[] getPrintData(Bitmap bitmap, int bytesPerLine, int rows) {
        byte[] bitMapData = convertArgbToMono(bitmap);
        // rows sets the buffer height. Extra rows stay zero, and if rows is less than the bitmap
        // height, setBit rejects positions past the buffer and the lower rows are dropped.
        // bytesPerLine * 8 must cover the bitmap width, as in getImageData.
        byte[] printData = new byte[bytesPerLine * rows];
        // nIndex is the 1-based bit position of each row's start, the numbering setBit expects.
        for (int index = 0, nIndex = 1; index < bitmap.getHeight(); index++, nIndex += 8 * bytesPerLine) {
            for (int nPos = 0; nPos < bitmap.getWidth(); nPos++) {
                setBit(printData, nIndex + nPos, bitMapData[index * bitmap.getWidth() + nPos]);
            }
        }
        return printData;
    }

    /**
     * Sends the status query, then blocks in read until at least one byte arrives and returns the
     * first reply byte unchanged. End of stream, where read returns -1, is reported as an
     * IOException.
     */
    public static byte getPrinterStatus(InputStream inputStream, OutputStream outputStream) throws IOException {
        outputStream.write(GET_PRINTER_STATUS);
        outputStream.flush();

        byte[] status = new byte[1];
        int ret = inputStream.read(status);
        if (ret < 0)
            throw new IOException("input stream read error: " + ret);

        return status[0];
    }

    public static byte[] horizontalTab() {
        return HORIZONTAL_TAB;
    }

    /**
     * 恢复工厂默认值
     *
     * @return byte[]
     */
    public static byte[] initializePrinter() {
        return INITIALIZE_PRINTER;
    }

    public static byte[] printAndFeedLine() {
        return LINE_FEED;
    }

    /**
     * 将打印头所在的数据行打印后再向前走n行纸
     *
     * @param nRows int
     * @return byte[]
     */
    public static byte[] printAndFeedLines(int nRows) {
        return getBytes(PRINT_AND_FEED_LINES, nRows);
    }

    /**
     * 将数据缓冲器中的打印数据并把当前打印位置前移一定距离（单位：点）
     *
     * @param nDots int
     * @return byte[]
     */
    public static byte[] printAndFeedPaperDots(int nDots) {
        return getBytes(PRINT_AND_FEED_PAPER_DOTS, nDots);
    }

    //打印bitmap，生成与printBitmapData相同格式的数据
    public static byte[] printBitmap(byte dotDensity, Bitmap bitmap) {
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        byteArray.reset();
        // Rounds the width up to whole bytes. For example, 100 pixels gives 12 bytes plus 1 for
        // the 4 leftover pixels, 13 bytes per row, and the unused low 4 bits of each row's last
        // byte stay 0.
        int nWidth = bitmap.getWidth() / 8;//每行字节数
        if (bitmap.getWidth() % 8 > 0) {
            nWidth += 1;
        }

        int nHeight = bitmap.getHeight();

        byte[] bitMapImageData = convertArgbToMono(bitmap);

        //setBitmap
        byte[] bitMapData = new byte[nWidth * nHeight];//这里存bitmap出来的数据
        // Row r starts at bit 1 + r * 8 * nWidth. With nWidth 13, row 1 starts at bit 105, which
        // setBit maps to byte 13, the first byte of that row.
        for (int index = 0, nIndex = 1; index < bitmap.getHeight(); index++, nIndex += 8 * nWidth) {
            for (int nPos = 0; nPos < bitmap.getWidth(); nPos++) {
                setBit(bitMapData, nIndex + nPos, bitMapImageData[index * bitmap.getWidth() + nPos]);//把这个进行setBit数据化，生成图片数据
            }
        }

        // Width and height are sent as little-endian 16-bit values, so a height of 300 gives low
        // 0x2C and high 0x01; values above 65535 lose their upper bits.
        int nWidthL = nWidth & 0xff;
        int nwidthH = (nWidth >> 8) & 0xff;
        int nHeightL = nHeight & 0xff;
        int nHeightH = (nHeight >> 8) & 0xff;

        try {
            byteArray.write(BITMAP_DATA_PREFIX);
            // dotDensity becomes the mode byte of the header exactly as passed.
            byteArray.write(dotDensity);//m
            byteArray.write(nWidthL);
            byteArray.write(nwidthH);
            byteArray.write(nHeightL);
            byteArray.write(nHeightH);
            byteArray.write(bitMapData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArray.toByteArray();
    }

    /**
     * Same layout as printBitmap, but it takes already packed data and the header bytes as given.
     * The caller must split width and height itself and keep them consistent with the length of
     * bitMapData.
     */
    public static byte[] printBitmapData(byte[] bitMapData, int m, int nWidthL, int nwidthH, int nHeightL, int nHeightH) {
        ByteArrayOutputStream byArray = new ByteArrayOutputStream();
        byArray.reset();
        try {
            byArray.write(BITMAP_DATA_PREFIX);
            byArray.write(m);//m
            byArray.write(nWidthL);
            byArray.write(nwidthH);
            byArray.write(nHeightL);
            byArray.write(nHeightH);
            byArray.write(bitMapData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byArray.toByteArray();
    }

    /**
     * ESC * command: the mode byte m, then nLength as a little-endian 16-bit value, then the image
     * bytes appended unmodified.
     */
    public static byte[] selectBitimageMode(int m, int nLength, byte[] bitMapImageData) {
        ByteArrayOutputStream byArray = new ByteArrayOutputStream();
        byArray.reset();
        int nLengthL = nLength & 0xff;
        int nLengthH = (nLength >> 8) & 0xff;
        try {
            byArray.write(SELECT_BITIMAGE_MODE);
            byArray.write(m);
            byArray.write(nLengthL);
            byArray.write(nLengthH);
            byArray.write(bitMapImageData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byArray.toByteArray();
    }

    /**
     * 字符集选择
     *
     * @param m int
     * @return byte[]
     */
    public static byte[] selectCharacterFont(int m) {
        return getBytes(SELECT_CHARACTER_FONT, m);
    }

    /**
     * 选择切刀工作模式
     *
     * @param m int
     * @return byte[]
     */
    public static byte[] selectCutMode(int m) {
        return getBytes(SELECT_CUT_MODE, m);
    }

    public static byte[] selectDefaultLineSpacing() {
        return DEFAULT_LINE_SPACING;
    }

    /**
     * 选择HRI字符的字型
     *
     * @param n int
     * @return byte[]
     */
    public static byte[] selectFontForHri(int n) {
        return getBytes(SELECT_FONT_FOR_HRI, n);
    }

    /**
     * 设置每行对齐方式
     * <pre>
     * n            功能
     * 0,48         左对齐
     * 1,49         中间对齐
     * 2,50         右对齐
     * </pre>
     *
     * @param n int 每行对齐方式
     * @return byte[]
     */
    public static byte[] selectJustification(int n) {
        return getBytes(SELECT_JUSTIFICATION, n);
    }

    /**
     * 选择HRI（人机交互可读打印）的打印位置
     *
     * @param nPosition n=0~3，打印位置 不打印、一维码之上、一维码之下、一维码之上下都打印
     * @return byte[]
     */
    public static byte[] selectPositionForHriPrint(int nPosition) {
        return getBytes(SELECT_POSITION_FOR_HRI_PRINT, nPosition);
    }

    /**
     * n is the bit mask documented at SELECT_PRINT_MODE; for example, 0x38 yields 1B 21 38,
     * setting bits 3, 4 and 5.
     */
    public static byte[] selectPrintMode(int n) {
        return getBytes(SELECT_PRINT_MODE, n);
    }

    public static byte[] selectRotationMode(int n) {
        return getBytes(SELECT_ROTATION_MODE, n);
    }

    public static byte[] selfTest(int m) {
        return getBytes(SELF_TEST, m);
    }

    //一般控制命令

    /**
     * 通过将离左边缘x个字符的距离设置打印起始位置
     *
     * @param nDis int
     * @return byte[]
     */
    public static byte[] setAbsolutePrintPosition(int nDis) {
        // Splits the distance into low and high bytes, so 300 produces 1B 24 2C 01.
        int nDisL = nDis & 0xff;
        int nDisH = (nDis >> 8) & 0xff;
        return getBytes(SET_ABSOLUTE_POSITION, nDisL, nDisH);
    }

    /**
     * 定义条码的高度，只取低8位
     *
     * @param n int
     * @return byte[]
     */
    public static byte[] setBarcodeHeight(int n) {
        // The mask makes the 8-bit truncation explicit; getBytes would cut the value the same way.
        int nHeight = n & 0xff;
        return getBytes(SET_BARCODE_HEIGHT, nHeight);
    }

    /**
     * 指定条码宽度参数,
     *
     * @param n 条码宽度，越大宽度越大
     * @return byte[]
     */
    public static byte[] setBarcodeWidth(int n) {
        return getBytes(SET_BARCODE_WIDTH, n);
    }

    /**
     * 设置byte[]数据中的某个位
     *
     * @param imgByte byte[]
     * @param nBitPos int
     * @param nValue  byte
     * @return boolean
     */
    public static boolean setBit(byte[] imgByte, int nBitPos, byte nValue) {
        // Positions are 1-based. A position of 0 or below, or one beyond the last bit of the
        // array, returns false and leaves the array unchanged.
        if (null == imgByte || nBitPos <= 0) {
            return false;
        }

        byte bValue;
        // Any value of 1 or more sets the bit, while 0 and negative bytes clear it, so a byte of
        // -1 (0xFF) clears.
        if (nValue >= 1)
            bValue = 1;
        else
            bValue = 0;

        // Bits fill each byte from the most significant end: position 9 gives byte 1, bit index 0
        // and mask 0x80.
        int nByteIndex = (nBitPos - 1) / 8;
        int nBitIndex = (nBitPos - 1) % 8;

        if (nByteIndex >= imgByte.length) {
            return false;
        }

        byte nBitValue = (byte) (1 << (7 - nBitIndex));

        if (bValue == 0) {
            // Clearing is explicit, so a reused buffer gets white pixels reset rather than left
            // over from earlier data.
            imgByte[nByteIndex] = (byte) (imgByte[nByteIndex] & (~nBitValue));
        } else {
            imgByte[nByteIndex] = (byte) (imgByte[nByteIndex] | nBitValue);
        }
        return true;
    }

    /**
     * 设置或者取消加重模式
     *
     * @param n int
     * @return byte[]
     */
    public static byte[] setDoubleStrikeMode(int n) {
        return getBytes(SET_DOUBLE_STRIKE, n);
    }

    public static byte[] setEmphasizedMode(int n) {
        return getBytes(SET_EMPHASIZED, n);
    }

    /**
     * 设置横向跳格位置
     *
     * @param n byte[]
     */
    public static byte[] setHorizontalTabPosition(byte[] n) {
        // The tab positions are written as given, followed by a 0x00 terminator; an empty array
        // yields just the prefix and the terminator.
        ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
        byteArray.reset();

        try {
            byteArray.write(SET_HORIZONTAL_TAB_POSITIONS);
            byteArray.write(n);
            byteArray.write(0x00);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArray.toByteArray();
    }

    /**
     * 设置左边界
     *
     * @param n int
     * @return byte[]
     */
    public static byte[] setLeftMargin(int n) {
        int nLeftL = n & 0xff;
        // Low byte first, as in the other 16-bit parameters: 520 gives 1D 4C 08 02.
        int nLeftH = (n >> 8) & 0xff;
        return getBytes(SET_LEFT_MARGIN, nLeftL, nLeftH);
    }

    public static byte[] setLineSpacing(int n) {
        return getBytes(SET_LINE_SPACING, n);
    }

    /**
     * 设置打印区域
     *
     * <pre>左边界加打印区域超出打印纸宽度时，打印区域的右边将截掉一部分</pre>
     *
     * @param n int
     * @return byte[]
     */
    public static byte[] setPrintAreaWidth(int n) {
        int nLowBit = n & 0xff;
        // Low byte first; for example, 576 gives 1D 57 40 02.
        int nHightBit = (n >> 8) & 0xff;
        return getBytes(SET_PRINT_AREA_WIDTH, nLowBit, nHightBit);
    }

    public static byte[] setRelativePrintPosition(int n) {
        // Split into low and high bytes like the other two-byte parameters; a negative n keeps its
        // two's-complement low 16 bits, so -1 becomes FF FF.
        int nNL = n & 0xff;
        int nNH = (n >> 8) & 0xff;
        return getBytes(SET_RELATIVE_POSITION, nNL, nNH);
    }

    /**
     * 设置右侧字符间距
     * <pre>
     * 0：字符间没有间距
     * </pre>
     *
     * @param n
     * @return byte[]
     */
    public static byte[] setRightSideCharacterSpacing(int n) {
        return getBytes(RIGHT_SIDE_SPACING, n);
    }

    /**
     * 打开或关闭误差扩散模式
     *
     * @param n int
     * @return byte[]
     */
    public static byte[] setSmoothMode(int n) {
        return getBytes(SET_SMOOTH_MODE, n);
    }

    /**
     * 设置打印文字大小
     *
     * @param n int
     * @return byte[]
     */
    public static byte[] setTextSize(int n) {
        // n is cut to its low 8 bits by getBytes, so values above 255 wrap around.
        return getBytes(SET_TEXT_SIZE, n);
    }

    public static byte[] setUnderlineMode(int n) {
        return getBytes(SET_UNDERLINE, n);
    }

    public static byte[] setUpsideDownPrintMode(int n) {
        return getBytes(SET_UPSIDE_DOWN_MODE, n);
    }

    public static byte[] setWhiteAndBlackReverse(int n) {
        return getBytes(SET_WHITE_AND_BLACK_REVERSE, n);
    }

    /**
     * 选择切刀工作模式
     *
     * @param m int
     * @param n int
     * @return byte[]
     */
    public static byte[] selectCutMode(int m, int n) {
        // Two-parameter form of the cut command: both m and n follow the prefix, each cut to 8
        // bits.
        return getBytes(SELECT_CUT_MODE, m, n);
    }

    /**
     * 颜色评估
     * gray = 0.299*R + 0.587*G + 0.114*B，小于128时返回1（黑），否则返回0
     *
     * @param r int
     * @param g int
     * @param b int
     * @return int
     */
    public static int evaluate(int r, int g, int b) {
        // Green weighs most: pure red (255,0,0) gives 76 and is black, pure green gives 149 and is
        // white, and a mid gray of 128 is white because the test is strictly less than 128.
        int gGrayValue = (int) ((float) r * 0.299 + (float) g * 0.587 + (float) b * 0.114);
        return 1 == (gGrayValue < 128 ? 1 : 0) ? 1 : 0;
    }
}
