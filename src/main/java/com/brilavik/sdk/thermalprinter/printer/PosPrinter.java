package com.brilavik.sdk.thermalprinter.printer;

import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.PrinterManager;
import com.brilavik.sdk.thermalprinter.data.TcpRequestPacket;
import com.brilavik.sdk.thermalprinter.port.TcpManager;
import com.brilavik.sdk.thermalprinter.port.UsbManager;
import com.brilavik.sdk.thermalprinter.printerenum.BarcodeSymbol;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterBold;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterFont;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterReverse;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterScale;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterUnderline;
import com.brilavik.sdk.thermalprinter.printerenum.ErrorCorrection;
import com.brilavik.sdk.thermalprinter.printerenum.HriPosition;
import com.brilavik.sdk.thermalprinter.printerenum.ModuleSize;
import com.brilavik.sdk.thermalprinter.printerenum.NwRatio;
import com.brilavik.sdk.thermalprinter.printerenum.Pdf417Symbol;
import com.brilavik.sdk.thermalprinter.printerenum.PrintAlignment;
import com.brilavik.sdk.thermalprinter.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * The printer is processed individually from POS printer.
 */
public class PosPrinter extends PrinterBase {
	/** The value is for PrinterId */
	private static final int PRINTER_ID_SIZE = 1;
	/** The value is for printer function setting. */
	private static final int FUNCTION_SETTING_RESPONSE_SIZE = 40;
	/** The print width of 360 dots. */
	private static final int MAX_PRINT_SPAN_360 = 360;
	/** The print width of 512 dots. */
	private static final int MAX_PRINT_SPAN_512 = 512;
	/** The print width of 432 dots. */
	private static final int MAX_PRINT_SPAN_432 = 432;
	/** The print width of 576 dots. */
	private static final int MAX_PRINT_SPAN_576 = 576;
	/** The mask of the paper size bits in the function setting data. */
	private static final byte MS_MUSK_PAPER_SIZE = 0x18;
	/** The maximum height that can be specified by the raster command. */
	private static final int PRINT_RASTER_BIT_IMAGE_MAX_HEIGHT = 2400;
	/** The maximum width that can be specified by the raster command. */
	private static final int PRINT_RASTER_BIT_IMAGE_MAX_WIDTH = 2400;
	/** The maximum width that can be specified by the register stamp command. */
	private static final int REGISTER_STAMP_MAX_WIDTH = 2400;
	/** The maximum height that can be specified by the register stamp command. */
	private static final int REGISTER_STAMP_MAX_HEIGHT = 2304;
	/** The minimum number of key code(first) that can be specified by the printer commands. */
	private static final int REGISTER_STAMP_MIN_NUM = 32;
	/** The maximum number of key code(first) that can be specified by the printer commands. */
	private static final int REGISTER_STAMP_MAX_NUM = 126;
	/** The minimum sheet number that can be specified by the register style sheet command. */
	private static final int REGISTER_STYLE_SHEET_MIN_NUM = 1;
	/** The maximum sheet number that can be specified by the register style sheet command. */
	private static final int REGISTER_STYLE_SHEET_MAX_NUM = 4;
	/** The maximum number of styles in a style sheet. */
	private static final int REGISTER_STYLE_SHEET_MAX_STYLE = 64;
	/** The maximum size(byte) of the data that can be specified by the barcode command. */
	public static final int BARCODE_SIZE_MAX = 150;
	/** The minimum height of chart to use PDF417 command. */
	private static final int PDF417_MODULE_HEIGHT_MIN = 2;
	/** The maximum height of chart to use PDF417 command. */
	private static final int PDF417_MODULE_HEIGHT_MAX = 127;
	/** The maximum size(byte) of the data that can be specified by the PDF417 command. */
	private static final int PDF417_DATA_SIZE_MAX = 499;
	/** The value of barcode symbol:CODE 93.*/
	private static final int BARCODE_SYMBOL_CODE93 = 72;
	/** The value of barcode symbol:CODE 128.*/
	private static final int BARCODE_SYMBOL_CODE128 = 73;

	/** The command code for printer initialization processing. */
	private static final int COMMAND_INITIALIZE_PRINTER = 1000;
	/** The command code for printer reset processing. */
	private static final int COMMAND_PRINTER_RESET = 1001;
	/** Initialize printer. */
	private static final byte[] INITIALIZE_PRINTER = { (byte) 0x1b, 0x40 };
	/** The command to get printer Id. */
	private static final byte[] SEND_PRINTER_ID = { (byte) 0x1d, 0x49, 0x01 };
	/** The command to set print position for bit image. */
	private static final byte[] SELECT_IMAGE_LSB_MSB = { (byte) 0x12, 0x3d };
	/** Set the value for bit image position MSB(MostSignificantBit). */
	private static final byte[] IMAGE_MSB = { 0x01 };
	/** Set the value for bit image position LSB(LeastSignificantBit). */
	private static final byte[] IMAGE_LSB = { 0x00 };
	/** The command to set printer status response. */
	private static final byte[] AUTO_STATUS_RESPONSE = { (byte) 0x1d, 0x61 };
	/** Turn the printer status response on. */
	private static final byte[] AUTO_STATUS_RESPONSE_ON = { (byte) 0xff };
	/** The command to request printer function setting. */
	private static final byte[] FUNCTION_SET_RESPONCE = { (byte) 0x12, 0x6c, 0x00 };
	/** The command to select international character. */
	private static final byte[] SELECT_INTERNATIONAL_CHARACTER = { (byte) 0x1b, 0x52 };
	/** The command to select character code table. */
	private static final byte[] SELECT_CHARA_CODE_TABLE = { (byte) 0x1b, 0x74 };
	/** The command to select kanji code system. */
	private static final byte[] SELECT_KANJI_CODE_SYSTEM = { (byte) 0x1c, 0x43 };
	/** Kanji code system to choose JIS. */
	private static final byte[] KANJI_CODE_SYSTEM_JIS = { 0x00 };
	/** Kanji code system to choose Shift-JIS. */
	private static final byte[] KANJI_CODE_SYSTEM_SJIS = { 0x01 };
	/** The command to cancel kanji character mode. */
	private static final byte[] CANCEL_KANJI_MODE = { (byte) 0x1c, 0x2e };
	/** The command to set bold characters. */
	private static final byte[] SET_BOLD = { 0x1b, 0x45 };
	/** Cancel bold characters mode. */
	private static final byte[] BOLD_DEFAULT = { 0x00 };
	/** Set bold characters mode. */
	private static final byte[] BOLD = { 0x01 };
	/** The command to set underline characters. */
	private static final byte[] SET_UNDERLINE = { 0x1c, 0x2d };
	/** The command to set underline for kanji characters. */
	private static final byte[] SET_KANJI_UNDERLINE = { 0x1b, 0x2d };
	/** The command to set reverse characters. */
	private static final byte[] SET_REVERSE = { 0x1d, 0x42 };
	/** Cancel reverse characters mode. */
	private static final byte[] REVERSE_DEFAULT = { 0x00 };
	/** Set reverse characters mode. */
	private static final byte[] REVERSE = { 0x01 };
	/** The command to set font size for alphanumeric characters. */
	private static final byte[] SELECT_FONT_SIZE = { 0x1b, 0x4d };
	/** The command to set font size for kanji characters. */
	private static final byte[] SELECT_KANJI_FONT_SIZE = { 0x12, 0x2e };
	/** The command for font size A(16dot). */
	private static final byte[] FONT_SIZE_16 = { 0x01 };
	/** The command for font size B(24dot). */
	private static final byte[] FONT_SIZE_24 = { 0x00 };
	/** The command to set scale for characters. */
	private static final byte[] SELECT_CHARA_SIZE = { 0x1d, 0x21 };
	/** The command to set printing position. */
	private static final byte[] SET_POSITION = { 0x1b, 0x61 };
	/** The command to feed paper forward. */
	private static final byte[] FEED_FORWARD_PAPER = { 0x1b, 0x4a, 0x00 };
	/** The command to print raster bit image. */
	private static final byte[] PRINT_RASTER_BIT_IMAGE = { 0x1d, 0x76, 0x30, 0x00 };
	/** The command of auto forward.(print text and feed paper at the end by printer. */
	private static final byte[] START_TAG_PROCESSING = { 0x1d, 0x7b, 0x30 };
	/** The command to register an image as a stamp. */
	private static final byte[] REGISTER_STAMP = { 0x1d, 0x38, 0x4c, 0x00, 0x00, 0x00, 0x00, 0x30, 0x43, 0x30, 0x00, 0x00, 0x01, 0x00, 0x00,
			0x00, 0x00, 0x31 };
	/** The command to print the registered stamp. */
	private static final byte[] PRINT_STAMP = { 0x1d, 0x28, 0x4c, 0x06, 0x00, 0x30, 0x45, 0x00, 0x00, 0x01, 0x01 };
	/** The command to unregister a stamp. */
	private static final byte[] UNREGISTER_STAMP = { 0x1d, 0x28, 0x4c, 0x04, 0x00, 0x30, 0x42, 0x00, 0x00 };
	/** The command to register a style sheet. */
	private static final byte[] REGISTER_STYLE_SHEET = { 0x1d, 0x7b, 0x31 };
	/** The command to unregister style sheet. */
	private static final byte[] UNREGISTER_STYLE_SHEET = { 0x1d, 0x7b, 0x32 };
	/** The command to execute stamp or style sheet. */
	private static final byte[] EXECUTION_RESPONSE_REQUEST = { 0x12, 0x71 };
	/** The command to request response for remaining capacity of user area. */
	private static final byte[] USER_AREA_REMAINING_CAPACITY_RESPONSE = { 0x12, 0x2a, 0x32 };
	/** The command to request response for arrange remaining capacity of user area.*/
	private static final byte[] ARRANGE_USER_AREA_REMAINING_CAPACITY_RESPONSE = { 0x12, 0x2a, 0x36 };
	/** The command to request response for remaining capacity of nv graphics area. */
	private static final byte[] NV_GRAPHICS_MEMORY_REMAINING_CAPACITY = { 0x1d, 0x28, 0x4c, 0x02, 0x00, 0x30,
			0x03 };
	/** The command to request response for key code of nv graphics area. */
	private static final byte[] NV_GRAPHICS_MEMORY_KEY_CODE = { 0x1d, 0x28, 0x4c, 0x04, 0x00, 0x30,
			0x40, 0x4b, 0x43 };
	/** The command to print barcode. */
	private static final byte[] PRINT_BARCODE = { 0x1d, 0x6b };
	/** The command to set the horizontal size of a barcode module. */
	private static final byte[] BARCODE_HORIZONTAL_SIZE = { 0x1d, 0x77 };
	/** The command to set the height of barcode. */
	private static final byte[] BARCODE_HEIGHT = { 0x1d, 0x68 };
	/** The command to set the narrow to wide ratio of barcode. */
	private static final byte[] BARCODE_NW_RATIO = { 0x12, 0x3a };
	/** The command to set the character size for HRI characters. */
	private static final byte[] HRI_CHARACTER_SIZE = { 0x1d, 0x66 };
	/** The command to set the HRI printing position. */
	private static final byte[] HRI_PRINT_POSITION = { 0x1d, 0x48 };
	/** The command to print PDF417. */
	private static final byte[] PRINT_PDF417 = { 0x1d, 0x70, 0x00 };
	/** The command to set the row height of PDF417. */
	private static final byte[] PDF_ROW_HEIGHT = { 0x1d, 0x6f };
	/** The command to set the narrow width of PDF417. */
	private static final byte[] PDF_NARROW_WIDTH = { 0x1d, 0x6e };
	/** The command to print QR code. */
	private static final byte[] PRINT_QRCODE = { 0x1d, 0x70, 0x01 };
	/** The command to set a module size for QR codes. */
	private static final byte[] QRCODE_MODULE_SIZE = { 0x12, 0x3b };
	/** The command to cut paper. */
	private static final byte[] CUT_PAPER = { 0x1d, 0x56, 0x00, 0x00 };
	/** The command to control cash drawer. */
	private static final byte[] GENERATE_PULSE = { 0x10, 0x14, 0x01 };
	/** The command to make a buzzer sound. */
	private static final byte[] BUZZER = { 0x1b, 0x1e };

