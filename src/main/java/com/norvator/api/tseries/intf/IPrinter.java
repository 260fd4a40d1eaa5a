/*
 * Declares the printer operations (text, fonts, page layout, logos, barcodes, QR codes, images,
 * cutting and the cash drawer) together with the integer codes their parameters take. The format
 * codes are separate single bits, and the font scale codes fill separate nibbles, so codes within
 * each of those groups combine by OR without overlap. The other groups are plain enumerations.
 * Several setters declare ParameterException and logo registration also declares
 * BitmapSizeException, so callers must handle these checked exceptions.
 */
package com.norvator.api.tseries.intf;

import android.graphics.Bitmap;

import com.norvator.api.tseries.NorvaTorCallback;
import com.norvator.api.tseries.exception.BitmapSizeException;
import com.norvator.api.tseries.exception.ParameterException;

public interface IPrinter {
	/**
	 * The underline start codes take bits 0x1 and 0x2, in the same bit scheme as the format flags
	 * below, next to UNDERLINE_STOP at 0x4.
	 */
	public final static int PRINT_FORMAT_UNDERLINE_1DOT_START = 1;
	public final static int PRINT_FORMAT_UNDERLINE_2DOT_START = 2;
	
	//format constant
	public final static int FLIP_START		=	0x20;
	public final static int FLIP_STOP		=	0x40;
	public final static int ROTATE_START	=	0x8;
	public final static int ROTATE_STOP		=	0x10;
	public final static int REVERSE_START	=	0x80;
	public final static int REVERSE_STOP	=	0x100;
	public final static int BOLD_START		=	0x8000;
	public final static int BOLD_STOP		=	0x10000;
	public final static int UNDERLINE_STOP	=	0x4;
	public final static int KANJI_UNDERLINE_1DOT_START	= 0x1000;
	public final static int KANJI_UNDERLINE_2DOT_START	= 0x2000;
	public final static int KANJI_UNDERLINE_STOP	= 0x4000;
	public final static int ALIGNMENT_LEFT	=	0x200;
	public final static int ALIGNMENT_CENTERD	=	0x400;
	public final static int ALIGNMENT_RIGHT		=	0x800;
	/**
	 * Horizontal scale n is (n - 1) << 4 in the high nibble and vertical scale n is n - 1 in the
	 * low nibble, so horizontal 2 OR vertical 3 gives 0x10 | 0x2 = 0x12. Scale 1 is 0 in both
	 * groups, so it adds nothing to the value.
	 */
	public final static int FONT_SCALE_HORIZONTAL_1	=	0;
	public final static int FONT_SCALE_HORIZONTAL_2	=	0x10;
	public final static int FONT_SCALE_HORIZONTAL_3	=	0x20;
	public final static int FONT_SCALE_HORIZONTAL_4	=	0x30;
	public final static int FONT_SCALE_HORIZONTAL_5	=	0x40;
	public final static int FONT_SCALE_HORIZONTAL_6	=	0x50;
	public final static int FONT_SCALE_HORIZONTAL_7	=	0x60;
	public final static int FONT_SCALE_HORIZONTAL_8	=	0x70;
	public final static int FONT_SCALE_VERTICAL_1	=	0;
	public final static int FONT_SCALE_VERTICAL_2	=	0x1;
	public final static int FONT_SCALE_VERTICAL_3	=	0x2;
	public final static int FONT_SCALE_VERTICAL_4	=	0x3;
	public final static int FONT_SCALE_VERTICAL_5	=	0x4;
	public final static int FONT_SCALE_VERTICAL_6	=	0x5;
	public final static int FONT_SCALE_VERTICAL_7	=	0x6;
	public final static int FONT_SCALE_VERTICAL_8	=	0x7;


	//print font
	public final static int PRINT_FONT_12x24		=	0x0;
	public final static int PRINT_FONT_8x16		=	0x1;
	public final static int PRINT_KANJI_FONT_24x24	=	0x3;
	public final static int PRINT_KANJI_FONT_16x16	=	0x4;


