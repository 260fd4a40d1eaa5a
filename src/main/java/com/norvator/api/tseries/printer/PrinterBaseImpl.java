/*
 * Drives a receipt printer by turning each API call into command byte sequences and writing them
 * to the connector of `mPeripheralComm`. Most methods do nothing when `mPeripheralComm` is null,
 * and they print write failures rather than throwing them. `setCodePage` stores `mCodePage`, which
 * later picks the text encoding in `getTextBinaryData` and decides whether `printText` wraps text
 * in kanji mode. `resetPrinter` turns on automatic status reports and sets `mASBEnabled`; only
 * after that does `dataParser` decode 4-byte status packets into flags and callbacks. The
 * out-of-paper flag then stops `printImage` and `registerLogo`. `getNVSpace` is a blocking request
 * and reply: it installs a listener, sends a query, and polls `mBlock` until the listener parses
 * the free-space reply.
 */
package com.norvator.api.tseries.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;

import com.norvator.api.tseries.NorvaTorCallback;
import com.norvator.api.tseries.base.BasePosPeripheral;
import com.norvator.api.tseries.base.PeripheralImplBase;
import com.norvator.api.tseries.exception.BitmapSizeException;
import com.norvator.api.tseries.exception.ParameterException;
import com.norvator.api.tseries.intf.IPrinter;
import com.norvator.api.tseries.util.ImageUtil;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Every command table and status flag is protected, so subclasses can build their own sequences
 * from them and read the last reported status.
 */
public class PrinterBaseImpl extends PeripheralImplBase implements IPrinter {
	private static final String TAG = "TSeriesAPI - " + PrinterBaseImpl.class.getSimpleName();
	
	/**
	 * Fixed command prefixes. Each method puts one of these into a buffer and appends its own
	 * parameter bytes after it. The arrays are static, so all instances share them.
	 */
	protected static final byte[] CMD_InitializePrinter = {0x1B, 0x40};
	protected static final byte[] CMD_SendPrinterID = {0x1D, 0x49, 0x01};
	protected static final byte[] CMD_SelectImageLsbMsb = {0x12, 0x3D};
	protected static final byte[] CMD_AutoStatusResponse = {0x1D, 0x61};
	protected static final byte[] CMD_SelectInternationalCharacter = {0x1B, 0x52};
	protected static final byte[] CMD_SelectCharaCodeTable = {0x1B, 0x74};
	protected static final byte[] CMD_SelectKanjiCodeSystem = {0x1C, 0x43};
	protected static final byte[] CMD_CancelKanjiMode = {0x1C, 0x2E};
	protected static final byte[] CMD_SetBold = {0x1B, 0x45};
	protected static final byte[] CMD_SetKanjiUnderLine = {0x1C, 0x2D};
	protected static final byte[] CMD_SetUnderLine = {0x1B, 0x2D};
	protected static final byte[] CMD_SetReverse = {0x1D, 0x42};
	protected static final byte[] CMD_SelectFontSize = {0x1B, 0x4D};
	protected static final byte[] CMD_SelectKanjiFontSize = {0x12, 0x2E};
	protected static final byte[] CMD_SelectCharaSize = {0x1D, 0x21};
	protected static final byte[] CMD_SetPosition = {0x1B, 0x61};
	protected static final byte[] CMD_FeedForwardPaper = {0x1B, 0x4A};
	protected static final byte[] CMD_PrintRasterBitImage = {0x1D, 0x76, 0x30};
	protected static final byte[] CMD_StartTagProcessing = {0x1D, 0x7B, 0x30};
	protected static final byte[] CMD_RegisterStamp = {0x1D, 0x38, 0x4C};
	protected static final byte[] CMD_PrintStamp = {0x1D, 0x28, 0x4C , 0x06, 0x00, 0x30, 0x45, 0x00, 0x00, 0x01, 0x01};
	protected static final byte[] CMD_UnregisterStamp = {0x1D, 0x28, 0x4C , 0x04, 0x00, 0x30, 0x42};
	protected static final byte[] CMD_ExecutionResponseRequest = {0x12, 0x71};
	protected static final byte[] CMD_UserAreaRemainingCapacityResponse = {0x12, 0x2A, 0x32};
	protected static final byte[] CMD_ArrangeUserAreaRemainingCapacityResponse = {0x12, 0x2A, 0x36};
	protected static final byte[] CMD_NVGraphicsMemoryRemainingCapacity = {0x1D, 0x28, 0x4C , 0x02, 0x00, 0x30, 0x03};
	protected static final byte[] CMD_NVGraphicsMemoryKeyCode = {0x1D, 0x28, 0x4C , 0x04, 0x00, 0x30, 0x40, 0x4B, 0x43}; // K(0x4B) C(0x43)
	protected static final byte[] CMD_PrintBarCode = {0x1D, 0x6B};
	protected static final byte[] CMD_BarcodeHorizontalSize = {0x1D, 0x77};
	
	/**
	 * Single parameter bytes meant to follow the matching command prefix.
	 */
	protected static final byte[] IMAGE_MSB = {0x01};
	protected static final byte[] IMAGE_LSB = {0x00};
	protected static final byte[] AUTO_STATUS_RESPONSE_ON = {(byte)0xFF};
	protected static final byte[] KANJI_CODE_SYSTEM_JIS = {0x00};
	protected static final byte[] KANJI_CODE_SYSTEM_SJIS = {0x01};
	protected static final byte[] BOLD_DEFAULT = {0x00};
	protected static final byte[] BOLD = {0x01};
	protected static final byte[] REVERSE_DEFAULT = {0x00};
	protected static final byte[] REVERSE = {0x01};
	protected static final byte[] FONT_SIZE_16 = {0x01};
	protected static final byte[] FONT_SIZE_24 = {0x00};
	
	protected static final byte[] CMD_BarcodeHeight = {0x1D, 0x68};
	protected static final byte[] CMD_BarcodeNWRatio = {0x12, 0x3A};
	protected static final byte[] CMD_HRICharacterSize = {0x1D, 0x66};
	protected static final byte[] CMD_HRIPrintPosition = {0x1D, 0x48};
	protected static final byte[] CMD_PrintQRCode = {0x1D, 0x70, 0x01};
	protected static final byte[] CMD_QRCodeModuleSize = {0x12, 0x3B};
	protected static final byte[] CMD_CutPaper = {0x1D, 0x56, 0x42, 0x40};
	
	protected static final byte[] CMD_SetLeftMargin = {0x1D, 0x4C};
	protected static final byte[] CMD_SetPrintAreaWidth = {0x1D, 0x57};
	protected static final byte[] CMD_SetPrintDensity = {0x12, 0x7E};
	protected static final byte[] CMD_SetPagePrintDirection = {0x1B, 0x54};
	protected static final byte[] CMD_KanjiDoubleWidthHeight = {0x1C, 0x57};
	/**
	 * Header for defining a stored image. `registerLogo` overwrites pL/pH (indices 3–4), the two
	 * key bytes (8–9), width (11–12) and height (13–14) in place, then sends the raster data
	 * directly after these 16 bytes.
	 */
	protected static final byte[] CMD_DefineNVImage = {0x1D, 0x28, 0x4C, // 1D 28 4C  Functin 67
													   0x00,   // pL
													   0x00,   // pH
													   0x30,   // m
													   0x43,   // fn
													   0x30,   // a
													   0x20,   // key code
													   0x20,   // key code
													   0x01,   // number of colors
													   0x00,   // width
													   0x00,   // width
													   0x00,   // height
													   0x00,   // height
													   0x31};  // color
	
