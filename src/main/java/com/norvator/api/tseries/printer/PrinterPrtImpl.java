/*
 * Drives one printer model by building byte command sequences and writing them to the connector of
 * the inherited mPeripheralComm, overriding reset, QR code printing, page-mode stop and basic
 * settings. The QR command arrays are per-instance templates whose argument bytes printQRCode
 * overwrites in place, so a value set by one call stays for the next. Each method returns quietly
 * when mPeripheralComm is null, and write failures are only printed.
 */
package com.norvator.api.tseries.printer;

import com.norvator.api.tseries.exception.ParameterException;

import java.nio.ByteBuffer;

public class PrinterPrtImpl extends PrinterBaseImpl
{	
	/**
	 * Byte 7 is overwritten by printQRCode before each use; the value shown here is only the
	 * starting content.
	 */
	private final byte PRT_CMD_QRCodeModel[] = {0x1D, '(', 'k', 0x04, 0x00, 0x31, 0x41, 0x32, 0x00};
	private final byte PRT_CMD_QRCodeEcc[] = {0x1D, '(', 'k', 0x03, 0x00, 0x31, 0x45, 0x30, 0x00};
	/**
	 * Bytes 3 and 4 are placeholders for the little-endian payload length that printQRCode fills
	 * in.
	 */
	private final byte PRT_CMD_StoreQRCode[] = {0x1D, '(', 'k', 0x00, 0x00, 0x31, 0x50, 0x30};
	private final byte PRT_CMD_QRCodeSize[] = {0x1D, '(', 'k', 0x03, 0x00, 0x31, 0x43, 0x00};
	private final byte PRT_CMD_PrintQRCode[] = {0x1D, '(', 'k', 0x03, 0x00, 0x31, 0x51, 0x30};
	
	private final byte PRT_CMD_PageModePrintRet[] = {0x0C};
	private final byte PRT_CMD_PageModeCancelData[] = {0x18};
	
	private final byte PRT_CMD_SET_PITCH[] = {0x1D, 'P'};
	
	private static final byte PRT_CMD_SetCodeMode[] = {0x12, '(', 'S', 0x20};
	
	/**
	 * Scaled density, from 0 to 3, computed by setPrinterSettings and sent by
	 * updatePrinterSetting.
	 */
	private int mPrintDensity;
	private int mLanguageMultiByte;

