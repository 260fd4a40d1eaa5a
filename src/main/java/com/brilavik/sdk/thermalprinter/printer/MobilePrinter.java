/*
 * Builds and sends command byte sequences for a mobile thermal printer, and checks the parameters
 * and replies that go with them. initializePrinter runs the setup sequence. It reads the printer's
 * function-setting block through analyzeReceiveData and stores the CPU and ROM identifiers found
 * in it. Through isCodePageFontPackage, those identifiers then decide which international
 * characters and code pages are accepted and how the code-page command is encoded.
 * getPrinterCommand maps an integer command id and up to four int parameters onto private
 * builders; each copies a fixed prefix and appends parameter bytes, most masked to 7 or 8 bits,
 * while text, barcode, PDF417 and image inputs are encoded or range-checked before printing.
 */
package com.brilavik.sdk.thermalprinter.printer;

import com.brilavik.sdk.thermalprinter.PrinterException;
import com.brilavik.sdk.thermalprinter.PrinterManager;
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

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Printer variant whose command encoding and capability checks depend on CPU and ROM identifiers
 * read from the device. The raster image limits and the print span are set only through the
 * protected setters, so as int fields they stay zero until something calls those setters.
 */
public class MobilePrinter extends PrinterBase {

    // Raster Bit Image
    private int mRasterBitImageMaxWidth;
    /**
     * Upper bounds that checkImageFileSize applies to raster images. Both are zero until
     * setRasterBitImageMaxWidth and setRasterBitImageMaxHeight run, and while they are zero every
     * raster image with a positive width or height fails the check.
     */
    private int mRasterBitImageMaxHeight;

    /**
     * Print span compared against both image dimensions. An image is rejected only when its width
     * and its height both exceed this value, so a long narrow image passes as long as one side
     * fits within the span.
     */
    private int mMaxPrintSpan;

    /**
     * Starts at the same value as CPU_ID_UNSUPPORTED, so isCodePageFontPackage reports false until
     * initializePrinter stores the identifier read from the printer.
     */
    protected int mCpuId = 0xff;
    /**
     * Lowest CPU identifier counted as having code-page fonts. It stays zero until
     * setMinimumCodePageCpuId is called, and at zero any identifier other than the unsupported
     * value passes the CPU test.
     */
    private int mMinimumCodePageCpuId;
    /**
     * ROM identifier filled in during initialization. Its starting value matches neither
     * ROM_ID_ORIGINAL_FONTS nor ROM_ID_CODE_PAGE_FONTS, so isCodePageFontPackage falls through to
     * false before setup.
     */
    protected int mRomId = 0xff;

    // Logo definition max
    private static final int REGISTER_STAMP_MAX_NUM                 = 127;
    /**
     * Logo limits: checkLogoId accepts ids from 0 to REGISTER_STAMP_MAX_NUM, and
     * checkImageFileSize compares logo width and height with these values. The widest allowed
     * logo, 1016 px, is exactly 127 bytes per row, which fits in the single width byte of the
     * registration command.
     */
    private static final int REGISTER_STAMP_MAX_WIDTH               = 1016;
    private static final int REGISTER_STAMP_MAX_HEIGHT              = 2047;
    /**
     * The logo size test adds 11 header bytes to width/8 times height and rejects totals equal to
     * or above this value. At the full 1016 px width, 515 rows pass (127*515+11 = 65416) while 516
     * rows fail (127*516+11 = 65543).
     */
    private static final int REGISTER_STAMP_MAX_SIZE                = 65535;

    // CPUID
    private static final int CPU_ID_UNSUPPORTED                     = 0xFF;

    // ROMID
    private static final int ROM_ID_ORIGINAL_FONTS                 = 0x00;
    /**
     * Only this ROM identifier makes isCodePageFontPackage return true. Any other value,
     * ROM_ID_ORIGINAL_FONTS included, limits the printer to the base code pages and character
     * sets.
     */
    private static final int ROM_ID_CODE_PAGE_FONTS                = 0x08;

    /**
     * Fallback values the first constructor picks from the JVM default locale.
     * getCommandCharacterCode and getCommandKanjiCodeSystem also compare mCodePage against these
     * code-page values when the printer lacks the code-page font package.
     */
    private static final int CODE_PAGE_JAPAN_DEFAULT                = 1;
    private static final int CODE_PAGE_OTHER_DEFAULT                = 16;
    private static final int INTERNATIONAL_CHARACTER_JAPAN_DEFAULT = 8;
    private static final int INTERNATIONAL_CHARACTER_OTHER_DEFAULT = 0;

    // PDF417
    private static final int PDF417_MODULE_HEIGHT_MIN               = 2;
    /**
     * Inclusive bounds on the module height accepted by checkParamPrintPDF417; anything outside 2
     * to 85 raises ERROR_INVALID_PARAM.
     */
    private static final int PDF417_MODULE_HEIGHT_MAX               = 85;
    /**
     * Largest data size accepted by checkParamPrintPDF417, which takes the size from its
     * maxDataCol argument. Larger values raise ERROR_OVER_MAX_DATA_SIZE rather than
     * ERROR_INVALID_PARAM.
     */
    private static final int PDF417_DATA_SIZE_MAX                   = 1023;

    // Command IDs
    private static final byte[] INITIALIZE_PRINTER = {(byte) 0x1B, (byte) 0x40};

    /**
     * Command prefixes are kept apart from their one-byte arguments so that builders can join a
     * prefix with a chosen argument. initializePrinter sends prefix and argument as two separate
     * sends, while getCommandSelectImageLsbMsb joins them into one buffer.
     */
    private static final byte[] SELECT_IMAGE_LSB_MSB = {(byte) 0x12, (byte) 0x3D};
    private static final byte[] IMAGE_MSB = {(byte) 0x01};
    private static final byte[] IMAGE_LSB = {(byte) 0x00};

    /**
     * Auto status response is switched off before the function-setting request in
     * initializePrinter and switched back on afterwards. getCommandAutoStatusResponse emits the
     * off pair and the on pair back to back.
     */
    private static final byte[] AUTO_STATUS_RESPONSE = {(byte) 0x12, (byte) 0x65};
    private static final byte[] AUTO_STATUS_RESPONSE_ON = {(byte) 0x01};
    private static final byte[] AUTO_STATUS_RESPONSE_OFF = {(byte) 0x00};

    /**
     * Function-setting request, sent as one fixed sequence; analyzeReceiveData collects its reply
     * into DIP_BATCH_RESPONSE_SIZE values. getCommandFunctionSettingResponse returns this array
     * itself, so callers must not write into the result.
     */
    private static final byte[] DIP_BATCH_RESPONSE = {
            (byte) 0x11, (byte) 0x40, (byte) 0xAA, (byte) 0x55, (byte) 0x00, (byte) 0xFF,
            (byte) 0xAA, (byte) 0x55, (byte) 0x00, (byte) 0xFF, (byte) 0xAA, (byte) 0x55,
            (byte) 0x00, (byte) 0xFF, (byte) 0xAA, (byte) 0x55, (byte) 0x00, (byte) 0xFF,
            (byte) 0x44, (byte) 0x41, (byte) 0x52};

    /**
     * Positions within the decoded 254-value function-setting block where initializePrinter reads
     * the ROM and CPU identifiers. Both indexes must stay below DIP_BATCH_RESPONSE_SIZE.
     */
    private static final int DIP_BATCH_RESPONSE_ROM_ID_INDEX        = 248;
    private static final int DIP_BATCH_RESPONSE_CPU_ID_INDEX        = 253;
    /**
     * Number of decoded values in the function-setting reply. The raw reply carries two nibbles
     * per value, so analyzeReceiveData sizes its buffer at twice this number, and
     * setFunctionSettingValue copies exactly this many values.
     */
    private static final int DIP_BATCH_RESPONSE_SIZE                = 254;

    private static final byte[] SELECT_INTERNATIONAL_CHARACTER = {(byte) 0x1b, (byte) 0x52};

    private static final byte[] SELECT_CHARA_CODE_TABLE = {(byte) 0x1b, (byte) 0x74};
    /**
     * Code-table arguments used only when the printer lacks the code-page font package; with the
     * package, getCommandCharacterCode sends the mCodePage number directly instead.
     */
    private static final byte[] CHARA_CODE_TABLE_KATAKANA = {(byte) 0x01};
    private static final byte[] CHARA_CODE_TABLE_CODE_PAGE_1252 = {(byte) 0x02};
    private static final byte[] CHARA_CODE_TABLE_IGNORE = {(byte) 0x03};

    private static final byte[] SELECT_KANJI_CODE_SYSTEM = {(byte) 0x1C, (byte) 0x43};
    /**
     * Argument for the Kanji code-system command. getCommandKanjiCodeSystem picks SJIS only when
     * mCodePage equals CODE_PAGE_JAPAN_DEFAULT, and JIS for every other code page.
     */
    private static final byte[] KANJI_CODE_SYSTEM_JIS = {(byte) 0x00};
    private static final byte[] KANJI_CODE_SYSTEM_SJIS = {(byte) 0x01};

    private static final byte[] CANCEL_KANJI_MODE = {(byte) 0x1C, (byte) 0x2E};

    // Print command
    private static final byte[] SET_DOUBLE_HEIGHT = {(byte) 0x1B, (byte) 0x77};
    private static final byte[] DOUBLE_HEIGHT = {(byte) 0x01};
    private static final byte[] DEFAULT_HEIGHT = {(byte) 0x00};

    private static final byte[] KANJI_BATCH_SPECIFICATION = {(byte) 0x1C, (byte) 0x21};
    /**
     * Flag values summed into the Kanji batch byte. Double height plus double width gives 0x08 +
     * 0x04 = 0x0C for a 2x2 scale.
     */
    private static final byte[] KANJI_DOUBLE_HEIGHT = {(byte) 0x08};
    private static final byte[] KANJI_DOUBLE_WIDTH = {(byte) 0x04};

    private static final byte[] BATCH_SPECIFICATION = {(byte) 0x1B, (byte) 0x21};
    /**
     * Flags summed into the single batch-specification byte. Bold, double width and underline
     * together give 0x08 + 0x20 + 0x80 = 0xA8.
     */
    private static final byte[] BOLD = {(byte) 0x08};
    private static final byte[] DOUBLE_WIDTH = {(byte) 0x20};
    private static final byte[] UNDERLINE = {(byte) 0x80};

    private static final byte[] SET_KANJI_UNDERLINE = {(byte) 0x1C, (byte) 0x2D};
    private static final byte[] KANJI_UNDERLINE_DEFAULT = {(byte) 0x00};
    private static final byte[] KANJI_UNDERLINE_1 = {(byte) 0x01};
    private static final byte[] KANJI_UNDERLINE_2 = {(byte) 0x02};

