package com.brivetor.device.paypointRefresh;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.brivetor.device.enums.Alignment;
import com.brivetor.device.enums.Language;
import com.brivetor.device.exceptions.UnsupportedPeripheralMethodException;
import com.brivetor.device.exceptions.UnsupportedPeripheralMethodValueException;
import com.brivetor.device.logger.Logger;
import com.brivetor.device.logger.LoggerFactory;
import com.brivetor.device.peripherals.Printer;
import com.jalmetro.paypoint.register2.printer.PrinterAPI;
import com.jalmetro.paypoint.register2.printer.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Thermal printer reached over a serial port. If opening the port fails, the constructors only
 * log, and later calls will throw NullPointerException on the missing port or API.
 */
public class PrinterImpl implements Printer {

	private static final Logger logger = LoggerFactory.getDefaultLogger();
	private String printerPath = "/dev/ttyUSB1";
	private int baudRate = 9600;
	private int flags = 0;
	private String TAG = PrinterImpl.class.getSimpleName();
	private OutputStream spOutputStream;
	private InputStream spInputStream;
	private Context context;
	private SerialPort serialPort;
	private PrinterAPI printerAPI;

	/**
	 * Initializes the printer implementation initially with the PrinterPath
	 * found as /dev/ttyUSB1 and BaudRate as 9600
	 * @param context
	 */
	public PrinterImpl(Context context) {

		try {
			this.context = context;
			this.serialPort = new SerialPort(this.context, new File(printerPath), this.baudRate, this.flags);
			this.printerAPI = new PrinterAPI(this.serialPort);
			spOutputStream = this.serialPort.getOutputStream();
			spInputStream = this.serialPort.getInputStream();
		} catch (IOException ex) {
			logger.e(TAG, "Exception while opening SerialPort during initialization of Printer", ex);
		}

	}

	/**
	 * Initializes the printer implementation initially with the PrinterPath
	 * found as /dev/ttyUSB1
	 *
	 * @param context
	 * @param baudRate
	 */
	@Deprecated
	public PrinterImpl(Context context,int baudRate) {

		try {
			this.context = context;
			this.baudRate = baudRate;
			this.serialPort = new SerialPort(this.context, new File(printerPath), this.baudRate, this.flags);
			this.printerAPI = new PrinterAPI(this.serialPort);
			spOutputStream = this.serialPort.getOutputStream();
			spInputStream = this.serialPort.getInputStream();
		} catch (IOException ex) {
			logger.e(TAG, "Exception while opening SerialPort during initialization of Printer", ex);
		}
	}

	/**
	 * Initializes the printer implementation initially with the PrinterPath also
	 * found as parameter
	 *
	 * @param context
	 * @param baudRate
	 * @param printerPath
	 */
	@Deprecated
	public PrinterImpl(Context context,int baudRate,String printerPath) {
		try {
			this.context = context;
			this.printerPath = printerPath;
			this.baudRate = baudRate;
			this.serialPort = new SerialPort(this.context, new File(printerPath), this.baudRate, this.flags);
			this.printerAPI = new PrinterAPI(this.serialPort);
			spOutputStream = this.serialPort.getOutputStream();
			spInputStream = this.serialPort.getInputStream();
		} catch (IOException ex) {
			logger.e(TAG, "Exception while opening SerialPort during initialization of Printer", ex);
		}
	}


	/**
	 * Set all following characters to bold.
	 *
	 * @param isBold true to set all characters to bold; false continue to use normal font style
	 */
	@Override
	public void setBold(boolean isBold) {
		ArrayList<Byte> buffer = null;

		if(isBold){
			buffer = printerAPI.SetBold();
		} else {
			buffer = printerAPI.SetNormal();
		}

		sendToPrinter(buffer);
	}

	/**
	 * Set the alignment of the following output.
	 *
	 * @param align the alignment to use
	 */
	@Override
	public void setAlignment(Alignment align) {
		ArrayList<Byte> buffer = null;

		switch (align){
			case LEFT:
				buffer = printerAPI.AlignLeft();
				break;
			case CENTER:
				buffer = printerAPI.AlignCenter();
				break;
			case RIGHT:
				buffer = printerAPI.AlignRight();
				break;
			default:
				buffer = printerAPI.AlignCenter();
				break;
		}
		sendToPrinter(buffer);
	}

	/**
	 * Set the language for mapping strings to text. This affects print calls after it is
	 * set.  Note that the developer is responsible for encoding Strings to the character set
	 * the printer is configured to use.  UTF-8 is not the default.
	 *
	 * @param language the language to use
	 */
	@Override
	public void setLanguage(Language language) throws UnsupportedPeripheralMethodException {
		if ( language != Language.ENGLISH ) {
			throw new UnsupportedPeripheralMethodValueException(
					"Unsupported Language",
					"Printer",
					"setLanguage",
					"language", ""+language.toString());
		}
	}

