/*
 * Wraps one thermal printer connection behind a single object. It checks arguments and hands
 * print, logo, status and control calls to a model-specific printer object. A connect overload
 * picks that object from the model constant and records the port type (Bluetooth, TCP or USB).
 * Timeout and character settings kept here are passed to the printer object's constructor, so
 * values set before connect take effect on connect; setters called after connect also forward the
 * value to the live printer. Discovery runs separately through a Bluetooth or TCP port manager and
 * keeps the found printers there. The intended order is a connect overload, then print or control
 * calls, then disconnect.
 */
package com.brilavik.sdk.thermalprinter;

import android.content.Context;
import android.os.Build;

import com.brilavik.sdk.thermalprinter.port.BluetoothManager;
import com.brilavik.sdk.thermalprinter.port.ManagerBase;
import com.brilavik.sdk.thermalprinter.port.TcpManager;
import com.brilavik.sdk.thermalprinter.printer.DPU_S245;
import com.brilavik.sdk.thermalprinter.printer.DPU_S445;
import com.brilavik.sdk.thermalprinter.printer.PrinterBase;
import com.brilavik.sdk.thermalprinter.printer.RP_D10;
import com.brilavik.sdk.thermalprinter.printer.RP_E10;
import com.brilavik.sdk.thermalprinter.printerenum.BarcodeSymbol;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterBold;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterFont;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterReverse;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterScale;
import com.brilavik.sdk.thermalprinter.printerenum.CharacterUnderline;
import com.brilavik.sdk.thermalprinter.printerenum.CuttingMethod;
import com.brilavik.sdk.thermalprinter.printerenum.DrawerNum;
import com.brilavik.sdk.thermalprinter.printerenum.ErrorCorrection;
import com.brilavik.sdk.thermalprinter.printerenum.HriPosition;
import com.brilavik.sdk.thermalprinter.printerenum.ModuleSize;
import com.brilavik.sdk.thermalprinter.printerenum.NwRatio;
import com.brilavik.sdk.thermalprinter.printerenum.Pdf417Symbol;
import com.brilavik.sdk.thermalprinter.printerenum.PrintAlignment;
import com.brilavik.sdk.thermalprinter.printerenum.PulseWidth;
import com.brilavik.sdk.thermalprinter.printerenum.QrModel;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances are not tied to a port until a connect overload succeeds. Nearly every operation
 * throws ERROR_PORT_NOT_OPENED while mPrinter is null, which is the case before the first connect
 * and after disconnect.
 */
public class PrinterManager {

	// Printer model
	public static final int PRINTER_MODEL_RP_E10 = 0x123;

	public static final int PRINTER_MODEL_DPU_S245 = 0x11c;

	public static final int PRINTER_MODEL_DPU_S445 = 0x119;

	public static final int PRINTER_MODEL_RP_D10 = 0x127;

	/**
	 * Model recorded by the constructor; getPrinterModel returns it until a connect overload
	 * replaces it.
	 */
	public static final int PRINTER_MODEL_DEFAULT = PRINTER_MODEL_DPU_S245;

	// Printer type
	public static final int PRINTER_TYPE_BLUETOOTH = 0;

	/**
	 * Port type set by connect(int, Context); resetPrinter accepts only this type and
	 * PRINTER_TYPE_TCP.
	 */
	public static final int PRINTER_TYPE_USB = 1;

	/**
	 * Chosen by connect(int, String) when the address does not match BLUETOOTH_ADDRES_REGEX.
	 */
	public static final int PRINTER_TYPE_TCP = 2;

	// International Character
	public static final int COUNTRY_USA = 0;

	public static final int COUNTRY_FRANCE = 1;

	public static final int COUNTRY_GERMANY = 2;

	public static final int COUNTRY_ENGLAND = 3;

	public static final int COUNTRY_DENMARK_1 = 4;

	public static final int COUNTRY_SWEDEN = 5;

	public static final int COUNTRY_ITALY = 6;

	public static final int COUNTRY_SPAIN = 7;

	public static final int COUNTRY_JAPAN = 8;

	public static final int COUNTRY_NORWAY = 9;

	public static final int COUNTRY_DENMARK_2 = 10;

	public static final int COUNTRY_SPAIN_2 = 11;

	public static final int COUNTRY_LATIN_AMERICA = 12;

	public static final int COUNTRY_ARABIA = 17;

	// Code Page
	public static final int CODE_PAGE_KATAKANA = 1;

	public static final int CODE_PAGE_1251 = 46;

	public static final int CODE_PAGE_1252 = 16;

	public static final int CODE_PAGE_864 = 37; // for Arabia

