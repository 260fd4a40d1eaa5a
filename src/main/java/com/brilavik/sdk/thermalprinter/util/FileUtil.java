package com.brilavik.sdk.thermalprinter.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.brilavik.sdk.thermalprinter.PrinterException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Locale;

/**
 * ビットマップ・テキスト系ファイルを取り扱う機能を有したクラスです。<br>
 * 
 * <br>
 * This class handles bitmap and/or text files. 
 * This class has functions which convert bitmap data to the monochrome data/raster bit image, count style tag and so on.
 */
public class FileUtil {

    /** UTF8 */
    public static final String ENCODE_UTF8 = "UTF8";
    
    /** bmp file header */
    private static final byte[] FILE_HEADER_BMP = {(byte)0x42, (byte)0x4D};
    /** jpg file header */
    private static final byte[] FILE_HEADER_JPEG = {(byte)0xFF, (byte)0xD8};
    /** html file header */
    private static final String[] FILE_HEADER_HTML = {"<!DOCTYPE", "<HTML"};

    /**
     * ファイルがBMPファイルかどうかを判定します。<br>
     * 
     * <br>
     * Judges whether the file is the BMP file or not.
     * 
     * @param file BMPファイルかどうかを判定するファイル<br>
     *             A file to judge whether it is the BMP file or not
     * @return BMPファイルの場合true<br>
     *         True if the file is the BMP file
     * @throws PrinterException BMPファイルが別プロセスで使用されている場合<br>
     *                          When the BMP file is used by another process
     */
    public static boolean checkBmpFile(File file) throws PrinterException {
    	InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] tmpBytes = new byte[FILE_HEADER_BMP.length];
            // A file shorter than the header, including an empty one, returns false.
            if (in.read(tmpBytes) != FILE_HEADER_BMP.length) {
                return false;
            }
            for (int i = 0; i < FILE_HEADER_BMP.length; i++) {
                if (tmpBytes[i] != FILE_HEADER_BMP[i]) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            // FileNotFoundException is an IOException, so a missing or unreadable file also ends
            // up as -302 rather than false.
            throw new PrinterException(PrinterException.ERROR_FILE_USED, "The specified file is being used by another process.");
        } finally {
        	closeStream(in);
        }
    }
    
    /**
     * ファイルがjpgファイルかどうかを判定します。<br>
     * 
     * <br>
     * Judges whether the file is the JPG file or not.
     * 
     * @param file jpgファイルかどうかを判定するファイル<br>
     *             A file to judge whether it is the JPG file or not
     * @return jpgファイルの場合true<br>
     *         True if the file is the JPG file
     * @throws PrinterException jpgファイルが別プロセスで使用されている場合<br>
     *                          When the JPG file is used by another process
     */
    public static boolean checkJpegFile(File file) throws PrinterException {
    	InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] tmpBytes = new byte[FILE_HEADER_JPEG.length];
            // This is the same two-byte check as checkBmpFile: short files return false and any
            // I/O failure becomes -302.
            if (in.read(tmpBytes) != FILE_HEADER_JPEG.length) {
                return false;
            }
            for (int i = 0; i < FILE_HEADER_JPEG.length; i++) {
                if (tmpBytes[i] != FILE_HEADER_JPEG[i]) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
        	throw new PrinterException(PrinterException.ERROR_FILE_USED, "The specified file is being used by another process.");
        } finally {
        	closeStream(in);
        }
    }
    
    /**
     * ファイルがHTMLファイルかどうかを判定します。<br>
     * 
     * <br>
     * Judges whether the file is the HTML file or not.
     * 
     * @param file HTMLファイルかどうかを判定するファイル<br>
     *             A file to judge whether it is the HTML file or not
     * @return HTMLファイルの場合true<br>
     *         True if the file is the HTML file
     * @throws PrinterException HTMLファイルが別プロセスで使用されている場合<br>
     *                          When the HTML file is used by another process
     */
    public static boolean checkHtmlFile(File file) throws PrinterException {
    	FileInputStream in = null;
    	InputStreamReader inReader = null;
    	BufferedReader reader = null;
    	try {
    		in = new FileInputStream(file);
    		inReader = new InputStreamReader(in, ENCODE_UTF8);
    		reader = new BufferedReader(inReader);
    		// Only the first line is examined, and an empty file gives null and returns false.
    		String tmpBuf = reader.readLine();
			if (tmpBuf != null) {
				// Locale.ENGLISH keeps the uppercasing independent of the device locale, making
				// the match case-insensitive. Leading whitespace before the tag still fails.
				tmpBuf = tmpBuf.toUpperCase(Locale.ENGLISH);
				for (int i = 0; i < FILE_HEADER_HTML.length; i++) {
					if (tmpBuf.startsWith(FILE_HEADER_HTML[i])) {
						return true;
					}
				}
			}
    	} catch (IOException e) {
    		throw new PrinterException(PrinterException.ERROR_FILE_USED, "The specified file is being used by another process.");
		} finally {
			// Each close tolerates null, so a failure partway through construction still closes
			// whatever was opened.
			closeReader(reader);
			closeReader(inReader);
	        closeStream(in);
		}
        
        return false;
    }
    
    /**
     * HTMLファイルのスタイル数を返却します。<br>
     * 
     * <br>
     * Returns the number of style tags in the HTML file.
     * 
     * @param file HTMLファイル<br>
     *             HTML file
     * @return スタイル数<br>
     *         The number of style tag
     * @throws PrinterException HTMLファイルが別プロセスで使用されている場合<br>
     *                          When the HTML file is used by another process
     */
    public static int countStyleNum(File file) throws PrinterException {
    	FileInputStream in = null;
    	InputStreamReader inReader = null;
    	BufferedReader reader = null;
        try {
            in = new FileInputStream(file);
            inReader = new InputStreamReader(in, ENCODE_UTF8);
            reader = new BufferedReader(inReader);
            // This counts every '{' in the file, nested or not. For example, "a{b{}}c{}" gives 3.
            // It returns -1 when a '}' has no open '{' or braces remain open at the end, and an
            // empty file gives 0.
            int ch;
            int styleCount = 0;
            int styleLv = 0;
            while( (ch = reader.read()) != -1){
                if (ch == '{') {
                    styleLv++;
                    styleCount++;
                } else if (ch == '}') {
                    styleLv--;
                    if  ( 0 > styleLv) {
                        return -1;
                    }
                }
            }
            if (styleLv != 0) {
                return -1;
            }
            return styleCount;
        } catch (IOException e) {
            throw new PrinterException(PrinterException.ERROR_FILE_USED, "The specified file is being used by another process.");	
		} finally {
        	closeReader(reader);
        	closeReader(inReader);
            closeStream(in);
        }
    }

    /**
     * Closes quietly: null is ignored and IOException is swallowed, so it can be called from
     * finally blocks.
     */
    public static void closeStream(InputStream in) {
    	if (in != null) {
    		try {
				in.close();
			} catch (IOException e) {
			}
    	}
    }
    
    public static void closeStream(OutputStream out) {
    	if (out != null) {
    		try {
    			out.close();
			} catch (IOException e) {
			}
    	}
    }
    
    public static void closeReader(Reader reader) {
    	if (reader != null) {
    		try {
    			reader.close();
			} catch (IOException e) {
			}
    	}
    }

    /**
     * ビットマップデータをモノクロデータに変換します。<br>
     * 
     * <br>
     * Converts bitmap data to monochrome data.
     * 
     * @param bitmap モノクロデータに変換するビットマップ<br>
     *               A bitmap to convert to monochrome
     * @return ビットマップデータ<br>
     *         Bitmap data
     * @throws PrinterException ビットマップがnullまたは不正な場合<br>
     *                          When the bitmap is null or invalid
     */
    public static Bitmap getMonoChromeImage(Bitmap bitmap) throws PrinterException {
        if (bitmap == null) {
            throw new PrinterException(PrinterException.ERROR_FILE_INVALID, "File is invalid.");
        }
        // An immutable bitmap is copied to a mutable RGB_565 one, leaving the caller's bitmap
        // untouched. A mutable bitmap is overwritten in place, so always use the returned bitmap.
        if (!bitmap.isMutable()) {
            bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
        }
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int pixels[] = new int[width*height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int x=0; x<width; x++) {
                for (int y=0; y<height; y++) {
                    int pixel = pixels[y*width + x];
                    // The channels are averaged and thresholded at 128. For example, (200 + 100 +
                    // 60) / 3 = 120 becomes black. Alpha is ignored, and every written pixel is
                    // opaque.
                    int luminance = (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3;
                    int newColorValue;
                    if (luminance < 128) {
                        newColorValue = 0;
                    } else {
                        newColorValue = 255;
                    }
                    pixels[y*width + x] = Color.rgb(newColorValue, newColorValue, newColorValue);
                }
            }
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (IllegalStateException e) {
            throw new PrinterException(PrinterException.ERROR_FILE_INVALID, "File is invalid.");
        } catch (IllegalArgumentException e) {
            throw new PrinterException(PrinterException.ERROR_FILE_INVALID, "File is invalid.");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new PrinterException(PrinterException.ERROR_FILE_INVALID, "File is invalid.");
        }
        return bitmap;
    }

    /**
     * ビットマップデータをラスタ形式のデータに変換します。<br>
     * 
     * <br>
     * Converts bitmap data to the raster bit image.
     * 
     * @param bitmap ラスタ形式データに変換するビットマップ<br>
     *               Bitmap to convert to the raster bit image
     * @return ラスタ形式のデータ<br>
     *         Raster bit image data
     * @throws PrinterException ビットマップがnullまたは不正な場合<br>
     *                          When the bitmap is null or invalid
     */
    public static byte[] getRasterBitImage(Bitmap bitmap) throws PrinterException {
        if (bitmap == null) {
            throw new PrinterException(PrinterException.ERROR_FILE_INVALID, "File is invalid.");
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];

        try {
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        } catch (IllegalArgumentException e) {
            throw new PrinterException(PrinterException.ERROR_FILE_INVALID, "File is invalid.");
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new PrinterException(PrinterException.ERROR_FILE_INVALID, "File is invalid.");
        }

        // Rows are padded to whole bytes. Width 10 gives 2 bytes per row, so height 3 yields 6
        // bytes.
        int bytesPerLine = width / 8;
        int tmpBytesPerLine = width % 8;
        if (tmpBytesPerLine != 0) {
            bytesPerLine++;
        }

        byte[] rasterBitImage = new byte[bytesPerLine * height];
        for (int i = 0, offset = 0; i < height; i++, offset = offset + bytesPerLine) {
            // Each row is exactly bytesPerLine long, so rows are stored back to back at offset.
            byte[] rowBitData = createRowBitData(pixels, width, i);
            System.arraycopy(rowBitData, 0, rasterBitImage, offset, rowBitData.length);
        }
        return rasterBitImage;
    }

    /**
     * Only pure black (RGB all zero, alpha ignored) sets a bit. Every other colour reads as white,
     * so the input should already be monochrome.
     */
    private static byte[] createRowBitData(int[] pixels, int width, int rowCount) {

        int bytesPerRow = width / 8;
        int tmpBytesPerRow = width % 8;
        if (tmpBytesPerRow != 0) {
            bytesPerRow++;
        }
        byte[] bytes = new byte[bytesPerRow];

        int edge;
        // edge keeps the 8-pixel loop from reading past the end of the row. pixels.length caps it
        // if the array is shorter than the row index implies.
        if (pixels.length < (width * (rowCount + 1))) {
        	edge = pixels.length - 7;
        } else {
        	edge = (width * (rowCount + 1)) - 7;
        }

        // This is the number of unused low bits in the last byte of a row whose width is not a
        // multiple of 8.
        int shiftCount = 0;
        if (tmpBytesPerRow != 0) {
            shiftCount = 8 - tmpBytesPerRow;
        }

        int i = width * rowCount;
        int count = 0;
        byte data = 0;

        // Each black pixel sets one bit, most significant bit first
        for (; i < edge; i = i + 8, count++) {
            data = (byte) 0;
            if (((pixels[i] & 0xFFFFFF) == 0)) {
                // Compound += narrows to byte, so 0x80 is stored as -128 with the intended top bit
                // set.
                data += 0x80;
            }
            if (((pixels[i + 1] & 0xFFFFFF) == 0)) {
                data += 0x40;
            }
            if (((pixels[i + 2] & 0xFFFFFF) == 0)) {
                data += 0x20;
            }
            if (((pixels[i + 3] & 0xFFFFFF) == 0)) {
                data += 0x10;
            }
            if (((pixels[i + 4] & 0xFFFFFF) == 0)) {
                data += 0x08;
            }
            if (((pixels[i + 5] & 0xFFFFFF) == 0)) {
                data += 0x04;
            }
            if (((pixels[i + 6] & 0xFFFFFF) == 0)) {
                data += 0x02;
            }
            if (((pixels[i + 7] & 0xFFFFFF) == 0)) {
                data += 0x01;
            }
            bytes[count] = data;
        }

        // For width 10, row 0: edge starts at 3, and the 8-pixel loop runs once, leaving i = 8.
        // Then edge becomes 10, pixels 8 and 9 are shifted in, and the result is shifted left by
        // 6. A width below 8 skips the first loop entirely.
        if (shiftCount > 0) {
            int tmpData = 0;
            edge = edge + 7;
            for (; i < edge; i++) {
                if (((pixels[i] & 0xFFFFFF) == 0)) {
                    tmpData = (tmpData << 1) + 0x1;
                } else {
                    tmpData = tmpData << 1;
                }
            }
            tmpData = tmpData << shiftCount;
            bytes[count] = (byte) (tmpData & 0xFF);
        }

        return bytes;
    }
}