	/**
	 * `printLogo` overwrites the two image-number bytes (indices 7–8) and both scale bytes (9–10)
	 * in this shared array before each send.
	 */
	protected static final byte[] CMD_PrintNVImage = {0x1D, 0x28, 0x4C , // 1D 28 4C  Functin 69
													  0x06,   // pL
													  0x00,   // pH
													  0x30,   // m
													  0x45,   // fn
													  0x00,   // image number
													  0x00,   // image number
													  0x00,   // horizontal scale
													  0x00};  // vertical scale
	
	/**
	 * `unregisterLogo` writes the two-digit id into indices 7 and 8 before sending.
	 */
	protected static final byte[] CMD_DeleteNVImage = {0x1D, 0x28, 0x4C , // 1D 28 4C  Functin 66
													   0x04,   // pL
													   0x00,   // pH
													   0x30,   // m
													   0x42,   // fn
													   0x00,   // image number
													   0x00};  // image number
	
	protected static final byte[] CMD_ClearAllNVImage = {0x1D, 0x28, 0x4C ,// 1D 28 4C  Functin 65
														 0x05,   // pL
														 0x00,   // pH
														 0x30,   // m
														 0x41,   // fn
														 0x43,   // key code
														 0x4C,   // key code
														 0x52};  // key code
	
	/**
	 * Free-space query sent by `getNVSpace`. Its reply arrives through the sys-data listener, not
	 * as a return value.
	 */
	protected static final byte[] CMD_GetNVImageSapce = {0x1D, 0x28, 0x4C , // 1D 28 4C  Functin 3
														 0x02,   // pL
														 0x00,   // pH
														 0x30,   // m
														 0x03};   // fn

	protected static final byte[] CMD_QRCodePrint = {0x1D, 0x70, 0x01};
	protected static final byte[] CMD_RightRotate90 = {0x1B, 0x56};
	protected static final byte[] CMD_FlipPrint = {0x1B, 0x7B};
	protected static final byte[] CMD_ReversePrint = {0x1D, 0x42};
	protected static final byte[] CMD_PageModeBatchPrint = {0x1B, 0x0C};
	protected static final byte[] CMD_ASBEnable = {0x1D, 0x61, 0x1F};
	protected static final byte[] CMD_LineSpacingSet = {0x1B, 0x33};
	protected static final byte[] CMD_CharacterRightSpace = {0x1B, 0x20};
	protected static final byte[] CMD_KanjiSpaceSet = {0x1C, 0x53};
	protected static final byte[] CMD_KanjiModeStart = {0x1C, 0x26};
	protected static final byte[] CMD_KanjiModeStop = {0x1C, 0x2E};
	protected static final byte[] CMD_ToPageMode = {0x1B, 0x4C};
	protected static final byte[] CMD_ToStandardMode = {0x1B, 0x53};
	protected static final byte[] CMD_PM_PrintArea = {0x1B, 0x57};
	protected static final byte[] CMD_PM_ABS_MoveYPos = {0x1D, 0x24};
	protected static final byte[] CMD_PM_ABS_MoveXPos = {0x1B, 0x24};
	protected static final byte[] CMD_PM_REL_MoveYPos = {0x1D, 0x5C};
	protected static final byte[] CMD_PM_REL_MoveXPos = {0x1B, 0x5C};
	protected static final byte[] CMD_FontScale = {0x1D, 0x21};
	protected static final byte[] CMD_EnableAutoCutter = {0x12, 0x77, 0x01, (byte)0xC4, 0x01, 0x00};
	protected static final byte[] CMD_EnablePaperLoadingCut = {0x12, 0x77, 0x05, (byte)0xFC, 0x01, 0x00};
	protected static final byte[] CMD_EnablePrinter = {0x1B, 0x3D, 0x01};
	protected static final byte[] CMD_OpenCashDrawer = {0x1B, 0x70};
	protected static final byte[] CMD_SetKanjiFormat = {0x1C, 0x21};
	
	/**
	 * Each flag mirrors the last status the printer reported and is written only from threads that
	 * `dataParser` starts. `mASBEnabled` gates all parsing. `mASB3rdOutOfPaperSensorNoPaper` makes
	 * `printImage` and `registerLogo` return without printing.
	 */
	protected boolean mASBEnabled = false;
	protected boolean mASB1stPaperFeedMotorDriveWork = false;
	protected boolean mASB1stDrawerSensorStatusHigh = false;
	protected boolean mASB1stPlatenSensorStatusOpened = false;
	protected boolean mASB1stPaperFeedByTheSwitchOn = false;
	protected boolean mASB3rdPaperNearEndSensorNoPaper = false;
	protected boolean mASB3rdOutOfPaperSensorNoPaper = false;
	/**
	 * Holds the free space parsed by the `getNVSpace` listener. It is -1 until a reply arrives,
	 * and -1 when the reply holds no number.
	 */
	protected int mNVImageSpace = -1;

	/**
	 * Values compared against masked status bytes in `dataParser`. In the first byte, every "off"
	 * value is 0x10, so bit 0x10 must be set in both states. For example, under mask 0x14 the
	 * drawer reads high at 0x14 and low at exactly 0x10.
	 */
	protected static final int ASB_1ST_PAPER_FEED_MOTOR_DRIVE_STOP = 0x10;
	protected static final int ASB_1ST_PAPER_FEED_MOTOR_DRIVE_WORK = 0x12;
	protected static final int ASB_1ST_DRAWER_SENSOR_STATUS_LOW = 0x10;
	protected static final int ASB_1ST_DRAWER_SENSOR_STATUS_HIGH = 0x14;
	protected static final int ASB_1ST_PLATEN_SENSOR_STATUS_CLOSED = 0x10;
	protected static final int ASB_1ST_PLATEN_SENSOR_STATUS_OPENED = 0x30;
	protected static final int ASB_1ST_PAPER_FEED_BY_THE_SWITCH_OFF = 0x10;
	protected static final int ASB_1ST_PAPER_FEED_BY_THE_SWITCH_ON = 0x50;
	protected static final int ASB_2ND_PAPER_JAM_ERROR = 0x04;
	protected static final int ASB_2ND_AUTOCUTTER_ERROR = 0x08;
	protected static final int ASB_2ND_HEAD_ERROR = 0x20;
	protected static final int ASB_2ND_AUTOMATIC_RECOVERY_ERROR = 0x40;
	protected static final int ASB_3RD_PAPER_NEAR_END_SENSOR_PAPER = 0x00;
	protected static final int ASB_3RD_PAPER_NEAR_END_SENSOR_NOPAPER = 0x01;
	protected static final int ASB_3RD_OUT_OF_PAPER_SENSOR_PAPER = 0x00;
	protected static final int ASB_3RD_OUT_OF_PAPER_SENSOR_NOPAPER = 0x04;
	
