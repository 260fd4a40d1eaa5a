/*
 * Sends print jobs, images, logos, barcodes, style sheets and status queries to a thermal printer
 * through a TCP, Bluetooth or USB port manager. Most public operations check the connection,
 * validate their arguments, run the port manager's preprocessor, stream command bytes from
 * getPrinterCommand followed by payload, and end with postprocessor. Over TCP, a successful run
 * also requests and parses an execution response. Command encoding, text encoding, response
 * parsing and most parameter checks are protected hooks whose base versions return empty arrays,
 * false or zero, or do nothing, so the printer-specific bytes come from a subclass. Three pending
 * flags and two image counters hold state that is shared across calls.
 */
package com.brilavik.sdk.thermalprinter.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.PrinterManager;
import com.brilavik.sdk.thermalprinter.port.BluetoothManager;
import com.brilavik.sdk.thermalprinter.port.ManagerBase;
import com.brilavik.sdk.thermalprinter.port.TcpManager;
import com.brilavik.sdk.thermalprinter.port.UsbManager;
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
import com.brilavik.sdk.thermalprinter.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

/**
 * Declared abstract but declares no abstract methods: every hook has a base body returning an
 * empty or refusing value, so a subclass has to override the hooks it needs for anything real to
 * reach the printer.
 */
public abstract class PrinterBase {
    /**
     * Upper bounds in encoded bytes, checked after getTextBinaryData runs: sendText, both
     * sendTextEx overloads and sendBinary reject anything longer than 16384 bytes. A string with
     * fewer characters can still fail once multi-byte encoding expands it.
     */
    public static final int MAX_TEXT_SIZE = 16384;
    public static final int MAX_BINARY_SIZE = 16384;

    /**
     * Largest QR payload in encoded bytes that checkParamPrintQRcode accepts; the length then goes
     * to the printer as two bytes, low byte first.
     */
    public static final int MAX_QRCODE_SIZE = 7089;
    /**
     * Length of the int array getFunctionSetting passes to analyzeReceiveData before
     * setFunctionSettingValue copies the result into the caller's byte array.
     */
    public static final int MAX_FUNCTION_SETTING_SIZE = 254;

    /**
     * Java charset names (Shift_JIS and Windows code pages) in the form accepted by
     * String.getBytes and new String.
     */
    public static final String CHARSET_SHIFT_JIS = "SJIS";
    public static final String CHARSET_CODE_PAGE_1250 = "Cp1250";
    public static final String CHARSET_CODE_PAGE_1251 = "Cp1251";
    public static final String CHARSET_CODE_PAGE_1252 = "Cp1252";
    public static final String CHARSET_CODE_PAGE_1253 = "Cp1253";
    public static final String CHARSET_CODE_PAGE_1254 = "Cp1254";
    public static final String CHARSET_CODE_PAGE_864 = "Cp864";

    /**
     * Selectors passed as the code argument of getPrinterCommand; the bytes actually sent for each
     * one are whatever that method builds from the selector and its parameters.
     */
    public static final int COMMAND_PRINTER_STATUS = 1;
    public static final int COMMAND_EXECUTION_RESPONSE_REQUEST = 2;
    public static final int COMMAND_USER_AREA_REMAINING_CAPACITY_RESPONSE = 3;
    public static final int COMMAND_ARRANGE_USER_AREA_REMAINING_CAPACITY_RESPONSE = 4;
    public static final int COMMAND_NV_GRAPHICS_MEMORY_REMAINING_CAPACITY = 5;
    public static final int COMMAND_NV_GRAPHICS_MEMORY_KEY_CODE = 6;
    public static final int COMMAND_EXTERNAL_RAM_REMAINING_CAPACITY_RESPONSE = 7;
    public static final int COMMAND_FUNCTION_SETTING_RESPONSE = 8;

    public static final int COMMAND_SEND_PRINTER_ID = 9;
    public static final int COMMAND_REGISTER_LOGO = 10;
    public static final int COMMAND_UNREGISTER_LOGO = 11;
    public static final int COMMAND_PRINT_LOGO = 12;

    public static final int COMMAND_SELECT_INTERNATIONAL_CHARACTER = 100;
    public static final int COMMAND_SELECT_CHARACTER_CODE_TABLE = 101;
    public static final int COMMAND_SELECT_KANJI_CODE_SYSTEM = 102;
    public static final int COMMAND_CHARACTER_BOLD = 103;
    public static final int COMMAND_CHARACTER_UNDERLINE = 104;
    public static final int COMMAND_CHARACTER_REVERSE = 105;
    public static final int COMMAND_CHARACTER_FONT = 106;
    public static final int COMMAND_CHARACTER_SIZE = 107;
    public static final int COMMAND_PRINT_POSITION = 108;

    /**
     * COMMAND_SELECT_IMAGE_MSB is sent ahead of raster image and logo data only while
     * mChangeSelectImageLsbMsb is set, and the flag is then cleared.
     */
    public static final int COMMAND_PRINT_RASTER_BIT_IMAGE = 200;
    public static final int COMMAND_USER_AREA_DATA_RESISTRATION_CLEARS = 201;
    public static final int COMMAND_SELECT_IMAGE_MSB = 400;

    /**
     * Sent by sendHtmlFile just before the raw HTML bytes are streamed.
     */
    public static final int COMMAND_START_TAG_PROCESSING = 300;

    public static final int COMMAND_REGISTER_STYLE_SHEET = 20;
    public static final int COMMAND_UNREGISTER_STYLE_SHEET = 21;

    /**
     * COMMAND_BARCODE_POSITION is also used as the alignment command for PDF417, QR codes, images,
     * text files and key-code logos, each of which restores left alignment afterwards.
     */
    public static final int COMMAND_PRINT_BARCODE = 500;
    public static final int COMMAND_BARCODE_HORIZONTAL_SIZE = 501;
    public static final int COMMAND_BARCODE_HEIGHT = 502;
    public static final int COMMAND_BARCODE_POSITION = 503;
    public static final int COMMAND_BARCODE_NW_RATIO = 504;
    public static final int COMMAND_HRI_CHARACTER_SIZE = 505;
    public static final int COMMAND_HRI_PRINT_POSITION = 506;

    public static final int COMMAND_PRINT_PDF417 = 600;
    public static final int COMMAND_PDF_ROW_HEIGHT = 601;
    public static final int COMMAND_PDF_NARROW_WIDTH = 602;

    public static final int COMMAND_PRINT_QRCODE = 700;
    public static final int COMMAND_QRCODE_MODULE_SIZE = 701;

    public static final int COMMAND_CUT_PAPER = 800;
    public static final int COMMAND_GENERATE_PULSE = 801;
    public static final int COMMAND_BUZZER = 802;

    /**
     * Operation ids passed with each send, preprocessor, postprocessor and deleteReceiveData call
     * to name the operation in progress. The private capacity and key-code queries use
     * API_ID_GET_PRINTER_RESPONSE even when they run inside another operation such as logo
     * registration or printing.
     */
    public static final int API_ID_CONNECT = 1;
    public static final int API_ID_DISCONNECT = 2;
    public static final int API_ID_SEND_TEXT = 3;
    public static final int API_ID_SEND_BINARY = 4;
    public static final int API_ID_SEND_DATA_FILE = 5;
    public static final int API_ID_GET_STATUS = 6;
    public static final int API_ID_ABORT = 7;
    public static final int API_ID_REGISTER_LOGO = 8;
    public static final int API_ID_UNREGISTER_LOGO = 9;
    public static final int API_ID_REGISTER_STYLE_SHEET = 10;
    public static final int API_ID_UNREGISTER_STYLE_SHEET = 11;
    public static final int API_ID_RESET_PRINTER = 12;
    public static final int API_ID_GET_PRINTER_RESPONSE = 13;
    public static final int API_ID_SEND_TEXT_EX = 14;
    public static final int API_ID_PRINT_BARCODE = 15;
    public static final int API_ID_PRINT_PDF417 = 16;
    public static final int API_ID_PRINT_QRCODE = 17;
    public static final int API_ID_PRINT_LOGO = 18;
    public static final int API_ID_CUT_PAPER = 19;
    public static final int API_ID_OPEN_DRAWER = 20;
    public static final int API_ID_BUZZER = 21;
    public static final int API_ID_GET_FUNCTION_SETTING = 22;

    /**
     * Bounds and fixed data lengths for barcode validation. BARCODE_JAN13_ADDON_LENGTH_3 and _4
     * (17 and 18 bytes) also make printBarcodeProcess split off a five-byte add-on; every other
     * add-on length splits off two.
     */
    protected static final int BARCODE_HEIGHT_MAX = 255;
    protected static final int BARCODE_HEIGHT_MIN = 1;

    protected static final int BARCODE_MAX_LENGTH = 255;
    protected static final int BARCODE_JAN13_LENGTH_1 = 12;
    protected static final int BARCODE_JAN13_LENGTH_2 = 13;
    protected static final int BARCODE_JAN13_ADDON_LENGTH_1 = 14;
    protected static final int BARCODE_JAN13_ADDON_LENGTH_2 = 15;
    protected static final int BARCODE_JAN13_ADDON_LENGTH_3 = 17;
    protected static final int BARCODE_JAN13_ADDON_LENGTH_4 = 18;
    protected static final int BARCODE_UPC_LENGTH_1 = 11;
    protected static final int BARCODE_UPC_LENGTH_2 = 12;
    protected static final int BARCODE_JAN8_LENGTH_1 = 7;
    protected static final int BARCODE_JAN8_LENGTH_2 = 8;

    /**
     * REGEX_CODE39 accepts only space, $, %, +, -, ., /, digits and uppercase letters.
     * REGEX_CODABAR needs a start and stop letter A–D around at least one digit or + . / : $ -
     * character, so "A123B" matches but "a123b" and "AB" do not.
     */
    protected static final String REGEX_NUMBER = "^[0-9]+$";
    protected static final String REGEX_CODE39 = "^[ \\$%\\+\\-\\./0-9A-Z]+$";
    protected static final String REGEX_CODABAR = "^[A-D][0-9\\+\\./:\\$\\-]+[A-D]$";

    /**
     * Code value ranges: Code 93 data 0–46 with stop codes from 47; Code 128 start codes 103–105,
     * data 0–102, stop codes from 103.
     */
    protected static final int CODE93_DATA_CODE_MAX = 46;
    protected static final int CODE93_DATA_CODE_MIN = 0;
    protected static final int CODE93_STOP_CODE_MIN = 47;

    protected static final int CODE128_START_CODE_MAX = 105;
    protected static final int CODE128_START_CODE_MIN = 103;
    protected static final int CODE128_DATA_CODE_MAX = 102;
    protected static final int CODE128_DATA_CODE_MIN = 0;
    protected static final int CODE128_STOP_CODE_MIN = 103;

    /**
     * PDF417 symbol bounds: 1 to 30 columns and 3 to 90 rows.
     */
    protected static final int PDF417_COLUMN_MAX = 30;
    protected static final int PDF417_COLUMN_MIN = 1;
    protected static final int PDF417_ROW_MAX = 90;
    protected static final int PDF417_ROW_MIN = 3;

    /**
     * Compared with the result of getFileExtension, which lowercases, so "PHOTO.JPG" matches
     * FILE_EXTENSION_JPEG1 and "scan.Jpeg" matches FILE_EXTENSION_JPEG2.
     */
    protected static final String FILE_EXTENSION_BITMAP = "bmp";
    protected static final String FILE_EXTENSION_JPEG1 = "jpg";
    protected static final String FILE_EXTENSION_JPEG2 = "jpeg";