    private static final byte[] SELECT_FONT_SIZE = {(byte) 0x12, (byte) 0x46};
    /**
     * getPrinterCommandTextDecoration maps FONT_A to FONT_SIZE_24 and FONT_B to FONT_SIZE_16; any
     * other font throws.
     */
    private static final byte[] FONT_SIZE_16 = {(byte) 0x00};
    private static final byte[] FONT_SIZE_24 = {(byte) 0x01};

    // Raster Bit Image
    private static final byte[] PRINT_RASTER_BIT_IMAGE = {(byte) 0x1D, (byte) 0x76, (byte) 0x30, (byte) 0x00};

    // Stamp
    private static final byte[] REGISTER_STAMP = {(byte) 0x12, (byte) 0x54};
    /**
     * A logo is printed by SELECT_STAMP with its id and offset bytes followed by PRINT_STAMP.
     * getCommandPrintStamp puts both parts into one buffer.
     */
    private static final byte[] SELECT_STAMP = {(byte) 0x12, (byte) 0x53};
    private static final byte[] PRINT_STAMP = {(byte) 0x12, (byte) 0x56};
    private static final byte[] UNREGISTER_STAMP = {(byte) 0x12, (byte) 0x55};

    /**
     * Commands whose replies analyzeReceiveData parses. The execution response is matched by its
     * low nibble, and the two capacity responses arrive as six hex digit characters.
     */
    private static final byte[] EXECUTION_RESPONSE_REQUEST = {(byte) 0x12, (byte) 0x6A};
    private static final byte[] USER_AREA_REMAINING_CAPACITY_RESPONSE = {(byte) 0x12, (byte) 0x2A, (byte) 0x32};
    private static final byte[] EXTERNAL_RAM_REMAINING_CAPACITY_RESPONSE = {(byte) 0x12, (byte) 0x72};
    private static final byte[] USER_AREA_DATA_RESISTRATION_CLEARS = {(byte) 0x12, (byte) 0x7B};

    // Barcode Data
    private static final byte[] PRINT_BARCODE = {(byte) 0x1D, (byte) 0x6B};
    /**
     * Barcode setup prefixes, each followed by parameter bytes from its builder.
     * BARCODE_HORIZONTAL_SIZE takes two: module width minus 2 and narrow-wide ratio minus 1.
     */
    private static final byte[] BARCODE_HORIZONTAL_SIZE = {(byte) 0x1D, (byte) 0x77};
    private static final byte[] BARCODE_HEIGHT = {(byte) 0x1D, (byte) 0x68};
    private static final byte[] BARCODE_POSITION = {(byte) 0x1D, (byte) 0x50};
    private static final byte[] HRI_CHARACTER_SIZE = {(byte) 0x1D, (byte) 0x66};
    private static final byte[] HRI_PRINT_POSITION = {(byte) 0x1D, (byte) 0x48};

    // PDF417 Code
    private static final byte[] PRINT_PDF417 = {(byte) 0x1D, (byte) 0x70, (byte) 0x00};
    /**
     * PDF417 and QR print commands share their first two prefix bytes and differ in the third.
     * Each print builder appends four argument bytes after the prefix.
     */
    private static final byte[] PDF_ROW_HEIGHT = {(byte) 0x1D, (byte) 0x6F};
    private static final byte[] PDF_NARROW_WIDTH = {(byte) 0x1D, (byte) 0x6E};

    // QR Code
    private static final byte[] PRINT_QRCODE = {(byte) 0x1D, (byte) 0x70, (byte) 0x01};
    /**
     * Module-size prefix for QR codes, followed by one 7-bit argument byte.
     */
    private static final byte[] QRCODE_MODULE_SIZE = {(byte) 0x12, (byte) 0x3B};

    // Character Encoding
    private int mDefaultCodePage;
    /**
     * initializePrinter substitutes these when the current international character or code page
     * fails checkInternationalCharacter or checkCodePage. The substituted value is not passed
     * through the check again.
     */
    private int mDefaultInternationalCharacter;

    /**
     * Chooses the fallback code page and international character from the JVM default locale. Only
     * a default exactly equal to Locale.JAPAN (language and country) gives the Japanese pair; any
     * other locale, including Japanese without a country, gives the other pair.
     */
    public MobilePrinter(int type,
                         int sendTimeout,
                         int receiveTimeout,
                         int connectTimeout,
                         int option) {
        super(type, sendTimeout, receiveTimeout, connectTimeout, option);

        // Setting the default code page depending on the locale
        if (Locale.JAPAN.equals(Locale.getDefault())) {
            mDefaultCodePage = CODE_PAGE_JAPAN_DEFAULT;
            mDefaultInternationalCharacter = INTERNATIONAL_CHARACTER_JAPAN_DEFAULT;
        } else {
            mDefaultCodePage = CODE_PAGE_OTHER_DEFAULT;
            mDefaultInternationalCharacter = INTERNATIONAL_CHARACTER_OTHER_DEFAULT;

        }
    }

    /**
     * Takes the fallback international character and code page from the caller instead of the
     * locale. Neither value is checked here, and initializePrinter uses them as given when it
     * substitutes them.
     */
    public MobilePrinter(int type,
                         int sendTimeout,
                         int receiveTimeout,
                         int connectTimeout,
                         int internationalCharacter,
                         int option,
                         int codePage) {
        super(type, sendTimeout, receiveTimeout, connectTimeout, option);

        mDefaultInternationalCharacter = internationalCharacter;
        mDefaultCodePage = codePage;
    }

    /**
     * Setup sequence for an open port, and its order matters. Pending input is discarded first so
     * the function-setting parser starts from a clean stream; then the printer is reset and set to
     * MSB image order before the identifiers are read.
     */
    @Override
    public void initializePrinter(int interfaceKind, int id) throws PrinterException {

        // Delete receiving data
        deleteReceiveData(1);

        // Send command to initialize
        mPortManager.send(1,
                INITIALIZE_PRINTER,
                mSendTimeout);

        // Select Image
        mPortManager.send(1,
                SELECT_IMAGE_LSB_MSB,
                mSendTimeout);

        mPortManager.send(1,
                IMAGE_MSB,
                mSendTimeout);

        // Disable auto status response
        mPortManager.send(1,
                AUTO_STATUS_RESPONSE,
                mSendTimeout);
        // Auto status stays off while the function-setting block is read. That parser restarts its
        // nibble buffer on any byte whose high nibble is non-zero, and status bytes are identified
        // by their top bit, so an unsolicited status byte would force collection to start over.
        mPortManager.send(1,
                AUTO_STATUS_RESPONSE_OFF,
                mSendTimeout);

        // Request the function setting values
        mPortManager.send(1,
                DIP_BATCH_RESPONSE,
                mSendTimeout);

        // Buffer for the 254 decoded values. analyzeReceiveData does not return until the full
        // reply of 508 nibbles has been gathered and decoded into it.
        int[] functionSettingValues = new int[DIP_BATCH_RESPONSE_SIZE];
        analyzeReceiveData(functionSettingValues, COMMAND_FUNCTION_SETTING_RESPONSE);
        // Masking with 0xff turns the signed byte values stored by the parser back into 0..255.
        // The identifiers must be stored before the checks below, because
        // checkInternationalCharacter, checkCodePage and getCommandCharacterCode all call
        // isCodePageFontPackage, which reads them.
        setCpuId(functionSettingValues[DIP_BATCH_RESPONSE_CPU_ID_INDEX] & 0xff);
        setRomId(functionSettingValues[DIP_BATCH_RESPONSE_ROM_ID_INDEX] & 0xff);

        // Enable auto status response
        mPortManager.send(1,
                AUTO_STATUS_RESPONSE,
                mSendTimeout);
        // Auto status is turned back on only after the function-setting block has been fully read.
        mPortManager.send(1,
                AUTO_STATUS_RESPONSE_ON,
                mSendTimeout);

        // An unsupported or unset international character is replaced by the default before the
        // selection command is built from mInternationalCharacter.
        if (!checkInternationalCharacter(mInternationalCharacter)) {

            mInternationalCharacter = mDefaultInternationalCharacter;
        }

        // Select international character
        mPortManager.send(1,
                getCommandInternationalCharacter(),
                mSendTimeout);

        // Same substitution for the code page. The code-table command and the Kanji code system
        // below are both derived from the resulting mCodePage, so this step must come before they
        // are built.
        if (!checkCodePage(mCodePage)) {

            mCodePage = mDefaultCodePage;
        }

        // Select code page
        mPortManager.send(1,
                getCommandCharacterCode(),
                mSendTimeout);

        // Select Kanji Code System
        mPortManager.send(1,
                getCommandKanjiCodeSystem(),
                mSendTimeout);

        // Cancel Kanji mode
        mPortManager.send(1,
                CANCEL_KANJI_MODE,
                mSendTimeout);
    }

    /***
     * Get text data
     * @param text Text data
     * @return Text binary data
     * @throws PrinterException
     */
    @Override
    public byte[] getTextBinaryData(String text) throws PrinterException {

        // A code page with no charset mapping comes back as the empty-name sentinel and fails
        // here, before any Charset lookup.
        String charsetName = convertCharsetName(mCodePage);
        if ("".equals(charsetName)) {

            throw new PrinterException(PrinterException.ERROR_ENCODE_FAILED, "Failed to encode text data.");
        }

        try {

            // A fresh encoder reports malformed and unmappable input by default, so a character
            // the code page cannot represent raises CharacterCodingException instead of being
            // replaced. The returned buffer starts at position 0 with its limit at the encoded
            // length; for example, "AB" under windows-1252 gives two bytes.
            ByteBuffer byteBuffer = Charset.forName(charsetName).newEncoder().encode(CharBuffer.wrap(text));
            byte[] byteBufferText = new byte[byteBuffer.limit()];
            byteBuffer.get(byteBufferText);

            return byteBufferText;

        } catch (CharacterCodingException e) {

            // Every failure path maps to the same ERROR_ENCODE_FAILED code and message, so callers
            // cannot tell an unmappable character from an unmapped code page.
            throw new PrinterException(PrinterException.ERROR_ENCODE_FAILED, "Failed to encode text data.");
        } catch (BufferUnderflowException e) {

            throw new PrinterException(PrinterException.ERROR_ENCODE_FAILED, "Failed to encode text data.");
        }
    }

