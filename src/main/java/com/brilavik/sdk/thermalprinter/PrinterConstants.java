/*
 * Fixed English message texts for printer, port, data-size, file and style-sheet errors. Each is a
 * plain public constant with no behaviour of its own. The sizes quoted inside the texts (16KB,
 * 150, 255, 499, 1023 and 7089 bytes, 64 styles, 1MB) appear only as wording, and nothing in this
 * class checks them.
 */
package com.brilavik.sdk.thermalprinter;

public class PrinterConstants {
	/**
	 * The timeout texts apply to both directions: receiving here and sending on the next line.
	 */
	public static final String RECEIVE_TIMEOUT = "Receive timeout.";
	public static final String SEND_TIMEOUT = "Send timeout.";
	public static final String PORT_CLOSE = "Port closed.";
	public static final String PORT_OPEN = "Port already open.";
	public static final String PORT_CANNOT_USE = "The port which cannot be used was specified.";
	public static final String FAILED_CONNECT = "Failed to connect.";
	public static final String FAILED_INITIALIZE = "Failed to initialize.";
	public static final String FAILED_GET_HANDLE = "Failed to get handle.";
	public static final String DATA_SIZE_ZERO = "The data whose data size is 0 byte was specified.";
	/**
	 * The limit appears only in the message text, so changing an actual limit elsewhere means
	 * editing this string by hand to keep the two in step.
	 */
	public static final String DATA_SIZE_OVER = "Data size is over 16KB.";
	/**
	 * Two barcode limits exist side by side (150 and 255 bytes), and the caller picks the one that
	 * fits its case.
	 */
	public static final String BARCODE_CODE_SIZE_OVER_RP = "Barcode data size is over 150 bytes.";
	public static final String BARCODE_CODE_SIZE_OVER = "Barcode data size is over 255 bytes.";
	/**
	 * The PDF417 limit also comes in two variants (499 and 1023 bytes), named by their suffixes.
	 */
	public static final String PDF417_SIZE_OVER_POS = "PDF417 data size is over 499 bytes.";
	public static final String PDF417_SIZE_OVER_MOBILE = "PDF417 data size is over 1023 bytes.";
	public static final String QRCODE_SIZE_OVER = "QRcode data size is over 7089 bytes.";
	public static final String LOW_USER_AREA = "The remaining capacity of a user area is insufficient.";
	public static final String LOW_EXTERNAL_RAM = "The remaining capacity of a external RAM is insufficient.";
	/**
	 * The name is spelled INVALIT_NUM, and callers must use it exactly as spelled.
	 */
	public static final String INVALIT_NUM = "Style sheet number is invalid.";
	public static final String STYLE_NUM_OVER = "The number of styles is over 64.";
	public static final String LOW_MEMORY = "Out of Memory.";
	public static final String IMAGE_DATA_OVER = "Image data is over width and height.";
	public static final String FILE_USED = "The specified file is being used by another process.";
	public static final String FILE_NOT_FOUND = "File does not exist.";
	public static final String FILE_INVALID = "File is invalid.";
	public static final String FILE_SIZE_OVER = "File size is over 1MB.";
	public static final String LOGO_NOT_DEFINE = "Image of the key code specified is not registered.";
	public static final String FAILED_ENCODE = "Failed to encode text data.";
	public static final String INVALID_PARAM = "Parameter is invalid.";
}