    /**
     * 1 MiB ceiling for data files, logo images and style sheets, checked against File.length
     * before any content check reads the file.
     */
    private static final int MAX_FILE_SIZE = 1048576;
    /**
     * Arguments of COMMAND_USER_AREA_DATA_RESISTRATION_CLEARS. The area kind comes first, and of
     * these only USER_AREA_STAMP is passed in this class. The last argument is a flag:
     * USER_AREA_REGISTERS after logo data is sent, USER_AREA_CLEARS to remove a logo.
     */
    private static final int USER_AREA_DOWNLOADED_CHARACTERS = 0;
    private static final int USER_AREA_USER_DEFINED_USER_AREA_DOWNLOADED_CHARACTERS = 1;
    private static final int USER_AREA_OPTIONAL_FONTS = 2;
    private static final int USER_AREA_STAMP = 3;
    private static final int USER_AREA_ROUTINE_FORMAT = 4;
    private static final int USER_AREA_ROUTINE_PARAMETER = 5;
    private static final int USER_AREA_REGISTERS = 1;
    private static final int USER_AREA_CLEARS = 0;
    private static final String FILE_EXTENSION_TEXT = "txt";
    private static final String FILE_EXTENSION_HTML1 = "htm";
    private static final String FILE_EXTENSION_HTML2 = "html";
    private static final String FILE_EXTENSION_CSS = "css";
    private static final String FILE_EXTENSION_BINARY1 = "bin";
    private static final String FILE_EXTENSION_BINARY2 = "dat";
    /**
     * Chunk size for streaming binary, HTML and CSS files and for abort's zero padding.
     */
    private static final int MAX_SEND_BUFFER_SIZE = 10240;
    /**
     * Number of zero bytes abort sends when no partial image transfer is on record.
     */
    private static final int MAX_ABORT_SIZE = 1048576;
    /**
     * Inclusive bounds for both buzzer times, so 0 and 510 pass and 511 fails.
     */
    private static final int BUZZER_TIME_MIN = 0;
    private static final int BUZZER_TIME_MAX = 510;

    /**
     * Null until the first connect. Whichever connect overload runs first creates the manager, and
     * later connects reuse it whatever its type; isConnect and every send go through it.
     */
    protected ManagerBase mPortManager = null;
    /**
     * mSendTimeout is passed to every send. The chunked file loops and abort pass it minus the
     * milliseconds already spent, so each series of chunks shares one budget.
     */
    protected int mSendTimeout;
    protected int mReceiveTimeout;
    /**
     * Read only when connect builds a TcpManager, so changing it later has no effect on a manager
     * that already exists.
     */
    protected int mSocketKeepingTime;
    /**
     * Current selections, set by the constructor and the setters. They reach the printer only when
     * a pending flag makes a text path send the matching select command, and that command is built
     * with no explicit parameter.
     */
    protected int mInternationalCharacter;
    protected int mCodePage;
    protected byte[] mReceiveData;
    protected int mReceiveOffset;

    /**
     * Pending re-send flags. They are set by the setters, by resetPrinter and when the port
     * manager's preprocessor returns true. They are cleared right after the matching select
     * command is sent, so the command goes out once per change, not once per call.
     */
    protected boolean mChangeInternationalCharacter;
    protected boolean mChangeCodePage;
    protected boolean mChangeSelectImageLsbMsb;

    /**
     * Size of the image or logo being sent and how many of its bytes got through before a failed
     * send. abort pads with their difference; both are zeroed on success so a later abort falls
     * back to MAX_ABORT_SIZE.
     */
    private int mLastImageSize;
    private int mSendImageSize;

    /**
     * Only stores settings; no port manager exists yet. All pending flags start false, so the
     * first text send after construction issues no international character or code page select
     * unless a setter or the preprocessor sets a flag first.
     */
    public PrinterBase(int sendTimeout, int receiveTimeout, int socketKeepingTime, int internationalCharset, int codePage) {
        mSendTimeout = sendTimeout;
        mReceiveTimeout = receiveTimeout;
        mSocketKeepingTime = socketKeepingTime;
        mInternationalCharacter = internationalCharset;
        mCodePage = codePage;

        mLastImageSize = 0;
        mSendImageSize = 0;

        mChangeInternationalCharacter = false;
        mChangeCodePage = false;
        mChangeSelectImageLsbMsb = false;
    }

    /**
     * TCP connect: address is passed to the manager, then the printer is initialized with
     * PRINTER_TYPE_TCP.
     */
    public void connect(int id, String address) throws PrinterException {
        if (mPortManager == null) {
            mPortManager = new TcpManager(mSocketKeepingTime);
        }
        mPortManager.connect(address);
        try {
            initializePrinter(PrinterManager.PRINTER_TYPE_TCP, id);
        } catch (PrinterException e) {
            mPortManager.close(true);
            throw new PrinterException(PrinterException.ERROR_DEVICE_INITIALIZE_FAILED, "Failed to initialize.");
        }
        // Only this overload calls postprocessor, with exec true. Because the manager is a
        // TcpManager, a successful TCP connect ends with an execution response round trip.
        postprocessor(API_ID_CONNECT, true);

        // Zeroing the counters makes a later abort ignore any transfer from before this
        // connection.
        mLastImageSize = 0;
        mSendImageSize = 0;
    }

    /**
     * Bluetooth connect using an SPP manager; secure is handed to the manager's connect. A failed
     * initialization closes with false, unlike the TCP path's true.
     */
    public void connect(int id, String address, boolean secure) throws PrinterException {
        if (mPortManager == null) {
            mPortManager = new BluetoothManager(BluetoothManager.SPP);
        }
        mPortManager.connect(address, secure);
        try {
            initializePrinter(PrinterManager.PRINTER_TYPE_BLUETOOTH, id);
        } catch (PrinterException e) {
            mPortManager.close(false);
            throw new PrinterException(PrinterException.ERROR_DEVICE_INITIALIZE_FAILED, "Failed to initialize.");
        }

        mLastImageSize = 0;
        mSendImageSize = 0;
    }

    /**
     * USB connect: id selects the device on the manager and is also passed to initializePrinter.
     * context is used only if the manager is created here.
     */
    public void connect(int id, Context context) throws PrinterException {
        if (mPortManager == null) {
            mPortManager = new UsbManager(context);
        }
        mPortManager.connect(id);
        try {
            initializePrinter(PrinterManager.PRINTER_TYPE_USB, id);
        } catch (PrinterException e) {
            mPortManager.close(false);
            throw new PrinterException(PrinterException.ERROR_DEVICE_INITIALIZE_FAILED, "Failed to initialize.");
        }

        mLastImageSize = 0;
        mSendImageSize = 0;
    }