	public final static int DIRECTION_TOP_LEFT	=	0x0;
	public final static int DIRECTION_BOTTOM_LEFT	=	0x1;
	public final static int DIRECTION_BOTTOM_RIGHT	=	0x2;
	public final static int DIRECTION_TOP_RIGHT	=	0x3;			
	/**
	 * The ECC codes run from 1 for high to 3 for low, so a larger value means less correction.
	 */
	public final static int QRCODE_ECC_HIGH		=	0x1;
	public final static int QRCODE_ECC_NORMAL	=	0x2;
	public final static int QRCODE_ECC_LOW		=	0x3;			
	/**
	 * The QR modes run from 1 to 5; 0 is not defined.
	 */
	public final static int QRCODE_MODE_NUMERICAL			=	0x1;
	public final static int QRCODE_MODE_ALPHANUMERIC		=	0x2;
	public final static int QRCODE_MODE_8BITS_BYTE			=	0x3;
	public final static int QRCODE_MODE_KANJI				=	0x4;
	public final static int QRCODE_MODE_MIXED				=	0x5;			
	/**
	 * The barcode type codes are not contiguous (0 to 6, then 22, 72 and 73), so a range check
	 * alone can't validate them.
	 */
	public final static int BARCODE_TYPE_JAN13			= 2;
	public final static int BARCODE_TYPE_JAN8			= 3;
	public final static int BARCODE_TYPE_CODE39			= 4;
	public final static int BARCODE_TYPE_ITF			= 5;
	public final static int BARCODE_TYPE_CODABAR		= 6;
	public final static int BARCODE_TYPE_CODE93			= 72;
	public final static int BARCODE_TYPE_CODE128		= 73;			
	public final static int BARCODE_TYPE_UPC_A			= 0;
	public final static int BARCODE_TYPE_UPC_E			= 1;
	public final static int BARCODE_TYPE_JAN13_ADDON	= 22;
	public final static int BARCODE_MODE_HRI_NONE			= 0;
	public final static int BARCODE_MODE_HRI_OVER			= 1;
	public final static int BARCODE_MODE_HRI_UNDER			= 2;
	public final static int BARCODE_MODE_HRI_BOTH			= 3;			
	/**
	 * Each width constant equals its own number, from 2 to 6.
	 */
	public final static int BARCODE_WIDTH_2	=	2;
	public final static int BARCODE_WIDTH_3	=	3;
	public final static int BARCODE_WIDTH_4	=	4;
	public final static int BARCODE_WIDTH_5	=	5;
	public final static int BARCODE_WIDTH_6	=	6;			
	/**
	 * The ratio codes are indices 0 to 2, not the ratios themselves.
	 */
	public final static int BARCODE_NWRATIO_1TO2	=	0;
	public final static int BARCODE_NWRATIO_1TO2_5	=	1;
	public final static int BARCODE_NWRATIO_1TO3	=	2;
	public final static int BARCODE_HEIGHT_DEFAULT	=	50;			
	/**
	 * The sensor and switch codes are 0/1 pairs; 0 is the stopped, paper-present, closed, low or
	 * off state of its group.
	 */
	public final static int PAPER_FEED_MOTOR_DRIVE_STOP			=	0x0;
	public final static int PAPER_FEED_MOTOR_DRIVE_WORK			=	0x1;
	public final static int PAPER_NEAR_END_SENSOR_PAPER			=	0x0;
	public final static int PAPER_NEAR_END_SENSOR_NOPAPER		=	0x1;
	public final static int OUT_OF_PAPER_SENSOR_PAPER			=	0x0;
	public final static int OUT_OF_PAPER_SENSOR_NOPAPER			=	0x1;
	public final static int PLATEN_SENSOR_STATUS_CLOSED			=	0x0;
	public final static int PLATEN_SENSOR_STATUS_OPENED			=	0x1;
	public final static int DRAWER_SENSOR_STATUS_LOW			=	0x0;
	public final static int DRAWER_SENSOR_STATUS_HIGH			=	0x1;			
	public final static int PAPER_FEED_BY_THE_SWITCH_OFF		=	0x0;
	public final static int PAPER_FEED_BY_THE_SWITCH_ON			=	0x1;			
	/**
	 * The character set codes run from 0x0 to 0xF without gaps, then jump to 0x64, 0x66 and 0x67;
	 * 0x65 is not defined.
	 */
	public final static int CHARSET_USA				=	0x0;
	public final static int CHARSET_FRANCE			=	0x1;
	public final static int CHARSET_GERMANY			=	0x2;
	public final static int CHARSET_UK				=	0x3;
	public final static int CHARSET_DENMARK1		=	0x4;
	public final static int CHARSET_SWEDEN			=	0x5;
	public final static int CHARSET_ITALY			=	0x6;
	public final static int CHARSET_SPAIN			=	0x7;
	public final static int CHARSET_JAPAN			=	0x8;
	public final static int CHARSET_NORWAY			=	0x9;
	public final static int CHARSET_DENMARK2		=    0xA;
	public final static int CHARSET_SPAIN2			=	0xB;
	public final static int CHARSET_LATIN_AMERICA	=	0xC;
	public final static int CHARSET_KOREAN			=	0xD;
	public final static int CHARSET_SLOVENIA	   =    0xE;
	public final static int CHARSET_CHINESE			=	0xF;
	public final static int CHARSET_BIG5			=	0x64;
	public final static int CHARSET_GBK          =    0x66;
	public final static int CHARSET_SHIFT_JIS	   =    0x67;
	

	void init();
	void waitForPrinter();
	
	void setPrintFont(int mode);
	void setLineSpace(int data) throws ParameterException;
	void setCharacterRightSpaceAmount(int data) throws ParameterException;
	void goTo(int x, int y);
	void goToRelative(int x, int y);
	void setPrintCharacterScale(int width, int height);
	void setPrinterFormat(int format);
	/**
	 * This is the only method that declares BitmapSizeException, in addition to
	 * ParameterException.
	 */
	void registerLogo(int kc, Bitmap bmp) throws ParameterException, BitmapSizeException;
	void printLogo(int formatcode) throws ParameterException;
	void clearAllLogo();
	void unregisterLogo(int formatcode) throws ParameterException;
	void dataParser(int action, byte[] param, int length, NorvaTorCallback onCallbackHandler);
	void setPrinterSettings(int paperCutter, int autocut, int mechanicalSensor, int jamRecovery);
	void release();
	int getNVSpace();
	void startPage(int x, int y, int width, int height, int direction);
	void stopPage();
	void openCashDrawer();
	void printImage(Bitmap bmp);
	/**
	 * The barcode and QR calls each come in a String form and a byte[] form; of the QR pair, only
	 * the byte[] form declares ParameterException.
	 */
	void printBarCode(String data, int format, int posAttribute);
	void printBarCode(byte[] data, int format, int posAttribute);
	void printBarCode(String data, int format, int posAttribute, int printHRIAttribute, int reserved, int width, int height);
	void printBarCode(byte[] data, int format, int posAttribute, int printHRIAttribute, int reserved, int width, int height);
	void printQRCode(String data, int level, int modulesize, int reserved);
	void printQRCode(byte[] data, int level, int modulesize, int reserved) throws ParameterException;
	void cutPaper();
	void printPage();
	void resetPrinter();
	void printData(byte[] data);

	void printText(String data);

	//Set CodePage
	void setCodePage(int codePage);
}