	/** The width of printing area that can be set. */
	private int mMaxPrintSpan;
	/** The printer type. */
	protected byte mPrinterID;

	/**
	 * A constructor for initializing class member variables and printing area.
	 * @param sendTimeout The parameters to set the send timeout.
	 * @param receiveTimeout The parameters to set the receive timeout.
	 * @param codePage The parameters to set the character code page.
	 * @param internationalCharacter The parameters to set the international character.
	 * @param portId The port Id of the printer.
	 */
	public PosPrinter(int sendTimeout, int receiveTimeout, int codePage, int internationalCharacter, int portId) {
		super(sendTimeout, receiveTimeout, codePage, internationalCharacter, portId);
	}

	/**
	 * {@inheritDoc}
	 * @throws PrinterException This exception is thrown when there is no response from the
	 * printer. This exception is thrown when the different type of printer's port was opened.
	 */
	@Override
	public void initializePrinter(int interfaceKind, int id) throws PrinterException {
		// Stale data is discarded before the handshake so that the responses parsed below belong
		// to these requests.
		deleteReceiveData(1);

		/** Initialize printer. */
		byte[] initializePrinter = INITIALIZE_PRINTER;
		mPortManager.send(1, initializePrinter, mSendTimeout);
		/** The variable to store the response data. */
		int[] functionSettingData = new int[FUNCTION_SETTING_RESPONSE_SIZE];
		// The reset reply must be consumed, as a 0xB2 byte, before the ID request, or it would be
		// mixed into the ID response.
		analyzeReceiveData(functionSettingData, COMMAND_INITIALIZE_PRINTER);

		/** The command to get printer Id. */
		byte[] printerId = SEND_PRINTER_ID;
		mPortManager.send(1, printerId, mSendTimeout);

		/** The variable to store response data. */
		int[] printerResponseData = new int[PRINTER_ID_SIZE];
		analyzeReceiveData(printerResponseData, COMMAND_SEND_PRINTER_ID);

		// The ID reported by the printer must equal the model this class was built for. A mismatch
		// aborts the initialization before any settings are sent.
		if (mPrinterID != printerResponseData[0]) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:Printer model does not match.");
		}

		/** The command to request printer function setting. */
		byte[] functionSettingResponce = FUNCTION_SET_RESPONCE;
		mPortManager.send(1, functionSettingResponce, mSendTimeout);
		/** The variable to store response data. */
		int[] setFuncData = new int[FUNCTION_SETTING_RESPONSE_SIZE];
		// The paper size bits (mask 0x18) of byte 3 of the 40-byte function setting response
		// choose the print span.
		analyzeReceiveData(setFuncData, COMMAND_FUNCTION_SETTING_RESPONSE);
		/**  The third byte of response represent the distinction of paper width available. */
		analyzePrintSpan((byte) (setFuncData[3] & MS_MUSK_PAPER_SIZE));
		/** The command to set print position for bit image. */
		byte[] selectImageLsbMsb = SELECT_IMAGE_LSB_MSB;
		mPortManager.send(1, selectImageLsbMsb, mSendTimeout);
		/** The command which specified the position for bit image. */
		byte[] imageLsbMsb = IMAGE_MSB;
		// Bit images are always sent MSB first after initialization.
		mPortManager.send(1, imageLsbMsb, mSendTimeout);
		/** The command to set printer status response. */
		byte[] refreshPrinterStatus = AUTO_STATUS_RESPONSE;
		mPortManager.send(1, refreshPrinterStatus, mSendTimeout);
		/** Turn the printer status response on. */
		byte[] printerStatusResponseOn = AUTO_STATUS_RESPONSE_ON;
		mPortManager.send(1, printerStatusResponseOn, mSendTimeout);
		/** The command of specific international character. */
		byte[] internationalCharacter = getCommandInternationalCharacter();
		mPortManager.send(1, internationalCharacter, mSendTimeout);