	protected static final int REGISTER_STAMP_MIN_NUM = 32;
	protected static final int REGISTER_STAMP_MAX_NUM = 126;
	protected static final int REGISTER_STAMP_MAX_HEIGHT = 2304;
	protected static final int REGISTER_STAMP_MAX_WIDTH = 2400;
	protected static final int PRINT_RASTER_BIT_IMAGE_MAX_WIDTH = 2400;
	protected static final int PRINT_RASTER_BIT_IMAGE_MAX_HEIGHT = 2400;

	/**
	 * Sends only the bytes put so far, from index 0 to `position()`. The buffer must therefore
	 * come from `ByteBuffer.allocate`, which has a backing array. An empty buffer sends nothing,
	 * which is how methods that skip every option end up writing nothing.
	 */
	protected void write(ByteBuffer byteBuffer) {
		if ( mPeripheralComm == null || (byteBuffer.position() <= 0)) return;
		try {
			mPeripheralComm.getConnector().write(byteBuffer.array(), 0, byteBuffer.position());
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	@Override
	public void init() {
		// Without a connection there is nothing to initialise; otherwise `init` is simply
		// `resetPrinter`.
		if (mPeripheralComm == null) {
			return;
		}
		resetPrinter();
	}
	
	@Override
	public void setPrinterFormat(int key) {
		// Six option groups at three bytes each fill exactly 18 bytes. Within a group only the
		// first matching bit is used, so setting both 0x01 and 0x04 gives underline on. For
		// example, key 0x400 | 0x8000 sends the position command with 1, then bold with 1.
		ByteBuffer byteBuffer = ByteBuffer.allocate(18);
		
		// alignment: left / center / right
		if ( (key & 0x200) > 0) {
			byteBuffer.put(CMD_SetPosition);
			byteBuffer.put( (byte) 0);
		}
		else if ((key & 0x400) > 0) {
			byteBuffer.put(CMD_SetPosition);
			byteBuffer.put( (byte) 1);
		}
		else if ((key & 0x800) > 0) {
			byteBuffer.put(CMD_SetPosition);
			byteBuffer.put( (byte) 2);
		}
		
		// underline: on / two dots / off
		if ( (key & 0x01) > 0) {
			byteBuffer.put(CMD_SetUnderLine);
			byteBuffer.put( (byte) 1);
		}
		else if ( (key & 0x02) > 0) {
			byteBuffer.put(CMD_SetUnderLine);
			byteBuffer.put( (byte) 2);
		}
		else if ( (key & 0x04) > 0) {
			byteBuffer.put(CMD_SetUnderLine);
			byteBuffer.put( (byte) 0);
		}
		
		// rotation: 90 / 0 degrees
		if ( (key & 0x08) > 0) {
			byteBuffer.put(CMD_RightRotate90);
			byteBuffer.put( (byte) 1);
		}
		else if ( (key & 0x10) > 0) {
			byteBuffer.put(CMD_RightRotate90);
			byteBuffer.put( (byte) 0);
		}
		
		// bold: on / off
		if ( (key & 0x8000) > 0) {
			byteBuffer.put(CMD_SetBold);
			byteBuffer.put( (byte) 1);
		}
		else if ( (key & 0x10000) > 0) {
			byteBuffer.put(CMD_SetBold);
			byteBuffer.put( (byte) 0);
		}
		
		// flip print: on / off
		if ( (key & 0x20) > 0) {
			byteBuffer.put(CMD_FlipPrint);
			byteBuffer.put( (byte) 1);
		}
		else if ( (key & 0x40) > 0) {
			byteBuffer.put(CMD_FlipPrint);
			byteBuffer.put( (byte) 0);
		}
		
		// reverse print: on / off
		if ( (key & 0x80) > 0) {
			byteBuffer.put(CMD_ReversePrint);
			byteBuffer.put( (byte) 1);
		}
		else if ( (key & 0x100) > 0) {
			byteBuffer.put(CMD_ReversePrint);
			byteBuffer.put( (byte) 0);
		}
		write(byteBuffer);
	}
	
	@Override
	public void setPrintFont(int font) {
		// Only fonts 0 and 1 produce a command. Any other value leaves the buffer empty, and
		// `write` sends nothing.
		ByteBuffer byteBuffer = ByteBuffer.allocate(16);
		if ( (font == 0) || (font == 1) ) {
			byteBuffer.put(CMD_SelectFontSize);
			byteBuffer.put( (byte) font);
		}
		write(byteBuffer);
	}
	
	/**
	 * Current code page, 0x30 (48) until `setCodePage` runs. 48 falls into the Cp1252 encoding and
	 * the plain text path of `printText`.
	 */
	int mCodePage = 0x30;
	@Override
	public void setCodePage(int codePage) {
		mCodePage = codePage;

		// 103 and 8 are the Shift-JIS code pages
		if( mCodePage == 103 ||
			mCodePage == 8 ) { 
			if (mPeripheralComm != null) {
				try {
					ByteBuffer byteBuffer = ByteBuffer.allocate(16);
					byteBuffer.put(CMD_SelectInternationalCharacter);
					byteBuffer.put((byte) 8);
					byteBuffer.put(CMD_SelectCharaCodeTable);
					byteBuffer.put((byte) 1);
					mPeripheralComm.getConnector().write(byteBuffer.array(), 0, byteBuffer.position());
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
		else {
			if (mPeripheralComm != null) {
				try {
					// The code page number itself becomes the international character byte
					// (truncated to 8 bits), and the code table is set to 0. Big5 (100) and GBK
					// (102) are sent as 15. The printer gets nothing when `mPeripheralComm` is
					// null, but `mCodePage` is still updated above.
					int charaCodeTableNo = codePage;
					// 100 (Big5) and 102 (GBK)
					if (codePage == 102 || codePage == 100) {
						charaCodeTableNo = 15;
					}
					else if (codePage == 103 || codePage == 8) {
						charaCodeTableNo = 8;
					}
					ByteBuffer byteBuffer = ByteBuffer.allocate(16);
					byteBuffer.put(CMD_SelectInternationalCharacter);
					byteBuffer.put((byte) charaCodeTableNo);
					byteBuffer.put(CMD_SelectCharaCodeTable);
					byteBuffer.put((byte) 0);
					mPeripheralComm.getConnector().write(byteBuffer.array(), 0, byteBuffer.position());
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
	}

	/**
	 * Encodes `text` with the charset chosen by `convertCharsetName(mCodePage)` and returns
	 * exactly the encoded bytes. Any encoding failure is rethrown as a plain `Exception` with one
	 * fixed message.
	 */
	public byte[] getTextBinaryData(String text) throws Exception {
		String encodeType = convertCharsetName(mCodePage);
		if ("".equals(encodeType)) {
			throw new Exception("Failed to encode text data.");
		}

		byte[] textArray = null;
		try {
			Charset cs = Charset.forName(encodeType);
			// A fresh `CharsetEncoder` reports characters it cannot map as
			// `CharacterCodingException` instead of substituting them. So a string that does not
			// fit the code page fails as a whole.
			CharsetEncoder ce = cs.newEncoder();

			ByteBuffer byteBuffer = ce.encode(CharBuffer.wrap(text));
			// `encode` returns a buffer positioned at 0 with its limit at the end of the data, so
			// `limit()` is the encoded length.
			textArray = new byte[byteBuffer.limit()];
			byteBuffer.get(textArray);
		} catch (CharacterCodingException ex) {
			throw new Exception("Failed to encode text data.");
		} catch (BufferUnderflowException ex) {
			throw new Exception("Failed to encode text data.");
		}
		return textArray;
	}
	
	/**
	 * Sends the kanji-mode start command for true and the stop command for false. Failures are
	 * only printed.
	 */
	protected void kanjiMode(boolean e) {
		if (mPeripheralComm != null) {
			try {
				if (e) {
					mPeripheralComm.getConnector().write(CMD_KanjiModeStart, 0, CMD_KanjiModeStart.length);
				} 
				else {
					mPeripheralComm.getConnector().write(CMD_KanjiModeStop, 0, CMD_KanjiModeStop.length);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Empty text encodes to zero bytes and sends nothing. An encoding failure is printed, and
	 * nothing is written.
	 */
	private void printTextInternal(String text) {
		try {
			byte[] textArray = this.getTextBinaryData(text);
			if (mPeripheralComm != null && textArray.length > 0) {
				mPeripheralComm.getConnector().write(textArray, 0, textArray.length);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	@Override
	public void printText(String text) {
		// Code pages 100, 102, 103 and 8 are bracketed by kanji mode start and stop, so the
		// printer reads the multi-byte encoding. Every other code page, 0 included, sends the
		// encoded bytes alone.
		if (mCodePage == 0) {
			printTextInternal(text);
		} 
		else if (100 == mCodePage || 102 == mCodePage ||
				103 == mCodePage || 8 == mCodePage) {
			kanjiMode(true);
			printTextInternal(text);
			kanjiMode(false);
		} 
		else {
			printTextInternal(text);
		}
    }

	@Override
	public void printData(byte[] data) {
		if (mPeripheralComm == null) {
			return;
		}
		try {
			mPeripheralComm.getConnector().write(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies rows `startY` to `startY + height` of `bitmap` at full width into a new RGB_565
	 * bitmap of that height. The caller owns the result and recycles it.
	 */
	private Bitmap createBmpFromBitmap(Bitmap bitmap, int startY, int height) {
		int width = bitmap.getWidth();
        Bitmap temp = Bitmap.createBitmap(bitmap.getWidth(), height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(temp);
        
        Paint paint = new Paint();
        Rect from = new Rect();
        Rect to = new Rect();

        from.setEmpty();
        to.setEmpty();
        
        
        from.left = 0;
        from.top = startY;
        from.right = width;
        from.bottom = startY + height;
        
        to.left = 0;
        to.top = 0;
        to.right = width;
        to.bottom = height;

        canvas.drawBitmap(bitmap, from, to, paint);
        return temp;
	}
	
	private void printImageInternal(Bitmap monoChromeImage) {
        if (mPeripheralComm != null) {
        	try {
        		// Sized at one byte per pixel plus header, which is more than the one bit per
        		// pixel raster needs, so the put cannot overflow.
        		ByteBuffer byteBuffer = ByteBuffer.allocate(monoChromeImage.getWidth() * monoChromeImage.getHeight() + 10);
        		int width = monoChromeImage.getWidth();
    			int height = monoChromeImage.getHeight();
    			// Bytes per row are the width in dots rounded up to whole bytes. For example, 384
    			// dots give 48 bytes and 385 give 49.
    			int j = width/8;
    			if (width%8 != 0) {
    				j++;
    			}
    			byte[] convertMonoChromeData = ImageUtil.getRasterBitImage(monoChromeImage);
    			byteBuffer.put(CMD_PrintRasterBitImage);
    			byteBuffer.put((byte) 0);
    			// Width in bytes and height in rows are each sent low byte first. A 48-byte by
    			// 100-row slice gives 0, 48, 0, 100, 0 after the command prefix.
    			byteBuffer.put((byte)(j%256));
    			byteBuffer.put((byte)((j/256)%256));
    			byteBuffer.put((byte)(height%256));
    			byteBuffer.put((byte)((height/256)%256));
    			byteBuffer.put(convertMonoChromeData);
    			mPeripheralComm.getConnector().write(byteBuffer.array(), 0, byteBuffer.position());
    			
    		} catch (IOException e) {
    			e.printStackTrace();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
	}
	
	@Override
	public void printImage(Bitmap bmp) {
		if (mASB3rdOutOfPaperSensorNoPaper) {
			return;
		}
		
		try {
			// for performance issue
			long start = SystemClock.uptimeMillis();
			Bitmap bitmap = ImageUtil.getMonoChromeImage(bmp); // it is mono chrome now
			Log.d(TAG, "ImageUtil.getMonoChromeImage spend " + (SystemClock.uptimeMillis() - start));
			
	        // Each print only print part of the image due to printer buffer limitation
			int bitmapWidth = bitmap.getWidth();
	        int totalHeight = bitmap.getHeight();
	        int partHeight = 100;
	        int startY = 0;
	        while( totalHeight > 0 ) {
	        	if( false != mASB3rdOutOfPaperSensorNoPaper ) break;
	        	if( totalHeight > partHeight ) {
	        		totalHeight -= partHeight;
	        	}
	        	else {
	            	// The last slice is rounded down to a multiple of 8 rows. For example, a
	            	// 250-row image gives slices of 100, 100 and 48 rows.
	            	partHeight = totalHeight;
	            	partHeight /= 8 ;
	            	partHeight <<= 3;
	            	totalHeight = 0;
	        	}

        		start = SystemClock.uptimeMillis();
	        	Bitmap bmpSlice = createBmpFromBitmap(bmp, startY, partHeight);
	        	Log.d(TAG, "createBmpFromBitmap spend " + (SystemClock.uptimeMillis() - start));

        		start = SystemClock.uptimeMillis();
				printImageInternal(bmpSlice);
				// The slice is recycled right after sending, so at most one slice bitmap is alive
				// at a time.
				bmpSlice.recycle();
				Log.d(TAG, "printImageInternal spend " + (SystemClock.uptimeMillis() - start));
				startY += partHeight;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void resetPrinter() {
		if (mPeripheralComm != null) {
			try {
				mPeripheralComm.getConnector().write(CMD_InitializePrinter, 0, CMD_InitializePrinter.length);
				mPeripheralComm.getConnector().write(CMD_EnablePrinter, 0, CMD_EnablePrinter.length);
				mPeripheralComm.getConnector().write(CMD_EnableAutoCutter, 0, CMD_EnableAutoCutter.length);
				mPeripheralComm.getConnector().write(CMD_EnablePaperLoadingCut, 0, CMD_EnablePaperLoadingCut.length);
				// The flag is set before the enable command is written, so `dataParser` does not
				// drop a status packet sent in answer to it.
				mASBEnabled = true;
				mPeripheralComm.getConnector().write(CMD_ASBEnable, 0, CMD_ASBEnable.length);
				
				ByteBuffer byteBuffer = ByteBuffer.allocate(16);
				byteBuffer.put(CMD_SelectKanjiCodeSystem);
				byteBuffer.put((byte) 1);
				mPeripheralComm.getConnector().write(byteBuffer.array(), 0, byteBuffer.position());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void cutPaper() {
		if (mPeripheralComm != null) {
			try {
				mPeripheralComm.getConnector().write(CMD_CutPaper, 0, CMD_CutPaper.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the page-mode print direction. Flags 0 to 3 pass through as they are, and any other
	 * value falls back to 0.
	 */
	private void setDirection(int directionFlag) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(32);
		byteBuffer.put(CMD_SetPagePrintDirection);
		if (directionFlag == 0) {
			byteBuffer.put((byte) 0);
		}
		else if (directionFlag == 1) {
			byteBuffer.put((byte) 1);
		}
		else if (directionFlag == 2) {
			byteBuffer.put((byte) 2);
		}
		else if (directionFlag == 3) {
			byteBuffer.put((byte) 3);
		}
		else {
			byteBuffer.put((byte) 0);
		}
		write(byteBuffer);
	}
	
	@Override
	public void startPage(int directionFlag, int x, int y, int width, int height) {
		if (mPeripheralComm != null) {
			try {
				mPeripheralComm.getConnector().write(CMD_ToPageMode, 0, CMD_ToPageMode.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			setDirection(directionFlag);
			ByteBuffer byteBuffer = ByteBuffer.allocate(32);
			byteBuffer.put(CMD_PM_PrintArea);
			// Each of x, y, width and height is two bytes, low then high. For example, width 576
			// gives 64, 2.
			byteBuffer.put((byte) (x%256));
			byteBuffer.put((byte) (x/256));
			byteBuffer.put((byte) (y%256));
			byteBuffer.put((byte) (y/256));
			byteBuffer.put((byte) (width%256));
			byteBuffer.put((byte) (width/256));
			byteBuffer.put((byte) (height%256));
			byteBuffer.put((byte) (height/256));
			write(byteBuffer);
		}
	}

	@Override
	public void stopPage() {
		if (mPeripheralComm != null) {
			try {
				mPeripheralComm.getConnector().write(CMD_ToStandardMode, 0, CMD_ToStandardMode.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void printPage() {
		if (mPeripheralComm != null) {
			try {
				mPeripheralComm.getConnector().write(CMD_PageModeBatchPrint, 0, CMD_PageModeBatchPrint.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void goTo(int x, int y) {
		if (mPeripheralComm != null) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(16);
			if (x >= 0) {
				byteBuffer.put(CMD_PM_ABS_MoveXPos);
				byteBuffer.put((byte) (x%256));
				byteBuffer.put((byte) (x/256));
			}
			if (y >= 0) {
				byteBuffer.put(CMD_PM_ABS_MoveYPos);
				byteBuffer.put((byte) (y%256));
				byteBuffer.put((byte) (y/256));
			}
			write(byteBuffer);
		}
	}

	@Override
	public void goToRelative(int x, int y) {
		if (mPeripheralComm != null) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(16);
			byteBuffer.put(CMD_PM_REL_MoveXPos);
			byteBuffer.put((byte) (x%256));
			byteBuffer.put((byte) (x/256));
			byteBuffer.put(CMD_PM_REL_MoveYPos);
			byteBuffer.put((byte) (y%256));
			byteBuffer.put((byte) (y/256));
			write(byteBuffer);
		}
	}
	
	@Override
	public void printBarCode(String text, int type, int width, int height, int nwRatio, int barcodeHriAlightment, int hriFont) {
		try {
			byte[] arrayText = null;
			// 72: CODE93, 73: CODE128
			if (type == 72) {
				Barcode93CodeSet barcode93Table = new Barcode93CodeSet();
				arrayText = barcode93Table.convertDataFromString(text);
			}
			else if (type == 73) {
				// Type 73 throws at once. The catch below only prints it, so a CODE128 request
				// through this overload prints nothing.
				throw new Exception("for BARCODE_TYPE_CODE128, please call printBarCode(byte[] textBytes, int barcodeType, int width, int height, int nwRatio, int barcodeHriAlightment, int hriFont)");
			}
			else {
				arrayText = this.getTextBinaryData(text);
			}
			
			printBarCode(arrayText, type, width, height, nwRatio, barcodeHriAlightment, hriFont);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	@Override
	public void printBarCode(byte[] textBytes, int barcodeType, int width, int height, int nwRatio, int barcodeHriAlightment, int hriFont) {		
		// With every setting sent, 19 bytes go to commands, leaving 45 for data. Longer data
		// raises `BufferOverflowException`, which is caught and printed, and nothing is sent.
		ByteBuffer barcodeBuffer = ByteBuffer.allocate(64);
		if (textBytes == null || textBytes.length == 0) {
			return;
		}
		try {
			byte barcodeWidth = (byte)(width & 0x7F);
			if((barcodeWidth >= 0x02) && (barcodeWidth <= 0x06)) {
				barcodeBuffer.put(CMD_BarcodeHorizontalSize);
				barcodeBuffer.put(barcodeWidth);
			}

			// Height is always written, truncated to 8 bits. So the `position() > 0` check below
			// is always true, and the barcode is sent whenever a connection exists.
			barcodeBuffer.put(CMD_BarcodeHeight);
			barcodeBuffer.put((byte) height);
			
			byte pos = (byte)(nwRatio & 0x7F);
			if((pos >= 0x00) && (pos <= 0x02)) {
				barcodeBuffer.put(CMD_BarcodeNWRatio);
				barcodeBuffer.put(pos);
			}
			
			pos = (byte)barcodeHriAlightment;
			if((pos >= 0x00) && (pos <= 0x03)) {
				barcodeBuffer.put(CMD_HRIPrintPosition);
				barcodeBuffer.put(pos);
			}
			
			if ((hriFont == 0x00) || (hriFont == 0x01)) {
				barcodeBuffer.put(CMD_HRICharacterSize);
				barcodeBuffer.put((byte) hriFont);
			}
			
			if (mPeripheralComm != null) {
				if (barcodeBuffer.position() > 0) {
					barcodeBuffer.put(CMD_PrintBarCode);
					barcodeBuffer.put((byte) barcodeType);
					// Types above 6 take a length byte before the data. Types 0–6 instead end the
					// data with a 0 byte.
					if (barcodeType > 0x06 ) {
						barcodeBuffer.put((byte) textBytes.length);
					}
					barcodeBuffer.put(textBytes);
					if (barcodeType <= 0x06) {
						barcodeBuffer.put((byte) 0x00);
					}
					mPeripheralComm.getConnector().write(barcodeBuffer.array(), 0, barcodeBuffer.position());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void printBarCode(String text, int type, int barcodeHriAlightment) {
		// Defaults: module width 3, height 50, ratio 1, HRI font 1.
		printBarCode(text, type, 3, 50, 1, barcodeHriAlightment, 1);
	}
	
	@Override
	public void printBarCode(byte[] textBytes, int barcodeType, int barcodeHriAlightment) {
		printBarCode(textBytes, barcodeType, 3, 50, 1, barcodeHriAlightment, 1);
	}

	@Override
	public void printQRCode(String text, int type, int maximumStorage, int unitSize) {
		try {
			byte[] arrayData = null;
			if (3 == type) {
				arrayData = text.getBytes("ISO8859_1");
			} else if (4 == type) {
				arrayData = text.getBytes("Shift-JIS");
			} else {
				arrayData = this.getTextBinaryData(text);
			}
			
			printQRCode(arrayData, type, maximumStorage, unitSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Clamps the unit size to 1–10 and sends it plus one, so 1 becomes 2 and 15 becomes 11. The
	 * size command is written on its own, before the QR data.
	 */
	private void setQRCodeSize(int unitSize) {
		ByteBuffer qRCodeBuffer = ByteBuffer.allocate(8);
		qRCodeBuffer.put(CMD_QRCodeModuleSize);
		if (unitSize < 0x01) {
			unitSize = 0x01;
		}
		else if (unitSize > 0x0A) {
			unitSize = 0x0A;
		}
		int modulize = unitSize + 1;
		qRCodeBuffer.put((byte) modulize);
		write(qRCodeBuffer);
	}
	
	@Override
	public void printQRCode(byte[] textBytes, int type, int maximumStorage, int unitSize) throws ParameterException {
		if ((textBytes == null) || (textBytes.length == 0)) {
			throw new ParameterException("textBytes is null or length = 0");
		}
		setQRCodeSize(unitSize);

		// 9 bytes cover the 3-byte prefix, four single bytes and the 2-byte length. When
		// `maximumStorage` or `type` is out of range its byte is left out, so the buffer still
		// fits.
		ByteBuffer qRCodeBuffer = ByteBuffer.allocate(9 + textBytes.length);
		qRCodeBuffer.put(CMD_QRCodePrint);
		qRCodeBuffer.put((byte) 0x01);
		
		if (maximumStorage == 3) {
			qRCodeBuffer.put((byte) 0x4C);
		}
		else if (maximumStorage == 2) {
			qRCodeBuffer.put((byte) 0x4D);
		}
		else if (maximumStorage == 1) {
			qRCodeBuffer.put((byte) 0x48);
		}
		qRCodeBuffer.put((byte) 0x00);
		
		if (type == 1) {
			qRCodeBuffer.put((byte) 0x4E);	// Set Numeric mode
		}
		else if (type == 2) {
			qRCodeBuffer.put((byte) 0x41);	// Set ALPHANUMERIC mode
		}
		else if (type == 3) {
			qRCodeBuffer.put((byte) 0x42);	// Set Binary mode
		}
		else if (type == 4) {
			qRCodeBuffer.put((byte) 0x4B);	// Set Kanji mode
		}
		else if (type == 5) {
			qRCodeBuffer.put((byte) 0x4D);	// Set Mixed mode
		}
		// Data length goes low byte first. For example, 300 bytes give 44, 1.
		qRCodeBuffer.put((byte)(textBytes.length%256));
		qRCodeBuffer.put((byte)(textBytes.length/256));
		for(int i = 0; i < textBytes.length; i++) {
			qRCodeBuffer.put(textBytes[i]);
		}
		write(qRCodeBuffer);
	}
	
	@Override
	public void setPrintCharacterScale(int wScale, int hScale) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(64);
		if (mPeripheralComm != null) {
			try {
				byteBuffer.put(CMD_FontScale);
				if ( (wScale >= 0) && (wScale <= 7) && (hScale >= 0) && (hScale <= 0x70) ) {
					byteBuffer.put((byte) (wScale | hScale));
				}
				else {
					byteBuffer.put((byte) 0x00);
				}
				mPeripheralComm.getConnector().write(byteBuffer.array(), 0, byteBuffer.position());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void setPrinterSettings(int codePage, int leftMargin, int width, int densityLevel) {
		setCodePage(codePage);
		
		if (mPeripheralComm != null) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(16);
			if ((leftMargin >= 0) && (leftMargin < 0x800)) {
				byteBuffer.put(CMD_SetLeftMargin);
				byteBuffer.put((byte) (leftMargin%256));
				byteBuffer.put((byte) (leftMargin/256));
			}
			if ((width >= 0) && (width < 0x800)) {
				byteBuffer.put(CMD_SetPrintAreaWidth);
				byteBuffer.put((byte) (width%256));
				byteBuffer.put((byte) (width/256));
			}
			if (densityLevel < 1) {
				densityLevel = 1;
			}
			else if (densityLevel > 10) {
				densityLevel = 10;
			}
			// Density level is clamped to 1–10 and mapped linearly: level 1 gives 68, level 5
			// gives 100, level 10 gives 140. It is sent as two bytes, 140 as 0x8C then 0.
			float density = (80 / 10.0F * densityLevel) + 60;
			byteBuffer.put(CMD_SetPrintDensity);
			byteBuffer.put((byte) (density%256));
			byteBuffer.put((byte) (density/256));
			write(byteBuffer);
		}
	}
	
	@Override
	public void setLineSpace(int n) throws ParameterException {
		if (n < 0x00 || n > 0xff) {
			throw new ParameterException("0 <= dots <= 255");
		}
		
		if (mPeripheralComm != null) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(3);
			byteBuffer.put(CMD_LineSpacingSet);
			byteBuffer.put((byte) n);
			write(byteBuffer);
		}
	}
	
	@Override
	public void setCharacterRightSpaceAmount(int n) throws ParameterException {
		if (n < 0x00 || n > 0xff) {
			throw new ParameterException("0 <= dots <= 255");
		}
		
		if (mPeripheralComm != null) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(8);
			byteBuffer.put(CMD_CharacterRightSpace);
			byteBuffer.put((byte) n);
			write(byteBuffer);
		}
	}

	@Override
	public void printLogo(int id) throws ParameterException {
		if( id < 1 || id > 0x63 ) {
			throw new ParameterException("1 <= id <= 99");
		}
		
		if (mPeripheralComm != null) {
			try {
				ByteBuffer byteBuffer = ByteBuffer.allocate(11);
				
				// Single-digit ids are padded with a leading '0' digit. For example, 7 becomes
				// 0x30, 0x37 and 42 becomes 0x34, 0x32.
				byte[] id_byte = String.valueOf(id).getBytes();
				if (id_byte.length == 1) {
					CMD_PrintNVImage[7] = 0x30;
				}
				else {
					CMD_PrintNVImage[7] = id_byte[0];
				}
				
				if (id_byte.length == 1) {
					CMD_PrintNVImage[8] = id_byte[0];
				}
				else {
					CMD_PrintNVImage[8] = id_byte[1];
				}
				
				CMD_PrintNVImage[9] = 0x01;
				CMD_PrintNVImage[10] = 0x01;
				
				byteBuffer.put(CMD_PrintNVImage);
				mPeripheralComm.getConnector().write(byteBuffer.array(), 0, byteBuffer.position());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void registerLogo(int id, Bitmap bitmap) throws ParameterException, BitmapSizeException {
		if( (id < 1 || id > 0x63 )|| (null == bitmap)) {
			throw new ParameterException("1 <= id <= 99 or bmp != NULL");
		}
		
		int space =  getNVSpace();
		if (mASB3rdOutOfPaperSensorNoPaper) {
			return;
		}
		
		if (mPeripheralComm != null) {
			try {
				ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getWidth() * bitmap.getHeight() + 16);
				
				// Bytes per row, rounded up. For example, a 100-pixel width gives 13 bytes, and
				// the width field below is 104 dots.
				int width = (bitmap.getWidth() + 7) / 8;
				int height = bitmap.getHeight();
				
				// pL/pH count the bytes after pH: the 11 header bytes from index 5 to 15 plus the
				// raster.
				int pL = (width * height) + 11;
				CMD_DefineNVImage[3] = (byte)(pL % 256);
				CMD_DefineNVImage[4] = (byte)(pL / 256);
				
				byte[] id_byte = String.valueOf(id).getBytes();
				if (id_byte.length == 1) {
					CMD_DefineNVImage[8] = 0x30;
				}
				else {
					CMD_DefineNVImage[8] = id_byte[0];
				}
				
				if (id_byte.length == 1) {
					CMD_DefineNVImage[9] = id_byte[0];
				}
				else {
					CMD_DefineNVImage[9] = id_byte[1];
				}
				
				CMD_DefineNVImage[11] = (byte)((width * 8)%256);
				CMD_DefineNVImage[12] = (byte)((width * 8)/256);
				
				CMD_DefineNVImage[13] = (byte)(height%256);
				CMD_DefineNVImage[14] = (byte)(height/256);
				
				byteBuffer.put(CMD_DefineNVImage);
				
				// one bit per pixel, MSB first, set where the pixel is black
				byte[] rasterByte = {0x00};
				for(int i = 0; i < bitmap.getHeight(); i++) {
				    for(int x = 0; x < width; x++) {
				        for(int k = 0; k < 8; k++) { 
				        	// A pixel counts as black when its red channel is 0. Padding bits
				        	// beyond the bitmap width stay 0.
				        	if ( ( (x * 8 + k) < bitmap.getWidth()) && (Color.red(bitmap.getPixel(x * 8 + k, i)) == 0x00) ) {
				        		rasterByte[0] += (0x80 >> k);
				        	}
				        }
						byteBuffer.put(rasterByte[0]);
						rasterByte[0] = 0;
				    }
				}
				// The data is sent only when the reported free space is more than the payload plus
				// 8. The BitmapSizeException thrown here is passed on to the caller.
				if (space > byteBuffer.position() + 8) {
					mPeripheralComm.getConnector().write(byteBuffer.array(), 0, byteBuffer.position());
				}
				else {
					String text = String.format("NVImage space not enough. Bitmap size > %d bytes", space);
					throw new BitmapSizeException(text);
				}
			} catch (BitmapSizeException e) {
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	@Override
	public void unregisterLogo(int id) throws ParameterException {
		if( id < 1 || id > 0x63 ) {
			throw new ParameterException("1 <= id <= 99");
		}
		
		if (mPeripheralComm != null) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(9);
			
			byte[] id_byte = String.valueOf(id).getBytes();
			if (id_byte.length == 1) {
				CMD_DeleteNVImage[7] = 0x30;
			}
			else {
				CMD_DeleteNVImage[7] = id_byte[0];
			}
			
			if (id_byte.length == 1) {
				CMD_DeleteNVImage[8] = id_byte[0];
			}
			else {
				CMD_DeleteNVImage[8] = id_byte[1];
			}
			
			byteBuffer.put(CMD_DeleteNVImage);
			try {
				mPeripheralComm.getConnector().write(byteBuffer.array(), 0, byteBuffer.position());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	@Override
	public void clearAllLogo() {
		if (mPeripheralComm != null) {
			try {
				ByteBuffer byteBuffer = ByteBuffer.allocate(10);
				byteBuffer.put(CMD_ClearAllNVImage);
				mPeripheralComm.getConnector().write(byteBuffer.array(), 0, byteBuffer.position());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	

	@Override
	public int getNVSpace(){
		if (mPeripheralComm != null) {
			try {
				// The listener and this flag form a handshake: the request is written only after
				// the listener is installed, and this thread polls every 500 ms until the reply
				// clears the flag. With no reply within 5 seconds this call returns -1.
				mBlock = true;
				mPeripheralComm.setOnSysDataReceivedListener(new BasePosPeripheral.OnSysDataReceivedListener() {
					@Override
					public boolean onSysDataReceived(int msgType, byte[] data, int dataLen) {
						if (dataLen >= 2 && data[0] == 0x37 && data[1] == 0x31) {
							String text = "";
							// Decodes the reply after its 2-byte header as one digit per byte. It
							// stops at a 0 byte or before the last array element. For example,
							// bytes 0x31, 0x32, 0x33, 0 give "123", which is 123.
							for (int i = 2; ( (i < data.length - 1) && (data[i] != 0x00) ); i++) {
								int value = data[i] - 0x30;
								text += String.valueOf(value);
							}
							// A reply without digits is answered as -1.
							try {
								mNVImageSpace = Integer.parseInt(text);
							} catch (NumberFormatException e) {
								mNVImageSpace = -1;
							}
							Log.d(TAG, String.format("NVImage space = %d", mNVImageSpace));
							mBlock = false;
							// Returns false whether or not the packet matched.
							return false;
						}
						return false;
					}
				});
				
				ByteBuffer byteBuffer = ByteBuffer.allocate(7);
				byteBuffer.put(CMD_GetNVImageSapce);
				mPeripheralComm.getConnector().write(byteBuffer.array(), 0, byteBuffer.position());
				
				int count = 10;
				// Ten waits of 500 ms give the 5-second limit. `mBlock` is volatile so the
				// listener's write is seen here.
				while(mBlock && count-- > 0) {
					Thread.sleep(500);
				}

				// Removes the listener before returning, so later packets are not parsed as a
				// space reply.
				mPeripheralComm.setOnSysDataReceivedListener(null);
				return mBlock ? -1 : mNVImageSpace;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	@Override
	public void dataParser(int msgType, byte[] data, int dataLen, final NorvaTorCallback callback) {
		if (mASBEnabled) {
			if (dataLen == 4) {
				byte byte1 = data[0];
				byte byte2 = data[1];
				byte byte3 = data[2];
				byte byte4 = data[3];
				
				// Mask 0x12 must match fully for "motor working". The stop callback fires only
				// when the masked value is 0x10 and a run was seen before. The working callback
				// fires on every packet with both bits set.
				if ( (byte1 & ASB_1ST_PAPER_FEED_MOTOR_DRIVE_WORK) == ASB_1ST_PAPER_FEED_MOTOR_DRIVE_WORK ) {
					new Thread() {
						@Override
					    public void run() {
							mASB1stPaperFeedMotorDriveWork = true;
							callback.onPrinterPaperFeedMotorDrive(1);
						}
					}.start();
				}
				else if ( ((byte1 & 0x12) == ASB_1ST_PAPER_FEED_MOTOR_DRIVE_STOP) && (mASB1stPaperFeedMotorDriveWork == true) ) {
					new Thread() {
						@Override
					    public void run() {
							mASB1stPaperFeedMotorDriveWork = false;
							callback.onPrinterPaperFeedMotorDrive(0);
						}
					}.start();
				}
				
				// The drawer, platen and feed-switch checks follow the same pattern: the "on"
				// callback fires on each matching packet, and the "off" callback only on a change
				// from on.
				if ((byte1 & ASB_1ST_DRAWER_SENSOR_STATUS_HIGH) == ASB_1ST_DRAWER_SENSOR_STATUS_HIGH ) {
					new Thread() {
						@Override
					    public void run() {
							mASB1stDrawerSensorStatusHigh = true;
							callback.onPrinterDrawerSensor(1);
						}
					}.start();
				}
				else if ( ((byte1 & ASB_1ST_DRAWER_SENSOR_STATUS_HIGH) == ASB_1ST_DRAWER_SENSOR_STATUS_LOW) && (mASB1stDrawerSensorStatusHigh == true) ) {
					new Thread() {
						@Override
					    public void run() {
							mASB1stDrawerSensorStatusHigh = false;
							callback.onPrinterDrawerSensor(0);
						}
					}.start();
				}

				if ((byte1 & ASB_1ST_PLATEN_SENSOR_STATUS_OPENED) == ASB_1ST_PLATEN_SENSOR_STATUS_OPENED ) {
					new Thread() {
						@Override
					    public void run() {
							mASB1stPlatenSensorStatusOpened = true;
							callback.onPrinterPlatenSensor(1);
						}
					}.start();
				}
				else if ( ((byte1 & ASB_1ST_PLATEN_SENSOR_STATUS_OPENED) == ASB_1ST_PLATEN_SENSOR_STATUS_CLOSED) && (mASB1stPlatenSensorStatusOpened == true) ) {
					new Thread() {
						@Override
					    public void run() {
							mASB1stPlatenSensorStatusOpened = false;
							callback.onPrinterPlatenSensor(0);
						}
					}.start();
				}				
				
				if ((byte1 & ASB_1ST_PAPER_FEED_BY_THE_SWITCH_ON) == ASB_1ST_PAPER_FEED_BY_THE_SWITCH_ON ) {
					new Thread() {
						@Override
					    public void run() {
							mASB1stPaperFeedByTheSwitchOn = true;
							callback.onPrinterPaperFeedByTheSwitch(1);
						}
					}.start();
				}
				else if ( ((byte1 & ASB_1ST_PAPER_FEED_BY_THE_SWITCH_ON) == ASB_1ST_PAPER_FEED_BY_THE_SWITCH_OFF) && (mASB1stPaperFeedByTheSwitchOn == true) ) {
					new Thread() {
						@Override
					    public void run() {
							mASB1stPaperFeedByTheSwitchOn = false;
							callback.onPrinterPaperFeedByTheSwitch(0);
						}
					}.start();
				}
				
				// Second-byte errors have no stored state. Their callbacks fire again for every
				// packet that has the bit set.
				if ( (byte2 & ASB_2ND_PAPER_JAM_ERROR) == ASB_2ND_PAPER_JAM_ERROR ) {
					new Thread() {
						@Override
					    public void run() {
							callback.onPrinterPaperJamError();
						}
					}.start();
				}
				
				if ( (byte2 & ASB_2ND_AUTOCUTTER_ERROR) == ASB_2ND_AUTOCUTTER_ERROR ) {
					new Thread() {
						@Override
					    public void run() {
							callback.onPrinterAutocutterError();
						}
					}.start();
				}
				
				if ( (byte2 & ASB_2ND_HEAD_ERROR) == ASB_2ND_HEAD_ERROR ) {
					new Thread() {
						@Override
					    public void run() {
							callback.onPrinterHeadError();
						}
					}.start();
				}
				
				if ( (byte2 & ASB_2ND_AUTOMATIC_RECOVERY_ERROR) == ASB_2ND_AUTOMATIC_RECOVERY_ERROR) {
					new Thread() {
						@Override
					    public void run() {
							callback.onPrinterAutomaticRecoveryError();
						}
					}.start();
				}

				// Third-byte sensors report only changes: "no paper" needs the flag false and
				// "paper" needs it true. A packet repeated before the new thread updates the flag
				// can still start a second callback.
				if ( (byte3 & ASB_3RD_PAPER_NEAR_END_SENSOR_NOPAPER) == ASB_3RD_PAPER_NEAR_END_SENSOR_NOPAPER ) {
					if (mASB3rdPaperNearEndSensorNoPaper == false) {
						new Thread() {
							@Override
						    public void run() {
								mASB3rdPaperNearEndSensorNoPaper = true;
								callback.onPrinterPaperNearEndSensor(1);
							}
						}.start();
					}
				}
				else if ( ((byte3 & ASB_3RD_PAPER_NEAR_END_SENSOR_NOPAPER) == ASB_3RD_PAPER_NEAR_END_SENSOR_PAPER) && (mASB3rdPaperNearEndSensorNoPaper == true) ) { 
					new Thread() {
						@Override
					    public void run() {
							mASB3rdPaperNearEndSensorNoPaper = false;
							callback.onPrinterPaperNearEndSensor(0);
						}
					}.start();
				}				
				
				if ( (byte3 & ASB_3RD_OUT_OF_PAPER_SENSOR_NOPAPER) == ASB_3RD_OUT_OF_PAPER_SENSOR_NOPAPER ) {
					if (mASB3rdOutOfPaperSensorNoPaper == false) {
						new Thread() {
							@Override
						    public void run() {
								mASB3rdOutOfPaperSensorNoPaper = true;
								callback.onPrinterOutOfPaperSensor(1);
							}
						}.start();
					}
				}
				else if ( ((byte3 & ASB_3RD_OUT_OF_PAPER_SENSOR_NOPAPER) == ASB_3RD_OUT_OF_PAPER_SENSOR_PAPER) && (mASB3rdOutOfPaperSensorNoPaper == true) ) { 
					new Thread() {
						@Override
					    public void run() {
							mASB3rdOutOfPaperSensorNoPaper = false;
							callback.onPrinterOutOfPaperSensor(0);
						}
					}.start();
				}
				
			}
		}
	}

	@Override
	public void openCashDrawer() {
		ByteBuffer byteBuffer = ByteBuffer.allocate(7);
		byteBuffer.put(CMD_OpenCashDrawer);
		byteBuffer.put( (byte) 0);
		byteBuffer.put( (byte) 50);
		byteBuffer.put( (byte) 50);
		write(byteBuffer);
	}
	
	@Override
	public void release() {
		
	}

	@Override
	public void waitForPrinter() {
		this.getNVSpace();
	}

	/**
	 * Maps a code page to a charset name for `Charset.forName`: 103 and 8 to Shift-JIS, 100 to
	 * Big5, 102 to GBK, and every other value to Cp1252. The initial value is always replaced.
	 */
	protected String convertCharsetName(int codePage) {
		String encodeName = "shift-jis";

		if (codePage == 103 || codePage == 8) {
			encodeName = "shift-jis";
		} 
		else if (codePage == 100) {
			encodeName = "Big5";
		} 
		else if (codePage == 102) {
			encodeName = "gbk";
		} 
		else {
			encodeName = "Cp1252";
		}

		return encodeName;
	}

	/**
	 * Set by `getNVSpace` before its query and cleared by the listener on another thread. Volatile
	 * makes the cleared value visible to the polling loop.
	 */
	private volatile boolean mBlock;
}