	public static final int CODE_PAGE_1253 = 47;

	public static final int CODE_PAGE_1250 = 45;

	public static final int CODE_PAGE_1254 = 48;

	// Printer response kind
	public static final int PRINTER_RESPONSE_REQUEST = 0;

	public static final int PRINTER_RESPONSE_USER_AREA = 1;

	public static final int PRINTER_RESPONSE_ARRANGE_USER_AREA = 2;

	public static final int PRINTER_RESPONSE_NV_GRAPHICS = 3;

	public static final int PRINTER_RESPONSE_KEY_CODE = 4;

	public static final int PRINTER_RESPONSE_BATTERY_STATUS = 5;

	public static final int PRINTER_RESPONSE_EXTERNAL_RAM = 6;

	// PDF417
	public static final int PDF417_COLUMN_AUTO = 0x00;

	public static final int PDF417_ROW_AUTO = 0x00;

	public static final int PDF417_MODULE_HEIGHT_DEFAULT = 10;

	// Barcode
	public static final int BARCODE_HEIGHT_DEFAULT = 0xa2;

	/**
	 * Model-specific printer that receives all delegated calls; null before the first connect and
	 * after disconnect.
	 */
	private PrinterBase mPrinter = null;
	/**
	 * Port manager from the most recent startDiscoveryPrinter call; each call replaces it, so the
	 * cancel and found-list calls act only on the latest discovery.
	 */
	private ManagerBase mPortManager = null;

	/**
	 * Stored values survive disconnect and are passed to the next printer object built by a
	 * connect overload.
	 */
	private int mSendTimeout = SEND_TIMEOUT_DEFAULT;
	private int mReceiveTimeout = RECEIVE_TIMEOUT_DEFAULT;
	private int mSocketKeepingTime = SOCKET_KEEPING_TIME_DEFAULT;

	private int mInternationalCharacter;
	/**
	 * Last "mobile" character settings: they change only on the subset of values listed in the two
	 * setters, and only the DPU_S245 and DPU_S445 constructors receive them.
	 */
	private int mLastMobileInternationalCharacter;
	private int mCodePage;
	private int mLastMobileCodePage;
	private int mPrinterModel;
	/**
	 * Must be set before the printer object is built, because the RP_D10 constructor takes it as
	 * an argument.
	 */
	private int mPortType;

	/**
	 * Matches six two-digit hex pairs separated by colons, upper or lower case; any other address
	 * string sends connect(int, String) down the TCP path.
	 */
	public static final String BLUETOOTH_ADDRES_REGEX = "^([0-9A-Fa-f]{2}[:]){5}[0-9A-Fa-f]{2}$";

	/**
	 * Bounds for the three timing setters: a value outside [MIN, MAX] is replaced by DEFAULT
	 * rather than clamped to the nearer bound.
	 */
	private static final int SEND_TIMEOUT_MIN = 100;
	private static final int SEND_TIMEOUT_MAX = 90000;
	private static final int SEND_TIMEOUT_DEFAULT = 10000;
	private static final int RECEIVE_TIMEOUT_MIN = 100;
	private static final int RECEIVE_TIMEOUT_MAX = 90000;
	private static final int RECEIVE_TIMEOUT_DEFAULT = 10000;
	private static final int SOCKET_KEEPING_TIME_MIN = 60000;
	private static final int SOCKET_KEEPING_TIME_MAX = 300000;
	private static final int SOCKET_KEEPING_TIME_DEFAULT = 300000;

	/**
	 * Locale-dependent starting values chosen by the constructor.
	 */
	private static final int CODE_PAGE_JAPAN_DEFAULT = CODE_PAGE_KATAKANA;
	private static final int INTERNATIONAL_CHARACTER_JAPAN_DEFAULT = COUNTRY_JAPAN;
	private static final int CODE_PAGE_OTHER_DEFAULT = CODE_PAGE_1252;
	private static final int INTERNATIONAL_CHARACTER_OTHER_DEFAULT = COUNTRY_USA;

	/**
	 * Minimum Build.VERSION.SDK_INT accepted by connect(int, Context); at lower levels that
	 * connect throws code -1.
	 */
	private static final int USB_SUPPORT_VERSION = 12;

	/**
	 * Sets locale-based character defaults, copies them into the last-mobile fields, and starts
	 * with the default model and Bluetooth port type; no port is opened.
	 */
	public PrinterManager() {

		// Locale.equals compares language, country and variant, so only a default of exactly ja_JP
		// picks the Japanese defaults; a plain "ja" locale gets COUNTRY_USA and CODE_PAGE_1252.
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			mInternationalCharacter = INTERNATIONAL_CHARACTER_JAPAN_DEFAULT;
			mCodePage = CODE_PAGE_JAPAN_DEFAULT;
		} else {
			mInternationalCharacter = INTERNATIONAL_CHARACTER_OTHER_DEFAULT;
			mCodePage = CODE_PAGE_OTHER_DEFAULT;
		}