		// The character code table must be selected before the kanji system, because
		// getCommandKanjiCodeSystem reads mCodePage.
		byte[] characterCode = getCommandCharacterCode();
		mPortManager.send(1, characterCode, mSendTimeout);
		/** The command to select kanji character system. */
		byte[] kanjiCodeSystem = getCommandKanjiCodeSystem();
		mPortManager.send(1, kanjiCodeSystem, mSendTimeout);
		/** The command to cancel the Kanji character mode. */
		mPortManager.send(1, CANCEL_KANJI_MODE, mSendTimeout);
		/** The command to set real time command*/
		setRealTimeCommand();

	}

	/**
	 * {@inheritDoc}
	 * @throws PrinterException Specified character string could not be encoded.
	 */
	@Override
	public byte[] getTextBinaryData(String data) throws PrinterException {
		/** The character set enabled by the Printer. */
		String charSets = convertCharsetName(mCodePage);

		// An unknown code page maps to no charset, so encoding is refused instead of falling back
		// to a default charset.
		if ("".equals(charSets)) {
			throw new PrinterException(PrinterException.ERROR_ENCODE_FAILED, "Failed to encode text data.");
		}

		/** The variable to store the character data. */
		byte bytes[] = null;

		try {
			/** The variable to store the byte data. */
			byte[] tmpBytes = null;
			/** Encode by the specified character code. */
			ByteBuffer buffer = Charset.forName(charSets).newEncoder().encode(CharBuffer.wrap(data));
			// encode returns a buffer whose limit marks the encoded length; only that many bytes
			// are copied out.
			tmpBytes = new byte[buffer.limit()];
			buffer.get(tmpBytes);
			bytes = tmpBytes;
		} catch (CharacterCodingException e) {
			throw new PrinterException(PrinterException.ERROR_ENCODE_FAILED, "Failed to encode text data.");
		} catch (BufferUnderflowException e) {
			throw new PrinterException(PrinterException.ERROR_ENCODE_FAILED, "Failed to encode text data.");
		}

		return bytes;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public byte[] getPrinterCommand(int command, int value1, int value2, int value3, int value4) {
		/** The variable to store the command data. */
		byte[] commandData = null;

		switch (command) {

		/** The command which specified the automatic response of printer status. */
		case COMMAND_PRINTER_STATUS:
			// Status requests over TCP are wrapped in a TcpRequestPacket; all other ports use the
			// raw 1D 61 FF sequence.
			if (!(mPortManager instanceof TcpManager)) {
				commandData = getCommandAutoStatusResponse();
			} else {
				commandData = getCommandTcpStatusResponse();
			}
			break;

		/** The command which specified the execution response request. */
		case COMMAND_EXECUTION_RESPONSE_REQUEST:
			commandData = getCommandExecutionResponseRequest(value1);
			break;

		/** The command of response for remaining capacity of user area. */
		case COMMAND_USER_AREA_REMAINING_CAPACITY_RESPONSE:
			commandData = getCommandUserAreaRemainingCapacityResponse();
			break;

		/** The command of response for arrange remaining capacity of user area. */
		case COMMAND_ARRANGE_USER_AREA_REMAINING_CAPACITY_RESPONSE:
			commandData = getCommandArrangeUserAreaRemainingCapacityResponse();
			break;

		/**  The command of response for remaining capacity of nv graphics memory.*/
		case COMMAND_NV_GRAPHICS_MEMORY_REMAINING_CAPACITY:
			commandData = getCommandNvGraphicsMemoryRemainingCapacity();
			break;

		/** The command of response for key code of nv graphics memory.*/
		case COMMAND_NV_GRAPHICS_MEMORY_KEY_CODE:
			commandData = getCommandNvGraphicsMemoryKeyCode();
			break;

		/** The command which select bit image(MSB first/LSB first). */
		case COMMAND_SELECT_IMAGE_MSB:
			commandData = getCommandSelectImageMsb();
			break;

		/** The command to request printer Id. */
		case COMMAND_SEND_PRINTER_ID:
			commandData = getCommandSendPrinterID();
			break;

		/** The command of specific international character. */
		case COMMAND_SELECT_INTERNATIONAL_CHARACTER:
			commandData = getCommandInternationalCharacter();
			break;

		/** The command to select character code table. */
		case COMMAND_SELECT_CHARACTER_CODE_TABLE:
			commandData = getCommandCharacterCode();
			break;

		/** The command to select kanji character system. */
		case COMMAND_SELECT_KANJI_CODE_SYSTEM:
			commandData = getCommandKanjiCodeSystem(value1);
			break;

		/** The command to print raster bit image. */
		case COMMAND_PRINT_RASTER_BIT_IMAGE:
			commandData = getCommandPrintRasterBitImage(value1, value2);
			break;

		/** The command of auto forward.(print text and feed paper at the end by printer.*/
		case COMMAND_START_TAG_PROCESSING:
			commandData = getCommandTagProcessing();
			break;

		/** The command to register an image as a stamp. */
		case COMMAND_REGISTER_LOGO:
			commandData = getCommandRegisterStamp(value1, value2, value3, value4);
			break;

		/** The command to print the registered stamp. */
		case COMMAND_PRINT_LOGO:
			commandData = getCommandPrintStamp(value1, value2);
			break;

		/** The command to unregister a stamp. */
		case COMMAND_UNREGISTER_LOGO:
			commandData = getCommandUnregisterStamp(value1, value2);
			break;

		/** The command to print barcode with data. */
		case COMMAND_PRINT_BARCODE:
			commandData = getCommandPrintBarcode(value1, value2);
			break;

		/** The command to set the horizontal size of a barcode module. */
		case COMMAND_BARCODE_HORIZONTAL_SIZE:
			commandData = getCommandBarcodeHorizontalSize(value1);
			break;

		/** The command to set the height of barcode. */
		case COMMAND_BARCODE_HEIGHT:
			commandData = getCommandBarcodeHeight(value1);
			break;

		/** The command to set barcode position. */
		case COMMAND_BARCODE_POSITION:
			commandData = getCommandBarcodePosition(value1);
			break;

		/** The command to set the narrow to wide ratio of barcode. */
		case COMMAND_BARCODE_NW_RATIO:
			commandData = getCommandBarcodeNwRatio(value1);
			break;

		/** The command to set the HRI size. */
		case COMMAND_HRI_CHARACTER_SIZE:
			commandData = getCommandHriCharacterSize(value1);
			break;

		/** The command to set the HRI position. */
		case COMMAND_HRI_PRINT_POSITION:
			commandData = getCommandHriPrintPosition(value1);
			break;

		/** The command to print PDF417 with data. */
		case COMMAND_PRINT_PDF417:
			commandData = getCommandPrintPdf417(value1, value2, value3, value4);
			break;

		/** The command to set pdf row height. */
		case COMMAND_PDF_ROW_HEIGHT:
			commandData = getCommandPdfRowHeight(value1);
			break;

		/** The command to set pdf narrow width. */
		case COMMAND_PDF_NARROW_WIDTH:
			commandData = getCommandPdfNarrowWidth(value1);
			break;

		/** The command to print QR code. */
		case COMMAND_PRINT_QRCODE:
			commandData = getCommandPrintQrcode(value1, value2, value3);
			break;

		/** The command to set a module size for QR codes. */
		case COMMAND_QRCODE_MODULE_SIZE:
			commandData = getCommandQrcodeModuleSize(value1);
			break;

		/** The command to register style sheet. */
		case COMMAND_REGISTER_STYLE_SHEET:
			commandData = getCommandRegisterStyleSheet(value1, value2);
			break;

		/** The command to unregister style sheet. */
		case COMMAND_UNREGISTER_STYLE_SHEET:
			commandData = getCommandUnregisterStyleSheet(value1);
			break;

		/** The command to cut paper. */
		case COMMAND_CUT_PAPER:
			commandData = getCommandCutPaper(value1);
			break;

		/** The command to control cash drawer. */
		case COMMAND_GENERATE_PULSE:
			commandData = getCommandGeneratePulse(value1, value2);
			break;

		/** The command to make a buzzer sound. */
		case COMMAND_BUZZER:
			commandData = getCommandBuzzer(value1, value2);
			break;

		/** The command to request internal reset for net interface. */
		case COMMAND_PRINTER_RESET:
			commandData = getCommandTcpResetRequest();
			break;

		// Unknown command codes yield an empty array rather than null, so callers can send the
		// result without checking it.
		default:
			commandData = new byte[0];
			break;
		}

		return commandData;
	}

	/**
	 * The command to request printer status response.
	 * @return The command to set and turn the printer status response on.
	 */
	private byte[] getCommandAutoStatusResponse() {
		/** The byte buffer to store the command data. */
		byte[] autoStatusResponse = new byte[AUTO_STATUS_RESPONSE.length + AUTO_STATUS_RESPONSE_ON.length];

		/** Set printer status response command. */
		System.arraycopy(AUTO_STATUS_RESPONSE, 0, autoStatusResponse, 0, AUTO_STATUS_RESPONSE.length);
		/** Turn the printer status response on. */
		System.arraycopy(AUTO_STATUS_RESPONSE_ON, 0, autoStatusResponse, 0 + AUTO_STATUS_RESPONSE.length, AUTO_STATUS_RESPONSE_ON.length);

		return autoStatusResponse;
	}

	/**
	 * Set a command for TCP to send a request for status response.
	 * @return Return the command for TCP.
	 */
	private byte[] getCommandTcpStatusResponse() {
		return new TcpRequestPacket((byte) 0x0).getPacketData();
	}

	/**
	 * The command of specific international character.
	 * @return The command of specific international character.
	 */
	private byte[] getCommandInternationalCharacter() {
		/** The byte buffer to store the command data. */
		byte[] internationalCharacter = new byte[SELECT_INTERNATIONAL_CHARACTER.length + 1];

		/** Set international character command. */
		System.arraycopy(SELECT_INTERNATIONAL_CHARACTER, 0, internationalCharacter, 0, SELECT_INTERNATIONAL_CHARACTER.length);
		/** The index offset which indicate the international character code. */
		internationalCharacter[0 + SELECT_INTERNATIONAL_CHARACTER.length] = (byte) (mInternationalCharacter & 0xff);

		return internationalCharacter;
	}

	/**
	 * The command to select character code table.
	 * @return The command to select character code table.
	 */
	private byte[] getCommandCharacterCode() {
		/** The byte buffer to store the command data. */
		byte[] characterCode = new byte[SELECT_CHARA_CODE_TABLE.length + 1];

		/** Set character code table command. */
		System.arraycopy(SELECT_CHARA_CODE_TABLE, 0, characterCode, 0, SELECT_CHARA_CODE_TABLE.length);
		/** Set Character code page. */
		characterCode[0 + SELECT_CHARA_CODE_TABLE.length] = (byte) (mCodePage & 0xff);

		return characterCode;
	}

	/**
	 * The command to select kanji character JIS system.
	 * @return The command to select kanji character system.
	 */
	private byte[] getCommandKanjiCodeSystem() {
		return getCommandKanjiCodeSystem(0);
	}

	/**
	 * The command to select kanji character system.
	 * @return The command to select kanji character system.
	 */
	private byte[] getCommandKanjiCodeSystem(int kanjiCode) {
		/** The byte buffer to store the command data. */
		byte[] kanjiCodeSystem = new byte[SELECT_KANJI_CODE_SYSTEM.length + KANJI_CODE_SYSTEM_SJIS.length];

		/** Set Kanji code system command. */
		System.arraycopy(SELECT_KANJI_CODE_SYSTEM, 0, kanjiCodeSystem, 0, SELECT_KANJI_CODE_SYSTEM.length);
		// Passing 1 forces JIS. Otherwise Shift-JIS is chosen only when code page 1, which maps to
		// "SJIS" in convertCharsetName, is active.
		if (kanjiCode == 1) {
			System.arraycopy(KANJI_CODE_SYSTEM_JIS, 0, kanjiCodeSystem, 0 + SELECT_KANJI_CODE_SYSTEM.length, KANJI_CODE_SYSTEM_JIS.length);
		} else if (mCodePage != 1) {

			/** Kanji code system to choose JIS. */
			System.arraycopy(KANJI_CODE_SYSTEM_JIS, 0, kanjiCodeSystem, 0 + SELECT_KANJI_CODE_SYSTEM.length, KANJI_CODE_SYSTEM_JIS.length);
		} else {

			/** Kanji code system to choose Shift-JIS. */
			System.arraycopy(KANJI_CODE_SYSTEM_SJIS, 0, kanjiCodeSystem, 0 + SELECT_KANJI_CODE_SYSTEM.length, KANJI_CODE_SYSTEM_SJIS.length);
		}

		return kanjiCodeSystem;
	}

	/**
	 * The command to print barcode.
	 * @param barcodeType Barcode symbol.
	 * @return The command to print barcode.
	 */
	private byte[] getCommandPrintBarcode(
			int barcodeType, int dataSize) {
		/** The variable to set the barcode type. */
		int barcodeCode = 0;
		/** The byte buffer to store the command data. */
		byte[] printBarcode = null;

		// Only CODE 93 (72) and CODE 128 (73) carry a length byte after the symbol. Because the
		// offset 0x48 equals 72, barcodeCode equals barcodeType, and the symbol is 0x48 or 0x49.
		if ((barcodeType == BARCODE_SYMBOL_CODE93) || (barcodeType == BARCODE_SYMBOL_CODE128)) {
			printBarcode = new byte[PRINT_BARCODE.length
					+ 2];
			barcodeCode = barcodeType - BARCODE_SYMBOL_CODE93 + 0x48;
		} else {
			printBarcode = new byte[PRINT_BARCODE.length
					+ 1];
			barcodeCode = barcodeType;
		}

		/** Set print barcode command. */
		System.arraycopy(PRINT_BARCODE, 0, printBarcode, 0, PRINT_BARCODE.length);
		/** Set barcode symbol. */
		printBarcode[0 + PRINT_BARCODE.length] = (byte) (barcodeCode & 0x7f);
		if ((barcodeType == BARCODE_SYMBOL_CODE93) || (barcodeType == BARCODE_SYMBOL_CODE128)) {
			/** Set barcode data size. */
			printBarcode[0 + PRINT_BARCODE.length + 0x01] = (byte) (dataSize & 0xff);
		}

		return printBarcode;
	}

	/**
	 * The command to set the horizontal size of a barcode module.
	 * @param moduleWidth The width of the barcode module.
	 * @return The command to set the horizontal size of a barcode module.
	 */
	private byte[] getCommandBarcodeHorizontalSize(int moduleWidth) {
		/** The byte buffer to store the command data. */
		byte[] barcodeHorizontalSize = new byte[BARCODE_HORIZONTAL_SIZE.length
				+ 1];

		/** Set barcode horizontal size command. */
		System.arraycopy(BARCODE_HORIZONTAL_SIZE, 0, barcodeHorizontalSize, 0, BARCODE_HORIZONTAL_SIZE.length);
		/** The value which represents width of barcode modules. */
		barcodeHorizontalSize[0 + BARCODE_HORIZONTAL_SIZE.length] = (byte) (moduleWidth & 0x7f);

		return barcodeHorizontalSize;
	}

	/**
	 * The command to set the height of barcode.
	 * @param height The height of barcode.
	 * @return The command to set the height of barcode.
	 */
	private byte[] getCommandBarcodeHeight(int height) {
		/** The byte buffer to store the command data. */
		byte[] barcodeHeight = new byte[BARCODE_HEIGHT.length + 1];

		/** Set barcode height command. */
		System.arraycopy(BARCODE_HEIGHT, 0, barcodeHeight, 0, BARCODE_HEIGHT.length);
		/** The value which represents barcode height. */
		barcodeHeight[0 + BARCODE_HEIGHT.length] = (byte) (height & 0xff);

		return barcodeHeight;
	}

	/**
	 * The command to set barcode position.
	 * @param position The position of barcode.
	 * @return The command to set barcode position.
	 */
	private byte[] getCommandBarcodePosition(int position) {
		/** The byte buffer to store the command data. */
		byte[] barcodePosition = new byte[SET_POSITION.length + 1];

		/** Set position command. */
		System.arraycopy(SET_POSITION, 0, barcodePosition, 0, SET_POSITION.length);
		barcodePosition[0 + SET_POSITION.length] = (byte) (position & 0xff);

		return barcodePosition;
	}

	/**
	 * The command to set the narrow to wide ratio of barcode.
	 * @param wideningRatio The narrow-to-wide ratio. */
	private byte[] getCommandBarcodeNwRatio(int wideningRatio) {
		/** The byte buffer to store the command data. */
		byte[] barcodeNwRatio = new byte[BARCODE_NW_RATIO.length + 1];

		/** Set narrow-to-wide ratio command of barcode. */
		System.arraycopy(BARCODE_NW_RATIO, 0, barcodeNwRatio, 0, BARCODE_NW_RATIO.length);
		/** The parameter which represents the narrow-to-wide ratio of barcode. */
		barcodeNwRatio[0 + BARCODE_NW_RATIO.length] = (byte) ((wideningRatio - 11) & 0x7f);

		return barcodeNwRatio;
	}

	/**
	 * The command to set the character size for HRI characters.
	 * @param characterSize The printable character size for HRI characters.
	 * @return The command to set the character size for HRI characters.
	 */
	private byte[] getCommandHriCharacterSize(int characterSize) {
		/** The byte buffer to store the command data. */
		byte[] hriCharacterSize = new byte[HRI_CHARACTER_SIZE.length + 1];

		/** Set HRI character command. */
		System.arraycopy(HRI_CHARACTER_SIZE, 0, hriCharacterSize, 0, HRI_CHARACTER_SIZE.length);
		/** The size of HRI characters. */
		hriCharacterSize[0 + HRI_CHARACTER_SIZE.length] = (byte) (characterSize & 0x7f);

		return hriCharacterSize;
	}

	/**
	 * The command to set the HRI printing position.
	 * @param postion The HRI printing position relative to the barcode.
	 * @return The command to set the HRI printing position.
	 */
	private byte[] getCommandHriPrintPosition(int postion) {
		/** The byte buffer to store the command data. */
		byte[] hriPrintPosition = new byte[HRI_PRINT_POSITION.length + 1];

		/** Set HRI printing position. */
		System.arraycopy(HRI_PRINT_POSITION, 0, hriPrintPosition, 0, HRI_PRINT_POSITION.length);
		/** The printing position of HRI. */
		hriPrintPosition[0 + HRI_PRINT_POSITION.length] = (byte) (postion & 0x7f);

		return hriPrintPosition;
	}

	/**
	 * The command to print PDF417 with data.
	 * @param pdf417Mode Designate the PDF417 mode.
	 * @param errorCorrect Designate the PDF417 error correction value.
	 * @param cols Designate the number of PDF417 columns.
	 * @param wideningRatio PDF417 narrow-to-wide ratio
	 * @return  The command to print PDF417.
	 */
	private byte[] getCommandPrintPdf417(int pdf417Mode, int errorCorrect, int cols, int wideningRatio) {
		/** The byte buffer to store the command data. */
		byte[] pdf417 = new byte[PRINT_PDF417.length + 4];

		/** Set print PDF417 command. */
		System.arraycopy(PRINT_PDF417, 0, pdf417, 0, PRINT_PDF417.length);
		/** The PDF417 mode. */
		pdf417[0 + PRINT_PDF417.length] = (byte) (pdf417Mode & 0x7f);
		/** PDF417 error correction level. */
		pdf417[0 + PRINT_PDF417.length + 0x01] = (byte) (errorCorrect & 0x7f);
		/** The number of PDF417 columns. */
		pdf417[0 + PRINT_PDF417.length + 0x02] = (byte) (cols & 0x7f);
		/** PDF417 narrow-to-wide ratio */
		pdf417[0 + PRINT_PDF417.length + 0x03] = (byte) (wideningRatio & 0x7f);

		return pdf417;
	}

	/**
	 * The command to set pdf row height.
	 * @param height PDF417 row height.
	 * @return The command to set pdf row height.
	 */
	private byte[] getCommandPdfRowHeight(int height) {
		/** The byte buffer to store the command data. */
		byte[] pdfRowHeight = new byte[PDF_ROW_HEIGHT.length + 1];

		/** Set PDF ROW/COL Height command. */
		System.arraycopy(PDF_ROW_HEIGHT, 0, pdfRowHeight, 0, PDF_ROW_HEIGHT.length);
		/** The height of PDF417 modules. */
		pdfRowHeight[0 + PDF_ROW_HEIGHT.length] = (byte) (height & 0x7f);

		return pdfRowHeight;
	}

	/**
	 * The command to set pdf narrow width.
	 * @param width PDF417 narrow width.
	 * @return The command to set pdf narrow width.
	 */
	private byte[] getCommandPdfNarrowWidth(int width) {
		/** The byte buffer to store the command data. */
		byte[] PdfNarrowWidth = new byte[PDF_NARROW_WIDTH.length + 1];

		/** Set PDF417 narrow command. */
		System.arraycopy(PDF_NARROW_WIDTH, 0, PdfNarrowWidth, 0, PDF_NARROW_WIDTH.length);
		/** The width of PDF417 modules. */
		PdfNarrowWidth[0 + PDF_NARROW_WIDTH.length] = (byte) (width & 0x7f);

		return PdfNarrowWidth;
	}

	/**
	 * The command to print QR code.
	 * @param qrcodeMode Designate the QR code model.
	 * @param qrcodeVersion Designate the QR code version.
	 * @param errorCorrect Designate the QR code error correction value.
	 * @return The command to print QR code.
	 */
	private byte[] getCommandPrintQrcode(int qrcodeMode, int qrcodeVersion, int errorCorrect) {
		/** The byte buffer to store the command data. */
		byte[] printQrcode = new byte[PRINT_QRCODE.length + 4];

		/** Set print QRCODE command. */
		System.arraycopy(PRINT_QRCODE, 0, printQrcode, 0, PRINT_QRCODE.length);
		/** The QR code model. */
		printQrcode[0 + PRINT_QRCODE.length] = (byte) (qrcodeMode & 0x7f);
		/** The QR code version. */
		printQrcode[0 + PRINT_QRCODE.length + 0x01] = (byte) (qrcodeVersion & 0x7f);
		/** Fixed trailing parameters; errorCorrect is not used. */
		printQrcode[0 + PRINT_QRCODE.length + 0x02] = 0x00;
		// The last two parameter bytes are fixed. The errorCorrect argument does not reach the
		// command.
		printQrcode[0 + PRINT_QRCODE.length + 0x03] = (byte) 0x4D;

		return printQrcode;
	}

	/**
	 * The command to set a module size for QR codes.
	 * @param narrowWidth The module width of QRcode.
	 * @return The command to set a module size for QR codes.
	 */
	private byte[] getCommandQrcodeModuleSize(int narrowWidth) {
		/** The byte buffer to store the command data. */
		byte[] qrcodeModuleSize = new byte[QRCODE_MODULE_SIZE.length + 1];

		/** Set QR code module size command. */
		System.arraycopy(QRCODE_MODULE_SIZE, 0, qrcodeModuleSize, 0, QRCODE_MODULE_SIZE.length);
		/** The size of QR code modules. */
		qrcodeModuleSize[0 + QRCODE_MODULE_SIZE.length] = (byte) (narrowWidth & 0x7f);

		return qrcodeModuleSize;
	}

	/**
	 * The command to cut paper.
	 * @param mode The mode of cutting paper.
	 * @return The command to cut paper.
	 */
	private byte[] getCommandCutPaper(int mode) {
		/** The byte buffer to store the command data. */
		byte[] cutPaper = new byte[CUT_PAPER.length];

		/** Set paper cutting command. */
		System.arraycopy(CUT_PAPER, 0, cutPaper, 0, CUT_PAPER.length);
		/** The mode of paper cutting. */
		cutPaper[0 + 2] = (byte) (mode & 0x7f);

		return cutPaper;
	}

	/**
	 * The command to control cash drawer.
	 * @param pin The designated binary value of port.
	 * @param onTime ON time setting value.
	 * @return The command to control cash drawer.
	 */
	private byte[] getCommandGeneratePulse(int pin, int onTime) {
		/** The byte buffer to store the command data. */
		byte[] generatePulse = new byte[GENERATE_PULSE.length + 2];

		/** Set pulse command. */
		System.arraycopy(GENERATE_PULSE, 0, generatePulse, 0, GENERATE_PULSE.length);
		/** The pin number. */
		generatePulse[0 + GENERATE_PULSE.length] = (byte) ((pin - 1) & 0x7f);

		generatePulse[0 + GENERATE_PULSE.length + 0x01] = (byte) (onTime & 0x7f);

		return generatePulse;
	}

	/**
	 * Generates a command to beep.
	 * @param count The times of changes in the buzzer output. The range is from 0 to 255.
	 * @param onTime The period of times in which the buzzer is ON. The range is from 0 to 255.
	 * @return The command which made the buzzer sound.
	 */
	private byte[] getCommandBuzzer(int count, int onTime) {
		/** Byte array to transmit. */
		byte[] buzzer = new byte[BUZZER.length + 2];

		/** Set command to beep. */
		System.arraycopy(BUZZER, 0, buzzer, 0, BUZZER.length);

		// Count and on-time are halved and rounded up: count 5 is sent as 3, and 0 stays 0.
		buzzer[0 + BUZZER.length] = (byte) ((count + 1) / 2 & 0xff);
		buzzer[0 + BUZZER.length + 0x01] = (byte) ((onTime + 1) / 2 & 0xff);

		return buzzer;
	}

	/**
	 * The command for raster bitimage.
	 * @param width The width of raster bitimage.
	 * @param height The height of raster bitimage.
	 * @return The command which printed raster bitimage.
	 */
	private byte[] getCommandPrintRasterBitImage(int width, int height) {
		/** The byte buffer to store the command data. */
		byte[] rasterBitmapData = new byte[PRINT_RASTER_BIT_IMAGE.length + 4];

		/** Set image printing command in bitmap format. */
		System.arraycopy(PRINT_RASTER_BIT_IMAGE, 0, rasterBitmapData, 0, PRINT_RASTER_BIT_IMAGE.length);

		/** The index offset which indicate the width. */
		int offset = 0 + PRINT_RASTER_BIT_IMAGE.length;

		/** The caluclated width. */
		int widthCalc = 0;

		/** The image height. */
		int heightTmp = height;

		/** The number of bytes per image row. */
		int numberOfBytes = width / 8;
		// Each row is padded to whole bytes: a width of 10 dots needs 2 bytes.
		if (width % 8 != 0) {
			numberOfBytes++;
		}

		/** The image width in bytes. */
		int imageWidthPixel = numberOfBytes;
		/** The variable to represent horizontal printing size. */
		widthCalc = imageWidthPixel % 256;
		// The width in bytes and the height in dots are sent little-endian. For 600 by 300, width
		// 75 gives 4B 00 and height 300 gives 2C 01.
		rasterBitmapData[offset] = (byte) (widthCalc & 0xff);
		offset++;

		/** The variable to represent horizontal printing size. */
		widthCalc = imageWidthPixel / 256;
		rasterBitmapData[offset] = (byte) (widthCalc & 0xff);
		offset++;

		widthCalc = heightTmp % 256;
		rasterBitmapData[offset] = (byte) (widthCalc & 0xff);
		offset++;

		int yL = heightTmp / 256;
		rasterBitmapData[offset] = (byte) (yL & 0xff);
		return rasterBitmapData;
	}

	/**
	 * The command of auto forward.(print text and feed paper at the end by printer.
	 * @return The command of auto forward.
	 */
	private byte[] getCommandTagProcessing() {
		return START_TAG_PROCESSING;
	}

	/**
	 * The command to register an image as a stamp.
	 * @param keyCode1 The key code which referred to the stamp to be registered.
	 * @param keyCode2 The key code which referred to the stamp to be registered.
	 * @param width The width of the stamp to be registered.
	 * @param height The height of the stamp to be registered.
	 * @return The command to register an image as a stamp.
	 */
	private byte[] getCommandRegisterStamp(int keyCode1, int keyCode2, int width, int height) {
		/** The byte buffer to store the command data. */
		byte[] registerStamp = new byte[REGISTER_STAMP.length];

		/** Set stamp registration command. */
		System.arraycopy(REGISTER_STAMP, 0, registerStamp, 0, REGISTER_STAMP.length);

		/** The size of the stamp image. */
		int stampImageSize = 0;
		/** The caluclated image width. */
		int widthCalc = 0;
		/** The caluclated image height. */
		int heightTmp = height;
		/** The number of bytes per image row. */
		int byteHeight = width / 8;
		if (width % 8 != 0) {
			byteHeight++;
		}

		/** Store the data size into the arrayed command. */
		stampImageSize = byteHeight * heightTmp + REGISTER_STAMP.length - 7;
		widthCalc = stampImageSize % 256;
		registerStamp[0 + 3] = (byte) (widthCalc & 0xff);
		widthCalc = (stampImageSize /= 256) % 256;
		registerStamp[0 + 3 + 0x01] = (byte) (widthCalc & 0xff);
		widthCalc = (stampImageSize /= 256) % 256;
		registerStamp[0 + 3 + 0x02] = (byte) (widthCalc & 0xff);
		widthCalc = (stampImageSize /= 256) % 256;
		registerStamp[0 + 3 + 0x03] = (byte) (widthCalc & 0xff);

		/** Insert the key code(1st). */
		registerStamp[0 + 7 + 0x03] = (byte) (keyCode1 & 0xff);
		/** Insert the key code(2nd). */
		registerStamp[0 + 7 + 0x04] = (byte) (keyCode2 & 0xff);

		/** The number of bytes per image row. */
		int numberOfBytes = width / 8;
		if (width % 8 != 0) {
			numberOfBytes++;
		}

		/** Store the width of bitmap data into the arrayed command. */
		widthCalc = (numberOfBytes *= 8) % 256;
		registerStamp[0 + 13] = (byte) (widthCalc & 0xff);
		widthCalc = numberOfBytes / 256;
		registerStamp[0 + 13 + 0x01] = (byte) (widthCalc & 0xff);

		/**Store the height of the bitmap data into the arrayed command. */
		widthCalc = heightTmp % 256;
		registerStamp[0 + 13 + 0x02] = (byte) (widthCalc & 0xff);
		widthCalc = heightTmp / 256;
		registerStamp[0 + 13 + 0x03] = (byte) (widthCalc & 0xff);

		return registerStamp;
	}

	/**
	 * The command to print the registered stamp.
	 * @param keyCode1 The key code which referred to the registered stamp.
	 * @param keyCode2 The key code which referred to the registered stamp.
	 * @return The command to print the registered stamp.
	 */
	private byte[] getCommandPrintStamp(int keyCode1, int keyCode2) {
		/** The byte buffer to store the command data. */
		byte[] printStamp = new byte[PRINT_STAMP.length];

		/** Set stamp printing command. */
		System.arraycopy(PRINT_STAMP, 0, printStamp, 0, PRINT_STAMP.length);

		/** Insert the key code(1st). */
		printStamp[0 + 7] = (byte) (keyCode1 & 0xff);
		/** Insert the key code(2nd). */
		printStamp[0 + 7 + 0x01] = (byte) (keyCode2 & 0xff);

		return printStamp;
	}

	/**
	 * The command to unregister a stamp.
	 * @param keyCode1 The key code which referred to the stamp to be unregistered.
	 * @param keyCode2 The key code which referred to the stamp to be unregistered.
	 * @return The command to unregister a stamp.
	 */
	private byte[] getCommandUnregisterStamp(int keyCode1, int keyCode2) {
		/** The byte buffer to store the command data. */
		byte[] unregisterStamp = new byte[UNREGISTER_STAMP.length];

		/** Set unregister-stamp command. */
		System.arraycopy(UNREGISTER_STAMP, 0, unregisterStamp, 0, UNREGISTER_STAMP.length);

		/** Insert the key code(1st). */
		unregisterStamp[0 + 7] = (byte) (keyCode1 & 0xff);
		/** Insert the key code(2nd). */
		unregisterStamp[0 + 7 + 0x01] = (byte) (keyCode2 & 0xff);

		return unregisterStamp;
	}

	/**
	 * The command to register a style sheet.
	 * @param styleSheetNo The number of the style sheet to be registered.
	 * @param numberOfStyle The number of styles included in the style sheet.
	 * @return The command to register a style sheet.
	 */
	private byte[] getCommandRegisterStyleSheet(int styleSheetNo, int numberOfStyle) {
		/** The byte buffer to store the command data. */
		byte[] registerStyleSheet = new byte[REGISTER_STYLE_SHEET.length
				+ 2];

		/** Set stylesheet registration command. */
		System.arraycopy(REGISTER_STYLE_SHEET, 0, registerStyleSheet, 0, REGISTER_STYLE_SHEET.length);

		registerStyleSheet[0 + REGISTER_STYLE_SHEET.length] = (byte) (styleSheetNo & 0xff);
		registerStyleSheet[0 + REGISTER_STYLE_SHEET.length + 0x01] = (byte) (numberOfStyle & 0xff);

		return registerStyleSheet;
	}

	/**
	 * The command to unregister style sheet.
	 * @param styleSheetNo The number of the style sheet which is referred to be unregistered.
	 * @return The command to unregister style sheet.
	 */
	private byte[] getCommandUnregisterStyleSheet(int styleSheetNo) {
		/** The byte buffer to store the command data. */
		byte[] unregisterStyleSheet = new byte[UNREGISTER_STYLE_SHEET.length
				+ 2];

		/** Set style unregister command. */
		System.arraycopy(UNREGISTER_STYLE_SHEET, 0, unregisterStyleSheet, 0, UNREGISTER_STYLE_SHEET.length);
		/** Store the sheet number. */
		unregisterStyleSheet[0 + UNREGISTER_STYLE_SHEET.length] = (byte) (styleSheetNo & 0xff);

		return unregisterStyleSheet;
	}

	/**
	 * The command to execute stamp or style sheet.
	 * @param sheetNo The number of the style sheet which is referred to be executed.
	 * @return The command to execute stamp or style sheet.
	 */
	private byte[] getCommandExecutionResponseRequest(int sheetNo) {
		/** The byte buffer to store the command data. */
		byte[] executionResponseRequest = new byte[EXECUTION_RESPONSE_REQUEST.length
				+ 1];

		/** Set the command to request execution response. */
		System.arraycopy(EXECUTION_RESPONSE_REQUEST, 0, executionResponseRequest, 0,
				EXECUTION_RESPONSE_REQUEST.length);
		/** Store the sheet number. */
		executionResponseRequest[0 + EXECUTION_RESPONSE_REQUEST.length] = (byte) (sheetNo & 0xff);

		return executionResponseRequest;
	}

	/**
	 * The command of response for remaining capacity of user area.
	 * @return The command which requested response for remaining capacity of user area.
	 */
	private byte[] getCommandUserAreaRemainingCapacityResponse() {
		return USER_AREA_REMAINING_CAPACITY_RESPONSE;
	}

	/**
	 * The command of response for arrange remaining capacity of user area.
	 * @return The command which requested response for arrange remaining capacity of user area.
	 */
	private byte[] getCommandArrangeUserAreaRemainingCapacityResponse() {
		return ARRANGE_USER_AREA_REMAINING_CAPACITY_RESPONSE;
	}

	/**
	 * The command of response for remaining capacity of nv graphics memory.
	 * @return The command which requested response for remaining capacity of nv graphics memory.
	 */
	private byte[] getCommandNvGraphicsMemoryRemainingCapacity() {
		return NV_GRAPHICS_MEMORY_REMAINING_CAPACITY;
	}

	/**
	 * The command of response for key code of nv graphics memory.
	 * @return The command which requested response for key code of nv graphics memory.
	 */
	private byte[] getCommandNvGraphicsMemoryKeyCode() {
		return NV_GRAPHICS_MEMORY_KEY_CODE;
	}

	/**
	 * The command to select bit image (MSB first).
	 * @return The command which selects bit image (MSB first).
	 */
	private byte[] getCommandSelectImageMsb() {
		return getCommandSelectImageLsbMsb(true);
	}

	/**
	 * The command to select bit image (MSB first/LSB first).
	 * @param setImageMsb Setting about image MSB or LSB.
	 * @return The command which selects bit image (MSB first/LSB first).
	 */
	private byte[] getCommandSelectImageLsbMsb(Boolean setImageMsb) {
		/** The byte buffer to store the command data. */
		byte[] imageMsb = new byte[SELECT_IMAGE_LSB_MSB.length + IMAGE_MSB.length];

		/** Set command of image position MSB. */
		System.arraycopy(SELECT_IMAGE_LSB_MSB, 0, imageMsb, 0, SELECT_IMAGE_LSB_MSB.length);
		/** Set command of image position MSB. */
		System.arraycopy(setImageMsb ? IMAGE_MSB : IMAGE_LSB, 0, imageMsb, 0 + SELECT_IMAGE_LSB_MSB.length,
				setImageMsb ? IMAGE_MSB.length : IMAGE_LSB.length);

		return imageMsb;
	}

	/**
	 * Generate the command for request printer Id.
	 * @return The command for sending printer Id.
	 */
	private byte[] getCommandSendPrinterID() {
		/** Set the request printer Id command. */
		return SEND_PRINTER_ID;
	}

	/**
	 * Generates a command which request internal reset for net interface.
	 * @return The command which request internal reset for net interface.
	 */
	private byte[] getCommandTcpResetRequest() {
		return new TcpRequestPacket((byte) 0x40).getPacketData();
	}

	/*
	 * The command of text decoration.
	 * @param bold Format bold.
	 * @param underline Format underline.
	 * @param reverse Format reverse character.
	 * @param font Specify the font type.
	 * @param scale Specify the character scale.
	 * @param align Specify the alignment of the string.
	 * @return The command of text decoration.
	 * @throws PrinterException Parameter is invalid.
	 */
	@Override
	public byte[] getPrinterCommandTextDecoration(
			CharacterBold bold, CharacterUnderline underline, CharacterReverse reverse,
			CharacterFont font, CharacterScale scale, PrintAlignment align)
			throws PrinterException {

		/** The byte buffer to store the command data. */
		byte[] textDecorationCommand = new byte[SELECT_FONT_SIZE.length
		                                        + SELECT_KANJI_FONT_SIZE.length + SET_BOLD.length + SET_UNDERLINE.length
		                                        + SET_KANJI_UNDERLINE.length + SET_REVERSE.length + SELECT_CHARA_SIZE.length
		                                        + SET_POSITION.length + FEED_FORWARD_PAPER.length + 8];
		/** The index offset. */
		int i = 0;
		/** Set command of paper feed. */
		System.arraycopy(FEED_FORWARD_PAPER, 0, textDecorationCommand, 0, FEED_FORWARD_PAPER.length);
		i += FEED_FORWARD_PAPER.length;
		System.arraycopy(SELECT_FONT_SIZE, 0, textDecorationCommand, i, SELECT_FONT_SIZE.length);
		i += SELECT_FONT_SIZE.length;
		/** Specify the character font. */
		switch (font) {
		case FONT_A:
			textDecorationCommand[i] = FONT_SIZE_24[0];
			i++;
			break;

		case FONT_B:
			textDecorationCommand[i] = FONT_SIZE_16[0];
			i++;
			break;

		default:
			break;
		}

		/** Set command of Kanji font size. */
		System.arraycopy(SELECT_KANJI_FONT_SIZE, 0, textDecorationCommand, i, SELECT_KANJI_FONT_SIZE.length);
		i += SELECT_KANJI_FONT_SIZE.length;
		/** Specify the character font. */
		switch (font) {
		case FONT_A:
			textDecorationCommand[i] = FONT_SIZE_24[0];
			i++;
			break;

		case FONT_B:
			textDecorationCommand[i] = FONT_SIZE_16[0];
			i++;
			break;

		default:
			break;
		}

		/** Set command of bold characters. */
		System.arraycopy(SET_BOLD, 0, textDecorationCommand, i, SET_BOLD.length);
		i += SET_BOLD.length;
		/** Specify the bold setting. */
		switch (bold) {
		case BOLD_CANCEL:
			textDecorationCommand[i] = BOLD_DEFAULT[0];
			i++;
			break;

		case BOLD:
			textDecorationCommand[i] = BOLD[0];
			i++;
			break;

		default:
			break;
		}

		/** Set command of underline characters. */
		System.arraycopy(SET_UNDERLINE, 0, textDecorationCommand, i, SET_UNDERLINE.length);
		i += SET_UNDERLINE.length;
		// The same underline value goes to both the alphanumeric and the kanji underline commands.
		textDecorationCommand[i] = (byte) (underline.getValue() & 0x7f);
		i++;
		/** Set command of underline for Kanji characters. */
		System.arraycopy(SET_KANJI_UNDERLINE, 0, textDecorationCommand, i, SET_KANJI_UNDERLINE.length);
		i += SET_KANJI_UNDERLINE.length;
		textDecorationCommand[i] = (byte) (underline.getValue() & 0x7f);
		i++;
		/** Set command of reverse characters. */
		System.arraycopy(SET_REVERSE, 0, textDecorationCommand, i, SET_REVERSE.length);
		i += SET_REVERSE.length;
		/** Specify the reverse setting. */
		switch (reverse) {
		case REVERSE_CANCEL:
			textDecorationCommand[i] = REVERSE_DEFAULT[0];
			i++;
			break;

		case REVERSE:
			textDecorationCommand[i] = REVERSE[0];
			i++;
			break;

		default:
			break;
		}

		/** Set command of character size. */
		System.arraycopy(SELECT_CHARA_SIZE, 0, textDecorationCommand, i, SELECT_CHARA_SIZE.length);
		i += SELECT_CHARA_SIZE.length;
		textDecorationCommand[i] = (byte) (scale.getValue() & 0x7f);
		i++;
		/** Set character alignment. */
		if (align == PrintAlignment.ALIGNMENT_LEFT || align == PrintAlignment.ALIGNMENT_CENTER
				|| align == PrintAlignment.ALIGNMENT_RIGHT) {
			/** Set command of position. */
			System.arraycopy(SET_POSITION, 0, textDecorationCommand, i, SET_POSITION.length);
			i += SET_POSITION.length;
			textDecorationCommand[i] = (byte) (align.getValue() & 0x7f);
		}
		return textDecorationCommand;
	}

	/*
	 * The command of setting barcode module size.
	 * @param width Size of barcode.
	 * @return The command of setting barcode module size.
	 * @throws PrinterException The value of the parameter is incorrect.
	 */
	@Override
	protected byte[] getPrinterCommandBarcodeModuleSize(ModuleSize width) throws PrinterException {
		return getPrinterCommandBarcodeModuleSize(width, NwRatio.NWRATIO_1TO2_5);
	}

	/**
	 * The command of setting barcode module size.
	 * @param width Size of barcode.
	 * @param nwRatio Ratio of the barcode module to the height.
	 * @return The command of setting barcode module size.
	 * @throws PrinterException The value of the parameter is incorrect.
	 */
	@Override
	protected byte[] getPrinterCommandBarcodeModuleSize(ModuleSize width, NwRatio nwRatio) throws PrinterException {
		/** The byte buffer to store the command data. */
		byte[] barcodeModuleSize = new byte[BARCODE_HORIZONTAL_SIZE.length
		                                    + BARCODE_NW_RATIO.length + 2];
		/** Offset of reference source. */
		int i = 0;
		/** Set barcode horizontal size command. */
		System.arraycopy(BARCODE_HORIZONTAL_SIZE, 0, barcodeModuleSize, 0, BARCODE_HORIZONTAL_SIZE.length);
		i += BARCODE_HORIZONTAL_SIZE.length;
		/** The value which represents width of barcode modules. */
		barcodeModuleSize[i] = (byte) (width.getValue() & 0x7f);
		i++;
		/** Set command of narrow-to-wide ratio. */
		System.arraycopy(BARCODE_NW_RATIO, 0, barcodeModuleSize, i, BARCODE_NW_RATIO.length);
		i += BARCODE_NW_RATIO.length;
		/** The parameter which represents the narrow-to-wide ratio of barcode. */
		barcodeModuleSize[i] = (byte) ((nwRatio.getValue() - 11) & 0x7f);
		return barcodeModuleSize;
	}

	/**
	 * Receive response data from the printer.
	 * @param value Response data
	 * @param function The parameter which represents the processing details.
	 * @throws PrinterException This exception is thrown when there is no response from the printer.
	 */
	@Override
	protected void analyzeReceiveData(int[] value, int function) throws PrinterException {
		/** The value which represents data length to receive. */
		int dataLen = 0;
		switch (function) {
		case COMMAND_PRINTER_STATUS:
			if (mPortManager instanceof TcpManager) {
				mReceiveData = new byte[21];
			} else {
				mReceiveData = new byte[8];
			}
			dataLen = 6;
			mReceiveOffset = 0;
			break;

		case COMMAND_EXECUTION_RESPONSE_REQUEST:
			dataLen = 13;
			break;

		case COMMAND_USER_AREA_REMAINING_CAPACITY_RESPONSE:

		case COMMAND_ARRANGE_USER_AREA_REMAINING_CAPACITY_RESPONSE:

		case COMMAND_NV_GRAPHICS_MEMORY_REMAINING_CAPACITY:
			mReceiveData = new byte[8];
			mReceiveOffset = 0;
			dataLen = 13;
			break;

		case COMMAND_FUNCTION_SETTING_RESPONSE:
			mReceiveData = new byte[FUNCTION_SETTING_RESPONSE_SIZE * 2 + 2];
			dataLen = 1;
			mReceiveOffset = 0;
			break;

		case COMMAND_SEND_PRINTER_ID:
			mReceiveData = new byte[PRINTER_ID_SIZE * 2 + 2];
			dataLen = 1;
			mReceiveOffset = 0;
			break;

		case COMMAND_INITIALIZE_PRINTER:
			dataLen = 1;
			break;

		case COMMAND_PRINTER_RESET:
			/** The received data size. */
			dataLen = 12;
			if (mPortManager instanceof TcpManager) {
				mReceiveData = new byte[21];
			}
			mReceiveOffset = 0;
			break;

		default:
			break;
		}

		/** The value set to the timeout time. */
		long stDate = new Date().getTime() + mReceiveTimeout;
		/** The value which represents elapsed time. */
		long nowDate = 0;

		for (;;) {
			nowDate = new Date().getTime();
			// The remaining timeout is recomputed from a fixed deadline on every pass, so partial
			// receives do not restart the clock; the loop itself exits only when
			// checkPrinterResponse reports a complete response, or when receive throws.
			if (checkPrinterResponse(value, mPortManager.receive(dataLen, (int) (stDate - nowDate)), function)) {
				break;
			}
		}
	}

	/**
	 * The method to receive the response from the printer.
	 * @param readBytesList List which stored the received strings.
	 * @param function The parameter which represents the processing details.
	 * @throws PrinterException This exception is thrown when there is no response from the printer.
	 */
	@Override
	protected void analyzeReceiveData(ArrayList<String> readBytesList, int function) throws PrinterException {
		/** The maximum data size to receive. */
		int dataLen = 0;

		switch (function) {
		/** The method to receive the response from the printer for reading raw data. */
		case COMMAND_NV_GRAPHICS_MEMORY_KEY_CODE:
			mReceiveData = new byte[128];
			mReceiveOffset = 0;
			dataLen = 13;
			break;
		default:
			break;
		}

		/** The value set to the timeout time. */
		long stDate = new Date().getTime() + mReceiveTimeout;
		/** The value which represents elapsed time. */
		long nowDate = 0;

		for (;;) {
			nowDate = new Date().getTime();
			if (checkPrinterResponse(readBytesList, mPortManager.receive(dataLen, (int) (stDate - nowDate)), function)) {
				break;
			}
		}
	}

	/**
	 * Analyze response data from printer.
	 * @param value Storage area for response data.
	 * @param recData Receive data.
	 * @param function The parameter which represents the processing details.
	 * @return True for response completion. False for processing incompletion.
	 * @throws PrinterException This exception is thrown when there is no response from the printer.
	 */
	private boolean checkPrinterResponse(int[] value, byte[] recData, int function) throws PrinterException {
		if (recData == null || recData.length == 0) {
			return false;
		}

		ByteArrayInputStream bais;
		DataInputStream dis = null;
		/** Response reception completion flag. */
		boolean reFlg = false;
		switch (function) {

		/** When command to request auto status response. */
		case COMMAND_PRINTER_STATUS:
			if (!(mPortManager instanceof TcpManager)) {
				for (int i = 0; i < recData.length; i++) {
					/** Status response start. */
					if ((recData[i] & 0xf0) == 0xc0) {
						mReceiveOffset = 0;
						mReceiveData[mReceiveOffset++] = (byte) (recData[i] & 0x0f);
					} else if ((mReceiveOffset > 0) && ((recData[i] & 0xf0) == 0xd0)) {
						mReceiveData[mReceiveOffset++] = (byte) (recData[i] & 0x0f);
						if (mReceiveOffset == 8) {
							/** Get printer status on completion of response. */
							byte[] buf4Int = new byte[4];
							// Eight nibbles arrive least significant first: mReceiveData[7] and
							// [6] form the high byte and [1] and [0] the low byte. For example,
							// nibbles 1,2,0,0,0,0,0,0 give the bytes 00 00 00 21, so readInt
							// yields 0x21.
							buf4Int[0] = (byte) (mReceiveData[(7)] << 4);
							buf4Int[0] += mReceiveData[(6)];
							buf4Int[1] = (byte) (mReceiveData[(5)] << 4);
							buf4Int[1] += mReceiveData[(4)];
							buf4Int[2] = (byte) (mReceiveData[(3)] << 4);
							buf4Int[2] += mReceiveData[(2)];
							buf4Int[3] = (byte) (mReceiveData[(1)] << 4);
							buf4Int[3] += mReceiveData[(0)];

							try {
								bais = new ByteArrayInputStream(buf4Int);
								dis = new DataInputStream(bais);
								value[0] = dis.readInt();
								bais = null;
								dis.close();
								dis = null;
							} catch (IOException e) {
								value[0] = 0;
							} finally {
								try {
									if (dis != null) {
										dis.close();
									}
								} catch (IOException e) {

								}
							}
							reFlg = true;
							break;
						}
					} else if ((recData[i] & 0xf0) != 0x10) {
						mReceiveOffset = 0;
					}
				}
			} else {
				for (int i = 0; i < recData.length; i++) {
					// Over TCP a 0x53 byte restarts the packet. A sixth byte of 0xC0 ends it early
					// with status 0; otherwise the frame runs to 21 bytes and the status comes
					// from the low nibbles of bytes 13 to 20.
					if (recData[i] == 0x53) {
						mReceiveOffset = 0;
						mReceiveData[mReceiveOffset++] = 0x53;
					} else {
						// mReceiveData holds 21 bytes for TCP, set in analyzeReceiveData, so the
						// frame must reach 6 or 21 before the offset runs past the buffer.
						mReceiveData[mReceiveOffset++] = recData[i];
						if (mReceiveOffset == 6) {
							//TCP status response data from printer.
							if (recData[i] == (byte) 0xc0) {
								value[0] = 0;
								reFlg = true;
								break;
							}
						} else if (mReceiveOffset == 21) {
							byte[] buf4Int = new byte[4];
							// Only the low nibble of each byte is used, with the higher index
							// supplying the high half, so bytes 20 and 19 make the most
							// significant byte of the status.
							buf4Int[0] = (byte) (((byte) (mReceiveData[(20)] & 0x0f) << 4)
									+ (byte) (mReceiveData[(19)] & 0x0f));
							buf4Int[1] = (byte) (((byte) (mReceiveData[(18)] & 0x0f) << 4)
									+ (byte) (mReceiveData[(17)] & 0x0f));
							buf4Int[2] = (byte) (((byte) (mReceiveData[(16)] & 0x0f) << 4)
									+ (byte) (mReceiveData[(15)] & 0x0f));
							buf4Int[3] = (byte) (((byte) (mReceiveData[(14)] & 0x0f) << 4)
									+ (byte) (mReceiveData[(13)] & 0x0f));
							try {
								bais = new ByteArrayInputStream(buf4Int);
								dis = new DataInputStream(bais);
								value[0] = dis.readInt();
								bais = null;
								dis.close();
								dis = null;
							} catch (IOException e) {
								value[0] = 0;
							} finally {
								try {
									if (dis != null) {
										dis.close();
									}
								} catch (IOException e) {
								}
							}
							reFlg = true;
							break;
						}
					}
				}
			}
			break;

		/** Processing result of execution command. */
		case COMMAND_EXECUTION_RESPONSE_REQUEST:
			/** Error code. */
			int result = 0;
			reFlg = false;
			for (int i = 0; i < recData.length; i++) {
				result = (recData[i] & 0xff);
				// The execution response is a single byte from 0x80 to 0x8F. It is accepted only
				// when its low nibble matches the low nibble of value[0], which the caller presets
				// to the requested sheet number, and the full byte then replaces value[0].
				if ((result >= 0x80) && (result <= 0x8f)) {
					if ((value[0] & 0x0f) == (recData[i] & 0x0f)) {
						value[0] = result;
						reFlg = true;
					}
				}
			}
			break;

		/** Data acquisition result of user area remains. */
		case COMMAND_USER_AREA_REMAINING_CAPACITY_RESPONSE:

			/** Data acquisition result of user area arrange remains. */
		case COMMAND_ARRANGE_USER_AREA_REMAINING_CAPACITY_RESPONSE:

			/**Data acquisition result of NV graphics remains. */
		case COMMAND_NV_GRAPHICS_MEMORY_REMAINING_CAPACITY:
			for (int i = 0; i < recData.length; i++) {
				// 0x0E starts a frame and 0x00 ends it. Bytes with high nibble 0xE or 0xF carry
				// one data nibble each, and high nibble 0x1 is skipped. The frame completes only
				// with exactly 8 nibbles, which become a 4-byte big-endian int.
				if ((recData[i] & 0xff) == 0x0e) {
					mReceiveOffset = 0;
				} else if ((recData[i] & 0xff) == 0x00) {
					if (mReceiveOffset == (4 * 2)) {
						/** Get printer status on completion of response. */
						byte[] buf4Int = new byte[4];
						for (int j = 0; j < 4; j++) {
							// The nibble pairs are stored low first and the bytes least
							// significant first, hence the index 3 - j. Nibbles 5,0 at j=0 give
							// buf4Int[3] = 0x05.
							buf4Int[3 - j] = (byte) (mReceiveData[(1 * 2) * j + 1] << 4);
							buf4Int[3 - j] += mReceiveData[(1 * 2) * j];
						}

						try {
							bais = new ByteArrayInputStream(buf4Int);
							dis = new DataInputStream(bais);
							value[0] = dis.readInt();
							bais = null;
							dis.close();
							dis = null;
						} catch (IOException e) {
							value[0] = 0;
						} finally {
							try {
								if (dis != null) {
									dis.close();
								}
							} catch (IOException e) {

							}
						}
						reFlg = true;
						break;
					}
				} else if (((recData[i] & 0xf0) == 0xf0) || ((recData[i] & 0xf0) == 0xe0)) {
					mReceiveData[mReceiveOffset++] = (byte) (recData[i] & 0x0f);
				} else if ((recData[i] & 0xf0) == 0x10) {
					/** handshake request processing. */
				} else {
					mReceiveOffset = 0;
				}
			}
			break;

			/** Data acquisition result of function setting value. */
		case COMMAND_FUNCTION_SETTING_RESPONSE:
			reFlg = false;
			for (int i = 0; i < recData.length; i++) {
				if ((recData[i] & 0xff) == 0x0e) {
					mReceiveOffset = 0;
				} else if ((recData[i] & 0xff) == 0x00) {
					// Forty bytes arrive as 80 nibbles; a terminator seen with any other count is
					// ignored, and reception continues.
					if (mReceiveOffset == (FUNCTION_SETTING_RESPONSE_SIZE * 2)) {
						for (int j = 0; j < (40); j++) {
							// The cast to byte keeps only the low 8 bits, so each value can be
							// negative; callers that need an unsigned value mask with 0xff.
							value[j] = (byte) ((mReceiveData[(1 * 2) * j + 1]
									<< 4) + mReceiveData[(1 * 2) * j]);
						}
						reFlg = true;
						break;
					}
				} else if (((recData[i] & 0xf0) == 0xf0) || ((recData[i] & 0xf0) == 0xe0)) {
					mReceiveData[mReceiveOffset++] = (byte) (recData[i] & 0x0f);
				} else if ((recData[i] & 0xf0) == 0x10) {
					/** handshake request processing. */
				} else {
					mReceiveOffset = 0;
				}
			}
			break;

		/** Response processing of printer id request. */
		case COMMAND_SEND_PRINTER_ID:
			reFlg = false;
			for (int i = 0; i < recData.length; i++) {
				if ((recData[i] & 0xff) == 0x0e) {
					mReceiveOffset = 0;
				} else if ((recData[i] & 0xff) == 0x00) {
					if (mReceiveOffset == PRINTER_ID_SIZE * 2) {
						for (int j = 0; j < (PRINTER_ID_SIZE); j++) {
							value[j] = (byte) ((mReceiveData[(1 * 2) * j + 1]
									<< 4) + mReceiveData[(1 * 2) * j]);
						}
						reFlg = true;
						break;
					}
				} else if (((recData[i] & 0xf0) == 0xf0) || ((recData[i] & 0xf0) == 0xe0)) {
					mReceiveData[mReceiveOffset++] = (byte) (recData[i] & 0x0f);
				} else if ((recData[i] & 0xf0) == 0x10) {
					/** handshake request processing. */
				} else {
					mReceiveOffset = 0;
				}
			}
			break;

		/** Response of printer initialization. */
		case COMMAND_INITIALIZE_PRINTER:
			reFlg = false;
			for (int i = 0; i < recData.length; i++) {
				// Initialization counts as acknowledged once a 0xB2 byte appears; value[0] keeps
				// it sign-extended.
				if ((recData[i] & 0xff) == 0xb2) {
					value[0] = recData[i];
					reFlg = true;
				}
			}
			break;

		case COMMAND_PRINTER_RESET:
			if (mPortManager instanceof UsbManager) {
				reFlg = false;
				for (int i = 0; i < recData.length; i++) {
					// Over USB, a 0xB1 byte completes the reset response.
					if ((recData[i] & 0xff) == 0xb1) {
						value[0] = recData[i];
						reFlg = true;
					}
				}
				break;
			} else {
				for (int i = 0; i < recData.length; i++) {
					//Status response start.
					if (recData[i] == 0x53) {
						mReceiveOffset = 0;
						mReceiveData[mReceiveOffset++] = recData[i];
					} else {
						mReceiveData[mReceiveOffset++] = recData[i];
						if (mReceiveOffset == 6) {
							//TCP status response data from printer.
							if (recData[i] == (byte) 0xc0) {
								value[0] = 0;
								reFlg = true;
								break;
							}
						} else if (mReceiveOffset == 21) {
							//TCP reset response data from printer.
							byte[] buf4Int = new byte[4];
							buf4Int[0] = (byte) (((byte) (mReceiveData[(20)] & 0x0f) << 4)
									+ (byte) (mReceiveData[(19)] & 0x0f));
							buf4Int[1] = (byte) (((byte) (mReceiveData[(18)] & 0x0f) << 4)
									+ (byte) (mReceiveData[(17)] & 0x0f));
							buf4Int[2] = (byte) (((byte) (mReceiveData[(16)] & 0x0f) << 4)
									+ (byte) (mReceiveData[(15)] & 0x0f));
							buf4Int[3] = (byte) (((byte) (mReceiveData[(14)] & 0x0f) << 4)
									+ (byte) (0x0f & mReceiveData[(13)]));
							try {
								bais = new ByteArrayInputStream(buf4Int);
								dis = new DataInputStream(bais);
								value[0] = dis.readInt();
								bais = null;
								dis.close();
								dis = null;
							} catch (IOException e) {
								value[0] = 0;
							} finally {
								try {
									if (dis != null) {
										dis.close();
									}
								} catch (IOException e) {
								}
							}
							reFlg = true;
							break;
						}
					}
				}
			}
			break;
		default:
			break;
		}
		return reFlg;
	}

	/**
	 * Analyze response data from printer.
	 * @param readBytesList Storage area for received strings.
	 * @param recData Receive data.
	 * @param function The parameter which represents the processing details.
	 * @return True for response completion. False for processing incompletion.
	 * @throws PrinterException This exception is thrown when there is no response from the printer.
	 */
	private boolean checkPrinterResponse(ArrayList<String> readBytesList, byte[] recData, int function)
			throws PrinterException {

		if (recData == null || recData.length == 0) {
			return false;
		}

		/** Response reception completion flag. */
		boolean reFlg = false;
		switch (function) {
		case COMMAND_NV_GRAPHICS_MEMORY_KEY_CODE:
			for (int i = 0; i < recData.length; i++) {
				if ((recData[i] & 0xff) == 0x02) {
					mReceiveOffset = 0;
				} else if ((recData[i] & 0xff) == 0x00) {
					/** Reflect reading data for arranged data. */
					for (int j = 1; j < mReceiveOffset - 1; j += 2) {
						// Each 2-character chunk starting at index 1 is added as one String. Index
						// 0 is a marker that, when it equals 0x40, ends the read; any other value
						// means more blocks will follow.
						readBytesList.add(new String(mReceiveData, j, 2));
					}
					/** Send ACK to printer. */
					byte[] sendData = { (byte) 0x06 };
					// Every terminated block is acknowledged with 0x06, including the last, so
					// that the printer sends the next block.
					mPortManager.send(13, sendData, 0,
							sendData.length, mSendTimeout);
					if (mReceiveData[0] == 0x40) {
						reFlg = true;
					}
					break;
				} else if (((recData[i] >= 0x20) && (recData[i] <= 0x7f))) {
					mReceiveData[mReceiveOffset++] = recData[i];
				} else if ((recData[i] & 0xf0) == 0x10) {
					/** Unnecessary packet exclusion. */
				} else {
					mReceiveOffset = 0;
				}
			}
			break;
		default:
			break;
		}

		return reFlg;
	}

	/**
	 * Prescribe the size of the image file that can be printed.
	 * @param commandType The parameter which represents the processing details.
	 * @param width The width of the image.
	 * @param height The height of the image.
	 * @return True : The image file size is within the range. False : The image file size is out of range.
	 */
	@Override
	protected boolean checkImageFileSize(int commandType, int width, int height) {
		/** The check result. */
		boolean result = false;

		switch (commandType) {
		case COMMAND_REGISTER_LOGO:
			/** The maximum size of the stamp. */
			if ((width > REGISTER_STAMP_MAX_WIDTH) || (height > REGISTER_STAMP_MAX_HEIGHT)) {
				break;
			}
			// A size is rejected only when both dimensions exceed the print span, so one side may
			// be wider than mMaxPrintSpan.
			if ((width > mMaxPrintSpan) && (height > mMaxPrintSpan)) {
				break;
			}
			result = true;
			break;

		case COMMAND_PRINT_RASTER_BIT_IMAGE:
			/** The maximum size of the raster image. */
			if ((width > PRINT_RASTER_BIT_IMAGE_MAX_WIDTH) || (height > PRINT_RASTER_BIT_IMAGE_MAX_HEIGHT)) {
				break;
			}
			if ((width > mMaxPrintSpan) && (height > mMaxPrintSpan)) {
				break;
			}
			result = true;
			break;

		default:
			/** When other command code is input. */
			result = false;
			break;
		}

		return result;
	}

	/**
	 * public interface prohibited for PoS product.
	 * Throws exception.
	 */
	@Override
	public void sendTextEx(String data, CharacterBold bold, CharacterUnderline underline, CharacterFont font, CharacterScale scale)
		throws PrinterException{
		throw new PrinterException(-1, "Failed to get handle.");
	}

	/**
	 * Print barcode with the default narrow-to-wide ratio.
	 */
	@Override
	public void printBarcode(BarcodeSymbol symbol, String data, ModuleSize width, int height, HriPosition hriPos, CharacterFont hriFont,
			PrintAlignment align) throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		/** The narrow to wide ratio of a barcode. */
		NwRatio nwRatio = NwRatio.NWRATIO_1TO2_5;

		checkParamPrintBarcode(symbol, data, width, height, nwRatio);

		printBarcodeProcess(symbol, data, width, height, hriPos, hriFont, align, nwRatio);
	}

	/**
     * Check the parameters for printing barcode.
     * @param symbol Barcode symbol
     * @param data Data to the print.
     * @param width Size of barcode modules.
     * @param height Barcode height. The value is in units of dots.
     * @param nwRatio Ratio of the barcode module to the height.
     *
     * @throws PrinterException Data size is over 150 bytes.This exception is thrown the parameter is invalid.
     */
	@Override
	protected void checkParamPrintBarcode(BarcodeSymbol symbol, String data, ModuleSize width, int height, NwRatio nwRatio)
		throws PrinterException {
		/** Store the size of the sent data. */
		int lenData = data.length();

		if (BARCODE_SIZE_MAX < lenData) {
			throw new PrinterException(PrinterException.ERROR_OVER_MAX_DATA_SIZE, "Barcode data size is over 150 bytes.");
		}
		if (width != ModuleSize.BARCODE_MODULE_WIDTH_2 && width != ModuleSize.BARCODE_MODULE_WIDTH_3
				&& width != ModuleSize.BARCODE_MODULE_WIDTH_4 && width != ModuleSize.BARCODE_MODULE_WIDTH_5
				&& width != ModuleSize.BARCODE_MODULE_WIDTH_6) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:moduleWidth is invalid.");
		}
		if (height < 1 || 255 < height) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:height is invalid.");
		}
		if (nwRatio != NwRatio.NWRATIO_1TO2 && nwRatio != NwRatio.NWRATIO_1TO2_5 && nwRatio != NwRatio.NWRATIO_1TO3) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:nwRatio is invalid.");
		}
		switch (symbol) {
		case BARCODE_SYMBOL_UPC_A:
		case BARCODE_SYMBOL_UPC_E:
			if (lenData != 11 && lenData != 12) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data length is invalid.");
			}

			if (!Pattern.compile("^[0-9]+$").matcher(data).matches()) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data is invalid.");
			}
			break;
		case BARCODE_SYMBOL_EAN8:
		case BARCODE_SYMBOL_JAN8:
			if (lenData != 7 && lenData != 8) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data length is invalid.");
			}
			if (!Pattern.compile("^[0-9]+$").matcher(data).matches()) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data is invalid.");
			}
			break;
		case BARCODE_SYMBOL_EAN13:
		case BARCODE_SYMBOL_JAN13:
			if (lenData != 12 && lenData != 13) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data length is invalid.");
			}
			if (!Pattern.compile("^[0-9]+$").matcher(data).matches()) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data is invalid.");
			}
			break;
		case BARCODE_SYMBOL_EAN13_ADDON:
		case BARCODE_SYMBOL_JAN13_ADDON:
			if (lenData != 14 && lenData != 15 && lenData != 17 && lenData != 18) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data length is invalid.");
			}
			if (!Pattern.compile("^[0-9]+$").matcher(data).matches()) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data is invalid.");
			}
			break;
		case BARCODE_SYMBOL_CODE39:
			if (!Pattern.compile("^[ \\$%\\+\\-\\./0-9A-Z]+$").matcher(data).matches()) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data is invalid.");
			}
			break;
		case BARCODE_SYMBOL_ITF:
			if ((lenData % 2) != 0) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data length is invalid.");
			}
			if (!Pattern.compile("^[0-9]+$").matcher(data).matches()) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data is invalid.");
			}
			break;
		case BARCODE_SYMBOL_CODABAR:
			if (!Pattern.compile("^[A-D][0-9\\+\\./:\\$\\-]+[A-D]$").matcher(data).matches()) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data is invalid.");
			}
			break;
		// CODE 93 and CODE 128 fall through to the error, because these symbols are only accepted
		// through the byte-array overload.
		case BARCODE_SYMBOL_CODE93:

		case BARCODE_SYMBOL_CODE128:

		default:
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:barcode Symbol is invalid.");
		}
	}

	/**
     * Check the parameters for printing barcode with binary data.
     * @param symbol Barcode symbol
     * @param data Data to the print.
     * @param width Size of barcode modules.
     * @param height Barcode height. The value is in units of dots.
     *
     * @throws PrinterException Data size is over 150 bytes.This exception is thrown the parameter is invalid.
     */
	@Override
	protected void checkParamPrintBarcode(BarcodeSymbol symbol, byte[] data, ModuleSize width, int height)
		throws PrinterException {

		if (BARCODE_SIZE_MAX < data.length) {
			throw new PrinterException(PrinterException.ERROR_OVER_MAX_DATA_SIZE, "Barcode data size is over 150 bytes.");
		}
		if (width != ModuleSize.BARCODE_MODULE_WIDTH_2 && width != ModuleSize.BARCODE_MODULE_WIDTH_3
				&& width != ModuleSize.BARCODE_MODULE_WIDTH_4 && width != ModuleSize.BARCODE_MODULE_WIDTH_5
				&& width != ModuleSize.BARCODE_MODULE_WIDTH_6) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:moduleWidth is invalid.");
		}
		if (height < 1 || 255 < height) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:height is invalid.");
		}

		switch (symbol) {
		case BARCODE_SYMBOL_CODE128:
			// CODE 128 data must start with a value from 103 to 105, hold 0 to 102 in between, and
			// end with 103 or more. Empty data throws ArrayIndexOutOfBoundsException here.
			if (((data[0]  & 0xff) < 103) || (105 < (data[0]  & 0xff))) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data is invalid.");
			}

			for (int i = 1; i < data.length - 1; i++) {
				if (((data[i] & 0xff) < 0) || (102 < (data[i] & 0xff))) {
					throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data length is invalid.");
				}
			}

			if ((data[data.length - 1] & 0xff) < 103) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data is invalid.");
			}
			break;
		case BARCODE_SYMBOL_CODE93:
			for (int i = 0; i < data.length - 1; i++) {
				if (((data[i] & 0xff) < 0) || (46 < (data[i] & 0xff))) {
					throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data length is invalid.");
				}
			}

			// For CODE 93 the last byte must be 47 or more, and the earlier bytes 0 to 46.
			if ((data[data.length - 1] & 0xff) < 47) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data is invalid.");
			}
			break;
		default:
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:barcode Symbol is invalid.");
		}
	}

	/**
	 * The method to check the parameter.
	 * @param lenData Data size to the print.
	 * @param errorCorrect PDF417 error correction level.
	 * @param rows The number of rows included in PDF417. (Specify 0 if you want to set it automatically.)
	 * @param cols The number of columns included in PDF417. (Specify 0 if you want to set it automatically.)
	 * @param width The width of the PDF417 module.
	 * @param height The height of PDF417. The value is in units of dots.
	 * @param mode PDF417 mode.
	 *
	 * @throws PrinterException Data size is over 499 bytes.This exception is thrown the parameter is invalid.
	 */
	@Override
	protected void checkParamPrintPDF417(int lenData, ErrorCorrection errorCorrect, int rows, int cols, ModuleSize width, int height,
			Pdf417Symbol mode) throws PrinterException {

		if (PDF417_DATA_SIZE_MAX < lenData) {
			throw new PrinterException(PrinterException.ERROR_OVER_MAX_DATA_SIZE, "PDF417 data size is over 499 bytes.");
		}
		if (mode != Pdf417Symbol.PDF417_STANDARD && mode != Pdf417Symbol.PDF417_COMPACT) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:mode is invalid.");
		}
		switch (errorCorrect) {
		case PDF417_ERROR_CORRECTION_0:
		case PDF417_ERROR_CORRECTION_1:
		case PDF417_ERROR_CORRECTION_2:
		case PDF417_ERROR_CORRECTION_3:
		case PDF417_ERROR_CORRECTION_4:
		case PDF417_ERROR_CORRECTION_5:
		case PDF417_ERROR_CORRECTION_6:
		case PDF417_ERROR_CORRECTION_7:
		case PDF417_ERROR_CORRECTION_8:
			// Zero means rows or columns are chosen automatically; otherwise rows must be 3 to 90
			// and columns 1 to 30.
			if ((rows != 0) && ((rows < 3) || (90 < rows))) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:row is invalid.");
			}
			if ((cols != 0) && ((cols < 1) || (30 < cols))) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:column is invalid.");
			}
			switch (width) {
			case PDF417_MODULE_WIDTH_2:
			case PDF417_MODULE_WIDTH_3:
			case PDF417_MODULE_WIDTH_4:
				if ((height < PDF417_MODULE_HEIGHT_MIN) || (PDF417_MODULE_HEIGHT_MAX < height)) {
					throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:moduleHeight is invalid.");
				}
				break;
			default:
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:moduleWidth is invalid.");
			}
			break;
		default:
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:errorCorrect is invalid.");
		}
	}

	/**
	 * public interface prohibited for PoS product.
	 * Throws exception.
	 */
	@Override
	public void registerLogo(String filePath, int logoId)
		throws PrinterException {
		throw new PrinterException(-1, "The port which cannot be used was specified.");
	}

	/**
	 * public interface prohibited for PoS product.
	 * Throws exception.
	 */
	@Override
	public void printLogo(int logoId) throws PrinterException {
		throw new PrinterException(-1, "The port which cannot be used was specified.");
	}

	/**
	 * public interface prohibited for PoS product.
	 * Throws exception.
	 */
	@Override
	public void unregisterLogo(int logoId) throws PrinterException {
		throw new PrinterException(-1, "The port which cannot be used was specified.");
	}

	/**
	 * Calculate the number of styles included in the style sheet.
	 * @param file of style sheet.
	 * @return Number of styles.
	 * @throws PrinterException Style sheet can only be registered in chunks of 64 styles or less.
	 */
	@Override
	protected int countStyleNum(File file) throws PrinterException {
		int numStyle = FileUtil.countStyleNum(file);
		if (numStyle > REGISTER_STYLE_SHEET_MAX_STYLE) {
			throw new PrinterException(PrinterException.ERROR_OVER_STYLE_NUM, "The number of styles is over 64.");
		}
		// A negative count from FileUtil is treated as zero styles.
		if (numStyle < 0) {
			numStyle = 0;
		}
		return numStyle;
	}

	/**
	 * The method to Perform Printer Reset.
	 * @throws PrinterException This exception is thrown when there is no response from the printer.
	 */
	@Override
	public void resetPrinter() throws PrinterException {
		if (!isConnect()) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		try {
			preprocessor(API_ID_RESET_PRINTER);
			deleteReceiveData(API_ID_RESET_PRINTER);

			if (mPortManager instanceof UsbManager) {
				// USB uses the port's own reset, while other ports send the TCP reset packet. Both
				// then wait for a reset reply.
				mPortManager.reset(mSendTimeout);
			} else {
				/** The bit for command of request internal reset. */
				byte[] resetPrinter = getPrinterCommand(COMMAND_PRINTER_RESET);
				mPortManager.send(API_ID_RESET_PRINTER, resetPrinter, mSendTimeout);
			}

			/** Mark the code page as changed. */
			mChangeCodePage = true;
			/** Mark the international character as changed. */
			mChangeInternationalCharacter = true;
			/** Mark the bit image order as changed. */
			mChangeSelectImageLsbMsb = true;

			/** The variable to store response data. */
			int[] receiveData = new int[1];
			analyzeReceiveData(receiveData, COMMAND_PRINTER_RESET);
			// The connection is closed once the reply arrives, because the reset ends the session.
			mPortManager.closeConnection();
		} finally {
			postprocessor(API_ID_RESET_PRINTER, false);
		}
	}
	/**
	 * Analyze the printing width set in the printer.
	 * @param mixedDipswitchNo DipSwitch setting(4th byte of function setting response).
	 */
	public void analyzePrintSpan(int mixedDipswitchNo) {
		// Mask values 0x00, 0x08, 0x10 and 0x18 map to 360, 512, 432 and 576 dots; anything else
		// falls back to 576.
		switch (mixedDipswitchNo) {
		case 0x10:
			mMaxPrintSpan = MAX_PRINT_SPAN_432;
			break;

		case 0x08:
			mMaxPrintSpan = MAX_PRINT_SPAN_512;
			break;

		case 0x18:
			mMaxPrintSpan = MAX_PRINT_SPAN_576;
			break;

		case 0x00:
			mMaxPrintSpan = MAX_PRINT_SPAN_360;
			break;

		default:
			mMaxPrintSpan = MAX_PRINT_SPAN_576;
		}
	}
	/**
	 * Setting the value of function setting byte buffer.
	 * @param functionSettingValue Value of function setting byte buffer.
	 * @param setFuncData Setting value.
	 * @throws PrinterException Function setting response data size is less than 40 bytes.
	 */
	@Override
	protected void setFunctionSettingValue(byte[] functionSettingValue, int[] setFuncData) throws PrinterException {
		/** The value which represents data size. */
		final int functionSettingResponseSize = PosPrinter.FUNCTION_SETTING_RESPONSE_SIZE;

		if ((functionSettingValue == null) || (functionSettingValue.length < functionSettingResponseSize)) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:buffer size is less than 40.");
		}

		/** Byte array to be arranged. */
		for (int i = 0; i < functionSettingResponseSize; i++) {
			functionSettingValue[i] = (byte) (setFuncData[i] & 0xff);
		}
	}

	/**
	 * Resolve the character-code set that can be used by the printer.
	 * @param charCode Character code.
	 * @return The character code being used.
	 */
	private String convertCharsetName(int charCode) {
		String code;
		switch (charCode) {
		case PrinterManager.CODE_PAGE_1252:
			code = CHARSET_CODE_PAGE_1252;
			break;

		case PrinterManager.CODE_PAGE_1250:
			code = CHARSET_CODE_PAGE_1250;
			break;

		case PrinterManager.CODE_PAGE_1251:
			code = CHARSET_CODE_PAGE_1251;
			break;

		case PrinterManager.CODE_PAGE_1253:
			code = CHARSET_CODE_PAGE_1253;
			break;

		case PrinterManager.CODE_PAGE_1254:
			code = CHARSET_CODE_PAGE_1254;
			break;

		case PrinterManager.CODE_PAGE_KATAKANA:
			code = CHARSET_SHIFT_JIS;
			break;

		case PrinterManager.CODE_PAGE_864:
			code = CHARSET_CODE_PAGE_864;
			break;

		default:
			code = "";
			break;
		}
		return code;
	}

	@Override
	protected boolean checkLogoId(int logoId1, int logoId2) {
		// Both key codes must lie in 32 to 126.
		return ((logoId1 >= REGISTER_STAMP_MIN_NUM && logoId1 <= REGISTER_STAMP_MAX_NUM))
		&& ((logoId2 >= REGISTER_STAMP_MIN_NUM && logoId2 <= REGISTER_STAMP_MAX_NUM));
	}

	/**
	 * check style sheet number.
	 * @param styleSheetNo Style sheet number.
	 * @return True : Successful.  False: Failed.
	 */
	@Override
	protected boolean checkStyleSheetNum(int styleSheetNo) {
		return ((styleSheetNo >= REGISTER_STYLE_SHEET_MIN_NUM && styleSheetNo <= REGISTER_STYLE_SHEET_MAX_NUM));
	}

	/**
	 * Set Realtime status command.
	 * Does nothing here.
	 *
	 * @throws PrinterException
	 */
	protected void setRealTimeCommand() throws PrinterException {
	}
}
