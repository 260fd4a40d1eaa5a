package com.norvator.api.tseries.printer;

import com.norvator.api.tseries.exception.ParameterException;

import java.nio.ByteBuffer;

public class PrinterEpsonImpl extends PrinterBaseImpl {
	
	private static final String TAG = "TSeriesAPI" + " -" + PrinterEpsonImpl.class.getSimpleName();
	
	private byte PRT_CMD_QRCodeModel[] = { 0x1d, 0x28, 0x6b, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00 };
	/**
	 * Byte 7 picks the error correction level, from 0x30 for the lowest to 0x33 for the highest.
	 */
	private byte PRT_CMD_QRCodeEcc[] = { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x45, 0x30, 0x00 };/* modify offset 7 0x30,~0x33
																							L 7%, M 15%, Q 25%, H 30%
																							0x30 0x31    0x32 0x33*/
	private byte PRT_CMD_StoreQRCode[] = { 0x1d, 0x28, 0x6b, 0x00, 0x00, 0x31, 0x50, 0x30 };/* Offset
																							3 Add textBytes.length % 256, offset
																							4 add textBytes.length / 256*/
	private byte PRT_CMD_QRCodeSize[] = { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, 0x00 };
	private byte PRT_CMD_PrintQRCode[] = { 0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30 };
	
	private byte EPSON_CMD_SET_PITCH[] = { 0x1D, 0x50 };