    /**
     * Runs preprocessor but no postprocessor before closing the port.
     */
    public void disconnect() throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        preprocessor(API_ID_DISCONNECT);
        mPortManager.close(false);
    }

    /**
     * Encodes the whole string before preprocessor runs, so oversized input is refused without
     * starting an operation on the port.
     */
    public void sendText(String data) throws PrinterException {
        if (!isConnect()) {
        	throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        byte[] d = getTextBinaryData(data);

        if (d.length > MAX_TEXT_SIZE) {
            throw new PrinterException(PrinterException.ERROR_OVER_MAX_DATA_SIZE, "Data size is over 16KB.");
        }

        try {
            preprocessor(API_ID_SEND_TEXT);

            // Select order on the wire is international character set if pending, then code page
            // if pending, then kanji code system on every call, then the text bytes.
            if (mChangeInternationalCharacter) {
                byte[] command = getPrinterCommand(COMMAND_SELECT_INTERNATIONAL_CHARACTER);
                mPortManager.send(API_ID_SEND_TEXT, command, mSendTimeout);
                mChangeInternationalCharacter = false;
            }
            if (mChangeCodePage) {
                byte[] command = getPrinterCommand(COMMAND_SELECT_CHARACTER_CODE_TABLE);
                mPortManager.send(API_ID_SEND_TEXT, command, mSendTimeout);
                mChangeCodePage = false;
            }
            byte[] command = getPrinterCommand(COMMAND_SELECT_KANJI_CODE_SYSTEM);
            mPortManager.send(API_ID_SEND_TEXT, command, mSendTimeout);
            mPortManager.send(API_ID_SEND_TEXT, d, mSendTimeout);
        } catch (Throwable e) {
            postprocessor(API_ID_SEND_TEXT, false);
            throw e;
        }
        // Reached only when every send succeeded, so only success triggers the TCP execution
        // response request.
        postprocessor(API_ID_SEND_TEXT, true);
    }

    /**
     * Shorter overload: reverse is forced off and alignment left. Unlike the seven-argument
     * overload, underline and scale first go through checkParamSendTextEx, whose base always
     * accepts.
     */
    public void sendTextEx(String data, CharacterBold bold, CharacterUnderline underline,
                           CharacterFont font, CharacterScale horizontal) throws PrinterException {

        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        if (!checkParamSendTextEx(underline, horizontal)) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.");
        }

        byte[] d = getTextBinaryData(data);

        if (d.length > MAX_TEXT_SIZE) {
            throw new PrinterException(PrinterException.ERROR_OVER_MAX_DATA_SIZE, "Data size is over 16KB.");
        }

        try {
            preprocessor(API_ID_SEND_TEXT_EX);

            if (mChangeInternationalCharacter) {
                byte[] command = getPrinterCommand(COMMAND_SELECT_INTERNATIONAL_CHARACTER);
                mPortManager.send(API_ID_SEND_TEXT_EX, command, mSendTimeout);
                mChangeInternationalCharacter = false;
            }
            if (mChangeCodePage) {
                byte[] command = getPrinterCommand(COMMAND_SELECT_CHARACTER_CODE_TABLE);
                mPortManager.send(API_ID_SEND_TEXT_EX, command, mSendTimeout);
                mChangeCodePage = false;
            }
            byte[] command = getPrinterCommand(COMMAND_SELECT_KANJI_CODE_SYSTEM);
            mPortManager.send(API_ID_SEND_TEXT_EX, command, mSendTimeout);

            // Decoration is sent after the character selects and just before the text, so it
            // applies to this text only.
            byte[] setCommand = getPrinterCommandTextDecoration(bold, underline, CharacterReverse.REVERSE_CANCEL, font, horizontal, PrintAlignment.ALIGNMENT_LEFT);
            mPortManager.send(API_ID_SEND_TEXT_EX, setCommand, mSendTimeout);

            mPortManager.send(API_ID_SEND_TEXT_EX, d, mSendTimeout);

            // Restores bold off, underline off, reverse off, font A, 1×1 scale and left alignment
            // after the text. A later plain sendText therefore prints undecorated even though
            // these settings stay on the printer.
            byte[] resetCommand = getPrinterCommandTextDecoration(CharacterBold.BOLD_CANCEL, CharacterUnderline.UNDERLINE_CANCEL,
                    CharacterReverse.REVERSE_CANCEL, CharacterFont.FONT_A, CharacterScale.VARTICAL_1_HORIZONTAL_1, PrintAlignment.ALIGNMENT_LEFT);
            mPortManager.send(API_ID_SEND_TEXT_EX, resetCommand, mSendTimeout);
        } catch (Throwable e) {
            postprocessor(API_ID_SEND_TEXT_EX, false);
            throw e;
        }
        postprocessor(API_ID_SEND_TEXT_EX, true);
    }

    /**
     * Caller chooses reverse and alignment as well. No checkParamSendTextEx call is made here; the
     * enum values are handed straight to getPrinterCommandTextDecoration.
     */
    public void sendTextEx(String data, CharacterBold bold, CharacterUnderline underline, CharacterReverse reverse,
                           CharacterFont font, CharacterScale horizontal, PrintAlignment alignment) throws PrinterException {

        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        byte[] d = getTextBinaryData(data);

        if (d.length > MAX_TEXT_SIZE) {
            throw new PrinterException(PrinterException.ERROR_OVER_MAX_DATA_SIZE, "Data size is over 16KB.");
        }

        try {
            preprocessor(API_ID_SEND_TEXT_EX);

            if (mChangeInternationalCharacter) {
                byte[] command = getPrinterCommand(COMMAND_SELECT_INTERNATIONAL_CHARACTER);
                mPortManager.send(API_ID_SEND_TEXT_EX, command, mSendTimeout);
                mChangeInternationalCharacter = false;
            }

            if (mChangeCodePage) {
                byte[] command = getPrinterCommand(COMMAND_SELECT_CHARACTER_CODE_TABLE);
                mPortManager.send(API_ID_SEND_TEXT_EX, command, mSendTimeout);
                mChangeCodePage = false;
            }

            byte[] command = getPrinterCommand(COMMAND_SELECT_KANJI_CODE_SYSTEM);
            mPortManager.send(API_ID_SEND_TEXT_EX, command, mSendTimeout);

            byte[] setCommand = getPrinterCommandTextDecoration(bold, underline, reverse, font, horizontal, alignment);
            mPortManager.send(API_ID_SEND_TEXT_EX, setCommand, mSendTimeout);

            mPortManager.send(API_ID_SEND_TEXT_EX, d, mSendTimeout);

            byte[] resetCommand = getPrinterCommandTextDecoration(CharacterBold.BOLD_CANCEL, CharacterUnderline.UNDERLINE_CANCEL,
                    CharacterReverse.REVERSE_CANCEL, CharacterFont.FONT_A, CharacterScale.VARTICAL_1_HORIZONTAL_1, PrintAlignment.ALIGNMENT_LEFT);
            mPortManager.send(API_ID_SEND_TEXT_EX, resetCommand, mSendTimeout);
        } catch (Throwable e) {
            postprocessor(API_ID_SEND_TEXT_EX, false);
            throw e;
        }
        postprocessor(API_ID_SEND_TEXT_EX, true);
    }

    /**
     * String overload for symbols that take a narrow/wide ratio: only CODE39, ITF and CODABAR get
     * past the first check. The subclass check runs next, and printBarcodeProcess then encodes and
     * sends the data.
     */
    public void printBarcode(BarcodeSymbol barcodeSymbol, String data, ModuleSize moduleSize, int height,
                             HriPosition hri, CharacterFont font, PrintAlignment alignment, NwRatio ratio) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        if (barcodeSymbol != BarcodeSymbol.BARCODE_SYMBOL_CODE39 &&
                barcodeSymbol != BarcodeSymbol.BARCODE_SYMBOL_ITF &&
                barcodeSymbol != BarcodeSymbol.BARCODE_SYMBOL_CODABAR) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:barcode Symbol is invalid.");
        }

        checkParamPrintBarcode(barcodeSymbol, data, moduleSize, height, ratio);

        printBarcodeProcess(barcodeSymbol, data, moduleSize, height, hri, font, alignment, ratio);
    }

    /**
     * Byte overload: the data length goes inside the print command and the raw bytes follow with
     * no terminator, unlike printBarcodeProcess, which ends the data with a zero byte.
     */
    public void printBarcode(BarcodeSymbol barcodeSymbol, byte[] data, ModuleSize moduleSize, int height,
                             HriPosition hri, CharacterFont font, PrintAlignment alignment) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        checkParamPrintBarcode(barcodeSymbol, data, moduleSize, height);

        try {
            preprocessor(API_ID_PRINT_BARCODE);

            // Module size is sent without a ratio, the form meant for symbols that don't use one.
            byte[] command = getPrinterCommandBarcodeModuleSize(moduleSize);
            mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

            // Setup order is module size, height, HRI font, HRI position, alignment, then the
            // print command and data.
            command = getPrinterCommand(COMMAND_BARCODE_HEIGHT, height);
            mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

            command = getPrinterCommand(COMMAND_HRI_CHARACTER_SIZE, font.getValue());
            mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

            command = getPrinterCommand(COMMAND_HRI_PRINT_POSITION, hri.getValue());
            mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

            command = getPrinterCommand(COMMAND_BARCODE_POSITION, alignment.getValue());
            mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

            command = getPrinterCommand(COMMAND_PRINT_BARCODE, barcodeSymbol.getValue(), data.length);
            mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

            mPortManager.send(API_ID_PRINT_BARCODE, data, mSendTimeout);

            // Alignment goes back to left so later output is not centred or right-aligned by this
            // barcode's setting.
            command = getPrinterCommand(COMMAND_BARCODE_POSITION, PrintAlignment.ALIGNMENT_LEFT.getValue());
            mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);
        } catch (Throwable e) {
            postprocessor(API_ID_PRINT_BARCODE, false);
            throw e;
        }
        postprocessor(API_ID_PRINT_BARCODE, true);
    }

    public void printBarcode(BarcodeSymbol barcodeSymbol, String data, ModuleSize moduleSize, int height,
                             HriPosition hri, CharacterFont font, PrintAlignment alignment) throws PrinterException {

    }

    /**
     * data is encoded first so checkParamPrintPDF417 and the length prefix both see the byte
     * count, not the character count.
     */
    public void printPDF417(String data, ErrorCorrection correction, int columnCount,
                            int rowCount, ModuleSize size, int rowHeight,
                            PrintAlignment alignment, Pdf417Symbol symbol) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        byte[] d = getTextBinaryData(data);

        checkParamPrintPDF417(d.length, correction, columnCount, rowCount, size, rowHeight, symbol);

        try {
            preprocessor(API_ID_PRINT_PDF417);

            byte[] command = getPrinterCommand(COMMAND_PDF_ROW_HEIGHT, rowHeight);
            mPortManager.send(API_ID_PRINT_PDF417, command, mSendTimeout);

            command = getPrinterCommand(COMMAND_PDF_NARROW_WIDTH, size.getValue());
            mPortManager.send(API_ID_PRINT_PDF417, command, mSendTimeout);

            command = getPrinterCommand(COMMAND_BARCODE_POSITION, alignment.getValue());
            mPortManager.send(API_ID_PRINT_PDF417, command, mSendTimeout);

            // The print command carries symbol type, error correction, columns and rows. The data
            // length follows as a separate two-byte prefix.
            command = getPrinterCommand(COMMAND_PRINT_PDF417, symbol.getValue(), correction.getValue(), columnCount, rowCount);
            mPortManager.send(API_ID_PRINT_PDF417, command, mSendTimeout);

            // Length goes low byte first, then high byte. A 300-byte payload gives 300 % 256 = 44
            // and 300 / 256 = 1, sent as 0x2C, 0x01.
            byte[] count = new byte[2];
            int requestCount = d.length % 256;
            int a = d.length / 256;
            count[0] = (byte) (requestCount & 0x00ff);
            count[1] = (byte) (a & 0x00ff);
            mPortManager.send(API_ID_PRINT_PDF417, count, mSendTimeout);

            mPortManager.send(API_ID_PRINT_PDF417, d, mSendTimeout);

            command = getPrinterCommand(COMMAND_BARCODE_POSITION, PrintAlignment.ALIGNMENT_LEFT.getValue());
            mPortManager.send(API_ID_PRINT_PDF417, command, mSendTimeout);
        } catch (Throwable e) {
            postprocessor(API_ID_PRINT_PDF417, false);
            throw e;
        }
        postprocessor(API_ID_PRINT_PDF417, true);
    }

    /**
     * Defaults to QR model 2.
     */
    public void printQRcode(String data, ErrorCorrection correction, ModuleSize size, PrintAlignment alignment) throws PrinterException {
        printQRcode(data, correction, size, alignment, QrModel.QR_MODEL_2);
    }

    public void printQRcode(String data, ErrorCorrection correction, ModuleSize size, PrintAlignment alignment, QrModel model) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        byte[] d = getTextBinaryData(data);

        checkParamPrintQRcode(d.length, correction, size, model);

        try {
            preprocessor(API_ID_PRINT_QRCODE);

            // Module size is sent as its own command and also as the third parameter of the print
            // command.
            byte[] command = getPrinterCommand(COMMAND_QRCODE_MODULE_SIZE, size.getValue());
            mPortManager.send(API_ID_PRINT_QRCODE, command, mSendTimeout);

            command = getPrinterCommand(COMMAND_BARCODE_POSITION, alignment.getValue());
            mPortManager.send(API_ID_PRINT_QRCODE, command, mSendTimeout);

            command = getPrinterCommand(COMMAND_PRINT_QRCODE, model.getValue(), correction.getValue(), size.getValue());
            mPortManager.send(API_ID_PRINT_QRCODE, command, mSendTimeout);

            // Same low/high length prefix as PDF417. At the 7089-byte maximum: 7089 % 256 = 177
            // and 7089 / 256 = 27, sent as 177, 27.
            byte[] count = new byte[2];
            int requestCount = d.length % 256;
            int a = d.length / 256;
            count[0] = (byte) (requestCount & 0x00ff);
            count[1] = (byte) (a & 0x00ff);
            mPortManager.send(API_ID_PRINT_QRCODE, count, mSendTimeout);

            mPortManager.send(API_ID_PRINT_QRCODE, d, mSendTimeout);

            command = getPrinterCommand(COMMAND_BARCODE_POSITION, PrintAlignment.ALIGNMENT_LEFT.getValue());
            mPortManager.send(API_ID_PRINT_QRCODE, command, mSendTimeout);
        } catch (Throwable e) {
            postprocessor(API_ID_PRINT_QRCODE, false);
            throw e;
        }
        postprocessor(API_ID_PRINT_QRCODE, true);
    }

    /**
     * Single command with the cutting method's value; no validation beyond the enum.
     */
    public void cutPaper(CuttingMethod method) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        try {
            preprocessor(API_ID_CUT_PAPER);

            byte[] command = getPrinterCommand(COMMAND_CUT_PAPER, method.getValue());
            mPortManager.send(API_ID_CUT_PAPER, command, mSendTimeout);
        } catch (Throwable e) {
            postprocessor(API_ID_CUT_PAPER, false);
            throw e;
        }
        postprocessor(API_ID_CUT_PAPER, true);
    }

    /**
     * One pulse command carrying the drawer number and pulse width enum values.
     */
    public void openDrawer(DrawerNum drawer, PulseWidth time) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        try {
            preprocessor(API_ID_OPEN_DRAWER);

            byte[] command = getPrinterCommand(COMMAND_GENERATE_PULSE, drawer.getValue(), time.getValue());
            mPortManager.send(API_ID_OPEN_DRAWER, command, mSendTimeout);
        } catch (Throwable e) {
            postprocessor(API_ID_OPEN_DRAWER, false);
            throw e;
        }
        postprocessor(API_ID_OPEN_DRAWER, true);
    }

    /**
     * Both times are range-checked before preprocessor runs, then sent as the two parameters of
     * one command.
     */
    public void buzzer(int onTime, int offTime) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        checkParamBuzzer(onTime, offTime);

        try {
            preprocessor(API_ID_BUZZER);

            byte[] command = getPrinterCommand(COMMAND_BUZZER, onTime, offTime);
            mPortManager.send(API_ID_BUZZER, command, mSendTimeout);
        } catch (Throwable e) {
            postprocessor(API_ID_BUZZER, false);
            throw e;
        }
        postprocessor(API_ID_BUZZER, true);
    }

    protected void checkParamBuzzer(int onTime,  int offTime) throws PrinterException {
        if (onTime < BUZZER_TIME_MIN || BUZZER_TIME_MAX < onTime) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:onTime is invalid.");
        }
        if (offTime < BUZZER_TIME_MIN || BUZZER_TIME_MAX < offTime) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:offTime is invalid.");
        }
    }

    /**
     * Bytes are sent untouched: no pending character set, code page or kanji selects are issued,
     * so they must carry any settings they depend on.
     */
    public void sendBinary(byte[] data) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        if (data.length > MAX_BINARY_SIZE) {
            throw new PrinterException(PrinterException.ERROR_OVER_MAX_DATA_SIZE, "Data size is over 16KB.");
        }

        try {
            preprocessor(API_ID_SEND_BINARY);

            mPortManager.send(API_ID_SEND_BINARY, data, mSendTimeout);
        } catch (Throwable e) {
            postprocessor(API_ID_SEND_BINARY, false);
            throw e;
        }
        postprocessor(API_ID_SEND_BINARY, true);
    }

    /**
     * checkFile either throws or returns false for bad input, so only validated files reach the
     * extension dispatch. Images and text are sent here with no alignment change.
     */
    public void sendDataFile(String file) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        if (!checkFile(file)) {
            throw new PrinterException(PrinterException.ERROR_FILE_INVALID, "File is invalid.");
        }

        File f = new File(file);
        String extension = getFileExtension(f.getName());

        if (FILE_EXTENSION_BITMAP.equals(extension)) {
            sendBitmapFile(file, null);
        } else if (FILE_EXTENSION_JPEG1.equals(extension) || FILE_EXTENSION_JPEG2.equals(extension)) {
            sendJpegFile(file, null);
        } else if (FILE_EXTENSION_TEXT.equals(extension)) {
            sendTextFile(f, null);
        } else if (FILE_EXTENSION_BINARY1.equals(extension) || FILE_EXTENSION_BINARY2.equals(extension)) {
            sendBinaryFile(f);
        } else if (FILE_EXTENSION_HTML1.equals(extension) || FILE_EXTENSION_HTML2.equals(extension)) {
            sendHtmlFile(f);
        } else {
            throw new PrinterException(PrinterException.ERROR_FILE_INVALID, "File is invalid.");
        }
    }

    /**
     * Same as the single-argument overload, but alignment is applied around image and text output;
     * binary and HTML files ignore it.
     */
    public void sendDataFile(String file, PrintAlignment alignment) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        if (!checkFile(file)) {
            throw new PrinterException(PrinterException.ERROR_FILE_INVALID, "File is invalid.");
        }

        File f = new File(file);
        String extension = getFileExtension(f.getName());

        if (FILE_EXTENSION_BITMAP.equals(extension)) {
            sendBitmapFile(file, alignment);
        } else if (FILE_EXTENSION_JPEG1.equals(extension) || FILE_EXTENSION_JPEG2.equals(extension)) {
            sendJpegFile(file, alignment);
        } else if (FILE_EXTENSION_TEXT.equals(extension)) {
            sendTextFile(f, alignment);
        } else if (FILE_EXTENSION_BINARY1.equals(extension) || FILE_EXTENSION_BINARY2.equals(extension)) {
            sendBinaryFile(f);
        } else if (FILE_EXTENSION_HTML1.equals(extension) || FILE_EXTENSION_HTML2.equals(extension)) {
            sendHtmlFile(f);
        } else {
            throw new PrinterException(PrinterException.ERROR_FILE_INVALID, "File is invalid.");
        }
    }

    /**
     * Validation order: empty or null path, missing file, zero length, over 1 MiB, then a content
     * check chosen by extension. Text, bin and dat files pass without reading. HTML passes only on
     * a PosPrinter whose content satisfies FileUtil.checkHtmlFile. Any other extension yields
     * false.
     */
    private boolean checkFile(String filePath) throws PrinterException {
        if (filePath == null || filePath.length() == 0) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:fileName is null or 0.");
        }

        File file = new File(filePath);
        if (!file.exists()) {
            throw new PrinterException(PrinterException.ERROR_FILE_NOT_FOUND, "File does not exist.");
        }

        if (file.length() == 0) {
            throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO, "The data whose data size is 0 byte was specified.");
        }
        if (file.length() > MAX_FILE_SIZE) {
            throw new PrinterException(PrinterException.ERROR_OVER_MAX_DATA_SIZE, "File size is over 1MB.");
        }

        String extension = getFileExtension(file.getName());
        boolean isCorrect = false;

        if (FILE_EXTENSION_BITMAP.equals(extension)) {
            isCorrect = FileUtil.checkBmpFile(file);
        } else if (FILE_EXTENSION_JPEG1.equals(extension) || FILE_EXTENSION_JPEG2.equals(extension)) {
            isCorrect = FileUtil.checkJpegFile(file);
        } else if (FILE_EXTENSION_TEXT.equals(extension) || FILE_EXTENSION_BINARY1.equals(extension) ||
                FILE_EXTENSION_BINARY2.equals(extension)) {
            isCorrect = true;
        } else if (FILE_EXTENSION_HTML1.equals(extension) || FILE_EXTENSION_HTML2.equals(extension)) {
            if (this instanceof PosPrinter) {
                isCorrect = FileUtil.checkHtmlFile(file);
            }
        }

        return isCorrect;
    }

    /**
     * Returns the text after the last dot, lowercased. "logo.final.BMP" gives "bmp"; a name with
     * no dot comes back whole and lowercased, so "README" gives "readme", which matches no known
     * extension.
     */
    protected String getFileExtension(String name) {
        int index = name.lastIndexOf(".");
        if (index != -1) {
            name = name.substring(index + 1);
        }
        return name.toLowerCase();
    }

    private void sendBitmapFile(String file, PrintAlignment alignment) throws PrinterException {
        sendImageFile(file, alignment);
    }

    private void sendJpegFile(String filename, PrintAlignment alignment) throws PrinterException {
        sendImageFile(filename, alignment);
    }

    /**
     * Decoding, monochrome conversion, the size check and raster conversion all run before
     * preprocessor. An OutOfMemoryError or rejection there therefore throws without starting or
     * finishing an operation on the port.
     */
    private void sendImageFile(String filename, PrintAlignment alignment) throws PrinterException {
        int width;
        int height;
        byte[] sendData;

        try {
            Bitmap image = BitmapFactory.decodeFile(filename);
            image = FileUtil.getMonoChromeImage(image);

            width = image.getWidth();
            height = image.getHeight();

            // Dimension limits belong to checkImageFileSize; the base returns false, so without an
            // override every image is refused here.
            if (!checkImageFileSize(COMMAND_PRINT_RASTER_BIT_IMAGE, width, height)) {
                throw new PrinterException(-312, "Image data is over width and height.");
            }

            sendData = FileUtil.getRasterBitImage(image);
        } catch (OutOfMemoryError e) {
            throw new PrinterException(PrinterException.ERROR_LOW_MEMORY, "Out of Memory.");
        }

        try {
            preprocessor(API_ID_SEND_DATA_FILE);

            // Recorded before anything is sent so a failure mid-transfer leaves abort the total to
            // pad against.
            mLastImageSize = sendData.length;
            mSendImageSize = 0;

            byte[] d;

            // Alignment is set before the bit-order select and the raster header, and is undone
            // only on success.
            if (alignment != null) {
                d = getPrinterCommand(COMMAND_BARCODE_POSITION, alignment.getValue());
                mPortManager.send(API_ID_SEND_DATA_FILE, d, mSendTimeout);
            }

            if (mChangeSelectImageLsbMsb) {
                d = getPrinterCommand(COMMAND_SELECT_IMAGE_MSB);
                mPortManager.send(API_ID_SEND_DATA_FILE, d, mSendTimeout);
                mChangeSelectImageLsbMsb = false;
            }

            // Raster header with width and height in pixels, followed immediately by the converted
            // bit image.
            d = getPrinterCommand(COMMAND_PRINT_RASTER_BIT_IMAGE, width, height);
            mPortManager.send(API_ID_SEND_DATA_FILE, d, mSendTimeout);

            try {
                mPortManager.send(API_ID_SEND_DATA_FILE, sendData, mSendTimeout);
            } catch (PrinterException e) {
                mSendImageSize = mPortManager.getLastSendSize();
                throw e;
            }

            // Transfer done: cleared before the alignment reset so a failure in that last send is
            // not treated as a partial image.
            mLastImageSize = 0;
            mSendImageSize = 0;

            if (alignment != null) {
                d = getPrinterCommand(COMMAND_BARCODE_POSITION, PrintAlignment.ALIGNMENT_LEFT.getValue());
                mPortManager.send(API_ID_SEND_DATA_FILE, d, mSendTimeout);
            }
        } catch (OutOfMemoryError e) {
            postprocessor(API_ID_SEND_DATA_FILE, false);
            throw new PrinterException(PrinterException.ERROR_LOW_MEMORY, "Out of Memory.");
        } catch (Throwable e) {
            postprocessor(API_ID_SEND_DATA_FILE, false);
            throw e;
        }
        postprocessor(API_ID_SEND_DATA_FILE, true);
    }

    /**
     * Reads the file as UTF-8 and re-encodes it through getTextBinaryData before anything is sent.
     * The whole result is buffered in memory and sent in one call, with no 16 KB limit: only the 1
     * MiB file check applies.
     */
    private void sendTextFile(File file, PrintAlignment alignment) throws PrinterException {
        FileInputStream is = null;
        InputStreamReader isr = null;
        ByteArrayOutputStream buffer = null;
        boolean completed = false;

        // preprocessor is inside the try, so the finally block runs postprocessor even if
        // preprocessor itself throws.
        try {
            preprocessor(API_ID_SEND_DATA_FILE);

            is = new FileInputStream(file);
            isr = new InputStreamReader(is, "UTF8");
            buffer = new ByteArrayOutputStream();
            StringBuffer line = new StringBuffer();
            boolean emptyLine = true;
            byte[] d;

            // Convert the text line by line into printer encoding
            while (true) {
                // One UTF-16 unit is read at a time; -1 marks the end of the stream.
                int i = isr.read();
                if (i == -1) {
                    break;
                }

                char c = (char) i;
                line = line.append(c);
                emptyLine = false;

                // A line is encoded as soon as its CR or LF arrives, terminator included.
                // "AB\r\nC" becomes the three pieces "AB\r", "\n" and "C".
                if (c == '\r' || c == '\n') {
                    d = getTextBinaryData(line.toString());
                    buffer.write(d);
                    line = new StringBuffer();
                    emptyLine = true;
                }
            }

            // Text after the last line break, with no terminator, is encoded here so it is not
            // lost.
            if (!emptyLine) {
                d = getTextBinaryData(line.toString());
                buffer.write(d);
            }

            // Unlike sendText, alignment is sent first and the pending character selects follow,
            // then kanji code system, then the buffered text.
            if (alignment != null) {
                d = getPrinterCommand(COMMAND_BARCODE_POSITION, alignment.getValue());
                mPortManager.send(API_ID_SEND_DATA_FILE, d, mSendTimeout);
            }

            if (mChangeInternationalCharacter) {
                d = getPrinterCommand(COMMAND_SELECT_INTERNATIONAL_CHARACTER);
                mPortManager.send(API_ID_SEND_DATA_FILE, d, mSendTimeout);
                mChangeInternationalCharacter = false;
            }
            if (mChangeCodePage) {
                d = getPrinterCommand(COMMAND_SELECT_CHARACTER_CODE_TABLE);
                mPortManager.send(API_ID_SEND_DATA_FILE, d, mSendTimeout);
                mChangeCodePage = false;
            }

            d = getPrinterCommand(COMMAND_SELECT_KANJI_CODE_SYSTEM);
            mPortManager.send(API_ID_SEND_DATA_FILE, d, mSendTimeout);

            mPortManager.send(API_ID_SEND_DATA_FILE, buffer.toByteArray(), mSendTimeout);

            if (alignment != null) {
                d = getPrinterCommand(COMMAND_BARCODE_POSITION, PrintAlignment.ALIGNMENT_LEFT.getValue());

                mPortManager.send(API_ID_SEND_DATA_FILE, d, mSendTimeout);
            }
            completed = true;
        } catch (IOException e) {
            throw new PrinterException(PrinterException.ERROR_FILE_USED, "The specified file is being used by another process.");
        } finally {
            FileUtil.closeReader(isr);
            FileUtil.closeStream(is);
            FileUtil.closeStream(buffer);
            postprocessor(API_ID_SEND_DATA_FILE, completed);
        }
    }

    /**
     * Streams the file in 10240-byte chunks as read. offset stays 0, so each chunk is sent from
     * the start of the buffer for the number of bytes just read.
     */
    private void sendBinaryFile(File file) throws PrinterException {
        FileInputStream is = null;
        boolean completed = false;

        try {
            preprocessor(API_ID_SEND_DATA_FILE);

            is = new FileInputStream(file);

            int offset = 0;

            byte[] b = new byte[MAX_SEND_BUFFER_SIZE];
            Date date = new Date();
            long start = date.getTime();
            int timeout;
            int size;

            while ((size = is.read(b)) != -1) {
                date = new Date();
                // Elapsed milliseconds since the first read. Each chunk gets the remaining share
                // of mSendTimeout, so the whole file must go out within that one budget.
                timeout = (int) (date.getTime() - start);

                mPortManager.send(API_ID_SEND_DATA_FILE, b, offset, size, mSendTimeout - timeout);
            }
            completed = true;
        } catch (IOException e) {
            throw new PrinterException(PrinterException.ERROR_FILE_USED, "The specified file is being used by another process.");
        } finally {
            FileUtil.closeStream(is);
            postprocessor(API_ID_SEND_DATA_FILE, completed);
        }
    }

    /**
     * HTML is sent raw after two setup commands; no pending character set or code page selects are
     * issued on this path.
     */
    private void sendHtmlFile(File file) throws PrinterException {
        FileInputStream is = null;
        boolean completed = false;

        try {
            preprocessor(API_ID_SEND_DATA_FILE);

            is = new FileInputStream(file);

            // Kanji code system select with parameter 1, followed by the command that starts tag
            // processing, then the file in timed chunks as in sendBinaryFile.
            byte[] b = getPrinterCommand(COMMAND_SELECT_KANJI_CODE_SYSTEM, 1);
            mPortManager.send(API_ID_SEND_DATA_FILE, b, mSendTimeout);

            b = getPrinterCommand(COMMAND_START_TAG_PROCESSING);
            mPortManager.send(API_ID_SEND_DATA_FILE, b, mSendTimeout);

            int offset = 0;

            b = new byte[MAX_SEND_BUFFER_SIZE];
            Date date = new Date();
            long start = date.getTime();
            int timeout;
            int size;

            while ((size = is.read(b)) != -1) {
                date = new Date();
                timeout = (int) (date.getTime() - start);

                mPortManager.send(API_ID_SEND_DATA_FILE, b, offset, size, mSendTimeout - timeout);
            }
            completed = true;
        } catch (IOException e) {
            throw new PrinterException(PrinterException.ERROR_FILE_USED, "The specified file is being used by another process.");
        } finally {
            FileUtil.closeStream(is);
            postprocessor(API_ID_SEND_DATA_FILE, completed);
        }
    }

    /**
     * status must have room for at least one int. On a closed port status[0] is set to 0 before
     * throwing, so the caller never sees a stale value.
     */
    public void getStatus(int[] status) throws PrinterException {
        if (status == null || status.length == 0) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:buffer is null or 0.");
        }

        if (!isConnect()) {
            status[0] = 0x00;
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        try {
            preprocessor(API_ID_GET_STATUS);

            byte[] command = getPrinterCommand(COMMAND_PRINTER_STATUS);

            // Leftover received bytes are discarded before the request goes out so
            // analyzeReceiveData parses only the reply to this request.
            deleteReceiveData(API_ID_GET_STATUS);

            mPortManager.send(API_ID_GET_STATUS, command, mSendTimeout);

            analyzeReceiveData(status, COMMAND_PRINTER_STATUS);
        } finally {
            // postprocessor always gets false here, so status queries never add the TCP execution
            // response round trip, whether they succeed or fail.
            postprocessor(API_ID_GET_STATUS, false);
        }
    }

    /**
     * Convenience overloads pad missing parameters with 0 and delegate down to the five-parameter
     * form, the single place a subclass has to build command bytes.
     */
    protected byte[] getPrinterCommand(int code) {
        return getPrinterCommand(code, 0x00);
    }

    protected byte[] getPrinterCommand(int code, int param) {
        return getPrinterCommand(code, param, 0x00);
    }

    protected byte[] getPrinterCommand(int code, int param1, int param2) {
        return getPrinterCommand(code, param1, param2, 0x00);
    }

    protected byte[] getPrinterCommand(int code, int param1, int param2, int param3) {
        return getPrinterCommand(code, param1, param2, param3, 0x00);
    }

    /**
     * Base returns an empty array, so the manager's send receives zero bytes for each command
     * until a subclass overrides this.
     */
    protected byte[] getPrinterCommand(int code, int param1, int param2, int param3, int param4) {
        return new byte[0];
    }

    /**
     * Hook for turning text into printer bytes; every text, barcode, PDF417 and QR path measures
     * and sends what this returns. Base returns an empty array.
     */
    protected byte[] getTextBinaryData(String data) throws PrinterException {
        return new byte[0];
    }

    /**
     * Called by each connect overload right after the port opens; a PrinterException here closes
     * the port and fails the connect.
     */
    protected void initializePrinter(int interfaceKind, int id) throws PrinterException {

    }

    /**
     * Response parsing hook; base only writes 0 into the first slot.
     */
    protected void analyzeReceiveData(int[] param, int apiId) throws PrinterException {
        param[0] = 0;
    }

    /**
     * Base empties the list, so a key-code lookup finds nothing and the logo calls report
     * ERROR_LOGO_NOT_DEFINED.
     */
    protected void analyzeReceiveData(ArrayList<String> param, int apiId) throws PrinterException {
        param.clear();
    }

    /**
     * Does nothing without a port manager. A PrinterException from the manager is swallowed, so
     * the request that follows is sent anyway.
     */
    protected void deleteReceiveData(int apiId) throws PrinterException {
        if (mPortManager != null) {
            try {
                mPortManager.deleteReceiveData(apiId);
            } catch (PrinterException e) {
                // stale data that cannot be removed is ignored
            }
        }
    }

    /**
     * Sends zero bytes to complete an interrupted image or logo transfer. The amount is what is
     * recorded as unsent, or MAX_ABORT_SIZE when nothing is recorded.
     */
    public void abort() throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        // For example, 25000 recorded minus 4000 sent gives 21000. Both counters at 0 give 0,
        // which falls back to 1048576.
        int sendSize = mLastImageSize - mSendImageSize;
        if (sendSize <= 0) {
            sendSize = MAX_ABORT_SIZE;
        }

        int size;
        // The buffer never exceeds one chunk; larger totals reuse it across several sends.
        if (sendSize > MAX_SEND_BUFFER_SIZE) {
            size = MAX_SEND_BUFFER_SIZE;
        } else {
            size = sendSize;
        }
        byte[] buffer = new byte[size];
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }

        try {
            preprocessor(API_ID_ABORT);

            Date start = new Date();

            // 21000 bytes give two full 10240-byte sends and a remainder of 520. 1048576 gives 102
            // full sends and a remainder of 4096. Every send shares the mSendTimeout budget
            // measured from start.
            int loop = sendSize / MAX_SEND_BUFFER_SIZE;
            for (int i = 0; i < loop; i++) {
                Date now = new Date();
                int timeout = (int) (now.getTime() - start.getTime());

                mPortManager.send(API_ID_ABORT, buffer, mSendTimeout - timeout);
            }

            // The remainder is sent from the front of the same zeroed buffer.
            int rest = sendSize % MAX_SEND_BUFFER_SIZE;
            if (rest > 0) {
                Date now = new Date();
                int timeout = (int) (now.getTime() - start.getTime());

                mPortManager.send(API_ID_ABORT, buffer, 0, rest, mSendTimeout - timeout);
            }
        } catch (Throwable e) {
            postprocessor(API_ID_ABORT, false);
            throw e;
        }
        postprocessor(API_ID_ABORT, true);
    }

    /**
     * Checks id through checkLogoId and the file through checkLogoFile; both BMP and JPEG go to
     * the same sendLogoFile. The base checkLogoId returns false, so every id is refused without an
     * override.
     */
    public void registerLogo(String filename, int id) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        if (!checkLogoId(id)) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:id=" + id);
        }

        if (!checkLogoFile(filename)) {
            throw new PrinterException(PrinterException.ERROR_FILE_INVALID, "File is invalid.");
        }

        File file = new File(filename);
        String extension = getFileExtension(file.getName());

        if (FILE_EXTENSION_BITMAP.equals(extension)) {
            sendLogoFile(filename, id);
        } else if (FILE_EXTENSION_JPEG1.equals(extension) || FILE_EXTENSION_JPEG2.equals(extension)) {
            sendLogoFile(filename, id);
        } else {
            throw new PrinterException(PrinterException.ERROR_FILE_INVALID, "File is invalid.");
        }

    }

    /**
     * Two-part id variant; registration goes through the three-argument sendLogoFile, which checks
     * only the user area capacity.
     */
    public void registerLogo(String filename, int id_L, int id_H) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        if (!checkLogoId(id_L, id_H)) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:id1=" + id_L + ", id2=" + id_H);
        }

        if (!checkLogoFile(filename)) {
            throw new PrinterException(PrinterException.ERROR_FILE_INVALID, "File is invalid.");
        }

        File file = new File(filename);
        String extension = getFileExtension(file.getName());

        if (FILE_EXTENSION_BITMAP.equals(extension)) {
            sendLogoFile(filename, id_L, id_H);
        } else if (FILE_EXTENSION_JPEG1.equals(extension) || FILE_EXTENSION_JPEG2.equals(extension)) {
            sendLogoFile(filename, id_L, id_H);
        } else {
            throw new PrinterException(PrinterException.ERROR_FILE_INVALID, "File is invalid.");
        }
    }

    /**
     * Same path and size checks as checkFile, but only BMP and JPEG content can pass; any other
     * extension yields false.
     */
    private boolean checkLogoFile(String filePath) throws PrinterException {
        if (filePath == null || filePath.length() == 0) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:fileName is null or 0.");
        }

        File file = new File(filePath);
        if (!file.exists()) {
            throw new PrinterException(PrinterException.ERROR_FILE_NOT_FOUND, "File does not exist.");
        }

        if (file.length() == 0) {
            throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO, "The data whose data size is 0 byte was specified.");
        }
        if (file.length() > MAX_FILE_SIZE) {
            throw new PrinterException(PrinterException.ERROR_OVER_MAX_DATA_SIZE, "File size is over 1MB.");
        }

        boolean isCorrect = false;

        String extension = getFileExtension(file.getName());

        if (FILE_EXTENSION_BITMAP.equals(extension)) {
            isCorrect = FileUtil.checkBmpFile(file);
        } else if (FILE_EXTENSION_JPEG1.equals(extension) || FILE_EXTENSION_JPEG2.equals(extension)) {
            isCorrect = FileUtil.checkJpegFile(file);
        }
        return isCorrect;
    }

    /**
     * Decoding, size check and both capacity checks happen before preprocessor, so a refused logo
     * starts no operation of its own.
     */
    protected void sendLogoFile(String filename, int id) throws PrinterException {
        int width;
        int height;
        byte[] sendData;

        try {
            Bitmap image = BitmapFactory.decodeFile(filename);
            image = FileUtil.getMonoChromeImage(image);

            width = image.getWidth();
            height = image.getHeight();

            if (!checkImageFileSize(COMMAND_REGISTER_LOGO, width, height)) {
                throw new PrinterException(-312, "Image data is over width and height.");
            }
            int[] remaining = new int[1];

            sendData = FileUtil.getRasterBitImage(image);
            // Each capacity query runs its own preprocessor and postprocessor pair under
            // API_ID_GET_PRINTER_RESPONSE before the registration operation begins.
            getExternalRamRemainingCapacityResponse(remaining);
            // Capacity is compared as an unsigned 32-bit value: a reply stored as -1 counts as
            // 4294967295 bytes, not as negative.
            if ((remaining[0] & 0xffffffffL) < sendData.length) {
                throw new PrinterException(PrinterException.ERROR_LOW_EXTERNAL_RAM, "The remaining capacity of a external RAM is insufficient.");
            }
            getUserAreaRemainingCapacityResponse(remaining);
            if ((remaining[0] & 0xffffffffL) < sendData.length) {
                throw new PrinterException(PrinterException.ERROR_LOW_USER_AREA, "The remaining capacity of a user area is insufficient.");
            }

        } catch (OutOfMemoryError e) {
            throw new PrinterException(PrinterException.ERROR_LOW_MEMORY, "Out of Memory.");
        }

        try {
            preprocessor(API_ID_REGISTER_LOGO);

            // Recorded before sending so abort can complete a partly sent logo.
            mLastImageSize = sendData.length;
            mSendImageSize = 0;

            if (mChangeSelectImageLsbMsb) {
                byte[] command = getPrinterCommand(COMMAND_SELECT_IMAGE_MSB);
                mPortManager.send(API_ID_REGISTER_LOGO, command, mSendTimeout);
                mChangeSelectImageLsbMsb = false;
            }

            // Register command carries the id and the image width and height, then the raster data
            // follows.
            byte[] command = getPrinterCommand(COMMAND_REGISTER_LOGO, id, width, height);
            mPortManager.send(API_ID_REGISTER_LOGO, command, mSendTimeout);

            try {
                mPortManager.send(API_ID_REGISTER_LOGO, sendData, mSendTimeout);
            } catch (PrinterException e) {
                mSendImageSize = mPortManager.getLastSendSize();
                throw e;
            }

            // After the data, the stamp area entry for id is marked registered. A failure here
            // also records the manager's last send size, which abort then uses.
            command = getPrinterCommand(COMMAND_USER_AREA_DATA_RESISTRATION_CLEARS, USER_AREA_STAMP, id, USER_AREA_REGISTERS);
            try {
                mPortManager.send(API_ID_REGISTER_LOGO, command, mSendTimeout);
            } catch (PrinterException e) {
                mSendImageSize = mPortManager.getLastSendSize();
                throw e;
            }

            mLastImageSize = 0;
            mSendImageSize = 0;
        } catch (OutOfMemoryError e) {
            postprocessor(API_ID_REGISTER_LOGO, false);
            throw new PrinterException(PrinterException.ERROR_LOW_MEMORY, "Out of Memory.");
        } catch (Throwable e) {
            postprocessor(API_ID_REGISTER_LOGO, false);
            throw e;
        }
        postprocessor(API_ID_REGISTER_LOGO, true);
    }

    /**
     * Unlike the single-id variant, only the user area capacity is checked, read before the raster
     * conversion. No registration-mark command follows the data.
     */
    protected void sendLogoFile(String filename, int id_L, int id_H) throws PrinterException {
        int width;
        int height;
        byte[] sendData;

        try {
            Bitmap image = BitmapFactory.decodeFile(filename);
            image = FileUtil.getMonoChromeImage(image);

            width = image.getWidth();
            height = image.getHeight();

            if (!checkImageFileSize(COMMAND_REGISTER_LOGO, width, height)) {
                throw new PrinterException(-312, "Image data is over width and height.");
            }

            int[] remaining = new int[1];
            getUserAreaRemainingCapacityResponse(remaining);
            // Masked to an unsigned value for the same reason as in the single-id variant.
            long capacity = remaining[0] & 0xffffffffL;

            sendData = FileUtil.getRasterBitImage(image);

            if (capacity < sendData.length) {
                throw new PrinterException(PrinterException.ERROR_LOW_USER_AREA, "The remaining capacity of a user area is insufficient.");
            }
        } catch (OutOfMemoryError e) {
            throw new PrinterException(PrinterException.ERROR_LOW_MEMORY, "Out of Memory.");
        }

        try {
            preprocessor(API_ID_REGISTER_LOGO);

            mLastImageSize = sendData.length;
            mSendImageSize = 0;

            if (mChangeSelectImageLsbMsb) {
                byte[] command = getPrinterCommand(COMMAND_SELECT_IMAGE_MSB);
                mPortManager.send(API_ID_REGISTER_LOGO, command, mSendTimeout);
                mChangeSelectImageLsbMsb = false;
            }

            byte[] command = getPrinterCommand(COMMAND_REGISTER_LOGO, id_L, id_H, width, height);
            mPortManager.send(API_ID_REGISTER_LOGO, command, mSendTimeout);

            try {
                mPortManager.send(API_ID_REGISTER_LOGO, sendData, mSendTimeout);
            } catch (PrinterException e) {
                mSendImageSize = mPortManager.getLastSendSize();
                throw e;
            }

            mLastImageSize = 0;
            mSendImageSize = 0;
        } catch (OutOfMemoryError e) {
            postprocessor(API_ID_REGISTER_LOGO, false);
            throw new PrinterException(PrinterException.ERROR_LOW_MEMORY, "Out of Memory.");
        } catch (Throwable e) {
            postprocessor(API_ID_REGISTER_LOGO, false);
            throw e;
        }
        postprocessor(API_ID_REGISTER_LOGO, true);
    }

    /**
     * Refusing base hooks: without overrides, every image size, logo id and id pair is rejected.
     */
    protected boolean checkImageFileSize(int commandType, int width, int height) {
        return false;
    }

    protected boolean checkLogoId(int id) {
        return false;
    }

    protected boolean checkLogoId(int id1, int id2) {
        return false;
    }

    /**
     * Prints the logo stored under id with a single command; alignment is left as it is.
     */
    public void printLogo(int id) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        if (!checkLogoId(id)) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:id=" + id);
        }

        try {
            preprocessor(API_ID_PRINT_LOGO);

            byte[] d = getPrinterCommand(COMMAND_PRINT_LOGO, id);
            mPortManager.send(API_ID_PRINT_LOGO, d, mSendTimeout);

        } catch (Throwable e) {
            postprocessor(API_ID_PRINT_LOGO, false);
            throw e;
        }
        postprocessor(API_ID_PRINT_LOGO, true);
    }

    /**
     * Prints a logo stored under a key code, but only after confirming the printer lists that
     * exact key code.
     */
    public void printLogo(String keyCode, PrintAlignment alignment) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        // Only the first two bytes of the default-charset encoding become the ids, and bytes above
        // 0x7F sign-extend, so 0x80 becomes -128 when passed to checkLogoId.
        byte[] id = keyCode.getBytes();

        int id1 = id[0];
        int id2 = id[1];

        if (!checkLogoId(id1, id2)) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:id=" + keyCode);
        }

        try {
            preprocessor(API_ID_PRINT_LOGO);

            // The key-code list is fetched inside the print operation, tagged
            // API_ID_GET_PRINTER_RESPONSE, with stale replies cleared first.
            ArrayList<String> key = new ArrayList<>();
            byte[] d = getPrinterCommand(COMMAND_NV_GRAPHICS_MEMORY_KEY_CODE);
            deleteReceiveData(API_ID_GET_PRINTER_RESPONSE);
            mPortManager.send(API_ID_GET_PRINTER_RESPONSE, d, mSendTimeout);
            analyzeReceiveData(key, COMMAND_NV_GRAPHICS_MEMORY_KEY_CODE);

            // The full keyCode string must equal a listed entry, even though only its first two
            // bytes go into the print command.
            if (key.contains(keyCode)) {
                d = getPrinterCommand(COMMAND_BARCODE_POSITION, alignment.getValue());
                mPortManager.send(API_ID_PRINT_LOGO, d, mSendTimeout);

                d = getPrinterCommand(COMMAND_PRINT_LOGO, id1, id2);
                mPortManager.send(API_ID_PRINT_LOGO, d, mSendTimeout);

                d = getPrinterCommand(COMMAND_BARCODE_POSITION, PrintAlignment.ALIGNMENT_LEFT.getValue());
                mPortManager.send(API_ID_PRINT_LOGO, d, mSendTimeout);
            } else {
                throw new PrinterException(PrinterException.ERROR_LOGO_NOT_DEFINED, "Image of the key code specified is not registered.");
            }

        } catch (Throwable e) {
            postprocessor(API_ID_PRINT_LOGO, false);
            throw e;
        }
        postprocessor(API_ID_PRINT_LOGO, true);
    }

    /**
     * Clears the stamp area entry for id using the same command registration ends with, but with
     * USER_AREA_CLEARS.
     */
    public void unregisterLogo(int id) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        if (!checkLogoId(id)) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:id=" + id);
        }

        try {
            preprocessor(API_ID_UNREGISTER_LOGO);


            byte[] d = getPrinterCommand(COMMAND_USER_AREA_DATA_RESISTRATION_CLEARS, USER_AREA_STAMP, id, USER_AREA_CLEARS);
            mPortManager.send(API_ID_UNREGISTER_LOGO, d, mSendTimeout);
        } catch (Throwable e) {
            postprocessor(API_ID_UNREGISTER_LOGO, false);
            throw e;
        }
        postprocessor(API_ID_UNREGISTER_LOGO, true);
    }

    /**
     * Same key-code lookup as printLogo; only a listed key code is removed, with
     * COMMAND_UNREGISTER_LOGO and the two ids.
     */
    public void unregisterLogo(String keyCode) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        byte[] id = keyCode.getBytes();
        int id1 = id[0];
        int id2 = id[1];

        if (!checkLogoId(id1, id2)) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:id1=" + id1 + ", id2=" + id2);
        }

        try {
            preprocessor(API_ID_UNREGISTER_LOGO);

            ArrayList<String> key = new ArrayList<>();
            byte[] d = getPrinterCommand(COMMAND_NV_GRAPHICS_MEMORY_KEY_CODE);
            deleteReceiveData(API_ID_GET_PRINTER_RESPONSE);
            mPortManager.send(API_ID_GET_PRINTER_RESPONSE, d, mSendTimeout);
            analyzeReceiveData(key, COMMAND_NV_GRAPHICS_MEMORY_KEY_CODE);

            if (key.contains(keyCode)) {
                d = getPrinterCommand(COMMAND_UNREGISTER_LOGO, id1, id2);
                mPortManager.send(API_ID_UNREGISTER_LOGO, d, mSendTimeout);
            } else {
                throw new PrinterException(PrinterException.ERROR_LOGO_NOT_DEFINED, "Image of the key code specified is not registered.");
            }
        } catch (Throwable e) {
            postprocessor(API_ID_UNREGISTER_LOGO, false);
            throw e;
        }
        postprocessor(API_ID_UNREGISTER_LOGO, true);
    }

    public void registerStyleSheet(String filename, int styleSheetNum) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        if (!checkStyleSheetNum(styleSheetNum)) {
            throw new PrinterException(PrinterException.ERROR_INVALID_NO, "Style sheet number is invalid.");
        }

        if (!checkStyleSheetFile(filename)) {
            throw new PrinterException(PrinterException.ERROR_FILE_INVALID, "File is invalid.");
        }

        File file = new File(filename);
        // A file with zero styles is reported as invalid even though it passed the path, size and
        // extension checks.
        int styleCount = countStyleNum(file);

        if (styleCount == 0) {
            throw new PrinterException(PrinterException.ERROR_FILE_INVALID, "File is invalid.");
        }

        sendCssFile(file, styleSheetNum, styleCount);
    }

    /**
     * Same path and size checks as the other file validators; only a .css extension passes, and
     * content is not inspected.
     */
    private boolean checkStyleSheetFile(String filePath) throws PrinterException {
        if (filePath == null || filePath.length() == 0) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:fileName is null or 0.");
        }

        File file = new File(filePath);
        if (!file.exists()) {
            throw new PrinterException(PrinterException.ERROR_FILE_NOT_FOUND, "File does not exist.");
        }

        if (file.length() == 0) {
            throw new PrinterException(PrinterException.ERROR_DATA_SIZE_ZERO, "The data whose data size is 0 byte was specified.");
        }
        if (file.length() > MAX_FILE_SIZE) {
            throw new PrinterException(PrinterException.ERROR_OVER_MAX_DATA_SIZE, "File size is over 1MB.");
        }

        String extension = getFileExtension(file.getName());
        boolean isCorrect = false;

        if (FILE_EXTENSION_CSS.equals(extension)) {
            isCorrect = true;
        }
        return isCorrect;
    }

    /**
     * Order on the wire: kanji code system with parameter 1, register command with sheet number
     * and style count, the file in timed chunks, then one terminating zero byte.
     */
    private void sendCssFile(File file, int styleSheetNum, int styleCount) throws PrinterException {
        FileInputStream is = null;
        boolean completed = false;

        try {
            preprocessor(API_ID_REGISTER_STYLE_SHEET);

            is = new FileInputStream(file);

            byte[] d = getPrinterCommand(COMMAND_SELECT_KANJI_CODE_SYSTEM, 1);
            mPortManager.send(API_ID_REGISTER_STYLE_SHEET, d, mSendTimeout);

            d = getPrinterCommand(COMMAND_REGISTER_STYLE_SHEET, styleSheetNum, styleCount);
            mPortManager.send(API_ID_REGISTER_STYLE_SHEET, d, mSendTimeout);

            int offset = 0;

            byte[] b = new byte[MAX_SEND_BUFFER_SIZE];
            Date date = new Date();
            long start = date.getTime();
            int timeout;
            int size;

            while ((size = is.read(b)) != -1) {
                date = new Date();
                timeout = (int) (date.getTime() - start);

                mPortManager.send(API_ID_REGISTER_STYLE_SHEET, b, offset, size, mSendTimeout - timeout);
            }

            // The trailing zero byte ends the style sheet data.
            byte[] end = {0};
            mPortManager.send(API_ID_REGISTER_STYLE_SHEET, end, mSendTimeout);
            completed = true;
        } catch (IOException e) {
            throw new PrinterException(PrinterException.ERROR_FILE_USED, "The specified file is being used by another process.");
        } finally {
            FileUtil.closeStream(is);
            postprocessor(API_ID_REGISTER_STYLE_SHEET, completed);
        }
    }

    protected boolean checkStyleSheetNum(int styleSheetNum) {
        return false;
    }

    protected int countStyleNum(File file) throws PrinterException {
        return 0;
    }

    public void unregisterStyleSheet(int styleSheetNum) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        if (!checkStyleSheetNum(styleSheetNum)) {
            throw new PrinterException(PrinterException.ERROR_INVALID_NO, "Style sheet number is invalid.");
        }

        try {
            preprocessor(API_ID_UNREGISTER_STYLE_SHEET);

            byte[] d = getPrinterCommand(COMMAND_UNREGISTER_STYLE_SHEET, styleSheetNum);
            mPortManager.send(API_ID_UNREGISTER_STYLE_SHEET, d, mSendTimeout);
        } catch (Throwable e) {
            postprocessor(API_ID_UNREGISTER_STYLE_SHEET, false);
            throw e;
        }
        postprocessor(API_ID_UNREGISTER_STYLE_SHEET, true);
    }

    /**
     * After the manager's reset, all three pending flags are raised so the next text or image
     * operation re-sends the character set, code page and image bit order.
     */
    public void resetPrinter() throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        try {
            preprocessor(API_ID_RESET_PRINTER);

            mPortManager.reset(mSendTimeout);
            mChangeCodePage = true;
            mChangeInternationalCharacter = true;
            mChangeSelectImageLsbMsb = true;
        } catch (Throwable e) {
            postprocessor(API_ID_RESET_PRINTER, false);
            throw e;
        }
        postprocessor(API_ID_RESET_PRINTER, true);
    }

    /**
     * kind is a PrinterManager.PRINTER_RESPONSE value, not an API_ID constant. Ids 2-4 exist only on
     * PosPrinter and 5-6 only on other printers; the buffer type is checked before any command is
     * sent.
     */
    public void getPrinterResponse(int kind, Object buffer) throws PrinterException {
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        // Decides which response kinds this printer supports; a kind not available on this printer
        // type is reported as an invalid id.
        boolean isPos = this instanceof PosPrinter;

        switch (kind) {
            case PrinterManager.PRINTER_RESPONSE_REQUEST:
                // execution response
                if (!(buffer instanceof int[])) {
                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:buffer is not int[] class.");
                }

                getExecutionResponseRequest((int[]) buffer);
                break;

            case PrinterManager.PRINTER_RESPONSE_USER_AREA:
                // user area remaining capacity
                if (!(buffer instanceof int[])) {
                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:buffer is not int[] class.");
                }

                getUserAreaRemainingCapacityResponse((int[]) buffer);
                break;

            case PrinterManager.PRINTER_RESPONSE_ARRANGE_USER_AREA:
                // arranged user area remaining capacity (POS printers only)
                if (!isPos) {
                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:id=" + kind);
                }

                if (!(buffer instanceof int[])) {
                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:buffer is not int[] class.");
                }

                getArrangeUserAreaRemainingCapacityResponse((int[]) buffer);
                break;

            case PrinterManager.PRINTER_RESPONSE_NV_GRAPHICS:
                // NV graphics memory remaining capacity (POS printers only)
                if (!isPos) {
                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:id=" + kind);
                }

                if (!(buffer instanceof int[])) {
                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:buffer is not int[] class.");
                }

                getNvGraphicsMemoryRemainingCapacity((int[]) buffer);
                break;

            case PrinterManager.PRINTER_RESPONSE_KEY_CODE:
                // NV graphics memory key codes (POS printers only)
                if (!isPos) {
                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:id=" + kind);
                }

                // Only the raw ArrayList type can be checked at run time; the cast to
                // ArrayList<String> is unchecked.
                if (!(buffer instanceof ArrayList)) {
                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:buffer is not int[] class.");
                }

                getNvGraphicsMemoryKeyCode((ArrayList<String>) buffer);
                break;

            case PrinterManager.PRINTER_RESPONSE_BATTERY_STATUS:
                // battery status (non-POS printers only)
                if (isPos) {
                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:id=" + kind);
                }

                if (!(buffer instanceof int[])) {
                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:buffer is not int[] class.");
                }

                getBatteryStatus((int[]) buffer);
                break;

            case PrinterManager.PRINTER_RESPONSE_EXTERNAL_RAM:
                // external RAM remaining capacity (non-POS printers only)
                if (isPos) {
                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:id=" + kind);
                }

                if (!(buffer instanceof int[])) {
                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:buffer is not int[] class.");
                }

                getExternalRamRemainingCapacityResponse((int[]) buffer);
                break;
            default:
                throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:id=" + kind);
        }
    }

    /**
     * status[0] is both input and output: its value goes out as the request parameter and the
     * parsed reply overwrites it.
     */
    private void getExecutionResponseRequest(int[] status) throws PrinterException {
        if (status == null || status.length == 0) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:buffer is null or 0.");
        }

        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        try {
            preprocessor(API_ID_GET_PRINTER_RESPONSE);

            byte[] command = getPrinterCommand(COMMAND_EXECUTION_RESPONSE_REQUEST, status[0]);

            // As in getStatus, stale replies are dropped first, and postprocessor receives false,
            // so no second execution response request follows.
            deleteReceiveData(API_ID_GET_PRINTER_RESPONSE);

            mPortManager.send(API_ID_GET_PRINTER_RESPONSE, command, mSendTimeout);

            analyzeReceiveData(status, COMMAND_EXECUTION_RESPONSE_REQUEST);
        } finally {
            postprocessor(API_ID_GET_PRINTER_RESPONSE, false);
        }
    }

    /**
     * Writes the remaining external RAM capacity into capacity[0]. sendLogoFile reads it as an
     * unsigned value.
     */
    private void getExternalRamRemainingCapacityResponse(int[] capacity) throws PrinterException {
        if (capacity == null || capacity.length == 0) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:buffer is null or 0.");
        }

        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        try {
            preprocessor(API_ID_GET_PRINTER_RESPONSE);

            byte[] command = getPrinterCommand(COMMAND_EXTERNAL_RAM_REMAINING_CAPACITY_RESPONSE);

            deleteReceiveData(API_ID_GET_PRINTER_RESPONSE);

            mPortManager.send(API_ID_GET_PRINTER_RESPONSE, command, mSendTimeout);

            analyzeReceiveData(capacity, COMMAND_EXTERNAL_RAM_REMAINING_CAPACITY_RESPONSE);
        } finally {
            postprocessor(API_ID_GET_PRINTER_RESPONSE, false);
        }
    }

    /**
     * Writes the remaining user area capacity into capacity[0]; both sendLogoFile variants compare
     * it with the raster size.
     */
    private void getUserAreaRemainingCapacityResponse(int[] capacity) throws PrinterException {
        if (capacity == null || capacity.length == 0) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:buffer is null or 0.");
        }

        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        try {
            preprocessor(API_ID_GET_PRINTER_RESPONSE);

            byte[] command = getPrinterCommand(COMMAND_USER_AREA_REMAINING_CAPACITY_RESPONSE);

            deleteReceiveData(API_ID_GET_PRINTER_RESPONSE);

            mPortManager.send(API_ID_GET_PRINTER_RESPONSE, command, mSendTimeout);

            analyzeReceiveData(capacity, COMMAND_USER_AREA_REMAINING_CAPACITY_RESPONSE);
        } finally {
            postprocessor(API_ID_GET_PRINTER_RESPONSE, false);
        }
    }

    /**
     * Protected, unlike the sibling queries, so a subclass can call or override it; otherwise it
     * follows the same clear, send and parse pattern.
     */
    protected void getArrangeUserAreaRemainingCapacityResponse(int[] capacity) throws PrinterException {
        if (capacity == null || capacity.length == 0) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:buffer is null or 0.");
        }

        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        try {
            preprocessor(API_ID_GET_PRINTER_RESPONSE);

            byte[] command = getPrinterCommand(COMMAND_ARRANGE_USER_AREA_REMAINING_CAPACITY_RESPONSE);

            deleteReceiveData(API_ID_GET_PRINTER_RESPONSE);

            mPortManager.send(API_ID_GET_PRINTER_RESPONSE, command, mSendTimeout);

            analyzeReceiveData(capacity, COMMAND_ARRANGE_USER_AREA_REMAINING_CAPACITY_RESPONSE);
        } finally {
            postprocessor(API_ID_GET_PRINTER_RESPONSE, false);
        }
    }

    /**
     * NV graphics memory capacity query; reached from getPrinterResponse only on a PosPrinter.
     */
    private void getNvGraphicsMemoryRemainingCapacity(int[] capacity) throws PrinterException {
        if (capacity == null || capacity.length == 0) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:buffer is null or 0.");
        }

        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        try {
            preprocessor(API_ID_GET_PRINTER_RESPONSE);

            byte[] command = getPrinterCommand(COMMAND_NV_GRAPHICS_MEMORY_REMAINING_CAPACITY);

            deleteReceiveData(API_ID_GET_PRINTER_RESPONSE);

            mPortManager.send(API_ID_GET_PRINTER_RESPONSE, command, mSendTimeout);

            analyzeReceiveData(capacity, COMMAND_NV_GRAPHICS_MEMORY_REMAINING_CAPACITY);
        } finally {
            postprocessor(API_ID_GET_PRINTER_RESPONSE, false);
        }
    }

    /**
     * Fills key with the key codes the printer reports; only a null list is refused, so an empty
     * list is valid input.
     */
    private void getNvGraphicsMemoryKeyCode(ArrayList<String> key) throws PrinterException {
        if (key == null) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:buffer is null or 0.");
        }

        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        try {
            preprocessor(API_ID_GET_PRINTER_RESPONSE);

            byte[] command = getPrinterCommand(COMMAND_NV_GRAPHICS_MEMORY_KEY_CODE);

            deleteReceiveData(API_ID_GET_PRINTER_RESPONSE);

            mPortManager.send(API_ID_GET_PRINTER_RESPONSE, command, mSendTimeout);

            analyzeReceiveData(key, COMMAND_NV_GRAPHICS_MEMORY_KEY_CODE);
        } finally {
            postprocessor(API_ID_GET_PRINTER_RESPONSE, false);
        }
    }

    /**
     * Battery level comes from bits 5 and 6 of the status byte. A status of 0x40 gives (0x40 &
     * 0x60) >> 5 = 2, and 0x60 gives 3.
     */
    private void getBatteryStatus(int[] status) throws PrinterException {
        int[] st = new int[1];
        getStatus(st);

        status[0] = (st[0] & 0x60) >> 5;
    }

    /**
     * data needs at least one byte; on a closed port data[0] is set to 0 before throwing. The
     * reply is parsed into an int array first, then copied into data by setFunctionSettingValue.
     */
    public void getFunctionSetting(byte[] data) throws PrinterException {
        if (data == null || data.length == 0) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:buffer is null or 0.");
        }

        if (!isConnect()) {
            data[0] = 0x00;
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        try {
            preprocessor(API_ID_GET_FUNCTION_SETTING);

            byte[] command = getPrinterCommand(COMMAND_FUNCTION_SETTING_RESPONSE);

            deleteReceiveData(API_ID_GET_FUNCTION_SETTING);

            mPortManager.send(API_ID_GET_FUNCTION_SETTING, command, mSendTimeout);

            int[] stat = new int[MAX_FUNCTION_SETTING_SIZE];

            analyzeReceiveData(stat, COMMAND_FUNCTION_SETTING_RESPONSE);

            setFunctionSettingValue(data, stat);
        } finally {
            postprocessor(API_ID_GET_FUNCTION_SETTING, false);
        }
    }

    /**
     * Copying hook; the base leaves data untouched.
     */
    protected void setFunctionSettingValue(byte[] data, int[] stat) throws PrinterException {

    }

    /**
     * Takes effect on the next send; the chunked loops read it once at their start.
     */
    public void setSendTimeout(int timeout) {
        mSendTimeout = timeout;
    }

    public void setReceiveTimeout(int timeout) {
        mReceiveTimeout = timeout;
    }

    /**
     * Used only when connect first builds a TcpManager; an existing manager keeps its value.
     */
    public void setSocketKeepingTime(int time) {
        mSocketKeepingTime = time;
    }

    public int getInternationalCharacter() {
        return mInternationalCharacter;
    }

    /**
     * Only the listed country constants are accepted; any other value is ignored. An accepted
     * value sets the flag even when unchanged, so the select command goes out again on the next
     * text send.
     */
    public int setInternationalCharacter(int internationalCharacter) {
        switch (internationalCharacter) {
            case PrinterManager.COUNTRY_USA:
            case PrinterManager.COUNTRY_FRANCE:
            case PrinterManager.COUNTRY_GERMANY:
            case PrinterManager.COUNTRY_ENGLAND:
            case PrinterManager.COUNTRY_DENMARK_1:
            case PrinterManager.COUNTRY_SWEDEN:
            case PrinterManager.COUNTRY_ITALY:
            case PrinterManager.COUNTRY_SPAIN:
            case PrinterManager.COUNTRY_JAPAN:
            case PrinterManager.COUNTRY_NORWAY:
            case PrinterManager.COUNTRY_DENMARK_2:
            case PrinterManager.COUNTRY_SPAIN_2:
            case PrinterManager.COUNTRY_LATIN_AMERICA:
            case PrinterManager.COUNTRY_ARABIA:
                mInternationalCharacter = internationalCharacter;
                mChangeInternationalCharacter = true;
                break;

            default:
                break;
        }

        // Returns the value now in effect, so a refused argument comes back as the previous
        // selection.
        return mInternationalCharacter;
    }

    /**
     * Same pattern as setInternationalCharacter for the seven listed code pages; a refused value
     * returns the previous code page.
     */
    public int setCodePage(int codePage) {
        switch (codePage) {
            case PrinterManager.CODE_PAGE_KATAKANA:
            case PrinterManager.CODE_PAGE_1252:
            case PrinterManager.CODE_PAGE_864:
            case PrinterManager.CODE_PAGE_1250:
            case PrinterManager.CODE_PAGE_1251:
            case PrinterManager.CODE_PAGE_1253:
            case PrinterManager.CODE_PAGE_1254:
                mCodePage = codePage;
                mChangeCodePage = true;
                break;

            default:
                break;
        }

        return mCodePage;
    }

    /**
     * True only when a port manager exists and its connect state equals 3.
     */
    public boolean isConnect() {
        if (mPortManager == null) {
            return false;
        }
        
        return mPortManager.getConnectState() == 3;
    }

    /**
     * When the port manager's preprocessor returns true, all three pending flags are raised so the
     * next text or image operation re-sends its selects.
     */
    protected void preprocessor(int apiId) throws PrinterException {
        if (mPortManager.preprocessor(apiId)) {
            mChangeInternationalCharacter = true;
            mChangeCodePage = true;
            mChangeSelectImageLsbMsb = true;
        }
    }

    /**
     * exec true marks success. Only then, and only over TCP, is an execution response requested
     * and parsed; the manager's own postprocessor runs in every case.
     */
    protected void postprocessor(int apiId, boolean exec) throws PrinterException {
        try {
            // Over TCP, a successful call waits for the printer's execution response
            if (mPortManager instanceof TcpManager && exec) {
                // Stale replies are cleared so the parse reads the response to this request.
                deleteReceiveData(apiId);

                int[] response = new int[1];
                // The request parameter is fixed at 0x0f; the same array then receives the parsed
                // reply.
                response[0] = 0x0f;

                byte[] command = getPrinterCommand(COMMAND_EXECUTION_RESPONSE_REQUEST, response[0]);
                mPortManager.send(apiId, command, mSendTimeout);

                analyzeReceiveData(response, COMMAND_EXECUTION_RESPONSE_REQUEST);
            }
        } finally {
            mPortManager.postprocessor(apiId);
        }
    }

    /**
     * Validation hooks that accept everything in the base; the subclass decides which symbols,
     * lengths and sizes are allowed.
     */
    protected void checkParamPrintBarcode(BarcodeSymbol barcodeSymbol, String data, ModuleSize moduleSize, int height,
                                          NwRatio ratio) throws PrinterException {

    }

    protected void checkParamPrintBarcode(BarcodeSymbol barcodeSymbol, byte[] data, ModuleSize moduleSize, int height)
            throws PrinterException {

    }

    protected void checkParamPrintPDF417(int length, ErrorCorrection correction, int columnCount, int rowCount, ModuleSize size, int rowHeight,
                                         Pdf417Symbol symbol) throws PrinterException {

    }

    /**
     * Checks run in order: encoded length up to 7089 bytes, error correction L, M, Q or H, module
     * size 2 to 11, then model 1 or 2. The first failure throws.
     */
    protected void checkParamPrintQRcode(int length, ErrorCorrection correction, ModuleSize size, QrModel model) throws PrinterException {
        if (MAX_QRCODE_SIZE < length) {
            throw new PrinterException(PrinterException.ERROR_OVER_MAX_DATA_SIZE, "QRcode data size is over 7089 bytes.");
        }

        if (correction != ErrorCorrection.QR_ERROR_CORRECTION_L &&
                correction != ErrorCorrection.QR_ERROR_CORRECTION_M &&
                correction != ErrorCorrection.QR_ERROR_CORRECTION_Q &&
                correction != ErrorCorrection.QR_ERROR_CORRECTION_H) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:errorCorrect is invalid.");
        }

        switch (size) {
            case QR_MODULE_SIZE_2:
            case QR_MODULE_SIZE_3:
            case QR_MODULE_SIZE_4:
            case QR_MODULE_SIZE_5:
            case QR_MODULE_SIZE_6:
            case QR_MODULE_SIZE_7:
            case QR_MODULE_SIZE_8:
            case QR_MODULE_SIZE_9:
            case QR_MODULE_SIZE_10:
            case QR_MODULE_SIZE_11:
                if (model != QrModel.QR_MODEL_1 && model != QrModel.QR_MODEL_2) {
                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:model is invalid.");
                }
                break;

            default:
                throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:moduleSize is invalid.");
        }
    }

    /**
     * Does no connection or parameter checking of its own; printBarcode performs those before
     * calling it.
     */
    public void printBarcodeProcess(BarcodeSymbol barcodeSymbol, String data, ModuleSize moduleSize, int height,
                                    HriPosition hri, CharacterFont font, PrintAlignment alignment, NwRatio ratio) throws PrinterException {

        byte[] d = getTextBinaryData(data);

        try {
            preprocessor(API_ID_PRINT_BARCODE);

            // Module size is combined with the narrow/wide ratio here, unlike the byte-array
            // overload.
            byte[] command = getPrinterCommandBarcodeModuleSize(moduleSize, ratio);
            mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

            command = getPrinterCommand(COMMAND_BARCODE_HEIGHT, height);
            mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

            command = getPrinterCommand(COMMAND_HRI_CHARACTER_SIZE, font.getValue());
            mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

            command = getPrinterCommand(COMMAND_HRI_PRINT_POSITION, hri.getValue());
            mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

            command = getPrinterCommand(COMMAND_BARCODE_POSITION, alignment.getValue());
            mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

            // The print command carries only the symbol; the data length is not sent, and a
            // trailing zero byte ends the data instead.
            command = getPrinterCommand(COMMAND_PRINT_BARCODE, barcodeSymbol.getValue());
            mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);

            // Add-on symbols are sent as the main digits, a zero separator byte, then the add-on
            // digits.
            if (barcodeSymbol == BarcodeSymbol.BARCODE_SYMBOL_EAN13_ADDON || barcodeSymbol == BarcodeSymbol.BARCODE_SYMBOL_JAN13_ADDON) {
                // the add-on digits are sent after a separator byte
                int length;

                // Add-on length is chosen by total bytes. 17 or 18 bytes split off five, so 17
                // goes as 12 + separator + 5. Any other length splits off two, so 15 goes as 13 +
                // separator + 2 and 14 as 12 + separator + 2.
                switch (d.length) {
                    case BARCODE_JAN13_ADDON_LENGTH_3:
                    case BARCODE_JAN13_ADDON_LENGTH_4:
                        length = 5;
                        break;

                    default:
                        length = 2;
                        break;
                }

                mPortManager.send(API_ID_PRINT_BARCODE, d, 0, d.length - length, mSendTimeout);

                byte[] separator = {0};
                mPortManager.send(API_ID_PRINT_BARCODE, separator, mSendTimeout);

                mPortManager.send(API_ID_PRINT_BARCODE, d, d.length - length, length, mSendTimeout);
            } else {
                mPortManager.send(API_ID_PRINT_BARCODE, d, mSendTimeout);
            }

            // Zero byte that ends the barcode data, sent for every symbol.
            byte[] end = {0};
            mPortManager.send(API_ID_PRINT_BARCODE, end, mSendTimeout);

            command = getPrinterCommand(COMMAND_BARCODE_POSITION, PrintAlignment.ALIGNMENT_LEFT.getValue());
            mPortManager.send(API_ID_PRINT_BARCODE, command, mSendTimeout);
        } catch (Throwable e) {
            postprocessor(API_ID_PRINT_BARCODE, false);
            throw e;
        }
        postprocessor(API_ID_PRINT_BARCODE, true);
    }

    /**
     * Command builders for module size with and without a ratio; both return an empty array in the
     * base.
     */
    protected byte[] getPrinterCommandBarcodeModuleSize(ModuleSize size) throws PrinterException {
        return new byte[0];
    }

    protected byte[] getPrinterCommandBarcodeModuleSize(ModuleSize size, NwRatio ratio) throws PrinterException {
        return new byte[0];
    }

    /**
     * Builds one command setting all six decoration attributes; the sendTextEx overloads call it
     * twice, to set and then reset.
     */
    protected byte[] getPrinterCommandTextDecoration(CharacterBold bold, CharacterUnderline underline, CharacterReverse reverse, CharacterFont font, CharacterScale size, PrintAlignment alignment) throws PrinterException {
        return new byte[0];
    }

    /**
     * Base accepts every underline and scale; only the five-argument sendTextEx calls it.
     */
    protected boolean checkParamSendTextEx(CharacterUnderline underline, CharacterScale size) {
        return true;
    }


}