    /***
     * Get the printer command
     * @param command Command
     * @param param1 Parameter 1
     * @param param2 Parameter 2
     * @param param3 Parameter 3
     * @param param4 Parameter 4
     * @return Printer command
     */
    @Override
    public byte[] getPrinterCommand(int command, int param1, int param2, int param3, int param4) {
        // Dispatches an integer command id to a builder. param1 to param4 are read by position and
        // unused ones are ignored; for example, COMMAND_REGISTER_LOGO takes logo id, width and
        // height from param1 to param3.
        byte[] cmdBuff;

        switch (command) {
            case COMMAND_PRINTER_STATUS:
                cmdBuff = getCommandAutoStatusResponse();
                break;

            case COMMAND_SELECT_INTERNATIONAL_CHARACTER:
                cmdBuff = getCommandInternationalCharacter();
                break;

            case COMMAND_SELECT_CHARACTER_CODE_TABLE:
                cmdBuff = getCommandCharacterCode();
                break;

            case COMMAND_SELECT_KANJI_CODE_SYSTEM:
                cmdBuff = getCommandKanjiCodeSystem();
                break;

            case COMMAND_REGISTER_LOGO:
                cmdBuff = getCommandRegisterStamp(param1, param2, param3);
                break;

            case COMMAND_PRINT_LOGO:
                cmdBuff = getCommandPrintStamp(param1);
                break;

            case COMMAND_UNREGISTER_LOGO:
                cmdBuff = getCommandUnregisterStamp(param1);
                break;

            case COMMAND_EXECUTION_RESPONSE_REQUEST:
                cmdBuff = getCommandExecutionResponseRequest(param1);
                break;

            case COMMAND_USER_AREA_REMAINING_CAPACITY_RESPONSE:
                cmdBuff = getCommandUserAreaRemainingCapacityResponse();
                break;

            case COMMAND_EXTERNAL_RAM_REMAINING_CAPACITY_RESPONSE:
                cmdBuff = getCommandExternalRamRemainingCapacityResponse();
                break;

            case COMMAND_FUNCTION_SETTING_RESPONSE:
                cmdBuff = getCommandFunctionSettingResponse();
                break;

            case COMMAND_USER_AREA_DATA_RESISTRATION_CLEARS:
                cmdBuff = getCommandUserAreaDataResistrationClears(param1, param2, param3);
                break;

            case COMMAND_SELECT_IMAGE_MSB:
                cmdBuff = getCommandSelectImageMsb();
                break;

            case COMMAND_PRINT_RASTER_BIT_IMAGE:
                cmdBuff = getCommandPrintRasterBitImage(param1, param2);
                break;

            case COMMAND_PRINT_BARCODE:
                cmdBuff = getCommandPrintBarcode(param1);
                break;

            case COMMAND_BARCODE_HORIZONTAL_SIZE:
                cmdBuff = getCommandBarcodeHorizontalSize(param1, param2);
                break;

            case COMMAND_BARCODE_HEIGHT:
                cmdBuff = getCommandBarcodeHeight(param1);
                break;

            case COMMAND_BARCODE_POSITION:
                cmdBuff = getCommandBarcodePosition(param1);
                break;

            case COMMAND_HRI_CHARACTER_SIZE:
                cmdBuff = getCommandHriCharacterSize(param1);
                break;

            case COMMAND_HRI_PRINT_POSITION:
                cmdBuff = getCommandHriPrintPosition(param1);
                break;

            case COMMAND_PRINT_PDF417:
                cmdBuff = getCommandPrintPdf417(param1, param2, param3, param4);
                break;

            case COMMAND_PDF_ROW_HEIGHT:
                cmdBuff = getCommandPdfRowHeight(param1);
                break;

            case COMMAND_PDF_NARROW_WIDTH:
                cmdBuff = getCommandPdfNarrowWidth(param1);
                break;

            case COMMAND_PRINT_QRCODE:
                cmdBuff = getCommandPrintQrcode(param1, param2, param3);
                break;

            case COMMAND_QRCODE_MODULE_SIZE:
                cmdBuff = getCommandQrcodeModuleSize(param1);
                break;

            // Unknown command ids give an empty array rather than an exception, so callers should
            // check the length before sending the result.
            default:
                cmdBuff = new byte[0];
        }
        return cmdBuff;
    }

    /***
     * Get the command of enabling the auto status response function and completely
     * transmission function (on)
     * @return Auto status response function(on)
     */
    private byte[] getCommandAutoStatusResponse() {

        // Six-byte sequence: the auto-status prefix with the off argument, then the same prefix
        // with the on argument.
        byte[] cmdBuff = new byte[AUTO_STATUS_RESPONSE.length +
                AUTO_STATUS_RESPONSE_OFF.length +
                AUTO_STATUS_RESPONSE.length +
                AUTO_STATUS_RESPONSE_ON.length];

        System.arraycopy(AUTO_STATUS_RESPONSE, 0, cmdBuff, 0, AUTO_STATUS_RESPONSE.length);

        int start = 0 + AUTO_STATUS_RESPONSE.length;
        System.arraycopy(AUTO_STATUS_RESPONSE_OFF, 0, cmdBuff, start, AUTO_STATUS_RESPONSE_OFF.length);

        start += AUTO_STATUS_RESPONSE_OFF.length;
        System.arraycopy(AUTO_STATUS_RESPONSE, 0, cmdBuff, start, AUTO_STATUS_RESPONSE.length);

        start += AUTO_STATUS_RESPONSE.length;
        System.arraycopy(AUTO_STATUS_RESPONSE_ON, 0, cmdBuff, start, AUTO_STATUS_RESPONSE_ON.length);

        return cmdBuff;
    }

    /***
     * Get the command to select the international character set
     * @return International character set
     */
    private byte[] getCommandInternationalCharacter() {
        // Two prefix bytes plus the current international character, truncated to its low 8 bits.
        byte[] cmdBuff = new byte[SELECT_INTERNATIONAL_CHARACTER.length + 1];

        System.arraycopy(SELECT_INTERNATIONAL_CHARACTER, 0, cmdBuff, 0, SELECT_INTERNATIONAL_CHARACTER.length);

        int start = 0 + SELECT_INTERNATIONAL_CHARACTER.length;
        cmdBuff[start] = (byte) (mInternationalCharacter & 0xFF);

        return cmdBuff;
    }

    /***
     * Get the command to select the code page
     * @return Code page
     */
    private byte[] getCommandCharacterCode() {
        // Sized from the katakana argument length; all three table arguments are single bytes, so
        // whichever is chosen fits.
        byte[] cmdBuff = new byte[SELECT_CHARA_CODE_TABLE.length + CHARA_CODE_TABLE_KATAKANA.length];

        System.arraycopy(SELECT_CHARA_CODE_TABLE, 0, cmdBuff, 0, SELECT_CHARA_CODE_TABLE.length);

        int start = 0 + SELECT_CHARA_CODE_TABLE.length;
        // With the code-page font package, the code page number itself becomes the argument byte.
        // Without it, only the two default code pages have table arguments, and any other value
        // gets CHARA_CODE_TABLE_IGNORE.
        if (isCodePageFontPackage()) {

            cmdBuff[start] = (byte) (mCodePage & 0xFF);
        } else {

            switch (mCodePage) {
                case CODE_PAGE_JAPAN_DEFAULT: // Japanese
                    System.arraycopy(CHARA_CODE_TABLE_KATAKANA, 0, cmdBuff, start, CHARA_CODE_TABLE_KATAKANA.length);
                    break;
                case CODE_PAGE_OTHER_DEFAULT: // CP1252
                    System.arraycopy(CHARA_CODE_TABLE_CODE_PAGE_1252, 0, cmdBuff, start, CHARA_CODE_TABLE_CODE_PAGE_1252.length);
                    break;
                default: // Ignore
                    System.arraycopy(CHARA_CODE_TABLE_IGNORE, 0, cmdBuff, start, CHARA_CODE_TABLE_IGNORE.length);
                    break;
            }
        }

        return cmdBuff;
    }

    /***
     * Get the command of selecting the character code system
     * @return Character Code System
     */
    private byte[] getCommandKanjiCodeSystem() {
        byte[] cmdBuff = new byte[SELECT_KANJI_CODE_SYSTEM.length + KANJI_CODE_SYSTEM_SJIS.length];

        System.arraycopy(SELECT_KANJI_CODE_SYSTEM, 0, cmdBuff, 0, SELECT_KANJI_CODE_SYSTEM.length);

        int start = 0 + SELECT_KANJI_CODE_SYSTEM.length;
        if (mCodePage != CODE_PAGE_JAPAN_DEFAULT) {

            System.arraycopy(KANJI_CODE_SYSTEM_JIS, 0, cmdBuff, start, KANJI_CODE_SYSTEM_JIS.length);
        } else {

            System.arraycopy(KANJI_CODE_SYSTEM_SJIS, 0, cmdBuff, start, KANJI_CODE_SYSTEM_SJIS.length);
        }
        return cmdBuff;
    }

    /***
     * Get the command for barcode printing
     * @param barcodeSymbol Barcode Symbol System
     * @return Barcode Symbol
     */
    private byte[] getCommandPrintBarcode(int barcodeSymbol) {
        byte[] cmdBuff = new byte[PRINT_BARCODE.length + 1];

        // Get the command for barcode printing
        System.arraycopy(PRINT_BARCODE, 0, cmdBuff, 0, PRINT_BARCODE.length);

        int start = 0 + PRINT_BARCODE.length;
        // CODE128 gets a fixed symbol byte whatever its enum value is. Every other symbol value is
        // masked to 7 bits, so values above 127 wrap; 130 would become 2.
        if (barcodeSymbol == BarcodeSymbol.BARCODE_SYMBOL_CODE128.getValue()) {
            cmdBuff[start] = 0x07;
        } else {
            cmdBuff[start] = (byte) (barcodeSymbol & 0x7F);
        }

        return cmdBuff;
    }

    /***
     * Get the command for specifying barcode horizontal size
     * @param barcodeWidthPx Barcode width(px)
     * @param barcodeWidthRatio Barcode width ratio
     * @return Barcode width(px)
     */
    private byte[] getCommandBarcodeHorizontalSize(int barcodeWidthPx, int barcodeWidthRatio) {
        byte[] cmdBuff = new byte[BARCODE_HORIZONTAL_SIZE.length + 2];

        System.arraycopy(BARCODE_HORIZONTAL_SIZE, 0, cmdBuff, 0, BARCODE_HORIZONTAL_SIZE.length);

        int start = 0 + BARCODE_HORIZONTAL_SIZE.length;
        // The printer arguments are offsets from the given values: a width of 3 px and a ratio of
        // 3 become bytes 1 and 2. Values below the offsets wrap through the 7-bit mask, so a width
        // of 1 gives 127.
        cmdBuff[start] = (byte) ((barcodeWidthPx - 2) & 0x7F);
        cmdBuff[start + 1] = (byte) ((barcodeWidthRatio - 1) & 0x7F);

        return cmdBuff;
    }