	@Override
	public void resetPrinter() {
		if (mPeripheralComm != null) {
			try {
				mPeripheralComm.getConnector().write(CMD_InitializePrinter, 0, CMD_InitializePrinter.length);
				mPeripheralComm.getConnector().write(CMD_EnablePrinter, 0, CMD_EnablePrinter.length);
				
				ByteBuffer buffer = ByteBuffer.allocate(16);
				buffer.put(EPSON_CMD_SET_PITCH);
				buffer.put((byte) 0xCB);
				buffer.put((byte) 0xCB);
				
				mPeripheralComm.getConnector().write(buffer.array(), 0, buffer.position());
				
				mASBEnabled = true;
				mPeripheralComm.getConnector().write(CMD_ASBEnable, 0, CMD_ASBEnable.length);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void printQRCode(String text, int encodeCharset, int ecc, int size) {
		byte[] output = null;
		try {
			if (encodeCharset == 0x03) {
				output = text.getBytes("ISO8859_1");
			} else if (encodeCharset == 0x04) {
				output = text.getBytes("Shift-JIS");
			} else {
				output = getTextBinaryData(text);
			}
		
			printQRCode(output, encodeCharset, ecc, size);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void printQRCode(byte[] textBytes, int encodeCharset, int ecc, int size)
			throws ParameterException {
		if (textBytes == null || textBytes.length == 0) {
			throw new ParameterException("textBytes is null or length = 0");
		}
		
		// Room for the command headers plus the data itself
		ByteBuffer buffer = ByteBuffer.allocate(256 + textBytes.length);
		// These command arrays are instance fields patched in place, so every call rewrites the
		// bytes it uses and concurrent calls on one printer share them.
		PRT_CMD_QRCodeModel[7] = 0x32;
		buffer.put(PRT_CMD_QRCodeModel);
		
		if (size < 1) {
			size = 1;
		} else if (size > 10) {
			size = 10;
		}
		
		// Module size ends up 1 to 10, for example size 15 sends 10.
		long s = (1 * size) + 0;
		
		PRT_CMD_QRCodeSize[7] = (byte)s;

		buffer.put(PRT_CMD_QRCodeSize);
		
		//Ecc
		if (ecc == 3) {
			PRT_CMD_QRCodeEcc[7] = 0x30;
		} else if (ecc == 2 ) {
			PRT_CMD_QRCodeEcc[7] = 0x31;
		} else if (ecc == 1) {
			PRT_CMD_QRCodeEcc[7] = 0x33;
		}
		
		buffer.put(PRT_CMD_QRCodeEcc);
		
		// The length field counts the data plus the three bytes 0x31 0x50 0x30 after it, low byte
		// first; 300 data bytes give 303, sent as 47 and 1.
		PRT_CMD_StoreQRCode[3] = (byte)( (textBytes.length + 3) % 256);
		PRT_CMD_StoreQRCode[4] = (byte)( (textBytes.length + 3) / 256);
		buffer.put(PRT_CMD_StoreQRCode);
		buffer.put(textBytes);
		buffer.put(PRT_CMD_PrintQRCode);
		
		if (mPeripheralComm != null && buffer.position() > 0) {
			try {				
				
				mPeripheralComm.getConnector().write(buffer.array(), 0, buffer.position());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void printBarCode(byte[] BarCodeString, 
			int BARCODE_TYPE, int HORIZONTAL_SIZE, int HEIGHT,
			int align, int hriPrintPosition, int hriFontType) {
		// Sized for a few setting commands and a short barcode; data longer than about 40 bytes
		// overflows it and is dropped by the catch.
		ByteBuffer buffer = ByteBuffer.allocate(64);

		if (BarCodeString == null || BarCodeString.length == 0) {
			return;
		}
		
		try {
			//HORIZONTAL_SIZE 				  CMD_BarcodeHorizontalSize
			//Integer (2-6)   |   NO   | Horizontal size control of barcode.
			byte size = (byte) (HORIZONTAL_SIZE & 0x7F);
			if (size >= 2 && size <= 6) {

				buffer.put(CMD_BarcodeHorizontalSize);
				buffer.put(size);
			}
			
			//HEIGHT                 			 CMD_BarcodeHeight
			//Integer (0-255)  |   NO   | Barcode height.
			buffer.put(CMD_BarcodeHeight);
			buffer.put((byte)HEIGHT);
			
			
            //int hriPrintPosition;//HRI Print Position
            //Integer (0-3)  |   NO   | The HRI barcode chars can be printed either above the barcode, or below it
			byte hri = (byte) hriPrintPosition;
			if(hri >= 0 && hri <= 3) {
				buffer.put(CMD_HRIPrintPosition);
				buffer.put(hri);
			}
            
			//int hriFontType;//HRI Character Font (0-1)  | NO | Font used for HRI (Human Readable Interpretation) bar code chars: Font A or Font B
			if(hriFontType == 0 || hriFontType == 1) {
				buffer.put(CMD_HRICharacterSize);
				buffer.put((byte) hriFontType);
			}
			
			if (mPeripheralComm != null) {
				// Print Barcode Start
				buffer.put(CMD_PrintBarCode);
				
				/*
				EPSON		Code Type
				0			UPC-A	
				1			UPC-E	
				2			JAN13	
				3			JAN8	
				4			CODE39	
				5			ITF	
				6			CODABAR	
				7			UPC-E1	
				8			CODE128	
				9			CODE93	
				10			PDF417
				*/
				
				buffer.put((byte) BARCODE_TYPE);
				
				// Types above 6 use the length-prefixed form: a length byte, then the data, with
				// no terminator.
				if (BARCODE_TYPE > 6) {
					buffer.put((byte)BarCodeString.length);
				}
				
				buffer.put(BarCodeString);
				
				// Types 0 to 6 use the NUL-terminated form, so their data must not contain a zero
				// byte.
				if (BARCODE_TYPE <= 6) {
					buffer.put((byte) 0x00); // Single byte format
				}
				mPeripheralComm.getConnector().write(buffer.array(), 0, buffer.position());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setPrinterSettings(int codePage, int intervalLine,
			int characterLine, int unitLine) {
		
		//Set Code Page.
		setCodePage(codePage);
		
		if (mPeripheralComm != null) {
			ByteBuffer buffer = ByteBuffer.allocate(16);

			// Code pages 100 and 102 need nothing beyond setCodePage.
			if (mCodePage == 100 || mCodePage == 102) {
				//nothing to do.
			}
		}
		
	}

}