	/**
	 * Turns the printer's Chinese mode on or off.
	 *
	 * @param isChineseMode
	 */
	@Override
	public void setChineseMode(boolean isChineseMode) throws UnsupportedPeripheralMethodException {
		ArrayList<Byte> buffer = null;

		if(isChineseMode){
			buffer = printerAPI.SetChineseMode();
		} else {
			buffer = printerAPI.CancelChineseMode();
		}

		sendToPrinter(buffer);
	}

	/**
	 * Set how the font should be scaled.  No points, etc; just a factor.  Scales by 1,2,3,4,5,6,7, or 8 only.  Any other values result
	 * in undefined behavior.
	 *
	 * @param fontWidth  the multiple of the font width
	 * @param fontHeight the multiple of the font height
	 */
	@Override
	public void setFontSize(int fontWidth, int fontHeight) {

		// Width (factor minus one) goes in bits 4-6 and height (factor minus one) in bits 0-2 of
		// one size byte. For example, width 1 and height 2 give 0x01.
		Byte tempfontWidth = (byte) (((fontWidth - 1) & 0x07) << 4);
		Byte tempfontHeight = (byte) ((fontHeight - 1) & 0x07);
		Byte size = (byte) (tempfontWidth | tempfontHeight);
		ArrayList<Byte> buffer = new ArrayList<Byte>();
		buffer.add((byte) 0x1d);
		buffer.add((byte) 0x21);
		buffer.add((byte) (size));

		sendToPrinter(buffer);
	}


	/**
	 * Commands the device to print the provided data.
	 *
	 * @param data the data to be printed
	 */
	@Override
	public void print(String data) {
		ArrayList<Byte> bytes = toByteArray(data);
		sendToPrinter(bytes);
	}


	/**
	 * Commands the device to print the provided data.
	 *
	 * @param data the data to be printed
	 */
	@Override
	public void print(byte[] data) {
		ArrayList<Byte> bytes = new ArrayList<Byte>();
		for (byte b: data) {
			bytes.add(b);
		}
		sendToPrinter(bytes);
	}

	/**
	 * Commands the device to print the provided image represented as a Bitmap.
	 *
	 * @param bitmap      bitmap to be printed
	 * @param compression unused
	 * @param threshold   unused
	 * @param width       unused
	 * @param height      unused
	 */
	@Override
	public void printImage(Bitmap bitmap, int compression, int threshold, int width, int height) {

		// set printer to bit-image mode
		byte[] mode = {27, 33, 3};
		// Sends ESC ! 3 before the image data. The size arguments are ignored, and the bitmap is
		// converted by RongtaPrinterHelper.
		sendToPrinter(mode);

		byte[]	imageBytes = (new RongtaPrinterHelper()).decodeBitmap(bitmap);

		// set label to left aligned
		sendToPrinter(RongtaPrinterHelper.ESC_ALIGN_LEFT);

		// send image stream to printer
		sendToPrinter(imageBytes);

	}

	/**
	 * Feed the printer the specified number of empty lines.
	 *
	 * @param lines the number of blank lines
	 */
	@Override
	public void feed(int lines) {
		// A value of zero or less feeds nothing.
		for ( int i=0; i < lines; i++ ){
			printerAPI.print_feed();
		}
	}

	/**
	 * Prints a barcode with the given parameters.
	 *
	 * @param barcode     the barcode to print
	 * @param showText    should the strings be displayed as text?
	 * @param width       the width of the barcode bars
	 * @param height      the height of the barcode bars
	 */
	@Override
	public void printBarcode(String barcode, boolean showText, int width, int height) {

		// GS w sets the bar width, GS h the height and GS H the text position, then GS k 4 starts
		// the barcode. The data is ended by the 0x00 added below. Values above 255 are cut to
		// their low byte.
		int[] buffer = {0x1D, 0x77, width, 0x1D, 0x68, height, 0x1D, 0x48, (showText ? '2' : '0'), 0x1D, 0x6B, 0x04};

		// Uses the platform default charset.
		byte[] dataStrByte = barcode.getBytes();
		ArrayList<Byte> byteArrayList = new ArrayList<Byte>();

		//print barcode
		for (int i = 0; i < buffer.length; i++) {
			byteArrayList.add((byte) buffer[i]);
		}
		for (int i = 0; i < dataStrByte.length; i++) {
			byteArrayList.add(dataStrByte[i]);
		}
		byteArrayList.add((byte) 0x00);

		sendToPrinter(byteArrayList);
	}

	/**
	 * Check if the printer has paper available.
	 *
	 * @return true if the printer has paper available; false if no paper is available
	 * @throws java.io.IOException
	 */
	@Override
	public boolean hasPaper() throws IOException {
		return printerAPI.isPaperAvailable(spOutputStream, spInputStream);
	}