    /***
     * Get the command for specifying barcode height
     * @param height height
     * @return Barcode height
     */
    private byte[] getCommandBarcodeHeight(int height) {
        byte[] cmdBuff = new byte[BARCODE_HEIGHT.length + 1];

        System.arraycopy(BARCODE_HEIGHT, 0, cmdBuff, 0, BARCODE_HEIGHT.length);

        int start = 0 + BARCODE_HEIGHT.length;
        // Height uses the full 8 bits, the same 1 to 255 range checkParamPrintBarcode accepts; 256
        // would wrap to 0.
        cmdBuff[start] = (byte) (height & 0xFF);

        return cmdBuff;
    }

    /***
     * Get the command for specifying barcode position
     * @param barcodePosition Barcode position
     * @return Barcode position
     */
    private byte[] getCommandBarcodePosition(int barcodePosition) {
        byte[] cmdBuff = new byte[BARCODE_POSITION.length + 1];

        System.arraycopy(BARCODE_POSITION, 0, cmdBuff, 0, BARCODE_POSITION.length);

        int start = 0 + BARCODE_POSITION.length;
        cmdBuff[start] = (byte) (barcodePosition & 0xFF);

        return cmdBuff;
    }

    /***
     * Get the command of specifying the character size in HRI
     * @param characterFont Font size
     * @return Character size
     */
    private byte[] getCommandHriCharacterSize(int characterFont) {
        byte[] cmdBuff = new byte[HRI_CHARACTER_SIZE.length + 1];

        System.arraycopy(HRI_CHARACTER_SIZE, 0, cmdBuff, 0, HRI_CHARACTER_SIZE.length);

        int start = 0 + HRI_CHARACTER_SIZE.length;
        // The HRI font and print position are both masked to 7 bits, unlike barcode height and
        // position, which keep 8.
        cmdBuff[start] = (byte) (characterFont & 0x7F);

        return cmdBuff;
    }

    /***
     * Get the command for specifying the printing position for HRI
     * @param hriPosition HRI position
     * @return Printing position
     */
    private byte[] getCommandHriPrintPosition(int hriPosition) {
        byte[] cmdBuff = new byte[HRI_PRINT_POSITION.length + 1];

        System.arraycopy(HRI_PRINT_POSITION, 0, cmdBuff, 0, HRI_PRINT_POSITION.length);

        int start = 0 + HRI_PRINT_POSITION.length;
        cmdBuff[start] = (byte) (hriPosition & 0x7F);

        return cmdBuff;
    }

    /***
     * Get the command for PDF417 printing
     * @param errorCorrect Error Correct Level
     * @param column Number of columns
     * @param barCodeWidth Bar module width
     * @param moduleHeight Bar module height
     * @return PDF417 print command
     */
    private byte[] getCommandPrintPdf417(int errorCorrect, int column, int barCodeWidth, int moduleHeight) {
        // Seven bytes: the three-byte prefix, then error correction, column count, module width
        // and module height, each masked to 0..127. Module heights up to 85 pass through
        // unchanged.
        byte[] cmdBuff = new byte[PRINT_PDF417.length + 4];

        System.arraycopy(PRINT_PDF417, 0, cmdBuff, 0, PRINT_PDF417.length);

        int start = 0 + PRINT_PDF417.length;
        cmdBuff[start++] = (byte) (errorCorrect & 0x7F);
        cmdBuff[start++] = (byte) (column & 0x7F);
        cmdBuff[start++] = (byte) (barCodeWidth & 0x7F);
        cmdBuff[start++] = (byte) (moduleHeight & 0x7F);

        return cmdBuff;
    }

    /***
     * Get the command for specifying PDF417 bar module
     * @param rowHeight Bar module height
     * @return Bar module height
     */
    private byte[] getCommandPdfRowHeight(int rowHeight) {
        byte[] cmdBuff = new byte[PDF_ROW_HEIGHT.length + 1];

        System.arraycopy(PDF_ROW_HEIGHT, 0, cmdBuff, 0, PDF_ROW_HEIGHT.length);

        int start = 0 + PDF_ROW_HEIGHT.length;
        // Row height and narrow width are single 7-bit bytes, so 128 would wrap to 0.
        cmdBuff[start] = (byte) (rowHeight & 0x7F);

        return cmdBuff;
    }

    /***
     * Get the command for specifying PDF417 stripe code width size
     * @param width Stripe code width size
     * @return Stripe code width size
     */
    private byte[] getCommandPdfNarrowWidth(int width) {
        byte[] cmdBuff = new byte[PDF_NARROW_WIDTH.length + 1];

        System.arraycopy(PDF_NARROW_WIDTH, 0, cmdBuff, 0, PDF_NARROW_WIDTH.length);

        int start = 0 + PDF_NARROW_WIDTH.length;
        cmdBuff[start] = (byte) (width & 0x7F);

        return cmdBuff;
    }

    /***
     * Get the command to print the QR code
     * @param errorCorrect Error Correct Level
     * @param moduleSize Module size
     * @param dataSize Data size (not used)
     * @return QR Code
     */
    private byte[] getCommandPrintQrcode(int errorCorrect, int moduleSize, int dataSize) {
        // Same seven-byte layout as the PDF417 command, but only error correction and module size
        // vary. dataSize is not written, and the last two bytes are always the fixed values below.
        byte[] cmdBuff = new byte[PRINT_QRCODE.length + 4];

        System.arraycopy(PRINT_QRCODE, 0, cmdBuff, 0, PRINT_QRCODE.length);

        int start = 0 + PRINT_QRCODE.length;
        cmdBuff[start++] = (byte) (errorCorrect & 0x7F);
        cmdBuff[start++] = (byte) (moduleSize & 0x7F);
        // Fixed trailing bytes
        cmdBuff[start++] = (byte) 0x00;
        cmdBuff[start++] = (byte) 0x4D;

        return cmdBuff;
    }

    /***
     * Get the command to specify the QR code model and module size
     * @param moduleSize Module size
     * @return QR code model and module size
     */
    private byte[] getCommandQrcodeModuleSize(int moduleSize) {
        byte[] cmdBuff = new byte[QRCODE_MODULE_SIZE.length + 1];

        System.arraycopy(QRCODE_MODULE_SIZE, 0, cmdBuff, 0, QRCODE_MODULE_SIZE.length);

        int start = 0 + QRCODE_MODULE_SIZE.length;
        cmdBuff[start] = (byte) (moduleSize & 0x7F);

        return cmdBuff;
    }

    /***
     * Get the command for  raster bit image printing
     * @param widthPx Width(px)
     * @param heightPx Height(px)
     * @return Bitmap data
     */
    private byte[] getCommandPrintRasterBitImage(int widthPx, int heightPx) {
        // Eight bytes: the four-byte prefix, then the width in bytes and the height in dots, each
        // written as a low byte followed by a high byte.
        byte[] buffPrintRasterBitImage = new byte[PRINT_RASTER_BIT_IMAGE.length + 4];

        System.arraycopy(PRINT_RASTER_BIT_IMAGE, 0, buffPrintRasterBitImage, 0, PRINT_RASTER_BIT_IMAGE.length);

        int start = 0 + PRINT_RASTER_BIT_IMAGE.length;

        // Width in bytes, rounded up
        int widthBytes = widthPx / 8;
        // A partial byte counts as a whole byte: 385 px is 48 full bytes plus one bit, giving 49.
        if (widthPx % 8 != 0)
        {
            widthBytes++;
        }

        // Little-endian split of the byte width: 49 gives low 49 and high 0, and 300 would give
        // low 44 and high 1.
        int widthBytesHigh = widthBytes / 256;
        int widthBytesLow = widthBytes % 256;       // Set the lower value for the width

        buffPrintRasterBitImage[start] = (byte) ((widthBytesLow) & 0xFF);
        start++;

        buffPrintRasterBitImage[start] = (byte) ((widthBytesHigh) & 0xFF);
        start++;

        // Height
        int heightBitsHigh = heightPx / 256;
        // Height is counted in dots, not bytes: 600 dots gives low byte 88 and high byte 2, since
        // 2*256 + 88 = 600.
        int heightBitsLow = heightPx % 256;

        buffPrintRasterBitImage[start] = (byte) ((heightBitsLow) & 0xFF);
        start++;

        buffPrintRasterBitImage[start] = (byte) ((heightBitsHigh) & 0xFF);

        return buffPrintRasterBitImage;
    }

    /***
     * Get the command for logo registration
     * @param logoId Logo ID
     * @param logoWidthPx Logo width(px)
     * @param logoHeightPx Logo height(px)
     * @return Logo registration command
     */
    private byte[] getCommandRegisterStamp(int logoId, int logoWidthPx, int logoHeightPx) {
        // Six bytes: prefix, logo id, width in bytes as a single byte, and height split into low
        // and high bytes. The width has no high byte, so it cannot go past 255 bytes;
        // checkImageFileSize caps logo width at 1016 px, which is 127 bytes.
        byte[] buffRegisterStampCmd = new byte[REGISTER_STAMP.length + 4];

        System.arraycopy(REGISTER_STAMP, 0, buffRegisterStampCmd, 0, REGISTER_STAMP.length);

        int start = 0 + REGISTER_STAMP.length;

        // Get specifying the logo ID command
        buffRegisterStampCmd[start] = (byte) (logoId & 0xFF);
        start++;

        // Width of the registered logo in bytes, rounded up
        int widthBytes = logoWidthPx / 8;
        // Rounds up like the raster command: 1016 px is exactly 127 bytes, and 1017 px would need
        // 128.
        if (logoWidthPx % 8 != 0)
        {
            widthBytes++;
        }

        buffRegisterStampCmd[start] = (byte) (widthBytes & 0xFF);
        start++;

        // Get the command to specify the height of the registered logo
        int heightBitsHigh = logoHeightPx / 256;
        int heightBitsLow = logoHeightPx % 256;

        // The largest allowed height, 2047, splits into low byte 255 and high byte 7.
        buffRegisterStampCmd[start] = (byte) (heightBitsLow & 0xFF);
        start++;

        buffRegisterStampCmd[start] = (byte) (heightBitsHigh & 0xFF);

        return buffRegisterStampCmd;
    }

