/*
 * Shared integer codes for cash drawer, scanner, connection and printer settings, plus the port
 * ids and a table that turns a port id back into its constant's name. Some groups are distinct
 * bits or nibbles that combine without overlap, while the rest are plain codes compared by
 * equality, as ScannerOpticonImpl does.
 */
package com.norvator.api.tseries;

import java.util.HashMap;

public class PosTypeDefinition {
    public static final int CASHDRAWER_STATUS_OPEN = 0x00;
    public static final int CASHDRAWER_STATUS_CLOSED = 0x01;

    /**
     * Disable is 0 while the loudness levels start at 1; ScannerOpticonImpl maps each to its own
     * command symbol, and an unmatched value adds no loudness symbol.
     */
    public static final int SCANNER_BUZZER_LOUDNESS_NORMAL = 0x1;
    public static final int SCANNER_BUZZER_LOUDNESS_MINIMUM = 0x2;
    public static final int SCANNER_BUZZER_LOUDNESS_MAXIMUM = 0x3;
    public static final int SCANNER_BUZZER_DISABLE = 0x0;

    public static final int SCANNER_BUZZER_DURATION_NORMAL = 0x0;
    public static final int SCANNER_BUZZER_DURATION_SHORT = 0x1;
    public static final int SCANNER_BUZZER_DURATION_LONG = 0x2;

    /**
     * ScannerOpticonImpl treats any value other than ENABLE as disable, so 0 or 3 behaves like
     * DISABLE; the light constants below follow the same rule.
     */
    public static final int SCANNER_AUTO_TRIGGER_ENABLE = 0x1;
    public static final int SCANNER_AUTO_TRIGGER_DISABLE = 0x2;

    /**
     * ScannerOpticonImpl sends the SINGLE command for any value outside 1 to 3.
     */
    public static final int SCANNER_READMODE_SINGLE = 0x1;
    public static final int SCANNER_READMODE_MULTIPLE = 0x2;
    public static final int SCANNER_READMODE_CONTINUOUS = 0x3;

    public static final int SCANNER_LIGHT_ENABLE = 0x1;
    public static final int SCANNER_LIGHT_DISABLE = 0x2;

    public static final int CONNECTION_STATE_DISCONNECTED=0;
    public static final int CONNECTION_STATE_CONNECTING=1;
    public static final int CONNECTION_STATE_CONNECTED=2;

    public static final int PRINTER_FONT_12x24 = 0x0;
    public static final int PRINTER_FONT_8x16 = 0x1;

    /**
     * The format flags, from underline 0x1 through bold 0x10000, are each a single distinct bit,
     * so any mix can be OR-ed into one int; for example BOLD_START | ALIGNMENT_CENTERD |
     * UNDERLINE_1DOT_START is 0x8401.
     */
    public static final int PRINTER_FORMAT_ROTATE_START = 0x08;
    public static final int PRINTER_FORMAT_ROTATE_STOP = 0x10;

    public static final int PRINTER_FORMAT_FLIP_START = 0x20;
    public static final int PRINTER_FORMAT_FLIP_STOP = 0x40;

    public static final int PRINTER_FORMAT_UNDERLINE_1DOT_START = 0x1;
    public static final int PRINTER_FORMAT_UNDERLINE_2DOT_START = 0x2;
    public static final int PRINTER_FORMAT_UNDERLINE_STOP = 0x4;

    public static final int PRINTER_FORMAT_BOLD_START = 0x8000;
    public static final int PRINTER_FORMAT_BOLD_STOP = 0x10000;

    public static final int PRINTER_FORMAT_ALIGNMENT_LEFT = 0x200;
    public static final int PRINTER_FORMAT_ALIGNMENT_CENTERD = 0x400;
    public static final int PRINTER_FORMAT_ALIGNMENT_RIGHT = 0x800;

    public static final int PRINTER_FORMAT_REVERSE_START = 0x80;
    public static final int PRINTER_FORMAT_REVERSE_STOP = 0x100;

    /**
     * Vertical scale sits in the low nibble (0 to 7) and horizontal scale in the high nibble (0x00
     * to 0x70), so one of each OR-ed together fits in one byte: HORIZONTAL_2 | VERTICAL_3 is 0x10
     * | 0x02 = 0x12.
     */
    public static final int PRINTER_FONT_SCALE_VERTICAL_1 = 0x00;
    public static final int PRINTER_FONT_SCALE_VERTICAL_2 = 0x01;
    public static final int PRINTER_FONT_SCALE_VERTICAL_3 = 0x02;
    public static final int PRINTER_FONT_SCALE_VERTICAL_4 = 0x03;
    public static final int PRINTER_FONT_SCALE_VERTICAL_5 = 0x04;
    public static final int PRINTER_FONT_SCALE_VERTICAL_6 = 0x05;
    public static final int PRINTER_FONT_SCALE_VERTICAL_7 = 0x06;
    public static final int PRINTER_FONT_SCALE_VERTICAL_8 = 0x07;

    public static final int PRINTER_FONT_SCALE_HORIZONTAL_1 = 0x00;
    public static final int PRINTER_FONT_SCALE_HORIZONTAL_2 = 0x10;
    public static final int PRINTER_FONT_SCALE_HORIZONTAL_3 = 0x20;
    public static final int PRINTER_FONT_SCALE_HORIZONTAL_4 = 0x30;
    public static final int PRINTER_FONT_SCALE_HORIZONTAL_5 = 0x40;
    public static final int PRINTER_FONT_SCALE_HORIZONTAL_6 = 0x50;
    public static final int PRINTER_FONT_SCALE_HORIZONTAL_7 = 0x60;
    public static final int PRINTER_FONT_SCALE_HORIZONTAL_8 = 0x70;