	/**
	 * Sends initialize, enable, pitch and ASB-enable in that order. An exception skips the rest of
	 * the writes.
	 */
	@Override
	public void resetPrinter()
	{
		if(mPeripheralComm != null)
		{
			try
			{
				mPeripheralComm.getConnector().write(CMD_InitializePrinter, 0, CMD_InitializePrinter.length);
				mPeripheralComm.getConnector().write(CMD_EnablePrinter, 0, CMD_EnablePrinter.length);
				ByteBuffer pitchBuffer = ByteBuffer.allocate(16);
				pitchBuffer.put(PRT_CMD_SET_PITCH);
				pitchBuffer.put((byte)0xCB);
				pitchBuffer.put((byte)0xCB);
				// Only position() bytes are sent: the two-byte pitch command plus its two
				// arguments, so 4 of the 16 allocated bytes.
				mPeripheralComm.getConnector().write(pitchBuffer.array(), 0, pitchBuffer.position());
				
				mASBEnabled = true;
				mPeripheralComm.getConnector().write(CMD_ASBEnable, 0, CMD_ASBEnable.length);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Picks an encoding by charset: 3 is ISO8859_1, 4 is Shift-JIS, and any other value goes
	 * through getTextBinaryData. The ParameterException for empty data is caught here, so this
	 * overload never throws.
	 */
	@Override
	public void printQRCode(String text, int charset, int errCorrectionLvl, int modelSize)
	{
		try
		{
			byte[] qrCodeData;
			if(charset == 3)
			{
				qrCodeData = text.getBytes("ISO8859_1");
			}
			else if(charset == 4)
			{
				/**
				 * QRCode binary mode by default(Shift-JIS, as java encoder s-jis CHARSET name is Shift_JIS)
				 * */
				qrCodeData = text.getBytes("Shift-JIS");
			}
			else
			{
				qrCodeData = getTextBinaryData(text);
			}
			printQRCode(qrCodeData, charset, errCorrectionLvl, modelSize);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds model, size, error-correction, store and print commands into one buffer and sends it
	 * in a single write. The fixed parts total 42 bytes, so 256 bytes of headroom is enough.
	 */
	@Override
	public void printQRCode(byte[] textBytes, int charset, int errCorrectionLvl, int modelSize) throws ParameterException
	{
		if(textBytes == null || textBytes.length == 0)
		{
			throw new ParameterException("textBytes is null or length = 0");
		}
		
		ByteBuffer cmdBuffer = ByteBuffer.allocate(textBytes.length + 256);
		/* 1,set qr model */
		PRT_CMD_QRCodeModel[7] = 0x32;
		cmdBuffer.put(PRT_CMD_QRCodeModel);
		/* 2,set qr model size  */
		if(modelSize < 1)
		{
			// Clamps the size to 1..10, so 0 becomes 1 and 15 becomes 10.
			modelSize = 1;
		}
		else if(modelSize > 10)
		{
			modelSize = 10;
		}
		modelSize += 0;  // cn = 67
		PRT_CMD_QRCodeSize[7] = (byte)modelSize;
		cmdBuffer.put(PRT_CMD_QRCodeSize);
		/* 3,set qr error correction level */
		if(errCorrectionLvl == 3)
		{
			PRT_CMD_QRCodeEcc[7] = (byte)48;
		}
		else if(errCorrectionLvl == 2)
		{
			PRT_CMD_QRCodeEcc[7] = (byte)49;
		}
		else if(errCorrectionLvl == 1)
		{
			PRT_CMD_QRCodeEcc[7] = (byte)51;
		}
		// Any level other than 1, 2 or 3 leaves byte 7 as the previous call set it, which is
		// initially 0x30.
		cmdBuffer.put(PRT_CMD_QRCodeEcc);
		/* 4,storage qr code data  */
		PRT_CMD_StoreQRCode[3] = (byte)((textBytes.length + 3) % 256);
		PRT_CMD_StoreQRCode[4] = (byte)((textBytes.length + 3) / 256);
		cmdBuffer.put(PRT_CMD_StoreQRCode);
		cmdBuffer.put(textBytes);
		/* 5,print qr code  */
		cmdBuffer.put(PRT_CMD_PrintQRCode);
		
		if(mPeripheralComm != null && cmdBuffer.position() > 0)
		{
			try 
			{
				mPeripheralComm.getConnector().write(cmdBuffer.array(), 0, cmdBuffer.position());
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Sends the cancel byte before the print-and-return byte.
	 */
	@Override
	public void stopPage()
	{
		if(mPeripheralComm != null)
		{
			try
			{
				mPeripheralComm.getConnector().write(PRT_CMD_PageModeCancelData, 0, PRT_CMD_PageModeCancelData.length);
				mPeripheralComm.getConnector().write(PRT_CMD_PageModePrintRet, 0, PRT_CMD_PageModePrintRet.length);
			}			
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void setPrinterSettings(int nCodePage, int nLeftMargin, int nPrintAreaWidth, int nPrintDensity)
	{
		// mCodePage is read below only after this call. Code page 100 selects mode 1 and 102
		// selects mode 0.
		setCodePage(nCodePage);
		
		if(mPeripheralComm != null)
		{
			ByteBuffer cmdBuffer = ByteBuffer.allocate(16);
			if(mCodePage == 100 || mCodePage == 102)
			{
				int charset = mCodePage == 100 ? 1 : 0;
				cmdBuffer.put(PRT_CMD_SetCodeMode);
				cmdBuffer.put((byte)charset);
			}
			
			/* left margin  */
			if(nLeftMargin >= 0 && nLeftMargin < 2048)
			{
				cmdBuffer.put(CMD_SetLeftMargin);
				cmdBuffer.put((byte)(nLeftMargin % 256));
				cmdBuffer.put((byte)(nLeftMargin / 256));
			}

			/* print area width  */
			if(nPrintAreaWidth >= 0 && nPrintAreaWidth < 2048)
			{
				cmdBuffer.put(CMD_SetPrintAreaWidth);
				cmdBuffer.put((byte)(nPrintAreaWidth % 256));
				cmdBuffer.put((byte)(nPrintAreaWidth / 256));
			}

			try
			{
				mPeripheralComm.getConnector().write(cmdBuffer.array(), 0, cmdBuffer.position());
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			/* print density */
			int density;
			if(nPrintDensity < 1)
			{
				density = 1; //min
			}
			else if(nPrintDensity > 10)
			{
				density = 10; //max
			}
			else
			{
				density = nPrintDensity;
			}
			
			// The integer product density*3 is divided by 10.0 and truncated. So 10 gives 3, 5
			// gives 1 (1.5), and 3 gives 0 (0.9).
			mPrintDensity = (int)(0 + density * (8 - 5) / 10.0F);
			updatePrinterSetting();
		}
	}
	
	/**
	 * Uses mPeripheralComm without a null check and relies on setPrinterSettings having checked
	 * it. The high byte is 0 for the 0..3 values computed there.
	 */
	private void updatePrinterSetting()
	{
		ByteBuffer cmdBuffer = ByteBuffer.allocate(16);
		/* set print density  */
		cmdBuffer.put(CMD_SetPrintDensity);
		cmdBuffer.put((byte)(mPrintDensity % 256));
		cmdBuffer.put((byte)(mPrintDensity / 256));

		try
		{
			mPeripheralComm.getConnector().write(cmdBuffer.array(), 0, cmdBuffer.position());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