    /***
     * Get the command for printing the logo
     * @param logoId Logo ID
     * @return Logo printing command
     */
    private byte[] getCommandPrintStamp(int logoId) {
        // Prefix, id, zero offset and print prefix make 2 + 2 + 2 = 6 bytes. The id is masked to 7
        // bits here but to 8 bits for registration and deletion, so only ids 0 to 127 keep the
        // same value in all three commands, the range checkLogoId accepts.
        byte[] buffPrintStampCmd = new byte[SELECT_STAMP.length + 2 + PRINT_STAMP.length];

        // Select the logo
        System.arraycopy(SELECT_STAMP, 0, buffPrintStampCmd, 0, SELECT_STAMP.length);

        int start = 0 + SELECT_STAMP.length;
        buffPrintStampCmd[start] = (byte) (logoId & 0x7F);
        start++;

        // Offset: Zeroed
        buffPrintStampCmd[start] = (byte) 0x00;

        // Print the logo
        System.arraycopy(PRINT_STAMP, 0, buffPrintStampCmd, start + 1, PRINT_STAMP.length);

        return buffPrintStampCmd;
    }

    /***
     * Get the command for registered logo deletion
     * @param logoId Logo ID
     * @return Logo deletion command
     */
    private byte[] getCommandUnregisterStamp(int logoId) {
        byte[] buffUnregisterStampCmd = new byte[UNREGISTER_STAMP.length + 1];

        System.arraycopy(UNREGISTER_STAMP, 0, buffUnregisterStampCmd, 0, UNREGISTER_STAMP.length);

        int start = 0 + UNREGISTER_STAMP.length;

        // Get specifying the logo ID command
        buffUnregisterStampCmd[start] = (byte) (logoId & 0xFF);

        return buffUnregisterStampCmd;
    }

    /***
     * Get response request command after the execution
     * @param mode Selected mode
     * @return Request command after the execution
     */
    private byte[] getCommandExecutionResponseRequest(int mode) {
        // The mode is sent as a full 8-bit byte. analyzeReceiveData later matches the reply by its
        // low nibble against the value already in receiveData[0], so the caller must place the
        // expected mode there before parsing.
        byte[] cmdBuff = new byte[EXECUTION_RESPONSE_REQUEST.length + 1];

        System.arraycopy(EXECUTION_RESPONSE_REQUEST, 0, cmdBuff, 0, EXECUTION_RESPONSE_REQUEST.length);

        int cnt = 0 + EXECUTION_RESPONSE_REQUEST.length;
        cmdBuff[cnt] = (byte) (mode & 0xFF);

        return cmdBuff;
    }

    /**
     * Returns the shared constant array itself, as do the external RAM request and
     * getCommandFunctionSettingResponse, so callers must not modify the result.
     */
    private byte[] getCommandUserAreaRemainingCapacityResponse() {
        return USER_AREA_REMAINING_CAPACITY_RESPONSE;
    }

    private byte[] getCommandExternalRamRemainingCapacityResponse() {

        return EXTERNAL_RAM_REMAINING_CAPACITY_RESPONSE;
    }

    /**
     * Each argument is masked to its own width: the area number to 3 bits (0..7, so 9 becomes 1),
     * the start address to 7 bits, and the error flag to its lowest bit.
     */
    private byte[] getCommandUserAreaDataResistrationClears(int userAreaNumber, int startAddress, int errorRecReq) {
        byte[] cmdBuff = new byte[USER_AREA_DATA_RESISTRATION_CLEARS.length + 3];

        System.arraycopy(USER_AREA_DATA_RESISTRATION_CLEARS, 0, cmdBuff, 0, USER_AREA_DATA_RESISTRATION_CLEARS.length);

        int start = 0 + USER_AREA_DATA_RESISTRATION_CLEARS.length;
        cmdBuff[start] = (byte) (userAreaNumber & 0x07);
        start++;
        cmdBuff[start] = (byte) (startAddress & 0x7F);
        start++;
        cmdBuff[start] = (byte) (errorRecReq & 0x01);

        return cmdBuff;
    }

    /**
     * Always selects MSB order, the same order initializePrinter sends during setup.
     */
    private byte[] getCommandSelectImageMsb() {

        return getCommandSelectImageLsbMsb(true);
    }

    /**
     * The buffer length adds whichever argument array is chosen, so the size matches the argument
     * that is copied after the prefix.
     */
    private byte[] getCommandSelectImageLsbMsb(Boolean msb) {
        byte[] cmdBuff = new byte[SELECT_IMAGE_LSB_MSB.length + (msb ? IMAGE_MSB.length : IMAGE_LSB.length)];

        System.arraycopy(SELECT_IMAGE_LSB_MSB, 0, cmdBuff, 0, SELECT_IMAGE_LSB_MSB.length);

        int start = 0 + SELECT_IMAGE_LSB_MSB.length;
        System.arraycopy((msb ? IMAGE_MSB : IMAGE_LSB), 0, cmdBuff, start, (msb ? IMAGE_MSB.length : IMAGE_LSB.length));

        return cmdBuff;
    }

    /***
     * Get the command for text data printing
     * @return Text data printing command
     */
    @Override
    public byte[] getPrinterCommandTextDecoration(CharacterBold bold,
                                                  CharacterUnderline underline,
                                                  CharacterReverse reverse,
                                                  CharacterFont font,
                                                  CharacterScale scale,
                                                  PrintAlignment alignment) throws PrinterException {
        // Fifteen-byte buffer: five two-byte prefixes, each followed by one argument byte, hence
        // the + 5. The bytes are derived from scale, bold, underline and font.
        byte[] cmd = new byte[SET_DOUBLE_HEIGHT.length +
                KANJI_BATCH_SPECIFICATION.length +
                BATCH_SPECIFICATION.length +
                SET_KANJI_UNDERLINE.length +
                SELECT_FONT_SIZE.length + 5];

        System.arraycopy(SET_DOUBLE_HEIGHT, 0, cmd, 0, SET_DOUBLE_HEIGHT.length);

        int start = 0 + SET_DOUBLE_HEIGHT.length;
        // This first switch validates the scale as well as choosing the height byte. An unexpected
        // scale throws before any later switch runs, so their default branches only ever see the
        // four known scales.
        switch (scale) {
            case VARTICAL_1_HORIZONTAL_1:
            case VARTICAL_1_HORIZONTAL_2:
                cmd[start++] = DEFAULT_HEIGHT[0];
                break;
            case VARTICAL_2_HORIZONTAL_1:
            case VARTICAL_2_HORIZONTAL_2:
                cmd[start++] = DOUBLE_HEIGHT[0];
                break;
            default:
                throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.");
        }

        System.arraycopy(KANJI_BATCH_SPECIFICATION, 0, cmd, start, KANJI_BATCH_SPECIFICATION.length);

        start += KANJI_BATCH_SPECIFICATION.length;
        // Kanji batch byte: 0 for 1x1, 0x04 for double width, 0x08 for double height and 0x0C for
        // both.
        byte cutCode = 0;
        switch (scale) {
            case VARTICAL_1_HORIZONTAL_1:
                cutCode = 0;
                break;
            case VARTICAL_1_HORIZONTAL_2:
                cutCode += KANJI_DOUBLE_WIDTH[0];
                break;
            case VARTICAL_2_HORIZONTAL_1:
                cutCode += KANJI_DOUBLE_HEIGHT[0];
                break;
            case VARTICAL_2_HORIZONTAL_2:
                cutCode += KANJI_DOUBLE_HEIGHT[0];
                cutCode += KANJI_DOUBLE_WIDTH[0];
                break;
            default:
                break;
        }
        cmd[start++] = cutCode;

        System.arraycopy(BATCH_SPECIFICATION, 0, cmd, start, BATCH_SPECIFICATION.length);

        start += BATCH_SPECIFICATION.length;
        // The batch byte is rebuilt from zero and gathers three independent flags. For bold, a 1x2
        // scale and UNDERLINE_1 it becomes 0x08 + 0x20 + 0x80 = 0xA8, held as the signed byte -88.
        cutCode = 0;
        switch (bold) {
            case BOLD:
                cutCode += BOLD[0];
                break;
            case BOLD_CANCEL:
                cutCode = 0;
                break;
            default:
                break;
        }
        switch (scale) {
            case VARTICAL_1_HORIZONTAL_2:
            case VARTICAL_2_HORIZONTAL_2:
                cutCode += DOUBLE_WIDTH[0];
                break;

            case VARTICAL_1_HORIZONTAL_1:
            case VARTICAL_2_HORIZONTAL_1:
                break;
            default:
                break;
        }
        // Both underline styles set the same single flag in the batch byte. UNDERLINE_1 and
        // UNDERLINE_2 differ only in the Kanji underline command below; any other underline value
        // throws here.
        switch (underline) {
            case UNDERLINE_1:
            case UNDERLINE_2:
                cutCode += UNDERLINE[0];
                break;

            case UNDERLINE_CANCEL:
                break;
            default:
                throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.");
        }
        cmd[start++] = cutCode;

        System.arraycopy(SET_KANJI_UNDERLINE, 0, cmd, start, SET_KANJI_UNDERLINE.length);

        start += SET_KANJI_UNDERLINE.length;
        switch (underline) {
            case UNDERLINE_CANCEL:
                cmd[start++] = KANJI_UNDERLINE_DEFAULT[0];
                break;
            case UNDERLINE_1:
                cmd[start++] = KANJI_UNDERLINE_1[0];
                break;
            case UNDERLINE_2:
                cmd[start++] = KANJI_UNDERLINE_2[0];
                break;
            default:
                break;
        }

        System.arraycopy(SELECT_FONT_SIZE, 0, cmd, start, SELECT_FONT_SIZE.length);

        start += SELECT_FONT_SIZE.length;
        // The font byte is the last byte of the buffer, which is why no index advance follows it.
        switch (font) {
            case FONT_A:
                cmd[start] = FONT_SIZE_24[0];
                break;
            case FONT_B:
                cmd[start] = FONT_SIZE_16[0];
                break;
            default:
                throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.");
        }

        return cmd;
    }

    /***
     * Get the command for barcode module size
     * @param moduleWidthPx Module width(px)
     * @return Barcode module size
     */
    @Override
    protected byte[] getPrinterCommandBarcodeModuleSize(ModuleSize moduleWidthPx) throws PrinterException {
        // Uses WIDE_WIDTH_3 as the narrow-wide ratio whenever none is given.
        return getPrinterCommandBarcodeModuleSize(moduleWidthPx, NwRatio.WIDE_WIDTH_3);
    }