    /**
     * -1 marks a port as unused; PrinterControl and ScannerControl reset their port id to this
     * same value on release.
     */
    public static final int PORT_ID_NOT_USED = -1;

    /**
     * Ids 0 to 7 are BLE channels, 8 and 9 USB, 10 and 11 COM; the table below has one entry for
     * each of these twelve ids.
     */
    public static final int PORT_ID_BLE_CONFIG_CMD=0;
    public static final int PORT_ID_BLE_CONFIG_READ_COM1=1;
    public static final int PORT_ID_BLE_CONFIG_READ_COM2=2;
    public static final int PORT_ID_BLE_CONFIG_READ_COM3=3;
    public static final int PORT_ID_BLE_COM1=4;
    public static final int PORT_ID_BLE_COM2=5;
    public static final int PORT_ID_BLE_COM3=6;
    public static final int PORT_ID_BLE_CASHBOX=7;

    public static final int PORT_ID_USB_PRINTER=8;
    public static final int PORT_ID_USB_SCANNER=9;

    public static final int PORT_ID_COM_PRINTER=10;
    public static final int PORT_ID_COM_SCANNER=11;

    /**
     * Raw HashMap keyed by boxed Integer, so get(portId) returns the constant name as an Object
     * that needs a cast to String, and null for -1 or any id outside 0 to 11.
     */
    public static final HashMap PortIDTable = new HashMap<>();

    static {
        PortIDTable.put(0, "PORT_ID_BLE_CONFIG_CMD");
        PortIDTable.put(1, "PORT_ID_BLE_CONFIG_READ_COM1");
        PortIDTable.put(2, "PORT_ID_BLE_CONFIG_READ_COM2");
        PortIDTable.put(3, "PORT_ID_BLE_CONFIG_READ_COM3");
        PortIDTable.put(4, "PORT_ID_BLE_COM1");
        PortIDTable.put(5, "PORT_ID_BLE_COM2");
        PortIDTable.put(6, "PORT_ID_BLE_COM3");
        PortIDTable.put(7, "PORT_ID_BLE_CASHBOX");

        PortIDTable.put(8, "PORT_ID_USB_PRINTER");
        PortIDTable.put(9, "PORT_ID_USB_SCANNER");

        PortIDTable.put(10, "PORT_ID_COM_PRINTER");
        PortIDTable.put(11, "PORT_ID_COM_SCANNER");
    }

    public static final int PRINTER_BARCODE_WIDTH_2 = 2;	/*!< 2 dots */
    public static final int PRINTER_BARCODE_WIDTH_3 = 3;	/*!< 3 dots */
    public static final int PRINTER_BARCODE_WIDTH_4 = 4;	/*!< 4 dots */
    public static final int PRINTER_BARCODE_WIDTH_5 = 5;	/*!< 5 dots */
    public static final int PRINTER_BARCODE_WIDTH_6 = 6;	/*!< 6 dots */

    /**
     * HRI_BOTH is 3, the same as OVER | UNDER (1 | 2).
     */
    public static final int PRINTER_BARCODE_MODE_HRI_NONE = 0;	/*!< No HRI */
    public static final int PRINTER_BARCODE_MODE_HRI_OVER = 1;	/*!< HRI over barcode */
    public static final int PRINTER_BARCODE_MODE_HRI_UNDER = 2;	/*!< HRI under barcode */
    public static final int PRINTER_BARCODE_MODE_HRI_BOTH = 3;	/*!< HRI over and under barcode */

    public static final int PRINTER_BARCODE_TYPE_UPC_A = 0; /*!< UPC-A */
    public static final int PRINTER_BARCODE_TYPE_UPC_E = 1; /*!< UPC-E */
    public static final int PRINTER_BARCODE_TYPE_JAN13 = 2; /*!< JAN13(EAN) */
    public static final int PRINTER_BARCODE_TYPE_JAN8 = 3; /*!< JAN8(EAN) */
    public static final int PRINTER_BARCODE_TYPE_CODE39 = 4; /*!< CODE39 */
    public static final int PRINTER_BARCODE_TYPE_ITF = 5; /*!< ITF */
    public static final int PRINTER_BARCODE_TYPE_CODABAR = 6; /*!< Codabar(NW-7) */

    /**
     * These are index codes 0 to 2, not the ratio values themselves.
     */
    public static final int PRINTER_BARCODE_NWRATIO_1TO2 = 0;	/*!< 1 : 2.0 */
    public static final int PRINTER_BARCODE_NWRATIO_1TO2_5 = 1;	/*!< 1 : 2.5 */
    public static final int PRINTER_BARCODE_NWRATIO_1TO3 = 2;	/*!< 1 : 3.0 */

    public static final int PRINTER_QRCODE_MODE_NUMERICAL = 1;
    public static final int PRINTER_QRCODE_MODE_ALPHANUMERIC = 2;
    public static final int PRINTER_QRCODE_MODE_8BITS_BYTE = 3;
    public static final int PRINTER_QRCODE_MODE_KANJI = 4;
    public static final int PRINTER_QRCODE_MODE_MIXED = 5;

    /**
     * A lower code means a higher error-correction level: HIGH is 1 and LOW is 3.
     */
    public static final int PRINTER_QRCODE_ECC_HIGH = 1;
    public static final int PRINTER_QRCODE_ECC_NORMAL = 2;
    public static final int PRINTER_QRCODE_ECC_LOW = 3;
}