		mLastMobileInternationalCharacter = mInternationalCharacter;
		mLastMobileCodePage = mCodePage;
		mPrinterModel = PRINTER_MODEL_DEFAULT;
		mPortType = PRINTER_TYPE_BLUETOOTH;
	}

	/**
	 * Connects by address, inferring the port from its format: a Bluetooth-style address gives a
	 * Bluetooth port, anything else a TCP port. PRINTER_MODEL_DPU_S245 and PRINTER_MODEL_DPU_S445
	 * are accepted only on Bluetooth, PRINTER_MODEL_RP_E10 and PRINTER_MODEL_RP_D10 only on TCP; a
	 * mismatch throws code -1.
	 */
	public void connect(int printerModel, String address)
			throws PrinterException {

		if (address == null || address.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:address is null or 0.");
		}

		// An existing printer object that is no longer connected does not block a new connect; it
		// is replaced by the new one.
		if (mPrinter != null && mPrinter.isConnect()) {
			throw new PrinterException(PrinterException.ERROR_SHARING_VIOLATION, "Port already open.");
		}

		// Throws ERROR_INVALID_PARAM for an unknown model before any state changes. Once this
		// succeeds, the model and port type stay recorded even if the compatibility check below
		// throws.
		setPrinterModel(printerModel);

		// Example: six colon-separated hex pairs take the Bluetooth branch; a host name or dotted
		// IP string takes the TCP branch.
		boolean isBluetoothPort = isBluetoothAddress(address);
		if (isBluetoothPort) {
			setPortType(PRINTER_TYPE_BLUETOOTH);
		} else {
			setPortType(PRINTER_TYPE_TCP);
		}

		// Each model is built with the current timeouts and character settings, so changes made
		// through the setters before connect apply here.
		switch (printerModel) {
		case PRINTER_MODEL_DPU_S245:
			if (!isBluetoothPort) {
				throw new PrinterException(-1,
						"The port which cannot be used was specified.");
			}
			mPrinter = new DPU_S245(mSendTimeout, mReceiveTimeout,
					mSocketKeepingTime, mInternationalCharacter,
					mLastMobileInternationalCharacter, mCodePage,
					mLastMobileCodePage);
			break;
		case PRINTER_MODEL_DPU_S445:
			if (!isBluetoothPort) {
				throw new PrinterException(-1,
						"The port which cannot be used was specified.");
			}
			mPrinter = new DPU_S445(mSendTimeout, mReceiveTimeout,
					mSocketKeepingTime, mInternationalCharacter,
					mLastMobileInternationalCharacter, mCodePage,
					mLastMobileCodePage);
			break;
		case PRINTER_MODEL_RP_E10:
			if (isBluetoothPort) {
				throw new PrinterException(-1,
						"The port which cannot be used was specified.");
			}
			mPrinter = new RP_E10(mSendTimeout, mReceiveTimeout,
					mSocketKeepingTime, mInternationalCharacter, mCodePage);
			break;
		case PRINTER_MODEL_RP_D10:
			if (isBluetoothPort) {
				throw new PrinterException(-1,
						"The port which cannot be used was specified.");
			}
			mPrinter = new RP_D10(mSendTimeout, mReceiveTimeout,
					mSocketKeepingTime, mInternationalCharacter, mCodePage,
					mPortType);
			break;
		default:
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:printerModel=" + printerModel);
		}

		// Bluetooth uses the three-argument connect with true for the last flag, matching what
		// connect(int, String, boolean) passes through as isSerial.
		if (isBluetoothPort) {
			mPrinter.connect(printerModel, address, true);
		} else {
			mPrinter.connect(printerModel, address);
		}
	}

	/**
	 * Bluetooth-only connect that lets the caller choose the isSerial flag. Unlike the
	 * two-argument form, it neither inspects the address format nor restricts which model may be
	 * used.
	 */
	public void connect(int printerModel, String address, boolean isSerial)
			throws PrinterException {

		if (address == null || address.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:address is null or 0.");
		}

		if (mPrinter != null && mPrinter.isConnect()) {
			throw new PrinterException(PrinterException.ERROR_SHARING_VIOLATION, "Port already open.");
		}

		setPrinterModel(printerModel);
		// Port type is fixed to Bluetooth before construction, so an RP_D10 built here receives
		// PRINTER_TYPE_BLUETOOTH.
		setPortType(PRINTER_TYPE_BLUETOOTH);

		switch (printerModel) {
		case PRINTER_MODEL_DPU_S245:
			mPrinter = new DPU_S245(mSendTimeout, mReceiveTimeout,
					mSocketKeepingTime, mInternationalCharacter,
					mLastMobileInternationalCharacter, mCodePage,
					mLastMobileCodePage);
			break;
		case PRINTER_MODEL_DPU_S445:
			mPrinter = new DPU_S445(mSendTimeout, mReceiveTimeout,
					mSocketKeepingTime, mInternationalCharacter,
					mLastMobileInternationalCharacter, mCodePage,
					mLastMobileCodePage);
			break;
		case PRINTER_MODEL_RP_E10:
			mPrinter = new RP_E10(mSendTimeout, mReceiveTimeout,
					mSocketKeepingTime, mInternationalCharacter, mCodePage);
			break;
		case PRINTER_MODEL_RP_D10:
			mPrinter = new RP_D10(mSendTimeout, mReceiveTimeout,
					mSocketKeepingTime, mInternationalCharacter, mCodePage,
					mPortType);
			break;
		default:
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:printerModel=" + printerModel);
		}

		mPrinter.connect(printerModel, address, isSerial);
	}

	/**
	 * USB connect through an Android Context. The checks run in this order: null context, then API
	 * level, then an already-open port; each failure throws before any state changes.
	 */
	public void connect(int printerModel, Context context)
			throws PrinterException {

		if (context == null) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:activity is null.");
		}

		// Rejected as code -1 with a "Failed to get handle." message rather than
		// ERROR_INVALID_PARAM.
		if (Build.VERSION.SDK_INT < USB_SUPPORT_VERSION) {
			throw new PrinterException(-1,
					"Failed to get handle.");
		}

		if (mPrinter != null && mPrinter.isConnect()) {
			throw new PrinterException(PrinterException.ERROR_SHARING_VIOLATION,
					"Port already open.");
		}

		setPrinterModel(printerModel);
		// RP_D10 receives PRINTER_TYPE_USB through mPortType, and resetPrinter is allowed for this
		// port type.
		setPortType(PRINTER_TYPE_USB);

		switch (printerModel) {
		case PRINTER_MODEL_DPU_S245:
			mPrinter = new DPU_S245(mSendTimeout, mReceiveTimeout,
					mSocketKeepingTime, mInternationalCharacter,
					mLastMobileInternationalCharacter, mCodePage,
					mLastMobileCodePage);
			break;
		case PRINTER_MODEL_DPU_S445:
			mPrinter = new DPU_S445(mSendTimeout, mReceiveTimeout,
					mSocketKeepingTime, mInternationalCharacter,
					mLastMobileInternationalCharacter, mCodePage,
					mLastMobileCodePage);
			break;
		case PRINTER_MODEL_RP_E10:
			mPrinter = new RP_E10(mSendTimeout, mReceiveTimeout,
					mSocketKeepingTime, mInternationalCharacter, mCodePage);
			break;
		case PRINTER_MODEL_RP_D10:
			mPrinter = new RP_D10(mSendTimeout, mReceiveTimeout,
					mSocketKeepingTime, mInternationalCharacter, mCodePage,
					mPortType);
			break;
		default:
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:printerModel=" + printerModel);
		}

		mPrinter.connect(printerModel, context);
	}

	/**
	 * After disconnect the reference is dropped, so later calls throw ERROR_PORT_NOT_OPENED and
	 * isConnect returns false. Calling it twice throws on the second call.
	 */
	public void disconnect() throws PrinterException {

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.disconnect();
		// Cleared after the printer's disconnect returns; if that call throws, mPrinter is kept.
		mPrinter = null;
	}

	/**
	 * Empty or null text is rejected with ERROR_DATA_SIZE_ZERO before the port check, so that
	 * error wins when both conditions hold.
	 */
	public void sendText(String text) throws PrinterException {

		if (text == null || text.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO,
					"The data whose data size is 0 byte was specified.");
		}

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.sendText(text);
	}

	/**
	 * Styled text; the wider overload below also takes reverse and alignment. Style arguments are
	 * passed through without checks.
	 */
	public void sendTextEx(String text, CharacterBold bold,
			CharacterUnderline underline, CharacterFont font,
			CharacterScale scale) throws PrinterException {

		if (text == null || text.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO,
					"The data whose data size is 0 byte was specified.");
		}

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.sendTextEx(text, bold, underline, font, scale);

	}

	public void sendTextEx(String text, CharacterBold bold,
			CharacterUnderline underline, CharacterReverse charcterReverse,
			CharacterFont font, CharacterScale scale, PrintAlignment alignment)
			throws PrinterException {

		if (text == null || text.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO,
					"The data whose data size is 0 byte was specified.");
		}

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.sendTextEx(text, bold, underline, charcterReverse, font,
				scale, alignment);
	}

	/**
	 * Barcode from a string; the data check precedes the port check. barcodeHeight is passed as
	 * given, and BARCODE_HEIGHT_DEFAULT is one value a caller may supply.
	 */
	public void printBarcode(BarcodeSymbol barcodeSymbol, String data,
			ModuleSize moduleSize, int barcodeHeight, HriPosition hriPosition,
			CharacterFont font, PrintAlignment alignment)
			throws PrinterException {

		if (data == null || data.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO,
					"The data whose data size is 0 byte was specified.");
		}

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.printBarcode(barcodeSymbol, data, moduleSize, barcodeHeight,
				hriPosition, font, alignment);
	}

	public void printBarcode(BarcodeSymbol barcodeSymbol, String data,
			ModuleSize moduleSize, int barcodeHeight, HriPosition hriPosition,
			CharacterFont font, PrintAlignment alignment, NwRatio nwRatio)
			throws PrinterException {

		if (data == null || data.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO,
					"The data whose data size is 0 byte was specified.");
		}

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.printBarcode(barcodeSymbol, data, moduleSize, barcodeHeight,
				hriPosition, font, alignment, nwRatio);
	}

	/**
	 * Same as the string overload but with raw bytes; an empty array throws ERROR_DATA_SIZE_ZERO.
	 */
	public void printBarcode(BarcodeSymbol barcodeSymbol, byte[] data,
			ModuleSize moduleSize, int barcodeHeight, HriPosition hriPosition,
			CharacterFont font, PrintAlignment alignment)
			throws PrinterException {

		if (data == null || data.length == 0) {
			throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO,
					"The data whose data size is 0 byte was specified.");
		}

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.printBarcode(barcodeSymbol, data, moduleSize, barcodeHeight,
				hriPosition, font, alignment);
	}

	public void printPDF417(String data, ErrorCorrection errorCorrection,
			int column, int row, ModuleSize moduleSize, int moduleHeight,
			PrintAlignment alignment) throws PrinterException {

		// Shorter overload that fills in Pdf417Symbol.PDF417_STANDARD and relies on the full
		// overload for all checks.
		printPDF417(data, errorCorrection, column, row, moduleSize,
				moduleHeight, alignment, Pdf417Symbol.PDF417_STANDARD);
	}

	public void printPDF417(String data, ErrorCorrection errorCorrection,
			int column, int row, ModuleSize moduleSize, int moduleHeight,
			PrintAlignment alignment, Pdf417Symbol pdf417Symbol)
			throws PrinterException {

		if (data == null || data.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO,
					"The data whose data size is 0 byte was specified.");
		}

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.printPDF417(data, errorCorrection, column, row, moduleSize,
				moduleHeight, alignment, pdf417Symbol);
	}

	/**
	 * QR code without a model argument; the overload below adds QrModel. Both reject empty data
	 * before checking the port.
	 */
	public void printQRcode(String data, ErrorCorrection errorCorrection,
			ModuleSize moduleSize, PrintAlignment alignment)
			throws PrinterException {

		if (data == null || data.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO,
					"The data whose data size is 0 byte was specified.");
		}

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.printQRcode(data, errorCorrection, moduleSize, alignment);
	}

	public void printQRcode(String data, ErrorCorrection errorCorrection,
			ModuleSize moduleSize, PrintAlignment alignment, QrModel qrModel)
			throws PrinterException {

		if (data == null || data.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO,
					"The data whose data size is 0 byte was specified.");
		}

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.printQRcode(data, errorCorrection, moduleSize, alignment,
				qrModel);
	}

	/**
	 * Cutting, drawer and buzzer commands check only that a printer exists; their arguments are
	 * passed unchanged.
	 */
	public void cutPaper(CuttingMethod cuttingMethod) throws PrinterException {

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.cutPaper(cuttingMethod);
	}

	public void openDrawer(DrawerNum drawerNum, PulseWidth pulseWidth)
			throws PrinterException {

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.openDrawer(drawerNum, pulseWidth);
	}

	public void buzzer(int number, int onTime) throws PrinterException {

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.buzzer(number, onTime);
	}

	/**
	 * Sends raw bytes as given; a null or empty array throws ERROR_DATA_SIZE_ZERO.
	 */
	public void sendBinary(byte[] binary) throws PrinterException {

		if (binary == null || binary.length == 0) {
			throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO,
					"The data whose data size is 0 byte was specified.");
		}

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.sendBinary(binary);
	}

	/**
	 * File-based send. An empty path throws ERROR_INVALID_PARAM, not ERROR_DATA_SIZE_ZERO as the
	 * text methods do.
	 */
	public void sendDataFile(String filePath) throws PrinterException {

		if (filePath == null || filePath.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:fileName is null or 0.");
		}

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.sendDataFile(filePath);
	}

	public void sendDataFile(String filePath, PrintAlignment printAlignment)
			throws PrinterException {

		if (filePath == null || filePath.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:fileName is null or 0.");
		}

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.sendDataFile(filePath, printAlignment);
	}

	/**
	 * Fills status through the printer. At least one element is required, because status[0] is
	 * written before anything else.
	 */
	public void getStatus(int[] status) throws PrinterException {

		if (status == null || status.length == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:buffer is null or 0.");
		}
		// Zeroed before the port check, so a caller that catches ERROR_PORT_NOT_OPENED still reads
		// 0 rather than a stale value.
		status[0] = 0;
		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.getStatus(status);
	}

	public void abort() throws PrinterException {

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.abort();
	}

	/**
	 * Logo keyed by an int alignment value; the String overload below keys the logo by a two-byte
	 * id instead.
	 */
	public void registerLogo(String filePath, int printAlignment)
			throws PrinterException {

		if (filePath == null || filePath.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:fileName is null or 0.");
		}

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.registerLogo(filePath, printAlignment);
	}

	public void registerLogo(String filePath, String id)
			throws PrinterException {

		if (filePath == null || filePath.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:fileName is null or 0.");
		}

		if (id == null || id.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:id is null or 0.");
		}

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		// getBytes uses the platform default charset, so the id length is counted in encoded
		// bytes. For example, a one-character ASCII id gives one byte and is rejected.
		byte[] idArray = id.getBytes();
		if (idArray.length < 2) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:id =" + id);
		}

		// Only the first two encoded bytes are passed on. For example, "AB" gives nh 'A' and nl
		// 'B', and "ABC" behaves the same because the extra byte is ignored.
		byte nh = idArray[0];
		byte nl = idArray[1];
		mPrinter.registerLogo(filePath, nh, nl);
	}

	public void printLogo(int printAlignment) throws PrinterException {

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.printLogo(printAlignment);
	}

	public void printLogo(String id, PrintAlignment printAlignment)
			throws PrinterException {

		if (id == null || id.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:id is null or 0.");
		}

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		// The same two-byte minimum as registerLogo is enforced, but the whole id string is passed
		// on rather than the two bytes.
		byte[] idArray = id.getBytes();
		if (idArray.length < 2) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:id =" + id);
		}

		mPrinter.printLogo(id, printAlignment);
	}

	public void unregisterLogo(int printAlignment) throws PrinterException {

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.unregisterLogo(printAlignment);
	}

	public void unregisterLogo(String id) throws PrinterException {

		if (id == null || id.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:id is null or 0.");
		}

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		// Same two-byte minimum as printLogo before the id string is forwarded.
		byte[] idArray = id.getBytes();
		if (idArray.length < 2) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:id =" + id);
		}

		mPrinter.unregisterLogo(id);
	}

	/**
	 * registerNumber is passed as given, with no range check at this level.
	 */
	public void registerStyleSheet(String filePath, int registerNumber)
			throws PrinterException {

		if (filePath == null || filePath.length() == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:fileName is null or 0.");
		}

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.registerStyleSheet(filePath, registerNumber);
	}

	public void unregisterStyleSheet(int registerNumber)
			throws PrinterException {

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.unregisterStyleSheet(registerNumber);
	}

	/**
	 * Allowed only on TCP or USB ports; with a Bluetooth port it throws code -1 after the port
	 * check passes.
	 */
	public void resetPrinter() throws PrinterException {

		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		if (mPortType != PRINTER_TYPE_TCP && mPortType != PRINTER_TYPE_USB) {
			throw new PrinterException(-1,
					"The port which cannot be used was specified.");
		}

		mPrinter.resetPrinter();
	}

	/**
	 * Reads a response of the given kind (one of the PRINTER_RESPONSE_ values) into a
	 * caller-supplied buffer. The type of that buffer is decided by the printer object.
	 */
	public void getPrinterResponse(int kind, Object buffer)
			throws PrinterException {

		// The argument checks sit inside the try block, so their exceptions also pass through the
		// buffer reset below.
		try {
			if (buffer == null) {
				throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
						"Parameter is invalid.:buffer is null or 0.");
			}

			if (mPrinter == null) {
				throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED,
						"Port closed.");
			}

			mPrinter.getPrinterResponse(kind, buffer);
			return;
		} catch (PrinterException ex) {
			// On failure an int[] gets element 0 set to 0 (if it has any elements) and an
			// ArrayList is emptied, so the caller never sees partial data. A null buffer or any
			// other type is left alone.
			if (buffer instanceof int[]) {
				int[] array = (int[]) buffer;
				if (array.length > 0) {
					array[0] = 0;
				}
			} else if (buffer instanceof ArrayList<?>) {
				// Only clear is called, so the unchecked cast to ArrayList of Integer never
				// touches the elements.
				@SuppressWarnings("unchecked")
				ArrayList<Integer> list = (ArrayList<Integer>) buffer;
				list.clear();
			}

			// The original exception, with its code, is rethrown after the reset.
			throw ex;
		}
	}

	/**
	 * Bluetooth discovery. A new manager replaces any earlier one without cancelling it, and
	 * results go to the listener and getFoundPrinter.
	 */
	public void startDiscoveryPrinter(PrinterListener listener, Context context)
			throws PrinterException {

		if (context == null) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:context is null.");
		}

		mPortManager = new BluetoothManager(BluetoothManager.SPP);
		mPortManager.startDiscoveryPrinter(listener, context);
	}

	/**
	 * TCP discovery. Negative retry or timeout values throw; zero is accepted for both.
	 */
	public void startDiscoveryPrinter(PrinterListener listener, int retry,
			int timeout) throws PrinterException {

		if (retry < 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:retry is invalid.");
		}

		if (timeout < 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:timeout is invalid.");
		}

		// The port manager is created with 0 as its argument.
		mPortManager = new TcpManager(0);
		mPortManager.startDiscoveryPrinter(listener, retry, timeout);
	}

	/**
	 * Does nothing when no discovery has been started; otherwise it cancels only the latest
	 * manager.
	 */
	public void cancelDiscoveryPrinter() {

		if (mPortManager != null) {
			mPortManager.cancelDiscoveryPrinter();
		}
	}

	/**
	 * Returns the list kept by the manager from the last startDiscoveryPrinter call.
	 */
	public ArrayList<PrinterInfo> getFoundPrinter() {
		return mPortManager.getFoundPrinter();
	}

	/**
	 * Same buffer rules as getStatus: at least one byte, with element 0 zeroed before the port
	 * check.
	 */
	public void getFunctionSetting(byte[] funcSetting) throws PrinterException {

		if (funcSetting == null || funcSetting.length == 0) {
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:buffer is null or 0.");
		}

		funcSetting[0] = 0;
		if (mPrinter == null) {
			throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
		}

		mPrinter.getFunctionSetting(funcSetting);
	}

	public int getSendTimeout() {
		return mSendTimeout;
	}

	/**
	 * Example: 50 or 95000 becomes 10000, while 100 and 90000 are kept. The stored value is
	 * forwarded to a printer object that already exists and used by the next connect.
	 */
	public void setSendTimeout(int sendTimeout) {

		final int minValue = SEND_TIMEOUT_MIN;
		final int maxValue = SEND_TIMEOUT_MAX;
		final int defaultValue = SEND_TIMEOUT_DEFAULT;

		if (sendTimeout < minValue || sendTimeout > maxValue) {
			mSendTimeout = defaultValue;
		} else {
			mSendTimeout = sendTimeout;
		}

		if (mPrinter != null) {
			mPrinter.setSendTimeout(mSendTimeout);
		}
	}

	public int getReceiveTimeout() {
		return mReceiveTimeout;
	}

	/**
	 * Same rule as setSendTimeout, with bounds 100 to 90000 and a default of 10000.
	 */
	public void setReceiveTimeout(int receiveTimeout) {

		final int minValue = RECEIVE_TIMEOUT_MIN;
		final int maxValue = RECEIVE_TIMEOUT_MAX;
		final int defaultValue = RECEIVE_TIMEOUT_DEFAULT;

		if (receiveTimeout < minValue || receiveTimeout > maxValue) {
			mReceiveTimeout = defaultValue;
		} else {
			mReceiveTimeout = receiveTimeout;
		}

		if (mPrinter != null) {
			mPrinter.setReceiveTimeout(mReceiveTimeout);
		}
	}

	public int getSocketKeepingTime() {
		return mSocketKeepingTime;
	}

	/**
	 * Example: 30000 falls below the minimum of 60000 and becomes 300000; 120000 is kept.
	 */
	public void setSocketKeepingTime(int socketKeepingTime) {

		final int minValue = SOCKET_KEEPING_TIME_MIN;
		final int maxValue = SOCKET_KEEPING_TIME_MAX;
		final int defaultValue = SOCKET_KEEPING_TIME_DEFAULT;

		if (socketKeepingTime < minValue || socketKeepingTime > maxValue) {
			mSocketKeepingTime = defaultValue;
		} else {
			mSocketKeepingTime = socketKeepingTime;
		}

		if (mPrinter != null) {
			mPrinter.setSocketKeepingTime(mSocketKeepingTime);
		}
	}

	public int getInternationalCharacter() {
		return mInternationalCharacter;
	}

	/**
	 * Values not in the list are ignored with no error. Listed values are stored; when a printer
	 * object exists, the stored value is replaced by what the printer returns, which may differ
	 * from the request.
	 */
	public void setInternationalCharacter(int internationalCharacter) {

		switch (internationalCharacter) {
		case COUNTRY_USA:
		case COUNTRY_FRANCE:
		case COUNTRY_GERMANY:
		case COUNTRY_ENGLAND:
		case COUNTRY_DENMARK_1:
		case COUNTRY_SWEDEN:
		case COUNTRY_ITALY:
		case COUNTRY_SPAIN:
		case COUNTRY_JAPAN:
		case COUNTRY_NORWAY:
		case COUNTRY_DENMARK_2:
		case COUNTRY_SPAIN_2:
		case COUNTRY_LATIN_AMERICA:
			// Only these values update the last-mobile field; COUNTRY_ARABIA is stored as current
			// but leaves it unchanged. Example: 17 under Japanese defaults gives current 17 and
			// last-mobile 8.
			mLastMobileInternationalCharacter = internationalCharacter;
			break;
		case COUNTRY_ARABIA:
			// Arabia is not kept as the last mobile setting
			break;
		default:
			return;
		}

		mInternationalCharacter = internationalCharacter;
		if (mPrinter != null) {
			// Uses the printer's returned value instead of the requested one, so
			// getInternationalCharacter reflects what the printer applied.
			mInternationalCharacter = mPrinter
					.setInternationalCharacter(internationalCharacter);
		}
	}

	public int getCodePage() {
		return mCodePage;
	}

	/**
	 * Unknown pages are ignored without error. Known pages become current and, when connected, are
	 * replaced by what the printer returns.
	 */
	public void setCodePage(int codePage) {

		switch(codePage) {
			case CODE_PAGE_KATAKANA:
			case CODE_PAGE_1252:
				// Falls through to the break on purpose: KATAKANA and 1252 also update the
				// last-mobile page, while the other listed pages do not. Example: 46 sets the
				// current page to 46 and leaves the last-mobile page unchanged.
				mLastMobileCodePage = codePage;
			case CODE_PAGE_1251:
			case CODE_PAGE_864:
			case CODE_PAGE_1253:
			case CODE_PAGE_1250:
			case CODE_PAGE_1254:
				break;

			default:
				return;
		}

		mCodePage = codePage;
		if (mPrinter != null) {
			mCodePage = mPrinter.setCodePage(codePage);
		}
	}

	public int getPrinterModel() {
		return mPrinterModel;
	}

	/**
	 * Validates the model against the four PRINTER_MODEL_ constants and throws ERROR_INVALID_PARAM
	 * before storing anything.
	 */
	private void setPrinterModel(int printerModel) throws PrinterException {

		switch (printerModel) {
		case PRINTER_MODEL_RP_E10:
		case PRINTER_MODEL_DPU_S245:
		case PRINTER_MODEL_DPU_S445:
		case PRINTER_MODEL_RP_D10:
			break;
		default:
			throw new PrinterException(PrinterException.ERROR_INVALID_PARAM,
					"Parameter is invalid.:printerModel=" + printerModel);
		}

		mPrinterModel = printerModel;
	}

	public int getPortType() {
		return mPortType;
	}

	/**
	 * Only the connect overloads call this, and each does so before building the printer object.
	 */
	private void setPortType(int portType) {

		mPortType = portType;
	}

	/**
	 * False when no printer object exists; otherwise it reports the printer's own connection
	 * state.
	 */
	public boolean isConnect() {

		if (mPrinter == null) {
			return false;
		}

		return mPrinter.isConnect();
	}

	/**
	 * The pattern is compiled on each call; matches requires the whole string to fit, so leading
	 * or trailing spaces make the address count as non-Bluetooth.
	 */
	private boolean isBluetoothAddress(String address) {

		Pattern pattern = Pattern.compile(BLUETOOTH_ADDRES_REGEX);
		Matcher matcher = pattern.matcher(address);
		if (matcher.matches()) {
			return true;
		}

		return false;
	}
}