    @Override
    protected byte[] getPrinterCommandBarcodeModuleSize(ModuleSize moduleWidthPx, NwRatio nwRatio) throws PrinterException {
        byte[] cmd = new byte[BARCODE_HORIZONTAL_SIZE.length + 2];

        System.arraycopy(BARCODE_HORIZONTAL_SIZE, 0, cmd, 0, BARCODE_HORIZONTAL_SIZE.length);

        int start = 0 + BARCODE_HORIZONTAL_SIZE.length;
        // Same encoding as getCommandBarcodeHorizontalSize, but taken from enum values: module
        // width minus 2 and ratio minus 1, each masked to 7 bits.
        cmd[start++] = (byte) ((moduleWidthPx.getValue() - 2) & 0x7F);
        cmd[start] = (byte) ((nwRatio.getValue() - 1) & 0x7F);

        return cmd;
    }

    /***
     * Get function setting command (response)
     * @return Function setting command (response)
     */
    private byte[] getCommandFunctionSettingResponse() {

        return DIP_BATCH_RESPONSE;
    }

    /***
     * Analyze MC receive data
     * @param receiveData Receive data
     * @param responseDataType Response data type
     * @throws PrinterException
     */
    @Override
    protected void analyzeReceiveData(int[] receiveData, int responseDataType) throws PrinterException {
        // Chooses how many bytes to request per receive. For the hex and nibble replies it also
        // allocates a fresh accumulation buffer and resets the offset, so partial data from an
        // earlier call cannot carry into this one.
        int numberOfData;

        switch (responseDataType) {
            case COMMAND_PRINTER_STATUS:
                numberOfData = 6;
                break;

            case COMMAND_EXECUTION_RESPONSE_REQUEST:
                numberOfData = 13;
                break;

            case COMMAND_USER_AREA_REMAINING_CAPACITY_RESPONSE:  // MC RAM Available Address
            case COMMAND_EXTERNAL_RAM_REMAINING_CAPACITY_RESPONSE:  // MC External RAM Capacity Left
                numberOfData = 13;
                // Room for six hex digit characters (13 - 7).
                mReceiveData = new byte[numberOfData - 7];
                mReceiveOffset = 0;
                break;

            case COMMAND_FUNCTION_SETTING_RESPONSE:  // Setting Value Response
                numberOfData = 1;
                // Room for 508 nibbles, two for each decoded value.
                mReceiveData = new byte[DIP_BATCH_RESPONSE_SIZE * 2];
                mReceiveOffset = 0;
                break;

            default:
                numberOfData = 0;
                break;
        }

        byte[] recData;

        // Keeps receiving until checkPrinterResponse accepts the data. There is no retry limit
        // here, so the loop ends only on success or when receive or the check throws. Partial data
        // carries across iterations in mReceiveData and mReceiveOffset.
        while (true) {

            recData = mPortManager.receive(numberOfData, mReceiveTimeout);

            // receiveData holds the decoded result, and for execution responses it also supplies
            // the expected mode that replies are matched against.
            if (checkPrinterResponse(receiveData, recData, responseDataType)) {

                return;
            }
        }
    }

    /***
     * Check all receive data, and return printer response
     * @param receiveData Receive data
     * @param recData Received data
     * @param responseDataType Response data type
     * @return
     * 	true: Validation OK
     * 	false: Validation NG
     * @throws PrinterException
     */
    private boolean checkPrinterResponse(int[] receiveData, byte[] recData, int responseDataType) throws PrinterException {
        // A null or empty read is not an error; it only sends the caller back to receive again.
        if (recData == null || recData.length == 0) {
            return false;
        }

        boolean succReceive = false;

        switch (responseDataType) {
            // Any byte with its top bit set counts as a status byte. If several arrive in one
            // read, the last one is the value kept.
            case COMMAND_PRINTER_STATUS:
                succReceive = false;
                for (int i = 0; i < recData.length; i++) {
                    if ((recData[i] & 0x80) > 0) {
                        // Store the printer response
                        receiveData[0] = recData[i] & 0xFF;
                        succReceive = true;
                    }
                }
                break;
            case COMMAND_EXECUTION_RESPONSE_REQUEST: {
                succReceive = false;
                for (int i = 0; i < recData.length; i++) {
                    // Accepted replies lie in 0x50..0x5F and share their low nibble with the value
                    // already in receiveData[0]; the matching byte then overwrites that value.
                    if ((recData[i] >= 0x50 &&
                            recData[i] <= 0x5F) &&
                            ((receiveData[0] & 0x0F) ==
                                    (recData[i] & 0x0F))) {
                        // Store the printer response
                        receiveData[0] = recData[i] & 0xFF;
                        succReceive = true;
                    }
                }
            }
            break;
            case COMMAND_USER_AREA_REMAINING_CAPACITY_RESPONSE:   // MC available address
            case COMMAND_EXTERNAL_RAM_REMAINING_CAPACITY_RESPONSE: {
                boolean numberChar;
                boolean rangeACharacter;
                boolean rangeaCharacter;

                // Only hex digit characters are added to mReceiveData, and any other byte resets
                // the count to zero. The six digits must therefore arrive consecutively, though
                // they may span several reads. On the sixth digit the text is parsed as base 16;
                // for example "00FF10" gives 65296.
                for (int i = 0; i < recData.length; i++) {
                    numberChar = (0x30 <= recData[i]) && (recData[i] <= 0x39);
                    rangeACharacter = (0x41 <= recData[i]) && (recData[i] <= 0x46);
                    rangeaCharacter = (0x61 <= recData[i]) && (recData[i] <= 0x66);

                    if (!numberChar && !rangeACharacter && !rangeaCharacter) {
                        mReceiveOffset = 0;
                    } else {
                        mReceiveData[mReceiveOffset] = recData[i];
                        mReceiveOffset++;
                        if (mReceiveOffset == mReceiveData.length) {
                            String strHex = new String(mReceiveData);
                            try {
                                receiveData[0] = Integer.parseInt(strHex, 16);
                            } catch (NumberFormatException e) {
                                receiveData[0] = 0;
                            }

                            succReceive = true;
                            break;
                        }
                    }
                }
            }
            break;
            case COMMAND_FUNCTION_SETTING_RESPONSE: // Setting Value Response
                // Keeps each byte whose high nibble is zero, storing its low nibble, and any other
                // byte throws away everything gathered so far. Once all 508 nibbles are in, they
                // are paired low nibble first: 0x03 then 0x0A give (0x0A << 4) + 0x03 = 0xA3. The
                // byte cast makes values of 0x80 and above negative in the int array, which is why
                // readers mask with 0xff.
                for (int i = 0; i < recData.length; i++) {
                    if ((recData[i] & 0xF0) == 0x00) {
                        mReceiveData[mReceiveOffset++] = (byte) (recData[i] & 0x0F);

                        if (mReceiveOffset == mReceiveData.length) {
                            byte[] tmp = mReceiveData;
                            int cnt = 0;
                            for (int j = 0; j < mReceiveData.length; j += 2) {
                                receiveData[cnt++] = (byte) ((tmp[j + 1] << 4) + tmp[j]);
                            }

                            succReceive = true;

                            break;
                        }
                    } else {
                        mReceiveOffset = 0;
                    }
                }
                break;
            default:
                break;
        }

        return succReceive;
    }