	/**
	 * Set the baud rate used by the printer.  Subsequent communication will occur at
	 * the provided baud rate.
	 *
	 * @param baudRate the baud rate to use to communicate with the printer
	 */
	@Override
	public void setBaudRate(int baudRate) {
		// The printer's current baud rate is unknown, so send the set command
		// at every possible serial port baud rate.

		int allBaudRates[] = {4800,9600,19200,38400,57600,115200};
		for(int i = 0; i < allBaudRates.length; i++) {
			setSerialPortBaudRate(allBaudRates[i]);

			// An unsupported target rate sends nothing at each step, but the port still ends up
			// reopened at that rate.
			setPrinterBaudRate(baudRate);
			setPrinterBaudRate(baudRate);
			setPrinterBaudRate(baudRate);

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Finally switch the serial port to the new baud rate.
		setSerialPortBaudRate(baudRate);

	}


	/**
	 * The third byte selects the rate from 0 (4800) to 5 (115200). Returns null for any other
	 * value.
	 */
	private byte[] getPrinterBaudRateCommand( int baudRate ) {
		byte[] command = null;

		switch (baudRate) {
			case 4800:
				command = new byte[] { 0x1f, 's', 0x00, 0x00,0x00,0x00,0x0,0x00,0x0,0x0,0x0};
				break;
			case 9600:
				command = new byte[] { 0x1f, 's', 0x01, 0x00,0x00,0x00,0x0,0x00,0x0,0x0,0x0};
				break;
			case 19200:
				command = new byte[] { 0x1f, 's', 0x02, 0x00,0x00,0x00,0x0,0x00,0x0,0x0,0x0};
				break;
			case 38400:
				command = new byte[] { 0x1f, 's', 0x03, 0x00,0x00,0x00,0x0,0x00,0x0,0x0,0x0};
				break;
			case 57600:
				command = new byte[] { 0x1f, 's', 0x04, 0x00, 0x00,0x00,0x0,0x00,0x0,0x0,0x0};
				break;
			case 115200:
				command = new byte[] { 0x1f, 's', 0x05, 0x00,0x00,0x00,0x0,0x00,0x0,0x0,0x0};
				break;
			default:
				command = null;
				break;
		}

		return command;

	}

	private void setPrinterBaudRate(int baudRate) {
		byte[] buffer;
		buffer = getPrinterBaudRateCommand( baudRate );

		if( null == buffer ) {
			Log.d(TAG,"baud rate not supported");
		} else {
			print(buffer);
		}

	}

	/**
	 * Reopens the port at once, so every call closes and reopens the device.
	 */
	private void setSerialPortBaudRate(int baudRate) {
		this.baudRate = baudRate;
		reconnectPrinter();
	}



	/**
	 * When the path is unchanged, nothing is reopened.
	 */
	@Override
	public void setPrinterPath(String printerPath) {
		if (this.printerPath != null) {
			if (!this.printerPath.equals(printerPath)) {
				this.printerPath = printerPath;
				reconnectPrinter();
			}

		}

	}

	/**
	 * Closes the streams and the port before opening new ones at the current path and rate. If
	 * reopening fails, the old closed objects stay referenced.
	 */
	private void reconnectPrinter() {

		try {
			if (spInputStream != null)
				spInputStream.close();
		} catch (IOException ex) {
			logger.e(TAG, "Exception while closing SerialPort InputStream", ex);
		}

		try {
			if (spOutputStream != null) {
				spOutputStream.flush();
				spOutputStream.close();
			}
		} catch (IOException ex) {
			logger.e(TAG, "Exception while closing SerialPort OutputStream", ex);
		}
		if (serialPort != null) {
			serialPort.close();
		}
		try {
			serialPort = new SerialPort(context, new File(printerPath), baudRate, flags);
			printerAPI = new PrinterAPI(serialPort);
			spOutputStream = serialPort.getOutputStream();
			spInputStream = serialPort.getInputStream();

		} catch (IOException ex) {
			logger.e(TAG, "Exception while opening SerialPort", ex);
		}

	}

	/**
	 * converts the data from the list to a byte array and clears the list
	 *
	 * @param data
	 * @return
	 */
	private byte[] convertFromListByteArrayTobyteArray(List<Byte> data) {
		byte[] byteArray = new byte[data.size()];
		for (int k = 0; k < byteArray.length; k++) {
			byteArray[k] = data.get(k);
		}
		data.clear();
		return byteArray;
	}

	/**
	 * sends the data to printer
	 *
	 * @param outList
	 */
	private void sendToPrinter(List<Byte> outList) {
		//create byte array out of list of bytes
		byte[] OutByteArray = convertFromListByteArrayTobyteArray(outList);

		serialPort.writePrinter(OutByteArray, OutByteArray.length);
	}

	/**
	 * sends the data to printer
	 *
	 * @param data
	 */

	private void sendToPrinter(byte[] data) {
		serialPort.writePrinter(data, data.length);
	}

	/**
	 * converts the text to bytes followed by a line feed and carriage return
	 */
	private ArrayList<Byte> toByteArray(String text) {
		ArrayList<Byte> buffer = new ArrayList<Byte>();
		if (text != null) {
			byte[] bytes = text.getBytes();
			for (byte b : bytes) {
				buffer.add(b);
			}
		}
		buffer.add((byte) 0x0A);
		buffer.add((byte) 0x0D);
		return buffer;
	}

}