    /**
     * Returns true only for the two image commands handled below and only when the size fits; any
     * other command type is rejected.
     */
    @Override
    protected boolean checkImageFileSize(int commandType, int imageWidth, int imageHeight) {

        boolean result = true;

        switch (commandType) {
            case COMMAND_PRINT_RASTER_BIT_IMAGE:

                // A raster image must stay within both configured maxima and may exceed the print
                // span in at most one dimension.
                if (imageWidth > mRasterBitImageMaxWidth ||

                        imageHeight > mRasterBitImageMaxHeight ||

                        (imageWidth > mMaxPrintSpan &&

                                imageHeight > mMaxPrintSpan)) {
                    result = false;
                }
                break;

            case COMMAND_REGISTER_LOGO:

                // Logos are checked against the fixed REGISTER_STAMP limits rather than the
                // configurable raster maxima, plus the same print-span rule and the total size
                // estimate.
                if (imageWidth > REGISTER_STAMP_MAX_WIDTH ||

                        imageHeight > REGISTER_STAMP_MAX_HEIGHT ||

                        (imageWidth > mMaxPrintSpan &&

                                imageHeight > mMaxPrintSpan) ||

                        // 11 header bytes +
                        (imageWidth / 8) *    // image width
                                imageHeight    // image height
                                + 11 >=
                                REGISTER_STAMP_MAX_SIZE) {
                    result = false;
                }
                break;

            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Text printing with decoration is not supported; always throws
     *
     * @param str
     * @param bold
     * @param underline
     * @param reverse
     * @param font
     * @param scale
     * @param align
     * @throws PrinterException
     */
    @Override
    public void sendTextEx(String str,
                           CharacterBold bold,
                           CharacterUnderline underline,
                           CharacterReverse reverse,
                           CharacterFont font,
                           CharacterScale scale,
                           PrintAlignment align) throws PrinterException {

        throw new PrinterException(-1, "Failed to get handle.");
    }

    /***
     * Check the parameter of the underline and scale for sending the string
     * @param underline
     * @param scale
     * @return
     * 	true：Validation OK
     * 	false：Validation NG
     */
    @Override
    protected boolean checkParamSendTextEx(CharacterUnderline underline, CharacterScale scale) {
        // If the underline is not one of the three styles, false is returned at once. Otherwise
        // the result depends only on whether the scale is one of the four known values.
        boolean result;

        switch (underline) {
            case UNDERLINE_CANCEL:
            case UNDERLINE_1:
            case UNDERLINE_2: {
                result = true;
            }
            break;
            default:
                return false;
        }

        switch (scale) {
            case VARTICAL_1_HORIZONTAL_1:
            case VARTICAL_1_HORIZONTAL_2:
            case VARTICAL_2_HORIZONTAL_1:
            case VARTICAL_2_HORIZONTAL_2: {
                result = true;
            }
            break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Print barcode
     *
     * @param symbol
     * @param data
     * @param moduleWidth
     * @param height
     * @param hri
     * @param hriFont
     * @param align
     * @throws PrinterException
     */
    @Override
    public void printBarcode(BarcodeSymbol symbol,
                             String data,
                             ModuleSize moduleWidth,
                             int height,
                             HriPosition hri,
                             CharacterFont hriFont,
                             PrintAlignment align) throws PrinterException {

        // The connection is checked before any validation, so a closed port reports
        // ERROR_PORT_NOT_OPENED even when the parameters are also invalid.
        if (!isConnect()) {
            throw new PrinterException(PrinterException.ERROR_PORT_NOT_OPENED, "Port closed.");
        }

        // Set narrow wide ratio
        NwRatio nwRatio = NwRatio.WIDE_WIDTH_3;

        // The ratio is fixed at WIDE_WIDTH_3, so callers of this method cannot choose another
        // narrow-wide ratio. It is still validated and passed on to printBarcodeProcess.
        checkParamPrintBarcode(symbol,
                data,
                moduleWidth,
                height,
                nwRatio);

        printBarcodeProcess(symbol, data, moduleWidth, height, hri, hriFont, align, nwRatio);

    }

    // Check each parameter of the barcode
    @Override
    protected void checkParamPrintBarcode(BarcodeSymbol symbol,
                                          String data,
                                          ModuleSize moduleWidth,
                                          int height,
                                          NwRatio nwRatio) throws PrinterException {
        // Check module width value
        switch (moduleWidth) {
            case BARCODE_MODULE_WIDTH_2:
            case BARCODE_MODULE_WIDTH_3:
            case BARCODE_MODULE_WIDTH_4:
                break;
            default:

                throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:moduleWidth is invalid.");
        }

        // Check height
        if (height < 1 || 255 < height) {
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:height is invalid.");
        }

        // Check barcode width parameters
        switch (nwRatio) {
            case WIDE_WIDTH_1:
            case WIDE_WIDTH_2:
            case WIDE_WIDTH_3:
            case WIDE_WIDTH_4:
                break;
            default:

                throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:nwRatio is invalid.");
        }

        // Check barcode data length
        int maxBarcodeDataSize = 255;

        // Length is counted in Java chars, not encoded bytes. At most 255 are accepted for any
        // symbol before the symbol-specific rules run.
        int barcodeDataLength = data.length();
        if (maxBarcodeDataSize < barcodeDataLength) {

            throw new PrinterException(PrinterException.ERROR_OVER_MAX_DATA_SIZE, "Barcode data size is over " + maxBarcodeDataSize + " bytes.");
        }

        Pattern pattern;
        Matcher matcher;

        // Check each parameter values
        switch (symbol) {
            // UPC symbols need exactly 11 characters, EAN13/JAN13 exactly 12 and EAN8/JAN8 exactly
            // 7. The regex then rejects anything but ASCII digits, so "0123456789A" fails even
            // though its length is right.
            case BARCODE_SYMBOL_UPC_A:
            case BARCODE_SYMBOL_UPC_E:

                if (barcodeDataLength != 11) {

                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data length is invalid.");
                }
                // Check characters
                pattern = Pattern.compile("^[0-9]+$");
                matcher = pattern.matcher(data);
                if (!matcher.matches()) {

                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data is invalid.");
                }
                break;
            case BARCODE_SYMBOL_EAN13:
            case BARCODE_SYMBOL_JAN13:

                if (barcodeDataLength != 12) {

                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data length is invalid.");
                }
                // Check characters
                pattern = Pattern.compile("^[0-9]+$");
                matcher = pattern.matcher(data);
                if (!matcher.matches()) {

                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data is invalid.");
                }
                break;
            case BARCODE_SYMBOL_EAN8:
            case BARCODE_SYMBOL_JAN8:

                if (barcodeDataLength != 7) {

                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data length is invalid.");
                }
                // Check characters
                pattern = Pattern.compile("^[0-9]+$");
                matcher = pattern.matcher(data);
                if (!matcher.matches()) {

                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data is invalid.");
                }
                break;
            // CODE39 data has no length rule beyond the 255 limit but must not be empty. It may
            // contain space, $ % + - . /, digits and upper-case letters, so lower-case input is
            // rejected.
            case BARCODE_SYMBOL_CODE39:

                // Check characters
                pattern = Pattern.compile("^[ \\$%\\+\\-\\./0-9A-Z]+$");
                matcher = pattern.matcher(data);
                if (!matcher.matches()) {

                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data is invalid.");
                }
                break;
            case BARCODE_SYMBOL_ITF:

                // ITF needs an even number of digits. An empty string passes the parity test but
                // fails the one-or-more regex.
                if (barcodeDataLength % 2 != 0) {

                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data length is invalid.");
                }
                // Check characters
                pattern = Pattern.compile("^[0-9]+$");
                matcher = pattern.matcher(data);
                if (!matcher.matches()) {

                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data is invalid.");
                }
                break;
            // CODABAR data must start and end with A to D and hold at least one digit or listed
            // symbol in between, so "A1B" passes and "AB" fails.
            case BARCODE_SYMBOL_CODABAR:

                // Check characters
                pattern = Pattern.compile("^[A-D][0-9\\+\\./:\\$\\-]+[A-D]$");
                matcher = pattern.matcher(data);
                if (!matcher.matches()) {

                    throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data is invalid.");
                }
                break;
            // Symbols not listed, CODE128 among them, are rejected by this String overload; the
            // byte[] overload is the one that accepts CODE128.
            default:

                throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:barcode Symbol is invalid.");
        }
    }

    /***
     * Check each parameter of a CODE128 barcode given as binary data
     * @param symbol Barcode Symbol System
     * @param data Barcode data
     * @param moduleWidth Module width
     * @param height Barcode height
     * @param nwRatio Narrow wide ratio
     * @throws PrinterException
     */
    protected void checkParamPrintBarcode(BarcodeSymbol symbol,
                                          byte[] data,
                                          ModuleSize moduleWidth,
                                          int height,
                                          NwRatio nwRatio) throws PrinterException {
        // Check module width value
        switch (moduleWidth) {
            case BARCODE_MODULE_WIDTH_2:
            case BARCODE_MODULE_WIDTH_3:
            case BARCODE_MODULE_WIDTH_4:
                break;
            default:

                throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:moduleWidth is invalid.");
        }

        // Check height
        if (height < 1 || 255 < height) {

            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:height is invalid.");
        }

        // Check barcode width parameters
        switch (nwRatio) {
            case WIDE_WIDTH_1:
            case WIDE_WIDTH_2:
            case WIDE_WIDTH_3:
            case WIDE_WIDTH_4:
                break;
            default:
                throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:nwRatio is invalid.");
        }

        // Check barcode data length
        int maxBarcodeDataSize = 255;
        // Same 255 limit as the String overload, counted here in bytes.
        if (maxBarcodeDataSize < data.length) {

            throw new PrinterException(PrinterException.ERROR_OVER_MAX_DATA_SIZE,
                    "Barcode data size is over " + maxBarcodeDataSize + " bytes.");
        }

        // Check each parameter values
        if (symbol != BarcodeSymbol.BARCODE_SYMBOL_CODE128) {

            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:barcode Symbol is invalid.");
        }

        // data must hold at least one byte, because the first byte is read without a length check.
        // For example, {104, 33, 34, 106} passes: the start value 104 lies in 103..105, the inner
        // values are at most 102, and the final 106 is at least 103.
        int dataValue = data[0] & 0xFF;

        // First byte selects the code set (103 to 105)
        if ((103 > dataValue) ||
                (dataValue > 105)) {

            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data is invalid.");
        }

        // Inner bytes run from index 1 up to, but not including, the last. With a one-byte array
        // the loop is skipped, and that single byte must satisfy both the start rule and the end
        // rule.
        int length = data.length - 1;
        int firstByteLength = 1;
        for (int i = firstByteLength; i < length; i++) {

            dataValue = data[i] & 0xFF;

            if (dataValue < 0 ||
                    102 < dataValue) {

                throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data length is invalid.");
            }
        }

        dataValue = data[length] & 0xFF;
        if (dataValue < 103) {

            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:data is invalid.");
        }
    }

    /**
     * Check the parameters of the PDF417 code
     *
     * @param maxDataCol
     * @param errorCor
     * @param row
     * @param col
     * @param moduleWidth
     * @param height
     * @param logic
     * @throws PrinterException
     */
    @Override
    protected void checkParamPrintPDF417(int maxDataCol,
                                         ErrorCorrection errorCor,
                                         int row,
                                         int col,
                                         ModuleSize moduleWidth,
                                         int height,
                                         Pdf417Symbol logic) throws PrinterException {

        // Set DataSize
        int dataSize = maxDataCol;

        // Check data size
        if (PDF417_DATA_SIZE_MAX < dataSize) {

            // maxDataCol is treated as the data size. Anything above 1023 is reported as
            // ERROR_OVER_MAX_DATA_SIZE before any other field is checked.
            throw new PrinterException(PrinterException.ERROR_OVER_MAX_DATA_SIZE, "PDF417 data size is over " + PDF417_DATA_SIZE_MAX + " bytes.");
        }

        // Check logic value
        switch (logic) {
            case PDF417_STANDARD:
            case PDF417_COMPACT:
                break;

            default:

                throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:mode is invalid.");
        }

        // Check error correction level
        switch (errorCor) {
            case PDF417_ERROR_CORRECTION_0:
            case PDF417_ERROR_CORRECTION_1:
            case PDF417_ERROR_CORRECTION_2:
            case PDF417_ERROR_CORRECTION_3:
            case PDF417_ERROR_CORRECTION_4:
            case PDF417_ERROR_CORRECTION_5:
            case PDF417_ERROR_CORRECTION_6:
            case PDF417_ERROR_CORRECTION_7:
            case PDF417_ERROR_CORRECTION_8:
                break;
            default:

                throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:errorCorrect is invalid.");
        }

        // Check row number
        if (row != 0 && (row < 3 || 90 < row)) {

            // Zero is accepted for both rows and columns alongside the ranges 3 to 90 and 1 to 30;
            // negative values fail.
            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:row is invalid.");
        }
        // Check column number
        if (col != 0 && (col < 1 || 30 < col)) {

            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:column is invalid.");
        }

        // Check module width value
        switch (moduleWidth) {
            case PDF417_MODULE_WIDTH_2:
            case PDF417_MODULE_WIDTH_3:
            case PDF417_MODULE_WIDTH_4:
            case PDF417_MODULE_WIDTH_5:
            case PDF417_MODULE_WIDTH_6:
            case PDF417_MODULE_WIDTH_7:
            case PDF417_MODULE_WIDTH_8:
                break;
            default:

                throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:moduleWidth is invalid.");
        }

        // Check the value of height
        if (height < PDF417_MODULE_HEIGHT_MIN || PDF417_MODULE_HEIGHT_MAX < height) {

            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:moduleHeight is invalid.");
        }
    }

    /**
     * Paper cutting is not supported; always throws
     *
     * @param method
     * @throws PrinterException
     */
    @Override
    public void cutPaper(CuttingMethod method) throws PrinterException {

        throw new PrinterException(-1, "Failed to get handle.");
    }

    /**
     * Opening the cash drawer is not supported; always throws
     *
     * @param drawer
     * @param pulseWidth
     * @throws PrinterException
     */
    @Override
    public void openDrawer(DrawerNum drawer, PulseWidth pulseWidth) throws PrinterException {

        throw new PrinterException(-1, "Failed to get handle.");
    }

    /**
     * Buzzer is not supported; always throws
     *
     * @param count
     * @param time
     * @throws PrinterException
     */
    @Override
    public void buzzer(int count, int time) throws PrinterException {

        throw new PrinterException(-1, "Failed to get handle.");
    }

    /**
     * Sending a data file is not supported; always throws
     *
     * @param fileName
     * @param align
     * @throws PrinterException
     */
    @Override
    public void sendDataFile(String fileName, PrintAlignment align) throws PrinterException {
        // The file, logo and style sheet operations use this message while the other unsupported
        // operations use a different one, but all share the code -1.
        throw new PrinterException(-1, "The port which cannot be used was specified.");
    }

    /**
     * Logo registration is not supported; always throws
     *
     * @param fileName
     * @param keyCode1
     * @param keyCode2
     * @throws PrinterException
     */
    @Override
    public void registerLogo(String fileName, int keyCode1, int keyCode2) throws PrinterException {
        throw new PrinterException(-1, "The port which cannot be used was specified.");
    }

    /**
     * Logo printing is not supported; always throws
     *
     * @param fileName
     * @param align
     * @throws PrinterException
     */
    @Override
    public void printLogo(String fileName, PrintAlignment align) throws PrinterException {
        throw new PrinterException(-1, "The port which cannot be used was specified.");
    }

    /**
     * Logo unregistration is not supported; always throws
     *
     * @param logoId
     * @throws PrinterException
     */
    @Override
    public void unregisterLogo(String logoId) throws PrinterException {
        throw new PrinterException(-1, "The port which cannot be used was specified.");
    }

    /**
     * Style sheet registration is not supported; always throws
     *
     * @param fileName
     * @param styleSheetId
     * @throws PrinterException
     */
    @Override
    public void registerStyleSheet(String fileName, int styleSheetId) throws PrinterException {
        throw new PrinterException(-1, "The port which cannot be used was specified.");
    }

    /**
     * Style sheet unregistration is not supported; always throws
     *
     * @param styleSheetId
     * @throws PrinterException
     */
    @Override
    public void unregisterStyleSheet(int styleSheetId) throws PrinterException {
        throw new PrinterException(-1, "The port which cannot be used was specified.");
    }

    /***
     * Check international character
     * @param internationalCharacter International character
     * @return
     * 	true: Validation OK
     * 	false: Validation NG
     */
    private boolean checkInternationalCharacter(int internationalCharacter) {
        // Accepts the base character sets unconditionally, and Arabia only when
        // isCodePageFontPackage is true. Anything else, including unknown numbers, is invalid.
        boolean result = true;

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
                break;
            case PrinterManager.COUNTRY_ARABIA:
                if (!isCodePageFontPackage()) {

                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Set international character set
     *
     * @param internationalCharacter International character set
     * @return international character set value
     */
    @Override
    public int setInternationalCharacter(int internationalCharacter) {
        // Applies the same acceptance rules as checkInternationalCharacter but silently ignores
        // rejected values, leaving the stored set and its change flag untouched. The return value
        // is the set now in effect, so callers can compare it with what they asked for.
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
            case PrinterManager.COUNTRY_LATIN_AMERICA: {
                mInternationalCharacter = internationalCharacter;
                mChangeInternationalCharacter = true;
            }
            break;
            case PrinterManager.COUNTRY_ARABIA: {
                if (isCodePageFontPackage()) {
                    //// I18N font package
                    mInternationalCharacter = internationalCharacter;
                    mChangeInternationalCharacter = true;
                }
            }
            break;
            default:
                break;
        }

        return mInternationalCharacter;
    }

    /***
     * Check code page
     * @param codePage Code page
     * @return
     * 	true: Validation OK
     * 	false: Validation NG
     */
    private boolean checkCodePage(int codePage) {
        // Code pages 1252 and katakana are always valid; 864, 1250, 1251, 1253 and 1254 need the
        // code-page font package.
        boolean result = true;

        switch (codePage) {
            case PrinterManager.CODE_PAGE_1252:
            case PrinterManager.CODE_PAGE_KATAKANA:
                break;
            case PrinterManager.CODE_PAGE_864:
            case PrinterManager.CODE_PAGE_1250:
            case PrinterManager.CODE_PAGE_1251:
            case PrinterManager.CODE_PAGE_1253:
            case PrinterManager.CODE_PAGE_1254:
                if (!isCodePageFontPackage()) {

                    result = false;
                }
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Set the code page
     *
     * @param codePage Code page
     * @return code page value
     */
    @Override
    public int setCodePage(int codePage) {
        // Mirrors checkCodePage. A rejected code page leaves mCodePage and mChangeCodePage as they
        // were, and the current page is returned.
        switch (codePage) {
            case PrinterManager.CODE_PAGE_1252:
            case PrinterManager.CODE_PAGE_KATAKANA: {

                mCodePage = codePage;
                mChangeCodePage = true;
            }
            break;
            case PrinterManager.CODE_PAGE_864:
            case PrinterManager.CODE_PAGE_1250:
            case PrinterManager.CODE_PAGE_1251:
            case PrinterManager.CODE_PAGE_1253:
            case PrinterManager.CODE_PAGE_1254: {
                //// I18N font package
                if (isCodePageFontPackage()) {

                    mCodePage = codePage;
                    mChangeCodePage = true;
                }
            }
            break;
            default:

                break;
        }

        return mCodePage;
    }

    /***
     * Set the maximum printing width for bitmap data
     * @param rasterBitImageMaxWidth Maximum printing width
     */
    protected void setRasterBitImageMaxWidth(int rasterBitImageMaxWidth) {

        mRasterBitImageMaxWidth = rasterBitImageMaxWidth;
    }

    /***
     * Set the maximum printing height for bitmap data
     * @param rasterBitImageMaxHeight Maximum printing height
     */
    protected void setRasterBitImageMaxHeight(int rasterBitImageMaxHeight) {

        mRasterBitImageMaxHeight = rasterBitImageMaxHeight;
    }

    /***
     * Set the maximum print span
     * @param maxPrintSpan Maximum print span
     */
    protected void setMaxPrintSpan(int maxPrintSpan) {

        mMaxPrintSpan = maxPrintSpan;
    }

    /***
     * Set CPUID
     * @param cpuId CPUID
     */
    protected void setCpuId(int cpuId) {

        // initializePrinter passes the identifier masked to 0..255. isCodePageFontPackage compares
        // it with 0xFF and with the configured minimum, so other callers should pass the same
        // range.
        mCpuId = cpuId;
    }

    /***
     * Set the minimum code page CPUID
     * @param minimumCodePageCpuId Minimum code page CPUID
     */
    protected void setMinimumCodePageCpuId(int minimumCodePageCpuId) {

        mMinimumCodePageCpuId = minimumCodePageCpuId;
    }

    /***
     * Set ROMID
     * @param romId ROMID
     */
    protected void setRomId(int romId) {

        mRomId = romId;
    }

    /***
     * Check the code page
     * @return
     * 	true: Code page file existed
     * 	false: Code page file not existed
     */
    private boolean isCodePageFontPackage() {
        // The tests run in order: unsupported CPU, CPU below the configured minimum, original-font
        // ROM, then code-page ROM. Only a supported CPU at or above the minimum paired with
        // ROM_ID_CODE_PAGE_FONTS gives true; every other ROM identifier gives false.
        if (mCpuId == CPU_ID_UNSUPPORTED) {
            return false;
        }
        if (mCpuId < mMinimumCodePageCpuId) {
            return false;
        }
        if (mRomId == ROM_ID_ORIGINAL_FONTS) {
            return false;
        }
        if (mRomId == ROM_ID_CODE_PAGE_FONTS) {
            return true;
        }

        return false;
    }

    /***
     * Set a new value for the function
     * @param functionSettingValue Setting command value
     * @param functionSettingBatchData Buffer for executing the setting command
     * @throws PrinterException
     */
    @Override
    protected void setFunctionSettingValue(byte[] functionSettingValue, int[] functionSettingBatchData) throws PrinterException {
        // Copies the first 254 decoded values into the caller's byte array, keeping the low 8 bits
        // of each. A null or shorter output array raises ERROR_INVALID_PARAM;
        // functionSettingBatchData must also hold at least 254 entries, since its length is not
        // checked.
        if (functionSettingValue == null) {

            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:buffer size is less than 254.");
        }

        if (functionSettingValue.length < 254) {

            throw new PrinterException(PrinterException.ERROR_INVALID_PARAM, "Parameter is invalid.:buffer size is less than 254.");
        }

        for (int i = 0; i < 254; i++) {

            functionSettingValue[i] = (byte) (functionSettingBatchData[i] & 0xFF);
        }
    }

    /**
     * Maps a code page constant to a charset name for getTextBinaryData. An unmapped code page
     * gives the empty sentinel, which getTextBinaryData turns into ERROR_ENCODE_FAILED.
     */
    private String convertCharsetName(int codePage) {
        String charsetName;

        switch (codePage) {
            case PrinterManager.CODE_PAGE_KATAKANA:
                charsetName = CHARSET_SHIFT_JIS;
                break;
            case PrinterManager.CODE_PAGE_1252:
                charsetName = CHARSET_CODE_PAGE_1252;
                break;
            case PrinterManager.CODE_PAGE_864:
                charsetName = CHARSET_CODE_PAGE_864;
                break;
            case PrinterManager.CODE_PAGE_1250:
                charsetName = CHARSET_CODE_PAGE_1250;
                break;
            case PrinterManager.CODE_PAGE_1251:
                charsetName = CHARSET_CODE_PAGE_1251;
                break;
            case PrinterManager.CODE_PAGE_1253:
                charsetName = CHARSET_CODE_PAGE_1253;
                break;
            case PrinterManager.CODE_PAGE_1254:
                charsetName = CHARSET_CODE_PAGE_1254;
                break;
            default:
                charsetName = "";
                break;
        }

        return charsetName;
    }

    /***
     * Check the logo ID
     * @param logoId Logo ID
     * @return
     * 	true: Logo ID available
     * 	false: Logo ID not available
     */
    @Override
    public boolean checkLogoId(int logoId) {

        // Valid ids run from 0 to REGISTER_STAMP_MAX_NUM inclusive, 128 values in all, the same
        // range that passes the 7-bit mask in getCommandPrintStamp unchanged.
        return (logoId >= 0 &&
            logoId <= REGISTER_STAMP_MAX_NUM);
    }
}
